package com.solravio.core;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Holds the web application's ServletContext from its start (registered as a listener in
 * web.xml) and gives its init parameters, such as hostsInCluster.
 */
public class ServletContextHolder implements ServletContextListener {
    private static ServletContext context;

    public void contextInitialized(ServletContextEvent event) {
        context = event.getServletContext();
    }

    public void contextDestroyed(ServletContextEvent event) {
        context = null;
    }

    public static ServletContext getContext() {
        return context;
    }

    public static String get(String name) {
        return context == null ? null : context.getInitParameter(name);
    }
}
