/*
 * Stands in for a servlet request outside a container, answering from a session and a parameter
 * table handed in by the caller plus a few fixed values. The constructor copies the given map into
 * a Hashtable, and every parameter method reads that table. setSession can swap the session
 * afterwards. Attributes are not kept, headers and the remote and user fields come back as empty
 * strings, and the server is reported as a fixed host on port 80 under context path "/caching".
 * Other members throw NoSuchMethodError, so code handed this request must keep to the answered
 * calls.
 */
package com.solravio.request.wrap.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public
class
StubHttpServletRequest
  implements
    HttpServletRequest	{


    /**
     * Returned by both getSession overloads; it stays null when none was given.
     */
    HttpSession session	= null;
    private Hashtable parameters = null;


    /**
     * Copying means later changes to params do not reach this request. A null map gives an empty
     * table, and Hashtable.putAll rejects null keys or values with NullPointerException.
     */
    public StubHttpServletRequest(HttpSession session, Map params) {
	this.session =	session;
	this.parameters	= new Hashtable();
	if (params != null)
	    this.parameters.putAll(params);
    }

    public void	setSession(	HttpSession	session	)	{
	this.session = session;
    }

    /**
     * Always null because setAttribute keeps nothing, so a value set and then read back comes out
     * null.
     */
    public Object getAttribute(	String name	)	{
	return null;
    }

    public Enumeration getAttributeNames(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getAuthType(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getCharacterEncoding(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public int getContentLength(	)	{
	return	0;
    }

    public String getContentType(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getContextPath(	)	{
	// Fixed context path: anything that builds URLs or file paths from it sees "/caching",
	// whatever the session or parameters are.
	return "/caching";
    }

    public Cookie[]	getCookies(	)	{
	return null;
    }

    public long	getDateHeader(	String name	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    /**
     * Empty string rather than null for every header name, so a caller that tests for a missing
     * header with null always finds it present.
     */
    public String getHeader(	String name	)	{
	return "";
    }

    public Enumeration getHeaderNames(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public Enumeration getHeaders(	String name	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public ServletInputStream getInputStream(	)	throws IOException	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public int getIntHeader(	String name	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public Locale getLocale(	)	{
	return Locale.US;
    }

    public Enumeration getLocales(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getMethod(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getParameter(	String name	)	{
	// The cast throws ClassCastException when the stored value is a String[] or another non-String
	// type; getParameterValues handles those.
	return (String)this.parameters.get( name );
    }

    public Map getParameterMap(	)	{
	// Returns the live table, not a copy, so a caller's put or remove changes what getParameter
	// and getParameterNames see.
	return this.parameters;
    }

    public Enumeration getParameterNames(	)	{
	return this.parameters.keys();
    }

    public String[] getParameterValues(	String name	)	{
	// Example: a stored String[] {"a","b"} comes back as it is, an Integer 5 becomes {"5"}, and a
	// missing name gives null.
	final Object value = this.parameters.get( name );
	if( value instanceof	String[]	)
	    return (String[])value;
	else if( value !=	null	)
	    return new String[] {String.valueOf( value )};
	else
	    return null;
    }

    public String getPathInfo(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getPathTranslated(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getProtocol(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getQueryString(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public BufferedReader getReader(	)	throws IOException	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getRealPath(	String path	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getRemoteAddr(	)	{
	return "";
    }

    public String getRemoteHost(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getRemoteUser(	)	{
	return "";
    }

    public RequestDispatcher getRequestDispatcher(	String path	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getRequestURI(	)	{
	return "";
    }

    public StringBuffer getRequestURL(	)	{
	return null;
    }

    public String getRequestedSessionId(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getScheme(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public String getServerName(	)	{
	return "testhost.example";
    }

    public int getServerPort(	)	{
	return 80;
    }

    public String getServletPath(	)	{
	return "";
    }

    public HttpSession getSession(	)	{
	return getSession(	false	);
    }

    /**
     * The create flag is ignored and no session is ever made here, so with none supplied both
     * overloads return null.
     */
    public HttpSession getSession(	boolean create	)	{
	return session;
    }

    public Principal getUserPrincipal(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public boolean isRequestedSessionIdFromCookie(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public boolean isRequestedSessionIdFromURL(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public boolean isRequestedSessionIdFromUrl(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public boolean isRequestedSessionIdValid(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public boolean isSecure(	)	{
	return false;
    }

    public boolean isUserInRole(	String role	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public void	removeAttribute(	String attribute	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }

    public void	setAttribute(	String name, Object value	)	{
	return;
    }

    public void	setCharacterEncoding(	String	encoding	)	throws UnsupportedEncodingException	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }
    public int getRemotePort(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }
    public String getLocalName(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }
    public String getLocalAddr(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }
    public int getLocalPort(	)	{
	throw new	NoSuchMethodError("NOT YET IMPLEMENTED");
    }
}
