package com.solravio.page;

import com.meterware.httpunit.WebRequest;

/**
 * A followable link of a page: its request, sent through the session.
 */
public class Link {
  protected final WebRequest request;
  protected final BrowserSession session;
  private String caption;

  public Link(WebRequest request, BrowserSession session) {
    this.request = request;
    this.session = session;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public WebRequest getRequest() {
    return request;
  }

  public Page getPage() throws Exception {
    return session.sendRequest(request);
  }
}
