/*
 * Lists JDBC database metadata as rows of dynamic properties. load takes a connection from the
 * session and reflects over the public methods of its DatabaseMetaData object. Without a method
 * name in the settings it makes one Name/Value row per method, calling those that take no
 * arguments; with a name it runs that one method and adds a row per record of the ResultSet it
 * returns. The metaData field is set only during load, and the inherited row count and iterator
 * are filled at its end.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.beans.JDBCRecordAdapter;

import java.beans.IntrospectionException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataSource extends LazyRowIterator {
  public static final String NAME_PARAM = "name";

  /**
   * Set only while load runs and cleared in its finally block; the add*Rows methods invoke methods
   * against it.
   */
  protected DatabaseMetaData metaData;
  protected String queryKey;
  protected String methodName;

  public MetaDataSource(UserContext userContext, SettingsStore settings, DatabaseSession database, long firstRow, long maxRows) throws SQLException {
    super(userContext, settings, database, firstRow, maxRows);
    // Both values come from the settings; a non-empty method name switches load to the ResultSet
    // view.
    queryKey = settings.get("_q_");
    methodName = settings.get(NAME_PARAM);
  }

  /**
   * Null becomes the text "null" through String.valueOf; other values are URL-encoded as UTF-8,
   * and a missing UTF-8 encoding is turned into a RuntimeException.
   */
  private static String encodeParam(String value) {
    if (value == null)
      return String.valueOf(value);
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /** Add an entry for each simple method */
  protected void addMethodRows(Method[] methods, RowIterator.RangeList rows) {
    rows.ensureCapacity(methods.length - 10);

    for (int pos = 0; pos < methods.length; ++pos) {
      // Object's own methods are also public on the metadata class, so the ones listed next are
      // skipped by name.
      String methodName = methods[pos].getName();

      // Methdos to ignore
      if ("wait".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName) || "equals".equals(methodName) || "notifyAll".equals(methodName) || "notify".equals(methodName))
        continue;

      DynamicPropertySet propertySet;
      Object value = null;

      // Ignore Connection
      Class returnType = methods[pos].getReturnType();
      if (returnType.getName().equals("java.sql.Connection"))
        continue;
      Class[] argumentTypes = methods[pos].getParameterTypes();

      // Get Method value
      String valueString;

      // ResultSet-returning methods are not called here; their value is a link carrying the same
      // query key and this method's name, so following it loads this source again through
      // addResultSetRows.
      if (returnType.getName().equals("java.sql.ResultSet")) {
        valueString = "<a href=\"q?" + "_q_" + "=" + encodeParam(queryKey) + "&" + this.NAME_PARAM + "=" + encodeParam(methodName) + "\">{{{Click}}}</a>";
      }
      else if (argumentTypes.length > 0) {
        // These methods each take one result set type, so each is called three times, once per
        // scrolling type, and the answers are joined with <br>; any failure replaces the whole
        // value with the printed stack trace in a pre block.
        if ("ownUpdatesAreVisible".equals(methodName) || "ownDeletesAreVisible".equals(methodName) || "ownInsertsAreVisible".equals(methodName) || "othersUpdatesAreVisible".equals(methodName) || "othersDeletesAreVisible".equals(methodName) || "othersInsertsAreVisible".equals(methodName) || "updatesAreDetected".equals(methodName) || "deletesAreDetected".equals(methodName) || "insertsAreDetected".equals(methodName)) {
          try {
            valueString = "";
            valueString += "ResultSet.TYPE_FORWARD_ONLY - " + methods[pos].invoke(metaData, new Object[]{ new Integer(ResultSet.TYPE_FORWARD_ONLY) } ) + "<br>";
            valueString += "ResultSet.TYPE_SCROLL_INSENSITIVE - " + methods[pos].invoke(metaData, new Object[]{ new Integer(ResultSet.TYPE_SCROLL_INSENSITIVE) } ) + "<br>";
            valueString += "ResultSet.TYPE_SCROLL_SENSITIVE - " + methods[pos].invoke(metaData, new Object[]{ new Integer(ResultSet.TYPE_SCROLL_SENSITIVE) } );
          } catch (Throwable e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            valueString = "<pre>" + w.toString() + "</pre>";
          }
        }
        else {
          // Other methods with parameters are listed but never called.
          valueString = "Ignored: requires parameters";
        }
      }
      else {
        try {
          // A null result shows as "null" because of the string concatenation.
          value = methods[pos].invoke(metaData, null);
          valueString = "" + value;
        } catch (Throwable e) {
          StringWriter w = new StringWriter();
          e.printStackTrace(new PrintWriter(w));
          valueString = "<pre>" + w.toString() + "</pre>";
        }
      }

      // A failure while building any row ends the whole listing with a RuntimeException.
      try {
        propertySet = new DynamicPropertySetSupport();
        propertySet.add(new DynamicProperty("Name", String.class, methodName));
        // Enable word wrapping
        valueString = SqlUtil.replaceAllIn(valueString, ",", ", ", "");
        propertySet.add(new DynamicProperty("Value", String.class, valueString));
        rows.add(propertySet);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  /** Add a row for each record in the ResultSet returned by the selected method */
  protected void addResultSetRows(Method[] methods, RowIterator.RangeList rows) {
    // Find the given method and run it
    for (int pos = 0; pos < methods.length; ++pos) {
      String methodName = methods[pos].getName();
      // Only the method whose name matches the setting runs; the break at the end of the body
      // stops after the first match, so later overloads are never tried.
      if (!this.methodName.equals(methodName))
        continue;

      // Invoke the method; other methods are called without arguments
      Object[] params = null;
      // Known query methods get argument arrays of matching length, with nulls and empty strings
      // as given; every other name is invoked with no arguments, and one that needs arguments
      // fails and is reported as an Exception row.
      if ("getImportedKeys".equals(methodName) || "getExportedKeys".equals(methodName) || "getTablePrivileges".equals(methodName) || "getSuperTypes".equals(methodName) || "getSuperTables".equals(methodName) || "getProcedures".equals(methodName)) {
        params = new Object[] { null, null, null };
      }
      else if ("getColumns".equals(methodName) || "getTables".equals(methodName) || "getProcedureColumns".equals(methodName) || "getUDTs".equals(methodName) || "getAttributes".equals(methodName)) {
        params = new Object[] { null, null, null, null };
      }
      else if ("getPrimaryKeys".equals(methodName) || "getVersionColumns".equals(methodName)) {
        params = new Object[] { null, null, "" };
      }
      else if ("getColumnPrivileges".equals(methodName)) {
        params = new Object[] { null, null, "", "" };
      }
      else if ("getBestRowIdentifier".equals(methodName)) {
        params = new Object[] { null, null, "", new Integer(DatabaseMetaData.bestRowSession), Boolean.TRUE };
      }
      else if ("getIndexInfo".equals(methodName)) {
        params = new Object[] { null, null, "", Boolean.FALSE, Boolean.FALSE };
      }
      else if ("getCrossReference".equals(methodName)) {
        params = new Object[] { null, null, "", null, null, "" };
      }

      try {
        // A return value that is not a ResultSet fails the cast, which is caught below and shown
        // as an exception row.
        ResultSet resultSet = (ResultSet) methods[pos].invoke(this.metaData, params);

        // Add a row for each record
        try {
          // Every adapter is built over the same ResultSet object, which the finally block closes
          // once all records are read.
          while (resultSet.next()) {
            JDBCRecordAdapter rowAdapter = new JDBCRecordAdapter() {
              public ResultSet getResultSet() {
                return resultSet;
              }
            };
            rowAdapter.getValue("dummy");
            rows.add(rowAdapter);
          }
        } finally {
          resultSet.close();
        }
      } catch (Throwable e) {
        // Error - show exception
        try {
          // Any failure, from the invoke, the cast or reading records, becomes a single row whose
          // Exception property holds the stack trace.
          StringWriter w = new StringWriter();
          e.printStackTrace(new PrintWriter(w));

          DynamicPropertySetSupport propertySet = new DynamicPropertySetSupport();
          propertySet.add(new DynamicProperty("Exception", String.class, "<pre>" + w + "</pre>"));
          rows.add(propertySet);
        } catch (Exception e2) {
          throw new RuntimeException(e2.getMessage());
        }
      }
      break;
    }
  }

  protected void load() {
    Connection connection = null;
    try {
      connection = database.getConnection();

      this.metaData = connection.getMetaData();
      // getMethods returns the public methods of the driver's runtime class, including those
      // inherited from Object, which addMethodRows filters out.
      Method[] methods = this.metaData.getClass().getMethods();
      
      RowIterator.RangeList rows = new RowIterator.RangeList(50);

      // Get methods or ResultSet to show
      if (SqlUtil.isEmpty(methodName))
        addMethodRows(methods, rows);
      else
        addResultSetRows(methods, rows);

      // count is taken from the list size before it is trimmed.
      this.count = rows.size();
      rows.trim();
      this.iterator = rows.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    } finally {
      // Runs even when getConnection failed, so setSharedConnection may receive null; any
      // exception thrown here is swallowed.
      try {
        this.metaData = null;
        this.database.setSharedConnection(connection);
      } catch (Exception e2) {}
    }
  }
}
