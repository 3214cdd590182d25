/*
 * Drives an HttpUnit WebConversation like a browser and turns each response into a typed Page.
 * Every request path ends in createPage, which picks the Page subclass from markers in the HTML.
 * Pending JavaScript alerts are checked around requests and surface as AlertException.
 * openWithLogin either passes the login to a registered RequestHandler or logs in through the
 * framed UI, keeping the navigation frame and details frame for later calls.
 */
package com.solravio.page;

import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.meterware.httpunit.AuthorizationRequiredException;
import com.meterware.httpunit.DialogResponder;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.SubmitButton;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.net.URLEncoder;
import java.util.Locale;

import org.xml.sax.SAXException;

public class BrowserSession {
  private String languageTag;
  /**
   * Set only by the non-handler branch of openWithLogin, from the contentsFrame.
   */
  private NavigationPage currentPage;
  /**
   * Built from the detailsFrame by that same branch; null until it runs.
   */
  private Page detailsPage;
  private Locale locale;
  protected WebConversation conversation;

  public BrowserSession() {
    // Script errors in loaded pages are not raised as exceptions, so pages with broken scripts can
    // still be read; the option is static, so it applies to every conversation.
    HttpUnitOptions.setExceptionsThrownOnScriptError(false);
    conversation = new WebConversation();
  }

  public void setDialogHandler(final DialogHandler dialogProcessor) {
    // Adapts the caller's handler to HttpUnit's DialogResponder so script confirm and prompt calls
    // reach it.
    conversation.setDialogResponder(new DialogResponder() {
      public boolean getConfirmation(String message) {
        return dialogProcessor.confirm(message);
      }

      public String getUserResponse(String message, String defaultValue) {
        return dialogProcessor.respond(message, defaultValue);
      }
    });
  }

  public String popAlert() {
    return conversation.popNextAlert();
  }

  public Page submitForm(WebForm form, SubmitButton button) throws Exception {
    WebResponse response;
    if (button != null) {
      // one request: httpunit 1.7's form.submit(button) submits once in the button's click and again after it
      response = conversation.getResponse(form.getRequest(button));
    } else {
      // Without a button, alerts raised during submission are drained and discarded until
      // popNextAlert returns an empty string.
      response = form.submitNoButton();
      while(true) {
        if ("".equals(conversation.popNextAlert())) break;
      }
    }

    // After that drain, this check can only throw on the button path, where an alert left from
    // submission becomes an AlertException.
    String s = conversation.popNextAlert();
    if(!"".equals(s)) throw new AlertException(s);

    // A form with both j_username and j_password counts as a login form, and its result is read
    // from the conversation's contentsFrame rather than from the submit response.
    if(form.hasParameterNamed("j_username") && form.hasParameterNamed("j_password")) {
      return createPage(conversation.getFrameContents("contentsFrame"));
    } else {
      return createPage(response);
    }
  }

  public Page openPage(String url) throws Exception {
    // An alert left from an earlier request aborts the call before any new request is sent.
    String s = conversation.popNextAlert();
    if(!"".equals(s)) throw new AlertException(s);
    return createPage(conversation.getResponse(url));
  }

  public Page sendRequest(WebRequest request) throws Exception {
    String s = conversation.popNextAlert();
    if(!"".equals(s)) throw new AlertException(s);
    return createPage(conversation.getResponse(request));
  }

  /**
   * Checks run in this order and the first match wins, so a page with both a
   * tabularPropertyInspector table and a roleList form becomes a PropertyInspectorPage2; non-HTML
   * responses always become GenericPage.
   */
  public Page createPage(WebResponse response) throws Exception {
    if(!response.isHTML()) {
      return new GenericPage(response, this);
    } else {
      if (null != response.getTableWithID("tabularPropertyInspector")) {
        return new PropertyInspectorPage2(response, this);
      } else
      if (null != response.getFormWithName("rForm")) {
        return new PropertyInspectorPage2(response, this);
      } else
      if (null != response.getFormWithID("formPropertyInspector")) {
        return new PropertyInspectorPage(response, this);
      } else
      if(null != response.getFormWithName("roleList")) {
        return new NavigationPage(response, this);
      } else
      if(response.getText().indexOf("<a target=\"detailsFrame\" title=\"") > 0) {
        return new NavigationPage(response, this);
      } else
      if (hasQueryFrames(response)) {
        return new FramedPage(response, this);
      } else {
        return new GenericPage(response, this);
      }
    }
  }

  /**
   * True only for exactly two frames named paramFrame then queryFrame, in that order.
   */
  private boolean hasQueryFrames(WebResponse response) throws SAXException {
    String[] names = response.getFrameNames();
    boolean framesMatch = false;
    if (names != null && names.length == 2) {
      framesMatch = "paramFrame".equals(names[0]) && "queryFrame".equals(names[1]);
    }
    return framesMatch;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale newLocale) {
    locale = newLocale;
    // Locale.toString joins parts with underscores, so a German-Austria locale gives "de_AT" and
    // is sent as "de-AT".
    languageTag = new StringBuffer().append("").append(newLocale).toString().replace('_', '-');
    conversation.setHeaderField("Accept-Language", languageTag);
  }

  public void setProxy(String host, int port) {
    conversation.setProxyServer(host, port);
  }

  /**
   * A registered handler does the whole login (only opens the page when user is null) and leaves
   * currentPage and detailsPage unchanged.
   * Otherwise a 401 is retried once with basic credentials, which skips the form login.
   */
  public NavigationPage openWithLogin(String url, String user, String password) throws Exception {
    // The POST body is built from URL-encoded j_username and j_password fields, and the handler's
    // response becomes the NavigationPage directly.
    RequestHandler h = HandlerRegistry.getHandler();
    if(h != null) {
      return new NavigationPage(user == null ? h.request(conversation, "GET", url, null)
          : h.request(conversation, "POST", url, "j_username=" + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&j_password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")), this);
    } else {
      GetMethodWebRequest request = new GetMethodWebRequest(url);
      boolean securityDialog = false;
      try {
        // An AuthorizationRequiredException means the server asked for HTTP authentication; the
        // same URL is fetched again with the credentials set on the conversation.
        conversation.getResponse(request);
      } catch(AuthorizationRequiredException e) {
        securityDialog = true;

        request = new GetMethodWebRequest(url);
        conversation.setAuthorization(user, password);
        conversation.getResponse(request);
      }
      if(!securityDialog && user != null) {
        final WebResponse frameContents = conversation.getFrameContents("contentsFrame");
        // The login link is looked up by a URL containing protected.html, then by a URL containing
        // login, then by its text as escaped by SqlUtil.
        WebLink loginLink = frameContents.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "protected.html");
        if (loginLink == null) {
          loginLink = frameContents.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "login");
          if (loginLink == null) {
            loginLink = frameContents.getLinkWith(SqlUtil.escape("login", UserContext.linkKind));
          }
        }
        if(loginLink != null) {
          loginLink.click();
          // Clicking the link loads the login form into the detailsFrame, where the form with id
          // formPropertyInspector is filled.
          WebResponse response = conversation.getFrameContents("detailsFrame");
          WebForm loginForm = response.getFormWithID("formPropertyInspector");
          loginForm.setParameter("j_username", user);
          loginForm.setParameter("j_password", password);
          SubmitButton button = loginForm.getSubmitButtons()[0];
          // Submitting can replace the frameset so that the detailsFrame disappears; that exact
          // RuntimeException message is tolerated, and any other is rethrown.
          try {
            conversation.getResponse(loginForm.getRequest(button));
          } catch(RuntimeException e) {
            if(!"No frame named detailsFrame is currently active".equals(e.getMessage())) {
              throw e;
            }
          }

          // When the scripting engine is off, the original URL is requested again so the frames
          // reflect the session after login.
          if(!HttpUnitOptions.getScriptingEngine().isEnabled()) {
            conversation.getResponse(request);
          }
        }
      }
      WebResponse response = conversation.getFrameContents("contentsFrame");
      currentPage = new NavigationPage(response, this);

      response = conversation.getFrameContents("detailsFrame");
      detailsPage = createPage(response);
      return currentPage;
    }
  }

  public Page getDetailsPage() {
    return detailsPage;
  }

  public NavigationPage openUrl(String url) throws Exception {
    // A null user only opens the URL and reads its frames; no login link is clicked.
    return openWithLogin(url, null, null);
  }

  public WebConversation getConversation() {
    return conversation;
  }

  public static final class AlertException extends Exception {
    public AlertException(String message) {
      super(message);
    }
  }

  /**
   * Callback for script dialogs: confirm answers confirm boxes, and respond supplies prompt text
   * given the default.
   */
  public interface DialogHandler {
    boolean confirm(String message);

    String respond(String message, String defaultValue);
  }
}
