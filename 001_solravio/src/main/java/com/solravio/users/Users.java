/*
 * Row of the users table keyed by user_name, with load reading the key from the map's user_name
 * entry instead of the key argument. exists probes for a user by loading it and treating a missing
 * record as false.
 */
package com.solravio.users;

import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Users extends TableBean {

  public Users(DatabaseSession connection) {
    super(connection);
  }

  public Users(DatabaseSession connection, String[][] maps) throws Exception {
    super(connection, maps);
  }

  public Users(DatabaseSession connection, Map maps) throws Exception {
    super(connection, maps);
  }

  /* (non-Javadoc)
   * @see com.solravio.users.TableBean#getKeyColumn()
   */
  protected String getKeyColumn() {
    return "user_name";
  }

  /* (non-Javadoc)
   * @see com.solravio.users.TableBean#getTableName()
   */
  protected String getTableName() {
    return "users";
  }

  /* (non-Javadoc)
   * @see com.solravio.users.TableBean#load(java.lang.String, java.util.Map)
   */
  public void load(String keyValue, Map map) throws Exception {
    String query =
        "SELECT * FROM " + getTableName() + " WHERE " + getKeyColumn() + "='"
            + SqlUtil.escapeString(connection, String.valueOf(map.get("user_name"))) + "'";
    properties = new QueryRecordAdapter(connection, query);
  }

  /**
   * Wraps the current key value in a one-entry map so reloads go through the map-based load above.
   */
  public void load() throws Exception {
    load(null, Collections.singletonMap(getKeyColumn(), getKeyValue()));
  }
  
  public static boolean exists(DatabaseSession connection, String username) throws Exception {
    Users users = new Users(connection);
    Map m = new HashMap();

    m.put("user_name", username);
    
    // Only NoRecordException counts as absent; any other failure propagates.
    try {
      users.load(null, m);
    } catch (QueryRecordAdapter.NoRecordException e) {
      return false;
    }
    return true;
  }

}
