/*
 * Renders the menu frame through MenuBuilder2.renderMenu for a given user and, optionally, a
 * formatter class named in the request, and matches the HTML or script against the seeded menu
 * items. Before each test, addUser gives menu-user both the Administrator and Guest roles. After
 * each test, removeUser deletes those roles, both users' settings, and menu item 90 with its
 * parameters and role grant, which only the drop-down test inserts. menu-guest gets no roles here
 * and is expected to see guest items only.
 */
package com.solravio.menu;

import static org.junit.Assert.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Web;

import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuBuilder2Test {
    private final JdbcConnector db = Db.open();

    @Before
    public void addUser() throws Exception {
        db.executeUpdate("INSERT INTO user_roles (user_name, role_name) VALUES ('menu-user', 'Administrator'), ('menu-user', 'Guest')");
    }

    @After
    public void removeUser() throws Exception {
        db.executeUpdate("DELETE FROM user_roles WHERE user_name = 'menu-user'");
        // Both rendered user names are covered, since either test user may leave settings behind.
        db.executeUpdate("DELETE FROM user_settings WHERE user_name IN ('menu-user', 'menu-guest')");
        db.executeUpdate("DELETE FROM menu WHERE ID = 90");
        db.executeUpdate("DELETE FROM menu_params WHERE menuID = 90");
        db.executeUpdate("DELETE FROM menus_per_role WHERE menuID = 90");
    }

    /** The menu frame of user, in the formatter the request names (else the default one). */
    private String render(String user, String formatter) throws Exception {
        Web web = new Web();
        web.user = user;
        if (formatter != null) {
            // Without this parameter, the default formatter renders the tree form checked in the
            // first test.
            web.param(MenuBuilder2.FORMATTER_CLASS_PARAM, formatter);
        }
        StringWriter out = new StringWriter();
        // The servlet context proxy answers null to every call.
        MenuBuilder2.renderMenu(db, web.request(), (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, (p, m, a) -> null), out);
        return out.toString();
    }

    @Test
    public void treeOfTheSeededItemsOfTheUsersRolesWithTheRoleSelector() throws Exception {
        String menu = render("menu-user", null);
        assertTrue(menu, menu.contains("<ul id=\"maintab\">"));
        // (?s) lets .* cross line breaks; the Administration submenu must hold exactly Users and
        // then User roles, in that order.
        assertTrue(menu, menu.matches("(?s).*>Administration</a><ul>\\s*<li [^>]*><a  href=\"q\\?_q_=1\"[^>]*>Users</a></li>"
                + "\\s*<li [^>]*><a  href=\"q\\?_q_=2\"[^>]*>User roles</a></li>\\s*</ul>.*"));
        assertTrue(menu, menu.contains("href=\"q?_q_=4\" style=\"background-image:url(be-icons/query.gif)\" class=\"viewLink\" id=\"daemons_4\">Daemons</a>"));
        assertTrue(menu, menu.contains("Hello <b>menu-user</b>"));
        assertTrue(menu, menu.contains("<form name=\"roleList\""));
        // Both of menu-user's roles are listed in the role selector, each checked.
        assertTrue(menu, menu.contains("name=\"Administrator\" value=\"1\" checked >Administrator"));
        assertTrue(menu, menu.contains("name=\"Guest\" value=\"1\" checked >Guest"));
    }

    @Test
    public void aGuestSeesTheGuestItemsOnlyAndNoRoleSelector() throws Exception {
        String menu = render("menu-guest", null);
        assertTrue(menu, menu.contains("href=\"q?_q_=5\""));
        assertFalse(menu, menu.contains("Administration"));
        assertFalse(menu, menu.contains("roleList"));
        // The guest's role list is printed as SQL in-list text inside an HTML comment.
        assertTrue(menu, menu.contains("<!-- Role list = ('Guest') -->"));
    }

    @Test
    public void dropDownOfTheSeededItems() throws Exception {
        // The doubled quote stores the title Admin's view; the drop-down output must write it as
        // \' inside its JavaScript string.
        db.executeUpdate("INSERT INTO menu (ID, parentID, title, type, sortOrder) VALUES (90, NULL, 'Admin''s view', 'view', 90)");
        db.executeUpdate("INSERT INTO menu_params (menuID, name, value) VALUES (90, 'table', 'users')");
        db.executeUpdate("INSERT INTO menus_per_role (menuID, role_name) VALUES (90, 'Administrator')");
        String menu = render("menu-user", DropDownMenuFormatter.class.getName());
        assertTrue(menu, menu.contains("oCMenu.makeMenu('1','','Administration','','detailsFrame','','')"));
        assertTrue(menu, menu.contains("oCMenu.makeMenu('2','1','Users','q?_q_=1','detailsFrame','','')"));
        assertTrue(menu, menu.contains("oCMenu.makeMenu('4','','Daemons','q?_q_=4','detailsFrame','','')"));
        // The welcome link is the first Users item, q?_q_=1.
        assertTrue(menu, menu.contains("welcome_href = \"q?_q_=1\""));
        assertTrue(menu, menu.contains("'Admin\\'s view'"));
    }
}
