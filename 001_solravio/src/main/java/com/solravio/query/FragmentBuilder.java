/*
 * Contract for a page fragment that reads its CSS through a database session, writes its markup to
 * a Writer given the servlet objects, and reports the page title.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;

import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface FragmentBuilder {

    String loadCss( DatabaseSession connection )
    throws SQLException;


    void render( ServletContext application, HttpServletRequest request, HttpServletResponse response, HttpSession session, Writer out )
    throws Exception;


    /**
     * Returns the title of the current page
     */
    String getTitle();

}
