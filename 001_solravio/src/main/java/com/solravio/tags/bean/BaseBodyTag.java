/*
 * Base for body tags that gives subclasses two lifecycle hooks plus helpers for init parameters,
 * logging and escaped output. doEndTag runs onEnd, release runs onEnd and then onRelease, and
 * cleanUp runs only onRelease. A tag that ends and is then released therefore sees onEnd twice,
 * and its onEnd must tolerate that. Init parameters come from the page's servlet config or from
 * the servlet context, chosen by a PageContext scope constant.
 */
package com.solravio.tags.bean;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Provides some useful application-related methods, such as for getting init parameters
 * and logging.
 *
 */
abstract public class BaseBodyTag extends BodyTagSupport {

    public int doEndTag() throws JspException {
        onEnd();
        return super.doEndTag();
    }

    public void release() {
        onEnd();
        onRelease();
        super.release();
    }

    public void cleanUp() {
        onRelease();
    }

    /** A method invoked from release and cleanUp. */
    protected void onRelease() { };

    /** A method invoked from doEndTag and release. */
    protected void onEnd() { };


    protected void logMessage(String message) {
        getServletContext().log(message);
    }

    protected void logError(String message, Throwable ex) {
        getServletContext().log(message, ex);
    }

    protected String getAppInitParam(String name) {
        return getScopedInitParam(name, PageContext.APPLICATION_SCOPE);
    }

    /**
     * The servlet config wins. The servlet context is consulted only when the config has no value
     * for the name, and null comes back when neither has one.
     */
    protected String getInitParam(String name) {
        String initParam = getScopedInitParam(name, PageContext.PAGE_SCOPE);
        if (null != initParam) {
            return initParam;
        }
        return getScopedInitParam(name, PageContext.APPLICATION_SCOPE);
    }

    /**
     * Names come from the servlet context only, not from the servlet config that getInitParam also
     * reads.
     */
    protected Enumeration getInitParamNames() {
        return getScopedInitParamNames(PageContext.APPLICATION_SCOPE);
    }

    /**
     * Only PAGE_SCOPE and APPLICATION_SCOPE are accepted; REQUEST_SCOPE, SESSION_SCOPE or any
     * other value throws IllegalArgumentException.
     */
    protected String getScopedInitParam(String name, int scope) {
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                return getServletConfig().getInitParameter(name);
            case PageContext.APPLICATION_SCOPE:
                return getServletContext().getInitParameter(name);
            default:
                throw new IllegalArgumentException("Illegal scope");
        }
    }

    protected Enumeration getScopedInitParamNames(int scope) {
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                return getServletConfig().getInitParameterNames();
            case PageContext.APPLICATION_SCOPE:
                return getServletContext().getInitParameterNames();
            default:
                throw new IllegalArgumentException("Illegal scope");
        }
    }

    protected ServletContext getServletContext() {
        return pageContext.getServletContext();
    }

    protected ServletConfig getServletConfig() {
        return pageContext.getServletConfig();
    }


    /**
     * The value is printed only after Escaper.escape has processed it.
     */
    protected void printProperty(JspWriter w, String value) throws IOException {
        w.print(Escaper.escape(value));
    }
}
