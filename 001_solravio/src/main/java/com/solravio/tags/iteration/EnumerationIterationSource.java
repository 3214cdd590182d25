/*
 * Adapts an Enumeration to IterationSource by direct delegation. Past the end, next throws the
 * Enumeration's NoSuchElementException rather than JspTagException.
 */
package com.solravio.tags.iteration;

import java.util.Enumeration;

import javax.servlet.jsp.JspException;

class EnumerationIterationSource implements IterationSource
{
  Enumeration enumeration = null;

  EnumerationIterationSource( Enumeration enumeration )
  {
    this.enumeration = enumeration;
  }

  public boolean hasNext() throws JspException
  {
    return enumeration.hasMoreElements();
  }

  public Object next() throws JspException
  {
    return enumeration.nextElement();
  }
}
