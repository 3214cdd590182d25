/*
 * Keeps a user's active roles as a user setting string of the form ('Admin','Sales') and rebuilds
 * it from the user_roles table when needed. resolveRoles reads the stored list and falls back to a
 * database query, which can be narrowed to roles named in the HTTP request. It may save the
 * result, and it returns the result formatted. addRole and removeRole edit the stored list and
 * copy the new string into the UserContext, while parseRoleList and formatRoles convert between
 * the stored string and a list.
 */
package com.solravio.core;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RoleManager implements RecordSet, ActionOutput {

    /**
     * The handle is named after this class.
     */
    private static LoggingHandle log = Logger.getHandle(RoleManager.class.getName());

    private static List getRoles(DatabaseSession connection, String user) {
        String roles = SqlUtil.getUserSetting(connection, user, "current-role-list");
        return parseRoleList(roles);
    }

    private static void saveRoles(DatabaseSession connection, String user, List roles)
            throws Exception {
        String roleList = formatRoles(roles);
        com.solravio.logging.Logger.debug(log, "New roles for user " + user + ":" + roleList);
        SqlUtil.setUserSetting(connection, user, "current-role-list", roleList);
    }

    /**
     * With no _wrl_ value, a request whose first parameter is not _wip_ selects roles by parameter
     * name, so a parameter named Sales selects Sales; a request with no parameters, or one
     * starting with _wip_, accepts every role. With _wrl_ set, only the roles in its
     * semicolon-separated list pass, as in "Admin;Sales".
     */
    private static boolean isRoleInRequest(HttpServletRequest request, String role) {
        String wrl = request.getParameter("_wrl_");
        if (SqlUtil.isEmpty(wrl)) {
            Enumeration e1 = request.getParameterNames();
            if (e1.hasMoreElements()) {
                Object name = e1.nextElement();
                if (!"_wip_".equals(name)) {
                    // The enumeration is fetched again so that the first name, already consumed
                    // above, is also compared.
                    e1 = request.getParameterNames();
                    while (e1.hasMoreElements()) {
                        String name2 = RequestParams.decodeNonAscii((String) e1.nextElement());
                        if (role.equals(name2)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return true;
        }
        StringTokenizer stok = new StringTokenizer(wrl, ";");
        while (stok.hasMoreTokens()) {
            if (role.equals(stok.nextToken())) {
                return true;
            }
        }
        return false;
    }

    private static List queryUserRoles(boolean requestRoleOnly, HttpServletRequest request,
            DatabaseSession connection, String user) throws Exception {
        String sql = "SELECT ur.role_name AS \"role_name\" "
                + "FROM user_roles ur WHERE ur.user_name = '"
                + SqlUtil.escapeString(connection, user) + "'";
        List roles = SqlUtil.queryList(connection, sql);
        List res = new ArrayList();
        Iterator i = roles.iterator();
        while (i.hasNext()) {
            String role = (String) i.next();
            boolean ok = true;
            if (requestRoleOnly) {
                if (!isRoleInRequest(request, role)) {
                    ok = false;
                }
            }
            if (ok) {
                res.add(role);
            }
        }
        // A user with no matching roles gets the single role Guest, so the result is never empty.
        if (res.isEmpty()) {
            res.add("Guest");
        }
        return res;
    }

    public static String resolveRoles(boolean requestRoleOnly, String user,
            HttpServletRequest request, HttpSession session, DatabaseSession connection)
            throws Exception {
        // Without requestRoleOnly, a non-empty stored list is returned as it is, with no query and
        // no save; only an empty stored list or requestRoleOnly leads to the database query.
        List currentRoles = getRoles(connection, user);
        List roleList = new ArrayList();
        if (!requestRoleOnly) {
            roleList = currentRoles;
        }
        if (roleList.isEmpty()) {
            roleList = queryUserRoles(requestRoleOnly, request, connection, user);
        }
        // A result of just Guest is never saved, so an empty stored list stays empty and is
        // queried again on the next call.
        if ((currentRoles.isEmpty() || requestRoleOnly) && !roleList.isEmpty()) {
            if (!("Guest".equals(roleList.get(0)) &&
                roleList.size() == 1)) {
                if (requestRoleOnly &&
                    !currentRoles.isEmpty()) {
                    // With stored roles and a request that picks no roles by name, the query
                    // result is narrowed to the stored roles: query [Admin, Sales] and stored
                    // [Sales] save [Sales].
                    Enumeration e1 = request.getParameterNames();
                    // narrow to the stored roles when no parameters or only the "_wip_" marker came in
                    if (!e1.hasMoreElements() || "_wip_".equals(e1.nextElement())) {
                        roleList = intersectRoles(roleList, currentRoles);
                    }
                }
                saveRoles(connection, user, roleList);
            }
        }
        return formatRoles(roleList);
    }

    /**
     * Keeps the stored roles that also appear in the query result, in stored order, but returns
     * the query result whenever either list is empty, both are equal, or they share nothing;
     * stored [Guest] against query [Admin] gives [Admin].
     */
    private static List intersectRoles(List rolesFromQuery, List roleList) {
        if (rolesFromQuery.equals(roleList)) {
            return rolesFromQuery;
        }
        if (roleList.isEmpty()) {
            return rolesFromQuery;
        }
        if (rolesFromQuery.isEmpty()) {
            return rolesFromQuery;
        }
        List result = new ArrayList();
        for (Iterator i = roleList.iterator(); i.hasNext(); ) {
            Object role = i.next();
            if (rolesFromQuery.contains(role)) {
                result.add(role);
            }
        }
        if (result.isEmpty()) {
            return rolesFromQuery;
        }
        return result;
    }

    /**
     * Parses ( '<role1>','<role2>' ) to a list.
     */
    private static List parseRoleList(String roles) {
        List res = new ArrayList();
        if (roles == null || "()".equals(roles)) {
            return res;
        }
        // The outer parentheses are stripped, then each comma-separated token is trimmed and loses
        // its quotes, so "('Admin', 'Sales')" becomes [Admin, Sales].
        roles = roles.substring(1, roles.length() - 1);
        StringTokenizer stok = new StringTokenizer(roles, ",");
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken().trim();
            token = token.replaceAll("'", "");
            res.add(token);
        }
        return res;
    }

    public static void addRole(DatabaseSession connection, UserContext user, String role) throws Exception {
        List roles = getRoles(connection, user.getUserName());
        com.solravio.logging.Logger.debug(log, "roles for user " + user.getUserName() + ":" + roles);
        // A user with no stored list gets nothing added, so a role can only join a list that has
        // already been saved.
        if (roles.isEmpty()) {
            return;
        }
        if (roles.contains(role)) {
            return;
        }
        roles.add(role);
        saveRoles(connection, user.getUserName(), roles);
        user.roles = formatRoles(roles);
    }

    public static void removeRole(DatabaseSession connection, UserContext user, String role)
            throws Exception {
        List roles = getRoles(connection, user.getUserName());
        com.solravio.logging.Logger.debug(log, "roles for user " + user.getUserName() + ":" + roles);
        // The list is never cut below one role; a role that is absent leaves the list unchanged,
        // but the list is still saved.
        if (roles.size() <= 1) {
            return;
        }
        roles.remove(role);
        saveRoles(connection, user.getUserName(), roles);
        user.roles = formatRoles(roles);
    }

    /**
     * An empty list gives "()", which parseRoleList reads back as an empty list.
     */
    public static String formatRoles(List roles) {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        boolean first = true;
        for (Iterator i = roles.iterator(); i.hasNext(); ) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            Object role = i.next();
            sb.append("'" + role + "'");
        }
        sb.append(')');
        return sb.toString();
    }

}
