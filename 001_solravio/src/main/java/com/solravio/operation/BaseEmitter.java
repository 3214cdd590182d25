package com.solravio.operation;

import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A page part that writes itself for a request.
 */
public abstract class BaseEmitter {
    public abstract void render(ServletContext context, HttpServletRequest request, HttpServletResponse response,
            HttpSession session, Writer out) throws Exception;
}
