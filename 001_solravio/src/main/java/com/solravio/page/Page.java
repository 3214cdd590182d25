package com.solravio.page;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebResponse;

import java.io.InputStream;

/**
 * A response of the application as read by the test client, with the session that fetched it.
 */
public abstract class Page {
  protected WebResponse response;
  protected BrowserSession session;

  public Page(WebResponse response, BrowserSession session) {
    this.response = response;
    this.session = session;
  }

  public WebResponse getWebResponse() {
    return response;
  }

  public InputStream getInputStream() throws Exception {
    return response.getInputStream();
  }

  /**
   * Runs page JavaScript; whatever it alerts is read back through the session. With httpunit's
   * scripting off nothing runs (and nothing is alerted).
   */
  public void addScript(String js) {
    if (HttpUnitOptions.getScriptingEngine().isEnabled()) response.getScriptableObject().runScript("javascript", js);
  }

  public String getViewName() throws Exception {
    return response.getTitle();
  }

  public String describe() {
    try {
      return getClass().getName() + " " + response.getURL() + "\n" + response.getText();
    } catch (Exception e) {
      return getClass().getName() + " " + response.getURL() + ": " + e;
    }
  }
}
