/*
 * Adapts an Iterator by delegating both calls. Past the end, next throws the Iterator's
 * NoSuchElementException rather than JspTagException.
 */
package com.solravio.tags.iteration;

import java.util.Iterator;

import javax.servlet.jsp.JspException;

class IteratorIterationSource implements IterationSource
{
  Iterator iterator = null;

  IteratorIterationSource( Iterator iterator )
  {
    this.iterator = iterator;
  }

  public boolean hasNext() throws JspException
  {
    return iterator.hasNext();
  }

  public Object next() throws JspException
  {
    return iterator.next();
  }
}
