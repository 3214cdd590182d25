/*
 * Walks any Java array by position through java.lang.reflect.Array, so primitive arrays work too,
 * with int and other primitive elements returned boxed.
 */
package com.solravio.tags.iteration;

import java.lang.reflect.Array;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

class ArrayIterationSource implements IterationSource
{
  protected Object array = null;
  protected int index = 0;

  ArrayIterationSource( Object array )
  {
    this.array = array;
    this.index = 0;
  }

  public boolean hasNext() throws JspException
  {
    return index < Array.getLength( array );
  }

  public Object next() throws JspException
  {
    // The length is reread on each check; calling next past the end throws JspTagException.
    if ( hasNext() )
    {
      Object element = null;
      element = Array.get( array, index );
      index++;
      return element;
    }
    throw new JspTagException();
  }
}
