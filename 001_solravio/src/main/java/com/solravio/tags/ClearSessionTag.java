package com.solravio.tags;

import com.solravio.core.Clearable;
import com.solravio.core.DatabaseSession;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Remove current-operation and stored-params (if any) from session object.
 *
 */
public class ClearSessionTag extends TagSupport implements Clearable {

    /**
     * Runs each time a tag is encountered in the JSP page.  It is a good time
     * to clear the session.
     */
    public int doStartTag() throws JspException {

        // With no session, getSession() returns null. The resulting exception becomes a
        // JspException.
        try {
            pageContext.getSession().removeAttribute("current-operation");
            pageContext.getSession().removeAttribute("stored-params");
            
            DatabaseSession connector = (DatabaseSession)pageContext.getAttribute("connector", PageContext.SESSION_SCOPE);

        }
        catch (Exception ex) {
            throw new JspException(ex.getMessage());
        }
        // Body content is never evaluated.
        return SKIP_BODY;
    }

}
