package com.solravio.tags;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MessageTag extends BodyTagSupport  {

    private static final LoggingHandle LOG =
            Logger.getHandle("com.solravio.enterprise.tags.MessageTag");


    public MessageTag() {
        Logger.debug(LOG, "in MessageTag()");
    }

    /**
     * Renders the body content with the page parameters of the current user.
     */
    public int doAfterBody() throws JspException {
        try {
            ServletContext svlCtx = pageContext.getServletContext();
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            DatabaseSession connector = SqlUtil.getConnector(svlCtx,request);
            UserContext uc = SqlUtil.getUserContext(connector,request);
            // The page name is the last path segment, e.g. "/admin/list.jsp" gives "list.jsp".
            // With no slash, ix is -1 and the whole path is used.
            String requestUrl = request.getServletPath();
            int ix = requestUrl.lastIndexOf('/');
            String pageName = requestUrl.substring(ix+1);
            // Messages are looked up per language and page name under the "page" type.
            Map params = SqlUtil.loadMessages(connector,uc.getLanguage(),pageName,"page");

            BodyContent bc = getBodyContent();
            String content = bc.getString();
            // The rendered message replaces the raw body, which goes only to the enclosing writer.
            bc.getEnclosingWriter().print(SqlUtil.renderMessage(params,content));

        } catch (Exception ex) {
            // Any failure is logged and passed on to the page as a JspException.
            Logger.debug(LOG, ex.getMessage(), ex);
            throw new JspException(ex.getMessage(), ex);
        }
        // The body is evaluated once; returning SKIP_BODY prevents a second pass.
        return SKIP_BODY;
    }
}
