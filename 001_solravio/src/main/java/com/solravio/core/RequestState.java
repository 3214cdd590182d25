/*
 * Request-level state built on ActionBase: setters store export settings and cookies as given, and
 * the custom action, enctype, method, redirect URL and add-button getters each return null.
 */
package com.solravio.core;

import javax.servlet.http.Cookie;

public class RequestState extends ActionBase implements BeanInterface {

  protected String pageSize;
  protected String label;
  protected String format;
  protected String font;
  protected String border;
  protected String orientation;
  protected Cookie[] cookies;

  /**
   * Stores into pageSize; the next four export setters likewise fill fields whose names differ
   * from the setter's.
   */
  public void setExportUrl(String aSize) {
    pageSize = aSize;
    }
  public void setExportPage(String aLabel) {
    label = aLabel;
    // Fills only a blank key or value of the inherited labelPair with the label and keeps values
    // already set; nothing happens when labelPair is null.
    if (labelPair != null && SqlUtil.isEmpty(labelPair.value)) {
      labelPair.value = label;
      }
    if (labelPair != null && SqlUtil.isEmpty(labelPair.key)) {
      labelPair.key = label;
      }
    }
  public void setExportFrame(String aFormat) {
    format = aFormat;
    }
  public void setExportFileName(String aFont) {
    font = aFont;
    }
  public void setExportTarget(String aBorder) {
    border = aBorder;
    }
  public void setOrientation(String aOrientation) {
    orientation = aOrientation;
    }
  public String getCustomAction() {
    return null;
    }
  public String getCustomEnctype() {
    return null;
    }
  public String getCustomMethod() {
    return null;
    }
  public String getRedirectUrl() {
    return null;
    }
  public ParamDescriptor[] getAddButtons() {
    return null;
    }

  public void setCookies(Cookie[] cookies) {
    this.cookies = cookies;
    }

  public Cookie[] getCookies() {
    return cookies;
    }
  }
