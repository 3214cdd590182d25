package com.solravio.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the framework's servlets: the database session, user, parameters, base path and
 * charset of a request, response preparation and localized labels. POST is served as GET.
 */
public abstract class BaseServlet extends HttpServlet {
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected DatabaseSession getDatabaseSession(HttpServletRequest request) {
        return SqlUtil.getDatabaseSession(getServletContext(), request);
    }

    protected UserContext getUserContext(HttpServletRequest request) {
        return SqlUtil.getUserContext(getDatabaseSession(request), request);
    }

    protected RequestParams getRequestParams(HttpServletRequest request) {
        return new RequestParams(request);
    }

    /**
     * The URL of the web application with a closing slash, e.g. "http://host:8080/app/".
     */
    protected String getBasePath(HttpServletRequest request) {
        return SqlUtil.getBasePath(request);
    }

    protected String getCharset(HttpServletRequest request) {
        return SqlUtil.resolveEncoding(getServletContext(), request, getDatabaseSession(request), getUserContext(request));
    }

    /**
     * Sets the content type with the request's charset and forbids caching.
     */
    protected void prepareResponse(HttpServletRequest request, HttpServletResponse response, String contentType) {
        response.setContentType(contentType + "; charset=" + getCharset(request));
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
    }

    /**
     * The localized message of key for the request's user (localizedMessages, topic "page" of
     * this servlet's class name), else key.
     */
    protected String localize(HttpServletRequest request, String key) {
        try {
            return SqlUtil.translate(SqlUtil.loadLabels(getDatabaseSession(request), getUserContext(request).getLocale(),
                    getClass().getName(), "page"), key);
        } catch (java.sql.SQLException e) {
            return key;
        }
    }
}
