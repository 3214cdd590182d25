/*
 * Base for body tags that repeat their body once for each element of an IterationSource.
 * doStartTag lets the subclass build source, and optionally evaluator. doInitBody and each
 * doAfterBody publish the next element as a page attribute under id. doAfterBody then writes the
 * buffered body to the enclosing writer and clears it. With an evaluator, the body is a template
 * whose <$ name $> markers are replaced by properties of the current element.
 */
package com.solravio.tags.iteration;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

import com.solravio.tags.bean.BaseBodyTag;
import com.solravio.tags.bean.Escaper;
import com.solravio.tags.bean.PropertyAccessor;

public abstract class AbstractIterationTag extends BaseBodyTag
{
  protected Object element;

  protected PropertyAccessor evaluator = null;
  protected IterationSource source = null;

  public int doStartTag() throws JspException
  {
    prepareIteration();
    // An empty source skips the body entirely, so doInitBody never calls next on it.
    if ( source.hasNext() ) return EVAL_BODY_BUFFERED;
    else return SKIP_BODY;
  }

  public void doInitBody() throws JspException
  {
    exposeElement();
  }

  public int doAfterBody() throws JspException
  {
    try
    {
      // Output must happen before the clear, or this pass's text is lost. Without an evaluator the
      // body is copied verbatim.
      if ( null == evaluator ) getBodyContent().writeOut( getPreviousOut() );
      else writeBody();
      getBodyContent().clear();
    }
    catch ( IOException e )
    {
      throw new JspTagException();
    }
    if ( source.hasNext() )
    {
      exposeElement();
      return EVAL_BODY_AGAIN;
    }
    else return SKIP_BODY;
  }

  // Copies the body, replacing each "<$ name $>" with the escaped property value of the current element
  protected void writeBody() throws JspException
  {
    Object value = null;
    try
    {
      Reader reader = getBodyContent().getReader();
      JspWriter out = getPreviousOut();
      evaluator.setTarget( element );
      int c = reader.read();
      while ( -1 != c ) if ( '<' == c )
      {
        // If the character after '<' is not '$', only '<' is written and c keeps that character
        // for the next pass, so "<<$ a $>" still finds the marker. A trailing '<' is written and
        // the loop ends at -1.
        c = reader.read();
        if ( '$' == c )
        {
          String name = readExpressionName( reader );
          // Example: "Hi <$ name $>!" over an element whose name property is Ann yields "Hi ", the
          // escaped "Ann", then "!". A null property prints nothing.
          value = evaluator.getProperty( name );
          out.print( Escaper.escape( null != value ? value.toString() : "" ) );
          c = reader.read();
        }
        else out.write( '<' );
      }
      else
      {
        out.write( c );
        c = reader.read();
      }
    }
    catch ( IllegalAccessException e )
    {
      throw new JspTagException();
    }
    catch ( IOException e )
    {
      throw new JspTagException();
    }
  }

  protected String readExpressionName( Reader reader ) throws JspException, IOException
  {
    StringBuffer buffer = new StringBuffer();
    int c = reader.read();
    // A '$' not followed by '>' is kept and the next character is examined again, so " a$b $>"
    // yields "a$b". Reaching the end without "$>" throws.
    while ( -1 != c ) if ( '$' == c )
    {
      c = reader.read();
      if ( '>' == c ) return buffer.toString().trim();
      else buffer.append( '$' );
    }
    else
    {
      buffer.append( ( char ) c );
      c = reader.read();
    }
    throw new JspTagException();
  }

  protected abstract void prepareIteration() throws JspException;

  protected void exposeElement() throws JspException
  {
    element = source.next();
    pageContext.setAttribute( id, element );
  }

  protected void onRelease()
  {
    id = null;
    super.onRelease();
  }

  /**
   * Clears only per-iteration state; id is cleared separately in onRelease.
   */
  protected void onEnd()
  {
    source = null;
    element = null;
    evaluator = null;
  }
}
