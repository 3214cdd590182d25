/*
 * Base for tags that fetch one object and hand it to a subclass. doStartTag resolves the source,
 * passes it to the exposeItem hook and then skips the body. The source is the item attribute if it
 * is set, otherwise a named attribute looked up in one scope or across all of them. If property is
 * set, the source is replaced by the value of that property, with index as an optional argument.
 */
package com.solravio.tags.bean2;

import com.solravio.tags.bean.BaseTag;
import com.solravio.tags.bean.PropertyMethods;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public abstract class AbstractBeanTag extends BaseTag
{
  public static final String PAGE_SCOPE = "page";
  public static final String REQUEST_SCOPE = "request";
  public static final String SESSION_SCOPE = "session";
  public static final String APPLICATION_SCOPE = "application";

  /**
   * When both are given, item wins over name and scope. All five fields stay null until their
   * setters run.
   */
  protected Object item = null;
  protected String name = null;
  protected String scope = null;
  protected String property = null;
  protected String index = null;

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

  public int doStartTag() throws JspException
  {
    exposeItem( resolveSource() );
    return SKIP_BODY;
  }

  protected Object resolveSource() throws JspException
  {
    Object source = null == item ? lookupAttribute( name, scope ) : item;
    if ( null != property ) source = applyProperty( source );
    return source;
  }

  protected Object lookupAttribute( String name, String scope ) throws JspException
  {
    Object attribute = null;
    // A given scope limits the lookup to that scope; without one, findAttribute checks page,
    // request, session and application in turn and returns the first match. A missing attribute
    // throws instead of yielding null.
    if ( null != scope ) attribute = pageContext.getAttribute( name, parseScope( scope ) );
    else attribute = pageContext.findAttribute( name );
    if ( null == attribute ) throw new JspTagException();
    return attribute;
  }

  /**
   * Matching ignores case, so "Session" maps to PageContext.SESSION_SCOPE; any other text throws
   * JspTagException.
   */
  protected int parseScope( String scopeValue ) throws JspException
  {
    if ( scopeValue.equalsIgnoreCase( PAGE_SCOPE ) ) return PageContext.PAGE_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( REQUEST_SCOPE ) ) return PageContext.REQUEST_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( SESSION_SCOPE ) ) return PageContext.SESSION_SCOPE;
    else if ( scopeValue.equalsIgnoreCase( APPLICATION_SCOPE ) ) return PageContext.APPLICATION_SCOPE;
    else throw new JspTagException();
  }

  protected Object applyProperty( Object source ) throws JspException
  {
    try
    {
      Object value = null;
      // An index starting with # becomes an Integer, so "#2" passes 2 while "key" passes the
      // String "key". A value like "#x" throws NumberFormatException, which none of the catches
      // below handle.
      if ( null != index ) value = index.startsWith( "#" ) ? new Integer( index.substring( 1 ) )
          : ( Object ) index;
      return PropertyMethods.invokeProperty( source, property, value );
    }
    catch ( InvocationTargetException e )
    {
      // Each reflective failure is turned into a JspTagException with no message or cause.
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

  /**
   * Hook that receives the resolved object; it is empty here, so a subclass that does not override
   * it discards the value.
   */
  protected void exposeItem( Object item ) throws JspException
  {
  }

  protected void onRelease()
  {
    item = null;
    name = null;
    scope = null;
    property = null;
    index = null;
    super.onRelease();
  }
}
