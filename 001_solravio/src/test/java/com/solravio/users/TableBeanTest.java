/*
 * Every test starts from two seeded users, tb_a and tb_b, with roles Administrator and Guest for
 * tb_a only. All rows whose user name begins with tb_ are deleted before seeding and again after
 * the test, so rows left by an interrupted run cannot clash with the insert.
 */
package com.solravio.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * users.TableBean through its tables Users and UserRoles, on users tb_a, tb_b.
 */
public class TableBeanTest {
    private JdbcConnector db;

    @Before
    public void seed() throws Exception {
        db = Db.open();
        // Cleans up first, in case an earlier run stopped before its @After ran.
        cleanUp();
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('tb_a', 'a@x'), ('tb_b', 'b@x')");
        db.executeUpdate("INSERT INTO user_roles (user_name, role_name) VALUES ('tb_a', 'Administrator'), ('tb_a', 'Guest')");
    }

    @After
    public void cleanUp() throws Exception {
        // '_' is a LIKE wildcard, so it is escaped with '!'. 'tb!_%' matches names starting with
        // the literal "tb_", not names like "tbx".
        db.executeUpdate("DELETE FROM users WHERE user_name LIKE 'tb!_%' ESCAPE '!'");
        db.executeUpdate("DELETE FROM user_roles WHERE user_name LIKE 'tb!_%' ESCAPE '!'");
    }

    @Test
    public void loadsUpdatesAndDeletesARow() throws Exception {
        // The key is given as name/value pairs; this loads the row of tb_a.
        Users user = new Users(db, new String[][] {{"user_name", "tb_a"}});
        assertEquals("a@x", user.getFieldValue("email"));

        user.updateField("email", "new@x");
        assertEquals("new@x", user.getFieldValue("email"));
        // The new value is already in the table, so updateField writes it straight to the
        // database.
        assertEquals("[new@x]", SqlUtil.queryList(db, "SELECT email FROM users WHERE user_name = 'tb_a'").toString());

        user.delete();
        assertFalse(Users.exists(db, "tb_a"));
        // delete removes only the loaded row; tb_b is still there.
        assertTrue(Users.exists(db, "tb_b"));
    }

    @Test
    public void findsTheRowsOfAFieldValueAndTheRoleOfAUser() throws Exception {
        List found = new Users(db).findAllByField("email", "b@x");
        assertEquals(1, found.size());
        assertEquals("tb_b", ((Users) found.get(0)).getKeyValue());
        // UserRoles is loaded by user name and role name together.
        assertEquals("Guest", new UserRoles(db, "tb_a", "Guest").getFieldValue("role_name"));
    }
}
