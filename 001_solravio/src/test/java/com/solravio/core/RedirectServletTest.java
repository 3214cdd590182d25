/*
 * Checks RedirectServlet's redirect for a table path, and the view id that findNamedQueryId picks
 * for the guest role list.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

public class RedirectServletTest {
    private final UserContext guest = new UserContext("redirectTest", "('Guest')", Locale.ENGLISH);

    @Test
    public void redirectsATableToItsAllRecordsView() throws Exception {
        Web web = new Web();
        web.servletPath = "/users.redir";
        web.get(new RedirectServlet(), new HashMap());
        // The expected target is view 1 of users, made absolute from the fake request's scheme,
        // server name and port.
        assertEquals("http://localhost:8080/q?_q_=1&_t_=users", web.redirect);
    }

    @Test
    public void findsTheNamedViewElseOneOfTheRoles() throws Exception {
        JdbcConnector db = Db.open();
        try {
            assertEquals("1", String.valueOf(RedirectServlet.findNamedQueryId(db, guest, "users", null)));
            // An unknown view name on daemons still yields view 5, while the same name on users
            // raises NoRecordException.
            assertEquals("5", String.valueOf(RedirectServlet.findNamedQueryId(db, guest, "daemons", "No such view")));
            try {
                RedirectServlet.findNamedQueryId(db, guest, "users", "No such view");
                fail();
            } catch (QueryRecordAdapter.NoRecordException expected) {
            }
        } finally {
            db.setConnection(null);
        }
    }
}
