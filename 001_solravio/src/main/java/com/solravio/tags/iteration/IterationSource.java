/*
 * Cursor over elements; callers check hasNext before each next.
 */
package com.solravio.tags.iteration;

import javax.servlet.jsp.JspException;

public interface IterationSource
{
  boolean hasNext() throws JspException;

  Object next() throws JspException;
}
