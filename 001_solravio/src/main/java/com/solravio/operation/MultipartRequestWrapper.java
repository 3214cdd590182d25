/*
 * Wraps a multipart servlet request and parses its whole body once, in the constructor, with
 * commons-fileupload. Text fields go into per-name lists of decoded values, and each file part
 * with a non-empty file name is written to its own temporary file. The parameter methods answer
 * only from those collected values, and getCharacterEncoding reports the encoding used to decode
 * them. Every other request method passes straight through to the wrapped request. A failure while
 * parsing or storing any part is logged and rethrown as a RuntimeException, so no wrapper is
 * constructed.
 */
package com.solravio.operation;

import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.web.WebRequestType;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartRequestWrapper implements HttpServletRequest, WebRequestType
{
  private static final LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.operation.MultipartRequestWrapper" );

  /**
   * Prefix and suffix of the temporary file names that storeUploads passes to File.createTempFile.
   */
  public static final String UPLOAD_PREFIX = "upload";
  public static final String TEMP_SUFFIX = ".tmp";

  private HttpServletRequest request;
  /**
   * Maps each form field name to an ArrayList of its String values, in the order the parts
   * arrived; file parts never go here.
   */
  private Map parameters = new HashMap();
  /**
   * Maps a file field name to the temporary File holding its content; a later file part with the
   * same name replaces the earlier entry.
   */
  private Map files = new HashMap();
  /**
   * Decodes part headers and form field values, and is what getCharacterEncoding reports.
   */
  private String encoding;

  /**
   * Constructs a request object wrapping the given request.
   */
  public MultipartRequestWrapper( HttpServletRequest request ) {
    // Takes the charset that RequestParams.getRequestCharset gives for this request, then parses
    // with it.
    this( request, RequestParams.getRequestCharset( request ) );
  }

  public MultipartRequestWrapper( HttpServletRequest request, String encoding ) {
    this.request = request;
    this.encoding = encoding;
    // Parsing runs eagerly, so the parameter and file maps are complete before any getter can be
    // called.
    this.storeUploads();
  }

  private void storeUploads() {
    try {
      // getSession() creates a session if none exists. If the context's standard temp-dir
      // attribute is null, File.createTempFile falls back to the JVM default temp directory.
      File tempFolder = (File) request.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
      ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
      // Header encoding governs how field names and submitted file names are decoded from the part
      // headers.
      upload.setHeaderEncoding( encoding );
      List l = upload.parseRequest(request);
      for( Iterator i = l.iterator(); i.hasNext();) {
        FileItem item = (FileItem) i.next();
        String name = item.getFieldName();
        // An exception while storing one part is logged and rethrown with the field name, which
        // stops processing of the remaining parts.
        try {
          if (item.isFormField()) {
            // The first value for a name creates its list and repeats append to it. For example,
            // parts tag=a then tag=b give ["a", "b"].
            if ( ! parameters.containsKey( name )) {
              parameters.put(name, new ArrayList());
            }
            ArrayList v = ((ArrayList) parameters.get(name));
            v.add(item.getString(encoding));

          } else {
            // File parts whose submitted file name SqlUtil.isEmpty reports as empty are skipped,
            // so no entry is made for them in files.
            if ( !SqlUtil.isEmpty( item.getName() ) ) {
              File f = File.createTempFile(UPLOAD_PREFIX, TEMP_SUFFIX, tempFolder);
              // The file is removed only when the JVM exits normally; until then it stays in the
              // temp folder.
              f.deleteOnExit();
              item.write(f);
              files.put(name, f);
            }
          }
        } catch ( Exception e ) { Logger.error( log, "Error while storing "+name, e ); throw new RuntimeException( "Error while storing "+name, e ); }
      }
    } catch(FileUploadException e) { Logger.error( log, e.getMessage(), e ); throw new RuntimeException( e.getMessage(), e ); }
  }

  /**
   * Returns the uploaded file
   */
  public File getUploadedFile( String name ) throws IOException {
      // Returns null when no stored file part had this name, including parts skipped for an empty
      // file name.
      return (File) files.get( name );
  }

  public String getAuthType() {
      return request.getAuthType();
  }

  /**
   * @see HttpServletRequest#getCookies()
   */
  public Cookie[] getCookies() {
      return request.getCookies();
  }

  /**
   * Forwards {@link HttpServletRequest#getDateHeader(String)}.
   */
  public long getDateHeader(String name) {
      return request.getDateHeader(name);
  }

  /**
   * Forwards {@link HttpServletRequest#getHeader(String)}.
   */
  public String getHeader(String name) {
      return request.getHeader(name);
  }

  /**
   * Forwards {@link HttpServletRequest#getHeaders(String)}.
   */
  public Enumeration getHeaders(String name) {
      return request.getHeaders(name);
  }

  /**
   * Forwards {@link HttpServletRequest#getHeaderNames()}.
   */
  public Enumeration getHeaderNames() {
      return request.getHeaderNames();
  }

  /**
   * Forwards {@link HttpServletRequest#getIntHeader(String)}.
   */
  public int getIntHeader(String name) {
      return request.getIntHeader(name);
  }

  /**
   * Forwards {@link HttpServletRequest#getMethod()}.
   */
  public String getMethod() {
      return request.getMethod();
  }

  /**
   * Forwards {@link HttpServletRequest#getPathInfo()}.
   */
  public String getPathInfo() {
      return request.getPathInfo();
  }

  /**
   * Forwards {@link HttpServletRequest#getPathTranslated()}.
   */
  public String getPathTranslated() {
      return request.getPathTranslated();
  }

  /**
   * Forwards {@link HttpServletRequest#getContextPath()}.
   */
  public String getContextPath() {
      return request.getContextPath();
  }

  /**
   * Forwards {@link HttpServletRequest#getQueryString()}.
   */
  public String getQueryString() {
      return request.getQueryString();
  }

  /**
   * Forwards {@link HttpServletRequest#getRemoteUser()}.
   */
  public String getRemoteUser() {
      return request.getRemoteUser();
  }

  /**
   * Forwards {@link HttpServletRequest#isUserInRole(String)}.
   */
  public boolean isUserInRole(String roleName) {
      return request.isUserInRole(roleName);
  }

  /**
   * Forwards {@link HttpServletRequest#getUserPrincipal()}.
   */
  public Principal getUserPrincipal() {
      return request.getUserPrincipal();
  }

  /**
   * Forwards {@link HttpServletRequest#getRequestedSessionId()}.
   */
  public String getRequestedSessionId() {
      return request.getRequestedSessionId();
  }

  /**
   * Forwards {@link HttpServletRequest#getRequestURI()}.
   */
  public String getRequestURI() {
      return request.getRequestURI();
  }

  /**
   * Forwards {@link HttpServletRequest#getRequestURL()}.
   */
  public StringBuffer getRequestURL() {
      return request.getRequestURL();
  }

  /**
   * Forwards {@link HttpServletRequest#getServletPath()}.
   */
  public String getServletPath() {
      return request.getServletPath();
  }

  /**
   * Forwards {@link HttpServletRequest#getSession(boolean)}.
   */
  public HttpSession getSession( boolean create ) {
      return request.getSession(create);
  }

  /**
   * Forwards {@link HttpServletRequest#getSession()}.
   */
  public HttpSession getSession() {
      return request.getSession();
  }

  /**
   * Forwards {@link HttpServletRequest#isRequestedSessionIdValid()}.
   */
  public boolean isRequestedSessionIdValid() {
      return request.isRequestedSessionIdValid();
  }

  /**
   * Forwards {@link HttpServletRequest#isRequestedSessionIdFromCookie()}.
   */
  public boolean isRequestedSessionIdFromCookie() {
      return request.isRequestedSessionIdFromCookie();
  }

  /**
   * Forwards {@link HttpServletRequest#isRequestedSessionIdFromURL()}.
   */
  public boolean isRequestedSessionIdFromURL() {
      return request.isRequestedSessionIdFromURL();
  }

  /**
   * Forwards {@link HttpServletRequest#isRequestedSessionIdFromURL()}.
   */
  public boolean isRequestedSessionIdFromUrl() {
      return request.isRequestedSessionIdFromURL();
  }

  /**
   * Forwards {@link ServletRequest#getAttribute(String)}.
   */
  public Object getAttribute(String name) {
      return request.getAttribute(name);
  }

  /**
   * Forwards {@link ServletRequest#getAttributeNames()}.
   */
  public Enumeration getAttributeNames() {
      return request.getAttributeNames();
  }

  /**
   * Reports the encoding fixed at construction, not the wrapped request's own value.
   */
  public String getCharacterEncoding() {
      return encoding;
  }

  /**
   * Changes only the wrapped request. The stored encoding and the parameter values already decoded
   * with it stay as they are.
   */
  public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
      request.setCharacterEncoding(env);
  }

  public int getContentLength()	{
      return request.getContentLength();
  }

  public String getContentType() {
      return request.getContentType();
  }

  /**
   * parseRequest in the constructor has already read the wrapped request's body, so this stream
   * and getReader no longer start at its beginning.
   */
  public ServletInputStream getInputStream() throws IOException {
      return request.getInputStream();
  }

  /**
   * Gives the first collected value, or null when the name never appeared as a form field.
   */
  public String getParameter(String name) {
      ArrayList v = (ArrayList) parameters.get(name);
      return ( null == v || v.isEmpty()) ? null : (String) v.get(0);
  }

  /**
   * Lists form field names only, so a name used solely by a file part is not included.
   */
  public Enumeration getParameterNames() {
      return Collections.enumeration( parameters.keySet() );
  }

  /**
   * An unknown name gives an empty array rather than null. A name sent twice yields both values in
   * arrival order.
   */
  public String[] getParameterValues(String name) {
      ArrayList v = (ArrayList) parameters.get(name);
      return ( null == v ) ? new String[0] : (String[]) v.toArray(new String[ v.size() ]);
  }

  public Map getParameterMap() {
      // The values in this read-only copy are String[], as the servlet contract requires.
      Map m = new HashMap();
      for( Iterator i = parameters.keySet().iterator(); i.hasNext();) {
        String name = (String) i.next();
        // toArray builds a new array on each call, so changes to the returned arrays do not reach
        // the collected parameter lists.
        m.put( name, getParameterValues( name ) );
      }
      return Collections.unmodifiableMap( m );
  }

  public String getProtocol() {
      return request.getProtocol();
  }

  public String getScheme() {
      return request.getScheme();
  }

  public String getServerName() {
      return request.getServerName();
  }

  public int getServerPort() {
      return request.getServerPort();
  }

  public BufferedReader getReader() throws IOException {
      return request.getReader();
  }

  public String getRemoteAddr() {
      return request.getRemoteAddr();
  }

  public String getRemoteHost() {
      return request.getRemoteHost();
  }

  public int getRemotePort() {
      return request.getRemotePort();
  }

  public String getLocalName() {
      return request.getLocalName();
  }

  public String getLocalAddr() {
      return request.getLocalAddr();
  }

  public int getLocalPort() {
      return request.getLocalPort();
  }

  /**
   * Attributes live on the wrapped request, so values set through this wrapper are visible to code
   * holding the original request, and the reverse.
   */
  public void setAttribute(String name, Object o) {
      request.setAttribute(name, o);
  }

  public void removeAttribute(String name) {
      request.removeAttribute(name);
  }

  public java.util.Locale getLocale() {
      return request.getLocale();
  }

  public Enumeration getLocales() {
      return request.getLocales();
  }

  public boolean isSecure() {
     return request.isSecure();
  }

  public RequestDispatcher getRequestDispatcher(String s) {
      return request.getRequestDispatcher(s);
  }

  public String getRealPath(String s) {
     return request.getRealPath(s);
  }

}
