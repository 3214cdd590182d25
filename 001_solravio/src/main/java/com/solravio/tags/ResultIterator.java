/*
 * Adapts a query result view to the iteration source used by the iterating tags. The constructor
 * reads the session attribute "connector", the user context and the request key. It has the
 * dialect build a view list in the given display format and selects the query as its category.
 * hasNext and next share one lookahead, and next returns the same view object each time,
 * positioned on the current row.
 */
package com.solravio.tags;

import com.solravio.core.BaseViewList;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.tags.iteration.IterationSource;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Wrap up Query Results to implement iteration source.
 *
 */

public class ResultIterator implements IterationSource
{
    private BaseViewList      results       = null;

    /**
     * needsFetch true means the next call must advance the view; hasRows holds the outcome of the
     * last advance.
     */
    private boolean  needsFetch  = true;
    private boolean  hasRows;

    public ResultIterator(PageContext pageContext, String query, String displayFormat)
    throws Exception {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        DatabaseSession connector = (DatabaseSession)pageContext.getAttribute("connector", PageContext.SESSION_SCOPE);

        UserContext uc = SqlUtil.getUserContext(connector,request);
        String requestKey = SqlUtil.getRequestKey(request);

        results = connector.getDialect().createViewList(uc, requestKey, displayFormat);


        results.selectCategory(query);
    }

    /** Returns true if another row can be returned. */
    public boolean hasNext() throws JspException {
        try {
            // Example: hasNext advances and gets true, next skips the advance and sets needsFetch
            // again, and the following hasNext advances once more. Once the view returns false,
            // needsFetch stays false, so repeated calls return false without advancing.
            if (needsFetch) {
                hasRows = results.next();
                needsFetch = false;
            }
            return hasRows;
        }
        catch (SQLException ex) {
            // After a SQL error the source counts as exhausted, so a later hasNext returns false
            // instead of trying again.
            hasRows = false;
            needsFetch = false;
            throw new JspException(ex.getMessage());
        }
    }

    /** Returns the result view positioned at the current row. */
    public Object next() throws JspException {
        try {
            if (needsFetch) {
                hasRows = results.next();
                needsFetch = false;
            }
        }
        catch (SQLException ex) {
            throw new JspException(ex.getMessage());
        } finally {
            if (hasRows) {
                needsFetch = true;  // Do not advance if we didn't get a row
            }
        }

        return results;
    }
}
