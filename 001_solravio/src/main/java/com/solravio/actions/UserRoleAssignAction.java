package com.solravio.actions;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Default processing for user role assignment.
 */
public class UserRoleAssignAction extends ActionBase {
    Map params = null;

    private static final String USER_PARAM_PREFIX = "user__";
    private static final String ROLE_PARAM_MARKER = "___";

    /**
     * Store parameters
     * @param out Writer (not used)
     * @param session current thread's database session
     * @param actionParams parameters passed to this action
     * @return Object always null
     * @throws Exception when modification fails
     */
    public Object execute(Writer out, DatabaseSession session, Map actionParams) throws Exception {

        params = actionParams;
        return null;
    }

    /**
     * Assign new roles to users
     * @param out Writer to output information about delete/insert results
     * @param session current thread's database session
     * @throws Exception when modification fails
     */
    public void execute(Writer out, DatabaseSession session) throws Exception {

        if (params == null) {
            out.write("Input parameters are missing. How did you do that?");
            return;
        }

        Iterator it = null;
        ArrayList users = new ArrayList();
        ArrayList roles = new ArrayList();

        // sort out the params into users and roles based on naming convention
        it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.startsWith(USER_PARAM_PREFIX)) {
                users.add(key.substring(USER_PARAM_PREFIX.length()));
            } else { // check if this is a role -- it should have trippled underscore (or more) in its name
                if (key.indexOf(ROLE_PARAM_MARKER) > 0) {
                    roles.add(key);
                }
            }
        }
        // now remove existing assignments
        int rc = session.executeUpdate("DELETE FROM user_roles WHERE user_name IN " + SqlUtil.toInList(users, false));
        out.write(rc + " " + localize("assignments were removed") + "<br />");
        // assign all the roles to selected users
        // expression joining role name, marker and user name, matched against the role parameters
        String roleColumnName = session.getDialect().concatExpressions( new String[] {"r.role_name","'___'","u.user_name"});
        String baseSql = "INSERT INTO user_roles( user_name, role_name ) SELECT u.user_name, r.role_name FROM users u, roles r ";
        String sql = baseSql + "WHERE " + roleColumnName + " IN ";
        rc = session.executeUpdate(sql + SqlUtil.toInList(roles, false));
        out.write(rc + " " + localize("assignments were added") + "<br />");

    }
}
