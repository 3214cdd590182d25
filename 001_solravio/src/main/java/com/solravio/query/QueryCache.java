/*
 * Caches the rows of a query in database tables and serves later reads from them: cachedQueries
 * holds each entry, while cachedQueryColumns, cachedQueryColumnAttrs and cachedQueryData hold its
 * column layout, property attributes and values. All of these table names can carry a prefix taken
 * from the _cache_ request parameter. openQuery looks up an entry by table name, query name and
 * exact SQL text, and rebuilds it through cacheQuery when asked to or when none matches.
 * cacheQuery runs the live query with createQueryIterator and turns the rows into INSERT
 * statements with buildCacheData, which a QueryCacheWriter saves. loadGeneratedQuery then runs the
 * stored SELECT over cachedQueryData and wraps the result in a CachedQueryIterator.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryContext;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.BaseQueryView;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.license.Strings;
import com.solravio.replication.ReplicationFactory;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Instance methods share the resultSet field: createQueryIterator closes the previous one before
 * opening a new one, so an instance holds one live result set at a time.
 */
public class QueryCache
{
  private static LoggingHandle logHandle = Logger.getHandle("com.solravio.enterprise.query.QueryCache");
  private UserContext userInfo;
  private RequestParams paramHelper;
  private DatabaseSession connection;
  private ResultSet resultSet;
  private long startRow;
  private long maxRows;
  /**
   * maxAge only feeds the row limit computed in createQueryIterator, for example startRow 0 and
   * maxAge 5 give 1 + 0 + 50 = 51.
   */
  private long maxAge;
  /**
   * Bit 0x2 lifts that row limit to Long.MAX_VALUE, and the whole value is also passed on to
   * ReplicationFactory.
   */
  private int flags = 0;
  private BaseQueryView queryDefinition;
  /**
   * Each result set opened by createQueryIterator is handed to this object through
   * registerResultSet.
   */
  private QueryContext resultCloser;

  public QueryCache(UserContext userInfo, RequestParams paramHelper, DatabaseSession connection, long startRow, long maxRows, long maxAge, int flags, BaseQueryView queryDefinition, QueryContext resultCloser)
  {
    this.userInfo = userInfo;
    this.paramHelper = paramHelper;
    this.connection = connection;
    this.startRow = startRow;
    this.maxRows = maxRows;
    this.maxAge = maxAge;
    this.flags = flags;
    this.queryDefinition = queryDefinition;
    this.resultCloser = resultCloser;
  }

  /**
   * Returns the rows for sqlQuery from the cache. A non-empty cacheKey forces a rebuild, otherwise
   * an existing entry is reused. When no stored query can be loaded, it returns an
   * EmptyRowIterator with zero start and max rows instead of throwing.
   */
  public RowIterator openQuery(String sqlQuery, String cacheKey)
    throws SQLException
  {
    String prefix = "";
    // The prefix is spliced straight into table names, so checkedPrefix must accept it first; a
    // rejected character raises SQLException.
    if (!SqlUtil.isEmpty(this.paramHelper.get("_cache_")))
      prefix = checkedPrefix(this.paramHelper.get("_cache_"));
    // The _qn_ setting overrides the view name as the entry's name; cacheQuery repeats the same
    // rule, so lookup and save use one name.
    String queryName = this.paramHelper.getSetting("_qn_");
    if (queryName == null)
      queryName = this.queryDefinition.getViewName();
    // Selects every cached entry for this table and name, with single quotes doubled in both
    // literals; String.valueOf turns a null table name into the text null.
    String selectSql = new StringBuffer().append("SELECT cq.ID AS \"id\",cq.table_name AS \"table_name\",cq.name AS \"name\",cq.sqlQuery AS \"sql\",cq.recordsFetched AS \"recordsFetsched\",cq.generatedQuery AS \"generatedQuery\" FROM ").append(prefix).append("cachedQueries cq ").append("WHERE table_name='").append(String.valueOf(this.queryDefinition.getTableName()).replace("'", "''")).append("' ").append(" AND name='").append(queryName.replace("'", "''")).append("'").append("").toString();

    String cacheId;
    // A supplied _cacheid_ is used only together with _cache_; if either is empty, the id is found
    // by matching the stored SQL text.
    if ((SqlUtil.isEmpty(this.paramHelper.get("_cache_"))) || (SqlUtil.isEmpty(this.paramHelper.get("_cacheid_"))))
    {
      cacheId = QueryCache.findCachedQueryId(this.connection, selectSql, sqlQuery);
    }
    else
    {
      cacheId = this.paramHelper.get("_cacheid_");
    }

    // Rebuilds when a cacheKey was given or no entry matched; for example cacheKey "x" with a
    // found id still rebuilds, and cacheQuery deletes the old entry first.
    if ((!SqlUtil.isEmpty(cacheKey)) || (SqlUtil.isEmpty(cacheId)))
    {
      cacheId = cacheQuery(selectSql, sqlQuery);
    }

    try
    {
      // If a rebuild found no rows, cacheId is null here, loadGeneratedQuery throws
      // NoRecordException, and the empty iterator below is returned.
      return loadGeneratedQuery(cacheId);
    }
    catch (QueryRecordAdapter.NoRecordException e) {
    }
    return new EmptyRowIterator(this.userInfo, this.paramHelper, this.connection, 0L, 0L);
  }

  /**
   * Deletes every entry for this table and name whose stored SQL equals sqlQuery, then runs the
   * query live and stores its rows. Returns the new id, or null when the query yielded no rows.
   */
  private String cacheQuery(String selectSql, String sqlQuery)
    throws SQLException
  {
    String prefix = "";
    if (!SqlUtil.isEmpty(this.paramHelper.get("_cache_")))
      prefix = checkedPrefix(this.paramHelper.get("_cache_"));
    if (!SqlUtil.isEmpty(selectSql))
    {
      // Matching ids are collected first and deleted only after the lookup result set has been
      // closed.
      List matchingIds = new ArrayList();
      ResultSet rs = null;
      try { rs = this.connection.executeQuery(selectSql);

        while (rs.next())
        {
          String sql = rs.getString("sql");
          if ((sqlQuery != null) && (sqlQuery.equals(sql)))
          {
            matchingIds.add(rs.getString("id"));
          }
        } } catch (SQLException e) {
        throw e;
      }
      finally {
        // Runs even when the lookup fails, so the result set is closed on both paths.
        this.connection.closeResultSet(rs);
      }

      // Whether the ID column is numeric decides how each id becomes a literal for deleteCache;
      // the flag is negated into toSqlValue's third argument.
      boolean idGenerated = SqlUtil.isNumericColumn(this.connection, new StringBuffer().append(prefix).append("cachedQueries").toString(), "ID");
      for (String cachedId : (List<String>) matchingIds)
      {
        deleteCache(this.connection, prefix, SqlUtil.toSqlValue(this.connection, cachedId, !idGenerated));
      }

    }

    // Runs sqlQuery live; for a custom definition the text is used as a class name, not as SQL.
    RowIterator rows = createQueryIterator(sqlQuery);
    QueryCacheWriter writer = buildCacheData(this.connection, prefix, rows, sqlQuery);
    String queryName = this.paramHelper.getSetting("_qn_");
    if (queryName == null)
      queryName = this.queryDefinition.getViewName();
    String cacheId = null;
    if (null != writer) {
      cacheId = writer.saveCachedQuery(this.connection, this.queryDefinition.getTableName(), queryName, this.userInfo, prefix);
    }

    // Closes the result set opened by createQueryIterator, through the session that
    // rows.getDatabase() returns.
    rows.getDatabase().closeResultSet(this.resultSet);

    return cacheId;
  }

  /**
   * Returns the id of the first lookup row whose sql column equals sqlQuery exactly, or null when
   * no row matches; the finally block closes the result set on every path.
   */
  public static String findCachedQueryId(DatabaseSession session, String selectSql, String sqlQuery)
    throws SQLException
  {
    String cachedId = null;
    ResultSet rs = null;
    try {
      rs = session.executeQuery(selectSql);
      // The do-while advances one row before each comparison and stops at the first match; running
      // out of rows returns the still-null cachedId.
      do
      {
        if (!rs.next())
          return cachedId;
      }
      while (!rs.getString("sql").equals(sqlQuery));
      return rs.getString("id");
    } finally {
      session.closeResultSet(rs);
    }
  }

  /**
   * Opens a new iterator for query after closing any result set this instance holds. Failures
   * other than SQLException are logged and wrapped in an SQLException.
   */
  public RowIterator createQueryIterator(String query)
    throws SQLException
  {
    this.connection.closeResultSet(this.resultSet);
    this.resultSet = null;
    RowIterator iterator = null;
    try {
      if (this.queryDefinition.isCustom()) {
        // For custom definitions, query names a RowIterator class whose constructor takes the user
        // context, parameters, session and two long values; startRow and maxRows are boxed to
        // match.
        Object[] ctorArgs = { this.userInfo, this.paramHelper, this.connection, new Long(this.startRow), new Long(this.maxRows) };

        // The parameter classes are resolved once through classOf and kept in static fields for
        // later calls.
        iterator = (RowIterator)Class.forName(query).getConstructor(QueryCache.userInfoClass == null ? (QueryCache.userInfoClass = QueryCache.classOf("com.solravio.core.UserContext")) : QueryCache.userInfoClass, QueryCache.paramHelperClass == null ? (QueryCache.paramHelperClass = QueryCache.classOf("com.solravio.core.SettingsStore")) : QueryCache.paramHelperClass, QueryCache.databaseConnectorClass == null ? (QueryCache.databaseConnectorClass = QueryCache.classOf("com.solravio.core.DatabaseSession")) : QueryCache.databaseConnectorClass, Long.TYPE, Long.TYPE).newInstance(ctorArgs);
      }
      else
      {
        if (Logger.isDebugEnabled(logHandle)) {
          Logger.debug(logHandle, new StringBuffer().append("Executing SQL for query =>\n").append(query).toString());
        }

        boolean scrollable = true;
        try
        {
          // Requests a scrollable result set; on failure the SQL text is logged before the
          // exception is rethrown.
          this.resultSet = this.connection.executeScrollQuery(query, scrollable);
        } catch (SQLException e) {
          Logger.error(logHandle, new StringBuffer().append("Unable to execute query = ").append(query).toString());

          throw e;
        }
        // Two-dimensional definitions get a ResultSetIterator2; all others go through
        // ReplicationFactory.
        if (this.queryDefinition.isTwoDimensional()) {
          iterator = new ResultSetIterator2(this.resultSet, this.userInfo, this.paramHelper, this.connection, this.startRow, this.maxRows);
        }
        else
        {
          // The last argument is 1 + startRow + 10 * maxAge unless flag bit 0x2 is set, for
          // example startRow 20 and maxAge 3 give 51; with the bit set it is Long.MAX_VALUE.
          iterator = ReplicationFactory.createIterator(this.queryDefinition, this.userInfo, this.resultSet, this.paramHelper, this.connection, this.startRow, this.maxRows, this.flags, (this.flags & 0x2) == 0 ? 1L + this.startRow + 10L * this.maxAge : Long.MAX_VALUE);
        }

      }

    }
    catch (SQLException e)
    {
      // An SQLException is rethrown unchanged, so only other failures are wrapped by the Throwable
      // branch.
      throw e;
    } catch (Throwable e) {
      Logger.error(logHandle, "When getting not chached iterator", e);
      throw new SQLException("Unable to create query iterator", e);
    }
    this.resultCloser.registerResultSet(this.resultSet);

    return iterator;
  }

  /**
   * Turns each row into INSERT statements on the writer and sets a generated SELECT that reads the
   * fields back under their property names. Returns null when rows yields nothing.
   */
  public static QueryCacheWriter buildCacheData(DatabaseSession session, String prefix, RowIterator rows, String sqlQuery)
  {
    QueryCacheWriter writer = new QueryCacheWriter(sqlQuery);
    ColumnInfo[] columns = null;
    List rowColumns = new ArrayList();
    // Every row is described, and the array from the last row becomes the shared column layout, so
    // each row must have at least as many columns as that last one.
    while (rows.hasNext())
    {
      columns = QueryCache.describeColumns(session, (DynamicPropertySet)rows.next());
      rowColumns.add(columns);
    }
    // A column is widened to text if any row needs text for it; for example, one String value
    // longer than 255 escaped characters turns the whole column into text.
    for (Iterator rowIterator = rowColumns.iterator(); rowIterator.hasNext(); ) { ColumnInfo[] rowCols = (ColumnInfo[])rowIterator.next();
      for (int col = 0; col < columns.length; col++)
      {
        if (rowCols[col].sqlType.equals("text")) {
          columns[col].sqlType = "text";
        }
      }
    }
    if (null == columns) {
      return null;
    }
    // Positions are renumbered from 1 in array order, replacing the database-column-index set by
    // describeColumns.
    for (int col = 0; col < columns.length; col++)
    {
      columns[col].position = (col + 1);
    }

    // duplicateIndex counts earlier columns of the same type, so types string, long, string get
    // the fields string0, long0 and string1.
    Map counts = new HashMap(8);
    for (int col = 0; col < columns.length; col++)
    {
      String sqlType = columns[col].sqlType;
      Integer count = (Integer)counts.get(sqlType);
      if (count == null)
      {
        count = new Integer(0);
      }
      columns[col].duplicateIndex = count.intValue();
      counts.put(sqlType, new Integer(count.intValue() + 1));
    }

    List selectParts = new ArrayList();

    // Each snapshot is XML of a sorted map, so attribute order is stable and the snapshots of two
    // cells can be compared as plain strings.
    String[] attrSnapshots = new String[columns.length];
    for (int col = 0; col < columns.length; col++)
    {
      Map attrMap = new HashMap();
      Enumeration enumeration = columns[col].getProperty().getDescriptor().attributeNames();
      while (enumeration.hasMoreElements())
      {
        String attrName = (String)enumeration.nextElement();
        attrMap.put(attrName, columns[col].property.getAttribute(attrName));
      }
      String attrSnapshot = QueryCache.toXml(new TreeMap(attrMap));
      attrSnapshots[col] = attrSnapshot;

      // The layout row's attributes are stored as the column default, with recNo -1.
      writer.addInsertStatement(QueryCache.columnAttrRows(session, prefix, -1, col, attrSnapshot));

      writer.addInsertStatement(QueryCache.columnRows(session, prefix, col, columns));

      ColumnInfo column = columns[col];
      // Maps the type-indexed field back to the property name in the generated SELECT.
      selectParts.add(new StringBuffer().append(column.sqlType).append(column.duplicateIndex).append(" AS \"").append(column.propertyName).append("\"").toString());
    }

    String dataTable = new StringBuffer().append(prefix).append("cachedQueryData").toString();
    writer.setGeneratedQuery(new StringBuffer().append("SELECT ").append(Strings.joinItemsWith(selectParts, ", ")).append(" FROM ").append(dataTable).toString());

    // Data rows are numbered from 0, and the number is written into recNo.
    int row = 0;
    for (Iterator rowIterator = rowColumns.iterator(); rowIterator.hasNext(); ) { 
        Map rowValues = SqlUtil.toMap(new String[][] { { "recNo", String.valueOf(row) } });

        ColumnInfo[] rowCols = (ColumnInfo[])rowIterator.next();
        for (int c = 0; c < columns.length; c++)
        {
          Map attrMap = new HashMap();
          Enumeration enumeration = rowCols[c].getProperty().getDescriptor().attributeNames();
          while (enumeration.hasMoreElements())
          {
            String attrName = (String)enumeration.nextElement();
            attrMap.put(attrName, rowCols[c].property.getAttribute(attrName));
          }
          String attrSnapshot = QueryCache.toXml(new TreeMap(attrMap));
          // only attributes that differ from the first snapshot are stored per row
          if ((attrSnapshots[c] == null) || (!attrSnapshots[c].equals(attrSnapshot)))
          {
            // A differing snapshot is stored with this row's recNo instead of -1.
            writer.addInsertStatement(QueryCache.columnAttrRows(session, prefix, row, c, attrSnapshot));
          }

          // Null values are left out of the row's insert. The field name and formatting use the
          // layout's type, so a widened column is quoted as text.
          if (rowCols[c].value != null) {
            rowValues.put(new StringBuffer().append(columns[c].sqlType).append(columns[c].duplicateIndex).toString(), QueryCache.formatValue(session, columns[c].sqlType, rowCols[c].value));
          }

        }

        // Like every statement here, this goes through buildInsertSql, which lists the
        // cachedQueryID column without giving its value.
        writer.addInsertStatement(buildInsertSql(session, dataTable, rowValues));

        row++; } 
    return writer;
  }

  /**
   * Builds a cachedQueryColumnAttrs insert whose name is always ALL and whose value is the XML
   * snapshot; recNo -1 marks the column default.
   */
  private static String columnAttrRows(DatabaseSession session, String prefix, int recNo, int columnNo, String value)
  {
    return buildInsertSql(session, new StringBuffer().append(prefix).append("cachedQueryColumnAttrs").toString(), SqlUtil.toMap(new String[][] { { "recNo", String.valueOf(recNo) }, { "columnNo", String.valueOf(columnNo) }, { "name", SqlUtil.toSqlValue(session, "ALL", true) }, { "value", SqlUtil.toSqlValue(session, value, true) } }));
  }

  /**
   * Builds a cachedQueryColumns insert whose field is sqlType plus duplicateIndex, with isReadOnly
   * and isNullable stored as the literals 'yes' or 'no'.
   */
  private static String columnRows(DatabaseSession session, String prefix, int columnIndex, QueryCache.ColumnInfo[] columns)
  {
    return buildInsertSql(session, new StringBuffer().append(prefix).append("cachedQueryColumns").toString(), SqlUtil.toMap(new String[][] { { "position", String.valueOf(columns[columnIndex].position) }, { "title", SqlUtil.toSqlValue(session, columns[columnIndex].title, true) }, { "typeName", SqlUtil.toSqlValue(session, columns[columnIndex].typeName, true) }, { "field", SqlUtil.toSqlValue(session, new StringBuffer().append(columns[columnIndex].sqlType).append(columns[columnIndex].duplicateIndex).toString(), true) }, { "columnName", SqlUtil.toSqlValue(session, columns[columnIndex].columnName, true) }, { "columnLabel", SqlUtil.toSqlValue(session, columns[columnIndex].columnLabel, true) }, { "columnTypeName", SqlUtil.toSqlValue(session, columns[columnIndex].columnTypeName, true) }, { "columnType", String.valueOf(columns[columnIndex].columnType) }, { "isReadOnly", columns[columnIndex].readOnly ? "'yes'" : "'no'" }, { "isNullable", columns[columnIndex].nullable ? "'yes'" : "'no'" } }));
  }

  static String buildInsertSql(DatabaseSession session, String tableName, Map values)
  {
    return buildInsertSqlWithId(session, tableName, values, true);
  }

  /**
   * The map values must already be SQL literals. Names and values come from one pass over the same
   * entry set, so their orders line up.
   */
  static String buildInsertSqlWithId(DatabaseSession session, String tableName, Map values, boolean withCacheId)
  {
    boolean hasCreationDate = false;
    boolean hasModificationDate = false;
    // The dialect's current-timestamp expression fills both audit columns.
    String timestampValue = session.getDialect().currentTimestamp();

    try
    {
      // If either column check fails, the error is logged and both flags stay false, so the insert
      // goes on without the audit columns.
      hasCreationDate = SqlUtil.columnExists(session, tableName, "creationDate___");

      hasModificationDate = SqlUtil.columnExists(session, tableName, "modificationDate___");

    }
    catch (SQLException e)
    {
      Logger.error(logHandle, e.getMessage(), e);
    }

    List columnNames = new ArrayList();
    List columnValues = new ArrayList();

    for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
      columnNames.add(entry.getKey());
      columnValues.add(entry.getValue());
    }

    StringBuffer buffer = new StringBuffer();
    // Column names follow the dialect's INSERT head in the map's iteration order.
    buffer.append(session.getDialect().insertInto(tableName, "ID"));
    buffer.append(Strings.joinItemsWith(columnNames, ", "));
    if (hasCreationDate)
      buffer.append(", ").append("creationDate___");

    if (hasModificationDate) {
      buffer.append(", ").append("modificationDate___");
    }

    if (withCacheId) {
      buffer.append(", cachedQueryID");
    }

    buffer.append(" )");

    buffer.append(session.getDialect().valuesClause());

    // Timestamp values are added after the map values, in the same order as their column names
    // above.
    if (hasCreationDate) {
      columnValues.add(timestampValue);
    }
    if (hasModificationDate) {
      columnValues.add(timestampValue);
    }
    buffer.append(Strings.joinItemsWith(columnValues, ", "));

    // with a cache id the value list is left open for the cachedQueryID value
    if (!withCacheId) {
      buffer.append(" )");
    }

    return buffer.toString();
  }

  /**
   * Reads the generatedQuery text stored for cacheId, runs it, and wraps the result set in a
   * CachedQueryIterator with this instance's paging values.
   */
  private RowIterator loadGeneratedQuery(String cacheId)
    throws SQLException, QueryRecordAdapter.NoRecordException
  {
    String prefix = "";
    if (!SqlUtil.isEmpty(this.paramHelper.get("_cache_")))
      prefix = checkedPrefix(this.paramHelper.get("_cache_"));
    if (cacheId == null)
      throw new QueryRecordAdapter.NoRecordException("Cache not found");
    String cacheIdText;
    // With a numeric ID column the id is spliced in unquoted, so it must be all ASCII digits: 42
    // passes, while 4a or an empty string raise NoRecordException. Otherwise the id goes through
    // toSqlValue.
    if (SqlUtil.isNumericColumn(this.connection, new StringBuffer().append(prefix).append("cachedQueries").toString(), "ID"))
    {
      if (!isDigits(cacheId))
        throw new QueryRecordAdapter.NoRecordException("Cache not found");
      cacheIdText = cacheId;
    }
    else
    {
      cacheIdText = SqlUtil.toSqlValue(this.connection, cacheId, true);
    }
    String generatedQuery = new QueryRecordAdapter(this.connection, new StringBuffer().append("SELECT generatedQuery AS \"generatedQuery\" FROM ").append(prefix).append("cachedQueries WHERE ID = ").append(cacheIdText).toString()).getString("generatedQuery");

    return new CachedQueryIterator(cacheId, this.connection.executeQuery(generatedQuery), this.userInfo, this.paramHelper, this.connection, this.startRow, this.maxRows);
  }

  /** Deletes the cached query cacheIdText (an SQL literal) and its rows from the cache tables under prefix. */
  static void deleteCache(DatabaseSession connection, String prefix, String cacheIdText)
    throws SQLException
  {
    // Rows keyed by cachedQueryID are removed from the three child tables first, and the entry row
    // itself is removed last.
    connection.executeUpdate(new StringBuffer().append("DELETE FROM ").append(prefix).append("cachedQueryColumnAttrs WHERE cachedQueryID = ").append(cacheIdText).toString());

    connection.executeUpdate(new StringBuffer().append("DELETE FROM ").append(prefix).append("cachedQueryData WHERE cachedQueryID = ").append(cacheIdText).toString());

    connection.executeUpdate(new StringBuffer().append("DELETE FROM ").append(prefix).append("cachedQueryColumns WHERE cachedQueryID = ").append(cacheIdText).toString());

    connection.executeUpdate(new StringBuffer().append("DELETE FROM ").append(prefix).append("cachedQueries WHERE ID = ").append(cacheIdText).toString());
  }

  /**
   * Accepts letters, digits, underscore, dollar and dot, with Unicode letters counting as letters;
   * for example app.cache_ passes, while a space or a quote raises SQLException. An empty string
   * passes unchanged.
   */
  private static String checkedPrefix(String prefix)
    throws SQLException
  {
    for (int i = 0; i < prefix.length(); i++)
    {
      char c = prefix.charAt(i);
      if (!Character.isLetterOrDigit(c) && (c != '_') && (c != '$') && (c != '.'))
        throw new SQLException("Invalid cache table prefix");
    }
    return prefix;
  }

  /**
   * True only for a non-empty string of ASCII digits 0 to 9.
   */
  private static boolean isDigits(String text)
  {
    if (text.length() == 0)
      return false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ((c < '0') || (c > '9'))
        return false;
    }
    return true;
  }

  /**
   * Builds one ColumnInfo per property, in the set's iteration order, with the value, the type
   * from columnDataType and the display metadata.
   */
  private static ColumnInfo[] describeColumns(DatabaseSession session, DynamicPropertySet set)
  {
    List list = new ArrayList();
    Iterator iterator = set.propertyIterator();
    while (iterator.hasNext())
    {
      DynamicProperty property = (DynamicProperty)iterator.next();
      String name = property.getName();
      int columnIndex = -1;

      Integer attribute = (Integer)property.getAttribute("database-column-index");

      if (null != attribute)
        columnIndex = attribute.intValue();
      Object value = property.getValue();
      String sqlType = columnDataType(session, property);

      ColumnInfo column = new ColumnInfo(columnIndex, name, sqlType, value, property);

      column.typeName = property.getType().getName();

      column.title = property.getDisplayName();
      // A positive database-column-index marks a property read from the database: its metadata
      // attributes are cast and used as they are, and columnType falls back to -1. Other
      // properties use the property name when there is no original label, and keep columnType 0.
      if (columnIndex > 0)
      {
        column.columnName = ((String)property.getAttribute("orig-column-label"));

        column.columnLabel = property.getDisplayName();

        column.columnTypeName = ((String)property.getAttribute("database-type-name"));

        attribute = (Integer)property.getAttribute("database-type");
        column.columnType = (attribute != null ? attribute.intValue() : -1);
        column.readOnly = property.isReadOnly();
        column.nullable = property.isCanBeNull();
      }
      else
      {
        Object attribute1;
        if ((attribute1 = property.getAttribute("orig-column-label")) != null)
        {
          column.columnName = attribute1.toString();
        }
        else
          column.columnName = property.getName();
        column.columnLabel = property.getDisplayName();
        Object attribute2;
        if ((attribute2 = property.getAttribute("database-type-name")) != null)
          column.columnTypeName = attribute2.toString();
        column.readOnly = property.isReadOnly();
        column.nullable = property.isCanBeNull();
      }
      list.add(column);
    }
    return (ColumnInfo[])list.toArray(new ColumnInfo[0]);
  }

  /**
   * Serialises o with XMLEncoder and decodes the bytes as UTF-8, which every Java platform
   * supports, so the null fallback is not reached in practice.
   */
  private static synchronized String toXml(Object o)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(stream));
    encoder.writeObject(o);
    encoder.close();
    String xml = null;
    try
    {
      xml = stream.toString("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      Logger.error(logHandle, "getXmlColumnAttr", e);
    }

    return xml;
  }

  /**
   * Long values are written unquoted through toString, for example an Integer 7 becomes 7; every
   * other type goes through toSqlValue.
   */
  private static String formatValue(DatabaseSession session, String typeName, Object value)
  {
    if ("long".equalsIgnoreCase(typeName))
    {
      return value.toString();
    }
    return SqlUtil.toSqlValue(session, value.toString(), true);
  }

  /**
   * Maps the property's declared type to a cache field type, which becomes part of the field names
   * in cachedQueryData.
   */
  private static String columnDataType(DatabaseSession session, DynamicProperty property)
  {
    Class type = property.getType();
    // A String becomes text when its escaped value is longer than 255 characters and string
    // otherwise; a null value is string.
    if ((stringClass == null ? (stringClass = QueryCache.classOf("java.lang.String")) : stringClass).equals(type))
    {
      String value = (String)property.getValue();
      if ((value != null) && (SqlUtil.escapeString(session, value).length() > 255))
        return "text";
      return "string";
    }

    if ((numberClass == null ? (numberClass = QueryCache.classOf("java.lang.Number")) : numberClass).isAssignableFrom(type))
    {
      // Long, Integer and Short map to long; every other Number subtype, such as Double, maps to
      // number.
      if (((longClass == null ? (longClass = QueryCache.classOf("java.lang.Long")) : longClass).equals(type)) || ((integerClass == null ? (integerClass = QueryCache.classOf("java.lang.Integer")) : integerClass).equals(type)) || ((shortClass == null ? (shortClass = QueryCache.classOf("java.lang.Short")) : shortClass).equals(type)))
      {
        return "long";
      }
      return "number";
    }
    if ((utilDateClass == null ? (utilDateClass = QueryCache.classOf("java.util.Date")) : utilDateClass).isAssignableFrom(type))
    {
      // java.sql.Date maps to date, while other java.util.Date subtypes such as Timestamp map to
      // datetime. Anything else is misc.
      if ((sqlDateClass == null ? (sqlDateClass = QueryCache.classOf("java.sql.Date")) : sqlDateClass).equals(type))
      {
        return "date";
      }
      return "datetime";
    }
    return "misc";
  }

  /**
   * Wraps ClassNotFoundException in a NoClassDefFoundError with the cause attached, so callers
   * need no checked handler.
   */
  static Class classOf(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * These fields start null and are filled on first use by the conditional expressions in
   * createQueryIterator and columnDataType.
   */
  static Class userInfoClass;
  static Class paramHelperClass;
  static Class databaseConnectorClass;
  static Class stringClass;
  static Class numberClass;
  static Class longClass;
  static Class integerClass;
  static Class shortClass;
  static Class utilDateClass;
  static Class sqlDateClass;

  /**
   * Describes one cell: the column layout fields plus the row's value and its property. compareTo
   * orders by position, for example positions 3 and 1 give 2.
   */
  private static class ColumnInfo
    implements Comparable
  {
    int position;
    final String propertyName;
    final Object value;
    String sqlType;
    /**
     * The field name in cachedQueryData is sqlType followed by this index, set in buildCacheData.
     */
    int duplicateIndex = 0;
    String title = "";
    String typeName = "";

    String columnName = "";
    String columnLabel = "";
    String columnTypeName = "";
    int columnType;
    boolean readOnly = false;
    boolean nullable = true;
    private final DynamicProperty property;

    ColumnInfo(int position, String propertyName, String sqlType, Object value, DynamicProperty property)
    {
      this.property = property;

      this.position = position;
      this.propertyName = propertyName;
      this.sqlType = sqlType;
      this.value = value;
    }

    public DynamicProperty getProperty() {
      return this.property;
    }

    public int compareTo(Object o) {
      ColumnInfo other = (ColumnInfo)o;
      return this.position - other.position;
    }
  }
}
