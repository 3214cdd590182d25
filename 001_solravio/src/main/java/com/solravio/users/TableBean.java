/*
 * Maps one database row to an object: subclasses name the table and key column, properties holds
 * the loaded row, and field getters read and format it. Lookups build a SELECT from a condition
 * map, run it through PagedQueryIterator and wrap each record in a fresh instance of the runtime
 * class. Loading uses a single key column or, when getKeyColumn returns "N/A", a compound key from
 * getKeyColumns. Updates write by the current key value and then reload, while delete and the date
 * setters leave properties as they were.
 */
package com.solravio.users;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.query.PagedQueryIterator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableBean {
  protected DynamicPropertySet properties;
  protected DatabaseSession connection;

  /**
   * Static, so every instance and subclass shares one context for lookups and updates.
   */
  protected static UserContext userContext = UserContext.DEFAULT;

  public TableBean(DatabaseSession connection) {
    this.connection = connection;
  }

  /**
   * getTableName, getKeyColumn and load are overridable, so a subclass's versions run here; the
   * key found from the condition map is then loaded.
   */
  public TableBean(DatabaseSession connection, Map maps) throws Exception {
    this.connection = connection;
    load(SqlUtil.findKeyValue(connection, "HTML", userContext, getTableName(), getKeyColumn(), maps), maps);
  }
  
  public TableBean(DatabaseSession connection, Map maps, String tableSuffix) throws Exception {
    this.connection = connection;
    // tableSuffix is appended directly to the table name, both for the key lookup and in the
    // query.
    loadWithFilter(SqlUtil.findKeyValue(connection, "HTML", userContext, getTableName()+tableSuffix, getKeyColumn(), maps), maps, tableSuffix);
  }

  public TableBean(DatabaseSession connection, String[][] maps) throws Exception {
    this(connection, SqlUtil.toMap(maps));
  }
  
  public TableBean(DatabaseSession connection, String[][] maps, String tableSuffix) throws Exception {
    this(connection, SqlUtil.toMap(maps), tableSuffix);
  }

  protected String getKeyColumn() {
    return "ID";
  }

  /**
   * Empty by default, so getKeyMap throws unless a subclass lists at least two columns.
   */
  protected String[] getKeyColumns() {
    return new String[0];
  }

  protected String getTableName() {
    return null;
  }

  /**
   * Reads the key column of the loaded row; returns null before anything is loaded.
   */
  public String getKeyValue() {
    if (properties != null) {
      return properties.getProperty(getKeyColumn()).getValue().toString();
    }

    return null;
  }

  public String getFieldValue(String fieldName) {
    if (properties != null) {
      return formatValue(properties.getProperty(fieldName));
    }

    return null;
  }

  /**
   * Tries the name as given, then the name as resolved by the session's dialect.
   */
  public String getColumnValue(DatabaseSession connection, String col) {
    if (properties != null) {
      DynamicProperty p = properties.getProperty(col);
      if (p == null) {
        p = properties.getProperty(connection.getDialect().resolveColumnName(col));
      }

      return formatValue(p);
    }

    return null;
  }

  /**
   * Returns null for a missing property or null value; Timestamps go through
   * SqlUtil.formatTimestamp and anything else through toString.
   */
  private String formatValue(DynamicProperty p) {
    if (p == null) {
      return null;
    }
    Object value = p.getValue();
    if (value == null) {
      return null;
    }

    if (p.getType().equals(Timestamp.class)) {
      return SqlUtil.formatTimestamp((Timestamp) value);
    }

    return value.toString();
  }

  public DynamicPropertySet getProperties() {
    return properties;
  }

  /**
   * Reloads the current row: by the compound key map when the key column is "N/A", otherwise by
   * the current key value. Before any load the key value is null, which String.valueOf turns into
   * the text "null" in the query.
   */
  public void load() throws Exception {
    if (getKeyColumn().equals("N/A")) {
      load(null, getKeyMap());
    } else {
      loadByKey(getKeyValue());
    }
  }

  public void loadByKey(String keyValue) throws Exception {
    load(keyValue, (Map) null);
  }

  public Object findFirst(String[][] maps) throws Exception {
    return findFirstWhere(SqlUtil.toMap(maps));
  }

  /**
   * Runs the full query and takes the first row, returning null when nothing matches.
   */
  public Object findFirstWhere(Map maps) throws Exception {
    List list = findAll(maps);
    if (list.size() == 0) {
      return null;
    }

    return list.get(0);
  }

  public Object findFirstByField(String fieldName, String value) throws Exception {
    List list = findAllByField(fieldName, value);
    if (list.size() == 0) {
      return null;
    }

    return list.get(0);
  }

  public List findAllByField(String fieldName, String value) throws Exception {
    return findAllBy(new String[][] {
          {fieldName, value}
        });
  }

  public List findAllByFieldOrdered(String fieldName, String value, String byColumn) throws Exception {
    return findAllMatching(SqlUtil.toMap(new String[][] {
      {fieldName, value}
    }), byColumn);
  }

  public List findAllBy(String[][] maps) throws Exception {
    return findAllMatching(SqlUtil.toMap(maps), null);
  }

  public List findAllOrdered(String[][] maps, String byColumn) throws Exception {
    return findAllMatching(SqlUtil.toMap(maps), byColumn);
  }

  public List findAll(Map maps) throws Exception {
    return findAllMatching(maps, null);
  }

  /**
   * Prefixes each condition column with the alias t, so {user_name=bob} becomes {t.user_name=bob},
   * before SqlUtil.substituteParams adds them to the query. The ordering column, when given, is
   * appended as written.
   */
  private String buildSelectQuery(Map theBase, String theByColumn) throws SQLException {
    Map base = new HashMap();
    for (Iterator i = theBase.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();

      base.put("t." + entry.getKey(), entry.getValue());
    }

    String initial = "SELECT * FROM " + getTableName() + " t ";
    String query =
        SqlUtil.substituteParams(connection, initial,
           getTableName(), getKeyColumn(), base, false, userContext);

    if (theByColumn != null) {
      query = query + " ORDER BY " + theByColumn;
    }
    return query;
  }

  public List findAllMatching(Map theBase, String theByColumn) throws Exception {
    return queryList(buildSelectQuery(theBase, theByColumn));
  }
  
  /**
   * Iterates over every row of the result and closes the iterator in finally, both on return and
   * on exception.
   */
  public List queryList(String query) throws Exception {
    List list = new ArrayList();
    PagedQueryIterator ii = null;

    try {
      ResultSet rs = connection.executeQuery(query);
      ii = new PagedQueryIterator(rs, UserContext.DEFAULT, null, connection, 0, Long.MAX_VALUE, 0, Long.MAX_VALUE);

      while (ii.hasNext()) {
        DynamicPropertySet record = (DynamicPropertySet) ii.next();
        list.add(wrapRecord(record));
      }

      return list;
    } finally {
      if (ii != null) {
        ii.close();
      }
    }
  }

  private TableBean wrapRecord(DynamicPropertySet record) throws Exception {
    // Each row becomes a new instance of the runtime class, built through a public constructor
    // taking one DatabaseSession. A class without one throws NoSuchMethodException.
    TableBean b = (TableBean) getClass().getConstructor(new Class[] {
          DatabaseSession.class
        }
         ).newInstance(new Object[] {connection});
    b.properties = record;
    return b;
  }

  /**
   * Builds a read-only map from each key column to its value in the loaded row, so properties must
   * already be set.
   */
  public Map getKeyMap() throws Exception {
    String[] names = getKeyColumns();
    if (names.length < 2) {
      throw new Exception("incorrect use of compound primary key");
    }

    Map m = new HashMap(names.length);
    for (int i = 0; i < names.length; ++i) {
      m.put(names[i], properties.getValue(names[i]));
    }

    return Collections.unmodifiableMap(m);
  }
  
  /**
   * With an "N/A" key, keyValue is ignored and every map entry becomes key = 'value', joined by
   * AND in the map's iteration order, so two entries give one AND; a null map throws
   * NullPointerException. Otherwise maps is ignored and only the key column is matched.
   * tableSuffix is appended to the table name in both branches.
   */
  public void loadWithFilter(String keyValue, Map maps, String tableSuffix) throws Exception {
    if (getKeyColumn().equals("N/A")) {
      String where = "";
      Iterator i = maps.entrySet().iterator();
      int size = maps.size();
      for (int n = 0; n < size; ++n) {
        Map.Entry entry = (Map.Entry) i.next();
        
        where = where + entry.getKey() + " = '" + SqlUtil.escapeString(connection, entry.getValue().toString()) + "'";
        
        if (n != size - 1) {
          where = where + " AND ";
        }
        
      }
      String query =
        "SELECT * FROM " + getTableName() + tableSuffix + " WHERE " + where;
      properties = new QueryRecordAdapter(connection, query);
      
    } else {

      String query =
        "SELECT * FROM " + getTableName() + tableSuffix + " WHERE " +
         getKeyColumn() + "='" + SqlUtil.escapeString(connection, String.valueOf(keyValue)) + "'";
      properties = new QueryRecordAdapter(connection, query);
    }
  }
  

  public void load(String keyValue, Map maps) throws Exception {
    this.loadWithFilter(keyValue, maps, "");
  }

  public void updateField(String fieldName, String value) throws Exception {
    updateFields(new String[][] {
          {fieldName, value}
        });
  }

  public void updateFields(String[][] maps) throws Exception {
    updateFieldsFrom(SqlUtil.toMap(maps));
  }
  
  /**
   * Writes to the row identified by the current key value, then reloads so properties show the
   * stored values.
   */
  public void updateFieldsFrom(Map maps) throws Exception {
    SqlUtil.updateRows(connection, userContext, getTableName(),
            new String[] {getKeyValue()}, maps);
    load();
  }

  /**
   * Removes the row with the current key value; properties still hold the deleted row afterwards.
   */
  public void delete() throws Exception {
    String query = "DELETE FROM " + getTableName() + " WHERE " + getKeyColumn() +
        "='" +
        SqlUtil.escapeString(connection, String.valueOf(getKeyValue())) + "'";

    connection.executeUpdate(query);
  }

  public static String fetchValue(DatabaseSession db, String table, String[][] maps) 
    throws Exception {
    return fetchValue(db, table, SqlUtil.toMap(maps));
  }

  /**
   * Always looks up the ID column, whatever the table's key.
   */
  public static String fetchValue(DatabaseSession connection, String aTable, Map conditions)
        throws Exception {
    return SqlUtil.findKeyValue(connection, "HTML", userContext, aTable, "ID", conditions);
  }

  /**
   * Writes only the database column; properties are not reloaded, so getFieldValue still returns
   * the old date.
   */
  public void setCreationDate(String date) throws Exception {
    String query = 
      "UPDATE " + getTableName() + " " +
      "SET " + "creationDate___" + "='"+SqlUtil.escapeString(connection, String.valueOf(date))+"' " + 
      "WHERE " + getKeyColumn() + "='"+SqlUtil.escapeString(connection, String.valueOf(getKeyValue()))+"'";
    
      connection.executeUpdate(query);
  }

  public void setModificationDate(String date) throws Exception {
    String query = 
      "UPDATE " + getTableName() + " " +
      "SET " + "modificationDate___" + "='"+SqlUtil.escapeString(connection, String.valueOf(date))+"' " + 
      "WHERE " + getKeyColumn() + "='"+SqlUtil.escapeString(connection, String.valueOf(getKeyValue()))+"'";
    
      connection.executeUpdate(query);
  }
}
