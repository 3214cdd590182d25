package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;

import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The MenuFormatter is responsible for formating the whole menu to application
 * output. A problem with using writer is that text
 * cannot be modified after writing out, so all necesary modifications should
 * be done before it.
 */
public interface MenuFormatter {

    /**
     * Formats the passed MenuNode tree to writer.
     */
    void format(DatabaseSession session, MenuNode root, HttpServletRequest request, ServletContext context, VisibilityManager vManager, UserContext user, Writer writer) throws Exception;

    /**
     * Sets the VisibilityManager to be used.
     */
    void setVisibilityManager(VisibilityManager vm);

    /**
     * Sets the global settings defined for menu generator.
     */
    void setGlobalSettings(Map settings);
}
