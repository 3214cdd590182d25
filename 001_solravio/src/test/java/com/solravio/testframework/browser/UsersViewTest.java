/*
 * Runs the view checks of BeanViewTestCase against the users view. This class supplies the
 * connection factory, start URL, credentials, locale and the expected layout and operations. Each
 * test uses the inherited sharedSession and database, and tearDown removes the user eb_user that
 * the insert and edit tests create.
 */
package com.solravio.testframework.browser;

import java.util.Locale;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

import com.meterware.httpunit.HttpUnitOptions;
import com.solravio.core.Db;
import com.solravio.jdbc.urls.UrlTemplate;
import com.solravio.operations.ColumnList;
import com.solravio.operations.EditBundle;
import com.solravio.operations.KeyDef;
import com.solravio.operations.View;
import com.solravio.operations.ViewGroup;
import com.solravio.operations.ViewSpec;
import com.solravio.web.WebApp;

/**
 * The users view of the web app (started by WebApp on localhost) checked as a user of the browser-test
 * library checks a view: signed in as admin through the guest index, with httpunit's scripting off
 * (Jetty answers the sign-in with a 303, which httpunit does not follow, so BrowserSession asks again;
 * the pages' scripts are not in the app).
 */
public class UsersViewTest extends BeanViewTestCase {
    /**
     * A JUnit 3 suite. TestSetup runs its tearDown once after all tests, stopping the server that
     * the first getUrl call started through WebApp.base().
     */
    public static Test suite() {
        return new TestSetup(new TestSuite(UsersViewTest.class)) {
            protected void tearDown() throws Exception { WebApp.stop(); }
        };
    }

    /**
     * Ignores the properties; each call opens a new connection through Db.open.
     */
    protected UrlTemplate createFactory() { return properties -> Db.open(); }
    protected String getUrl() {
        // getUrl cannot declare the checked exception of base(), so it is rethrown unchecked.
        try { return WebApp.base() + "guest_index"; } catch (Exception e) { throw new IllegalStateException(e); }
    }
    protected String getUser() { return "admin"; }
    protected String getPassword() { return "admin"; }
    protected Locale getLocale() { return Locale.ENGLISH; }
    /**
     * Expects a view "Users" with columns Name and E-mail, key disabled, and operations INSERT,
     * EDIT and an edit bundle. The bundle sets email to ed@localhost on the record eb_user and
     * expects ed@localhost in the E-mail column.
     */
    protected ViewGroup getConfigInfo() throws Exception {
        String[] columns = {"Name", "E-mail"};
        return new ViewGroup("Users", new View(new ViewSpec(new KeyDef(columns, KeyDef.DISABLED), columns, null),
                DatabaseTestCase.asList(new Object[] {View.INSERT, View.EDIT, new EditBundle(new ColumnList(new String[][] {{"Name"}, {"eb_user"}}),
                        new Object[][] {{"email", "ed@localhost"}}, new String[][] {{"E-mail", "ed@localhost"}})})));
    }
    protected void beforeSession() { HttpUnitOptions.setScriptingEnabled(false); }
    public void tearDown() throws Exception {
        // Runs before super.tearDown so that the inherited database connection is still usable.
        database.executeUpdate("DELETE FROM users WHERE user_name = 'eb_user'");
        HttpUnitOptions.reset();
        super.tearDown();
    }

    public void testUsersViewInTheMenuHasItsColumnsAndOperations() throws Exception {
        checkLinkExists();
        checkPageModel();
        checkDataFormat();
        checkOperationCount();
    }

    public void testEditOfTheSelectedRecordShowsItsNewValuesInTheView() throws Exception {
        // Seeds eb_user because the edit bundle picks its record by this name.
        database.executeUpdate("INSERT INTO users (user_name, email) VALUES ('eb_user', 'eb@localhost')");
        checkRecordEdit();
    }

    public void testInsertFormFilledAndSubmittedAddsTheRecordToTheView() throws Exception {
        sharedSession.gotoPage("Users");
        assertEquals("guest@localhost", DatabaseTestCase.toText(sharedSession.getRecordByColumn("Name", "guest").getProperty("E-mail")));
        // The form is filled by its field names, user_name and email, while the view shows them as
        // Name and E-mail.
        sharedSession.submitOperationForm(View.INSERT, new Object[][] {{"user_name", "eb_user"}, {"email", "eb@localhost"}});
        sharedSession.gotoPage("Users");
        assertEquals("eb@localhost", sharedSession.getRecordValue(sharedSession.getRecordIndexByColumn("Name", "eb_user"), "E-mail"));
    }
}
