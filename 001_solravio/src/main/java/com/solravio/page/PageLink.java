/*
 * Holds what the navigation page shows about one menu link, alongside the request and session it
 * inherits from Link. The setters fill in text, title, label, image and flags after construction,
 * and getName and getDefaultLabel read from the label and text.
 */
package com.solravio.page;

import com.meterware.httpunit.WebRequest;

import java.awt.image.BufferedImage;

/**
 * A menu link of the navigation page.
 */
public class PageLink extends Link {
  private String text;
  private String title;
  private boolean hasTitle;
  private boolean logout;
  private String id;
  private String label;
  private BufferedImage image;
  private boolean metadata;
  private boolean dictionary;

  public PageLink(WebRequest request, BrowserSession session) {
    super(request, session);
  }

  /** the label when set, else the link text */
  public String getName() {
    return label != null ? label : text;
  }

  /** the request method of the link */
  public String getMethod() {
    return request.getMethod();
  }

  /**
   * Always the link text, even when a label has been set; getName is the one that prefers the
   * label.
   */
  public String getDefaultLabel() {
    return text;
  }

  public void setText(String text) { this.text = text; }
  public void setTitle(String title) { this.title = title; }
  public void setHasTitle(boolean hasTitle) { this.hasTitle = hasTitle; }
  public void setLogout(boolean logout) { this.logout = logout; }
  public void setId(String id) { this.id = id; }
  public void setLabel(String label) { this.label = label; }
  public void setImage(BufferedImage image) { this.image = image; }
  public void setMetadata(boolean metadata) { this.metadata = metadata; }
  public void setDictionary(boolean dictionary) { this.dictionary = dictionary; }
}
