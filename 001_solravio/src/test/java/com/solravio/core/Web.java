/*
 * Fakes the servlet container with java.lang.reflect.Proxy objects: request, response, session,
 * context and config. Each proxy's handler switches on the method name and is backed by the public
 * maps and fields that tests set beforehand and read afterwards. Requests read params and headers,
 * and the session reads and writes attributes. Responses capture writer text in body, stream
 * output in bytes, the redirect target in redirect and the content type in contentType. get
 * initialises a servlet with a config whose context serves the init parameters, then services a
 * fresh request and response, and returns the body text.
 */
package com.solravio.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests of a signed-in user and responses in memory, as the servlet container hands them to
 * the servlets and the operation page; the database comes from the jdbc.* system properties.
 */
public class Web {
    /**
     * Values must be String[], because getParameter casts them; insertion order is kept for
     * getParameterNames.
     */
    public final Map params = new LinkedHashMap();
    public final Map headers = new HashMap();
    public final Map attributes = new HashMap();
    public final StringWriter body = new StringWriter();
    public final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    /**
     * Returned by getRemoteUser; null stands for a request with no signed-in user.
     */
    public String user = "admin";
    /**
     * Also returned as the request URI.
     */
    public String servletPath = "/o";
    public String redirect;
    public String contentType;
    /**
     * Handed out only by the session; get builds a separate context for the servlet.
     */
    public javax.servlet.ServletContext servletContext;
    /**
     * There is one session per Web, shared by every request it makes, so session attributes
     * persist across requests.
     */
    private final HttpSession session = (HttpSession) Proxy.newProxyInstance(Web.class.getClassLoader(),
            new Class[] {HttpSession.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getAttribute": return attributes.get(a[0]);
                    case "setAttribute": attributes.put(a[0], a[1]); return null;
                    case "removeAttribute": attributes.remove(a[0]); return null;
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getServletContext": return servletContext;
                    default: return null;
                }
            });

    /**
     * Replaces any earlier values of name with this single value, and returns this for chaining.
     */
    public Web param(String name, String value) {
        params.put(name, new String[] {value});
        return this;
    }

    /**
     * Each call makes a new proxy, but it reads the live maps and fields, so later changes show
     * through.
     */
    public HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(Web.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getParameter": return params.containsKey(a[0]) ? ((String[]) params.get(a[0]))[0] : null;
                        case "getParameterValues": return params.get(a[0]);
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getParameterMap": return params;
                        case "getRemoteUser": return user;
                        case "getSession": return session;
                        case "getLocale": return Locale.US;
                        case "getServletPath": return servletPath;
                        case "getContextPath": return "";
                        case "getRequestURI": return servletPath;
                        case "getScheme": return "http";
                        case "getServerName": return "localhost";
                        case "getServerPort": return 8080;
                        case "getMethod": return "GET";
                        case "getHeader": return headers.get(a[0]);
                        // Always returns an empty enumeration, whatever headers holds.
                        case "getHeaders": return Collections.enumeration(Collections.emptyList());
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        case "getAttribute": return null;
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getQueryString": return null;
                        case "getContentType": return null;
                        // When a proxy handler returns null for a primitive return type, the call
                        // throws NullPointerException. Boolean and int methods therefore get false
                        // and 0.
                        default: return m.getReturnType() == boolean.class ? (Object) false
                                : m.getReturnType() == int.class ? (Object) 0 : null;
                    }
                });
    }

    public HttpServletResponse response() {
        // A PrintWriter over a Writer adds no buffer, so body holds the text as soon as it is
        // printed. body is shared by every response of this Web.
        PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(Web.class.getClassLoader(), new Class[] {HttpServletResponse.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getWriter": return writer;
                        // Each call makes a new stream, but every one of them writes into bytes.
                        case "getOutputStream": return new javax.servlet.ServletOutputStream() {
                            public void write(int b) {
                                bytes.write(b);
                            }
                        };
                        case "sendRedirect": redirect = (String) a[0]; return null;
                        case "setContentType": contentType = (String) a[0]; return null;
                        default: return m.getReturnType() == boolean.class ? (Object) false : null;
                    }
                });
    }

    /**
     * Runs a GET of the servlet, initialised with a context whose init-params are initParams.
     */
    public String get(HttpServlet servlet, Map initParams) throws Exception {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(Web.class.getClassLoader(),
                new Class[] {ServletContext.class}, (p, m, a) -> "getInitParameter".equals(m.getName()) ? initParams.get(a[0]) : null);
        // HttpServlet's init stores this config. Only its getServletContext answers, so init
        // parameters are read from the context.
        servlet.init((ServletConfig) Proxy.newProxyInstance(Web.class.getClassLoader(), new Class[] {ServletConfig.class},
                (p, m, a) -> "getServletContext".equals(m.getName()) ? context : null));
        // service dispatches on getMethod, which answers GET.
        servlet.service(request(), response());
        return body.toString();
    }
}
