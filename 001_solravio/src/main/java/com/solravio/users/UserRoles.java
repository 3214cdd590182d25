package com.solravio.users;

import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;

import java.util.Map;

public class UserRoles extends TableBean {

  public UserRoles(DatabaseSession connection) {
    super(connection);
  }

  /**
   * The pair goes to TableBean's constructor, which finds the key value and then calls load below.
   */
  public UserRoles(DatabaseSession connection, String username, String roleName) throws Exception {
    this(
        connection,
        new String[][] {
          {"user_name", username}, {"role_name", roleName},
        });
  }

  public UserRoles(DatabaseSession connection, String[][] maps) throws Exception {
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
    return "user_roles";
  }

  /* (non-Javadoc)
   * @see com.solravio.users.TableBean#load(java.lang.String, java.util.Map)
   */
  public void load(String keyValue, Map map) throws Exception {
    // The "user_name" entry of the map, with "role_name" when present, selects the row; keyValue is not used. A null map
    // throws NullPointerException, and a missing entry is queried as the text "null".
    String query =
        "SELECT * FROM " + getTableName() + " WHERE " + getKeyColumn() + "='"
            + SqlUtil.escapeString(connection, String.valueOf(map.get("user_name"))) + "'";
    if (map.get("role_name") != null) {
      query += " AND role_name='"
          + SqlUtil.escapeString(connection, String.valueOf(map.get("role_name"))) + "'";
    }
    properties = new QueryRecordAdapter(connection, query);
  }

}
