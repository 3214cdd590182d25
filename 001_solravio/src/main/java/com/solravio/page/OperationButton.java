package com.solravio.page;

import com.meterware.httpunit.SubmitButton;
import com.meterware.httpunit.WebForm;

/**
 * An operation button of a view's record form (rForm).
 */
public class OperationButton {
  private final WebForm form;
  private final SubmitButton button;
  private final BrowserSession session;
  private String name;
  private String title;
  private int requiredRecordSetSize;

  public OperationButton(WebForm form, SubmitButton button, BrowserSession session) {
    this.form = form;
    this.button = button;
    this.session = session;
  }

  public Page submit() throws Exception {
    return session.submitForm(form, button);
  }

  public Page getPage() throws Exception {
    return submit();
  }

  /** the number of records the operation needs selected, compared with operations.Operation.type */
  public int getRequiredRecordSetSize() {
    return requiredRecordSetSize;
  }

  /** the operation's name as the page shows it (the button's caption), by which EasyBrowser finds it */
  public String getName() { return title; }
  public void setName(String name) { this.name = name; }
  public void setTitle(String title) { this.title = title; }
  public void setRequiredRecordSetSize(int size) { this.requiredRecordSetSize = size; }
}
