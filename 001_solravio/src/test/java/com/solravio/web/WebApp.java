package com.solravio.web;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app (src/main/webapp) started for a test class in an in-process Jetty on a free port of
 * localhost, as jetty:run starts it, on the database of the jdbc.* system properties.
 */
public class WebApp {
    private static Server server;
    private static String base;

    /** the app's base URL, "http://localhost:port/" */
    public static synchronized String base() throws Exception {
        if (base == null) {
            server = new Server(0);
            Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
            classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                    "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
            classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration");
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            app.setParentLoaderPriority(true);
            app.setThrowUnavailableOnStartupException(true);
            server.setHandler(app);
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base;
    }

    /** A browser (httpunit, scripting off until HttpUnitOptions.reset()) signed in to the app as user. */
    public static WebConversation signIn(String user, String password) throws Exception {
        HttpUnitOptions.setScriptingEnabled(false);
        WebConversation browser = new WebConversation();
        WebForm form = browser.getResponse(base() + "login").getFormWithID("formPropertyInspector");
        form.setParameter("j_username", user);
        form.setParameter("j_password", password);
        form.submit();
        return browser;
    }

    public static synchronized void stop() throws Exception {
        server.stop();
        base = null;
    }
}
