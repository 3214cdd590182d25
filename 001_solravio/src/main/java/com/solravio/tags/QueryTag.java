package com.solravio.tags;

import com.solravio.tags.bean.BeanPropertyAccessor;
import com.solravio.tags.iteration.IterateTag;

import javax.servlet.jsp.JspException;

/** A tag to iterate over the SQL rows of a query result. */
public class QueryTag extends IterateTag {

    protected String query  = null;
    protected String format = "HTML";

    public void setQuery(String query) {
        this.query = query;
    }

    public void setFormat(String format) {
        this.format = format;
    }


    /** Creates the iteration source for the query and the property evaluator. */
    protected void prepareIteration() throws JspException {
        try {
            // Any construction failure, including a missing connector, becomes a JspException
            // carrying only the message.
            source = new ResultIterator(pageContext, query, format);
        }
        catch (Exception ex) {
            throw new JspException(ex.getMessage());
        }
        // Property names in the loop body are resolved as bean getters on the row view.
        evaluator = new BeanPropertyAccessor();
    }

    protected void onRelease() {
        query = null;
        format = null;
        super.onRelease();
    }
}
