/*
 * Iteration tag whose collection is resolved as in AbstractBeanTag: the item attribute, or else a
 * named attribute from one scope or all, optionally replaced by a property value called with
 * index. prepareIteration wraps the result in the matching IterationSource and always installs a
 * BeanPropertyAccessor. As a result, each pass renders the body as a <$ name $> template against
 * the current element.
 */
package com.solravio.tags.iteration;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

import com.solravio.tags.bean.BeanPropertyAccessor;
import com.solravio.tags.bean.PropertyMethods;

public class IterateTag extends AbstractIterationTag
{
  protected Object item = null;
  protected String name = null;
  protected String scope = null;
  protected String property = null;
  protected String index = null;

  // var is another name of the id attribute
  public void setVar( String id )
  {
    setId( id );
  }

  public void setItem( Object item )
  {
    this.item = item;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public void setScope( String scope )
  {
    this.scope = scope;
  }

  public void setProperty( String property )
  {
    this.property = property;
  }

  public void setIndex( String index )
  {
    this.index = index;
  }

  protected void prepareIteration() throws JspException
  {
    Object source = resolveSource();
    // Only Iterator, Enumeration and array values are accepted, tested in that order. A List or
    // Map object itself throws JspTagException.
    if ( source instanceof Iterator ) this.source = new IteratorIterationSource( ( Iterator ) source );
    else if ( source instanceof Enumeration )
      this.source = new EnumerationIterationSource( ( Enumeration ) source );
    else if ( source.getClass().isArray() ) this.source = new ArrayIterationSource( source );
    else throw new JspTagException();
    // Because evaluator is never null after this, doAfterBody always takes the template path,
    // never the verbatim copy.
    this.evaluator = new BeanPropertyAccessor();
  }

  protected Object resolveSource() throws JspException
  {
    // item takes precedence; name and scope are read only when item is null.
    Object source = null == item ? lookupAttribute( name, scope ) : item;
    if ( null != property ) source = applyProperty( source );
    return source;
  }

  protected Object lookupAttribute( String name, String scope ) throws JspException
  {
    Object attribute = null;
    // With a scope, only that scope is searched; otherwise findAttribute checks page, request,
    // session and application in order. A missing attribute throws.
    if ( null != scope ) attribute = pageContext.getAttribute( name, parseScope( scope ) );
    else attribute = pageContext.findAttribute( name );
    if ( null == attribute ) throw new JspTagException();
    return attribute;
  }

  protected int parseScope( String scopeValue ) throws JspException
  {
    // Matching is case-insensitive, so "REQUEST" maps to PageContext.REQUEST_SCOPE.
    if ( scopeValue.equalsIgnoreCase( "page" ) ) return PageContext.PAGE_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( "request" ) ) return PageContext.REQUEST_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( "session" ) ) return PageContext.SESSION_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( "application" ) ) return PageContext.APPLICATION_SCOPE;
    else throw new JspTagException();
  }

  protected Object applyProperty( Object source ) throws JspException
  {
    try
    {
      Object value = null;
      // "#5" becomes Integer 5 and any other text is passed as a String. A non-numeric value like
      // "#x" throws NumberFormatException, which falls outside the catches below.
      if ( null != index ) value = index.startsWith( "#" ) ? new Integer( index.substring( 1 ) )
          : ( Object ) index;
      return PropertyMethods.invokeProperty( source, property, value );
    }
    catch ( InvocationTargetException e )
    {
      // All reflective failures surface as a bare JspTagException.
      throw new JspTagException();
    }
    catch ( IllegalAccessException e )
    {
      throw new JspTagException();
    }
    catch ( IntrospectionException e )
    {
      throw new JspTagException();
    }
    catch ( NoSuchMethodException e )
    {
      throw new JspTagException();
    }
  }

  protected void onRelease()
  {
    // The attribute fields are reset here; the parent's onRelease then clears id.
    item = null;
    name = null;
    scope = null;
    property = null;
    index = null;
    super.onRelease();
  }
}
