/*
 * Checks RoleManager on a user of its own. setUp grants the user two roles. tearDown deletes the
 * user's role rows and user settings, so the current-role-list stored by one test cannot reach the
 * next. resolve wraps resolveRoles with the user name, a request and this session.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The roles of a user of its own (two in user_roles), resolved, stored and changed.
 */
public class RoleManagerTest {
    private static final String USER = "roleManagerTest";
    private JdbcConnector db;

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        db.executeUpdate("INSERT INTO user_roles (user_name, role_name) VALUES ('" + USER + "', 'Administrator'), ('"
                + USER + "', 'Guest')");
    }

    @After
    public void tearDown() throws Exception {
        db.executeUpdate("DELETE FROM user_roles WHERE user_name = '" + USER + "'");
        db.executeUpdate("DELETE FROM user_settings WHERE user_name = '" + USER + "'");
        db.setConnection(null);
    }

    private String resolve(boolean requestRoleOnly, HttpServletRequest request) throws Exception {
        return RoleManager.resolveRoles(requestRoleOnly, USER, request, null, db);
    }

    @Test
    public void resolvesStoresAndChangesTheRoles() throws Exception {
        HttpServletRequest request = new Web().request();
        // With no roles in the request, all of the user's roles come back as a quoted,
        // comma-separated SQL list, and that list is stored as current-role-list.
        assertEquals("('Administrator','Guest')", resolve(false, request));
        assertEquals("('Administrator','Guest')", SqlUtil.getUserSetting(db, USER, "current-role-list"));
        UserContext user = new UserContext(USER, "('Administrator','Guest')", Locale.ENGLISH);
        RoleManager.removeRole(db, user, "Guest");
        assertEquals("('Administrator')", user.getRoleList());
        // Removing the last remaining role is expected to leave the resolved list at Administrator
        // rather than empty.
        RoleManager.removeRole(db, user, "Administrator");
        assertEquals("('Administrator')", resolve(false, request));
        RoleManager.addRole(db, user, "Guest");
        assertEquals("('Administrator','Guest')", resolve(false, request));
        // getRoles splits a list that has spaces after its commas into names, in list order.
        assertEquals(Arrays.asList("Power User", "Guest"), new UserContext(USER, "('Power User', 'Guest')", Locale.ENGLISH).getRoles());
    }

    @Test
    public void requestChoosesTheRolesAndALoneGuestIsNotStored() throws Exception {
        // A lone Guest chosen in the request is used but not stored.
        assertEquals("('Guest')", resolve(true, new Web().param("_wrl_", "Guest").request()));
        assertNull(SqlUtil.getUserSetting(db, USER, "current-role-list"));
        // _wrl_ names roles separated by ';'. Other is not one of the user's roles, so it is
        // dropped. The next resolve, with no request roles, returns the stored result.
        assertEquals("('Administrator')", resolve(true, new Web().param("_wrl_", "Other;Administrator").request()));
        assertEquals("('Administrator')", resolve(false, new Web().request()));
    }

    @Test
    public void roleListPostNamesTheRolesPlainOrEncoded() throws Exception {
        db.executeUpdate("INSERT INTO user_roles (user_name, role_name) VALUES ('" + USER + "', 'G\u00e4ste')");
        // the menu's role list names each checkbox after its role, non-ASCII names encoded (UserRolesWriter)
        String encoded = RequestParams.encodeNonAscii("G\u00e4ste");
        // An ASCII name is its own encoded form, so plain and encoded names are read the same way.
        assertEquals("Guest", RequestParams.encodeNonAscii("Guest"));
        // Each role is chosen by a parameter named after it, and the encoded parameter name stands
        // for the non-ASCII role.
        assertEquals("('Administrator','G\u00e4ste')", resolve(true, new Web().param("Administrator", "1").param(encoded, "1").request()));
        assertEquals("('Administrator','G\u00e4ste')", resolve(false, new Web().request()));
    }
}
