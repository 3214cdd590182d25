/*
 * Presents a fixed set of attributes as an HttpSession. The attributes come either from a settings
 * map or from the "user-" prefixed attributes of an Operation.AttributeSource. The attribute get,
 * set, remove and name methods all act on one private Hashtable. getId and getServletContext
 * return fixed values. The remaining session methods throw NoSuchMethodError, so callers may use
 * this object only as an attribute store.
 */
package com.solravio.request.wrap.adapter;

import com.solravio.core.Operation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 *
 * Servlet Session Wrapper.
 */
public class SessionWrapper implements HttpSession {

  Operation.AttributeSource context;
  /**
   * Backing store for every attribute method. As a Hashtable it rejects null keys and values, so
   * calling setAttribute with a null value, or passing a settings map holding a null, throws
   * NullPointerException.
   */
  private Hashtable attributes = new Hashtable();

  /**
   * Create the wrapper.
   */
  public SessionWrapper(Map settings) {
    if (settings != null) {
      attributes.putAll(settings);
    }
  }


  /**
   * For each context name "user-X", stores the value the context returns for plain "X" under the
   * key "user-X", skipping null values. For example, names "user-theme" and "title" yield one
   * entry, "user-theme", holding getAttribute("theme").
   */
  public SessionWrapper(Operation.AttributeSource context) {
    this.context =  context;

    // As with a null map, a null context gives an empty session (ColumnSettingsEditor passes none).
    Enumeration iterator = context == null ? new Hashtable().keys() : context.attributeNames();

    while (iterator.hasMoreElements()) {
      String name = (String)iterator.nextElement();
      if (!name.startsWith("user-")) {
        continue;
      }
      Object value = context.getAttribute(name.substring("user-".length()));
      if (value != null) {
        attributes.put(name, value);
      }
    }
  }

  public Operation.AttributeSource getContext() {
    return context;
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public long getCreationTime() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }



  /**
   * Every wrapper returns the same constant, so the id cannot tell two wrappers apart.
   */
  public String getId() {
      return "xxxxxxxxxxxxxxxxx";
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public long getLastAccessedTime() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public int getMaxInactiveInterval() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }



  /**
   * Always null, so callers that reach the servlet context through this session must handle null.
   */
  public ServletContext getServletContext() {
    return null;
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public HttpSessionContext getSessionContext() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public Object getValue(String key) {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public String[] getValueNames() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public void invalidate() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public boolean isNew() {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public void putValue(String key, Object value) {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }

  public void removeAttribute(String key) {
    attributes.remove(key);
  }

 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public void removeValue(String key) {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }

    public void setAttribute(String key, Object value) {
      attributes.put(key, value);
    }


 /**
  *
  * @throws java.lang.NoSuchMethodError
  */
  public void setMaxInactiveInterval(int interval) {
    throw new NoSuchMethodError("NOT YET IMPLEMENTED");
  }


}
