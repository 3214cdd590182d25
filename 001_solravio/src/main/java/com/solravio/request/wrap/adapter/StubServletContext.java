/*
 * Minimal ServletContext to pass where a context object is required, without a running container.
 * Only the init parameters, the context path and logging give answers, and the other members throw
 * NoSuchMethodError. Logging goes to standard output rather than to a container log.
 */
package com.solravio.request.wrap.adapter;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/** 
  Just to pass as a servlet context parameter
 */
public
class
StubServletContext
  implements
    ServletContext	{


  public Object	getAttribute( String	name	)	{

    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public Enumeration getAttributeNames() {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public ServletContext getContext( String	path )	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public String getInitParameter( String s )	{

    // Empty string for every name, so a caller cannot tell a missing init parameter from an empty
    // one.
    return "";
    }

  public Enumeration getInitParameterNames() {
    // Null rather than an empty enumeration, so iterating the result directly throws
    // NullPointerException.
    return null;
    }

  public int getMajorVersion() {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public String getMimeType( String s )	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public int getMinorVersion() {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public RequestDispatcher getNamedDispatcher( String	name ) {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public String getRealPath( String s )	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public RequestDispatcher getRequestDispatcher( String	path )	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public URL getResource( String path ) throws MalformedURLException	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public InputStream getResourceAsStream( String s ) {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public Set getResourcePaths( String	s ) {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public String getServerInfo()	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public Servlet getServlet( String	name ) throws ServletException	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public String getContextPath()	{

    // Empty here, while the request stub reports "/caching", so paths built from the two stubs
    // differ.
    return "";
    }

  public String getServletContextName()	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public Enumeration getServletNames() {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public Enumeration getServlets() {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public void log( String s )	{

    System.out.println("LOG: " + s );
    }

  public void log( String s, Throwable	throwable ) {

    // The message prints before the trace, so a null throwable still prints the message and then
    // throws NullPointerException.
    System.out.println("LOG: " + s );
    throwable.printStackTrace();
    }

  public void log( Exception exc, String msg )	{

    // The "LOG EXC" prefix sets this overload's output apart from the other two on standard
    // output.
    System.out.println("LOG EXC: " + msg );
    exc.printStackTrace();
    }

  public void removeAttribute( String s	)	{

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

  public void setAttribute( String	s, Object obj ) {

    throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

}// End of class StubServletContext.java
