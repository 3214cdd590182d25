/*
 * Runs browser-driven checks that compare a configured view model with what a live application
 * shows. setUp gets a connected EasyBrowser, either from a static cache keyed by the connection
 * details or newly built, and stores it in the static sharedSession. It then resolves the view
 * under test, menuModel, from getConfigInfo and picks its value, edit and delete bundles out of
 * the operation list. Each check runs its before-hook, navigates through currentPage and then
 * compares the page with the model, or with target when a constructor supplied one. Exceptions
 * inside a check become a fail whose message is getMessagePrefix plus the full stack trace.
 */
package com.solravio.testframework.browser;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.page.FramedPage;
import com.solravio.page.Page;
import com.solravio.page.PageNavigable;
import com.solravio.page.PropertyInspectorPage;
import com.solravio.page.PropertyInspectorPage2;
import com.solravio.operations.ColumnList;
import com.solravio.operations.DeleteOperation;
import com.solravio.operations.EditBundle;
import com.solravio.operations.KeyDef;
import com.solravio.operations.Operation;
import com.solravio.operations.OperationList;
import com.solravio.operations.ValueBundle;
import com.solravio.operations.View;
import com.solravio.operations.ViewGroup;
import com.solravio.operations.ViewSpec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply the url, user, password, locale and the ViewGroup config, and may override the
 * empty before-hooks to prepare data for each check.
 */
public abstract class BeanViewTestCase extends DatabaseTestCase {
  /**
   * Static, so connected sessions outlive a single test instance and are shared by every subclass
   * loaded with this class; the shown code never removes an entry.
   */
  private static Map sessionCache = new HashMap();
  /**
   * Reassigned in every setUp, so it refers to the session of the test most recently set up.
   */
  protected static EasyBrowser sharedSession;
  /**
   * When true, setUp reuses cached sessions; when false, each setUp builds and connects a new
   * session, and only that path calls configureSession.
   */
  protected static boolean sharedSetupEnabled = true;
  protected static final String linkExistTestName = "testLinkExist";
  protected static final String startPageTypeTestName = "testStartPageType";
  protected static final String viewDataFormatTestName = "testViewDataFormat";
  protected static final String correctViewDataTestName = "testCorrectViewData";
  protected static final String viewOperationsExistTestName = "testViewOperationsExists";
  protected static final String viewOperationsTestName = "testViewOperations";
  protected static final String insertOperationTestName = "testInsertOperation";
  protected static final String editOperationTestName = "testEditOperation";
  protected static final String deleteOperationTestName = "testDeleteOperation";
  protected static final String operationFormatTestName = "testOperationFormat";
  /**
   * Set in setUp; navigateToLink and checkPageInfo read its name, so those need getConfigInfo to
   * have returned a non-null config.
   */
  private ViewGroup configInfo;
  /**
   * Key into configInfo.views; defaults to configInfo.key when no constructor set it, and
   * checkLinkExists replaces it with a String target.
   */
  protected String pageName;
  /**
   * Stays null when there is no config or no view under pageName; then loadReferences is skipped
   * and any check that reads it ends in fail.
   */
  protected View menuModel;
  /**
   * Set by the three-argument constructor or by checkOperationInfo from an Operation target;
   * navigateToOperation opens the operation of this name.
   */
  protected String operationName;
  /**
   * Filled by loadReferences and used by checkPageInfo only when target is null; the two fields
   * below are used the same way by checkRecordEdit and checkRecordDeletion.
   */
  private ValueBundle pageInfo;
  private EditBundle recordInfo;
  private DeleteOperation listInfo;
  /**
   * Overrides the model data for a check, and each check casts it to its own type: a String in
   * checkLinkExists and checkPageModel, a KeyDef, ViewSpec, Operation or bundle elsewhere.
   */
  protected Object target = null;

  public BeanViewTestCase() {
  }

  public BeanViewTestCase(String bean_name) {
    super(bean_name);
  }

  /**
   * Chains through the page constructor so pageName is set before operationName.
   */
  public BeanViewTestCase(String bean_name, String page_name, String operation_name) {
    this(bean_name, page_name);
    operationName = operation_name;
  }

  public BeanViewTestCase(String bean_name, String page_name, Object info) {
    this(bean_name, page_name);
    target = info;
  }

  /**
   * Leaves pageName null so that setUp takes it from configInfo.key.
   */
  public BeanViewTestCase(String bean_name, Object info) {
    super(bean_name);
    target = info;
  }

  public BeanViewTestCase(String bean_name, String page_name) {
    super(bean_name);
    pageName = page_name;
  }

  /**
   * For url "u1", user "a", password "b" and Locale.GERMAN the key is "u1<>a<>b<>de".
   */
  public static EasyBrowser getCachedSession(String url, String user, String password, Locale locale) throws Exception {
    // one connected session per url/user/password/locale combination
    String key = url + "<>" + user + "<>" + password + "<>" + locale;
    // Locale is part of the key. A later call that differs only in locale gets its own session
    // created with that caller's locale.
    EasyBrowser session = (EasyBrowser) sessionCache.get(key);
    // The locale is set before connect, and the session is stored only after connect returns, so a
    // connect that throws caches nothing and the next call tries again.
    if (session == null) {
      session = new EasyBrowser();
      session.setLocale(locale);
      session.connect(url, user, password);
      sessionCache.put(key, session);
    }
    return session;
  }

  public void setUp() throws Exception {
    // Runs before any session is obtained, on both the cached and the fresh path.
    beforeSession();

    if (sharedSetupEnabled) {
      sharedSession = getCachedSession(getUrl(), getUser(), getPassword(), getLocale());
    } else {
      // A session built here is not put in the cache, so it is not shared with later tests.
      sharedSession = new EasyBrowser();
      sharedSession.setLocale(getLocale());
      // Runs after the locale is set and before connect; sessions from the cache never pass
      // through this hook.
      configureSession();
      sharedSession.connect(getUrl(), getUser(), getPassword());
    }

    configInfo = getConfigInfo();
    if (configInfo != null) {
      // A page name given to a constructor wins over the config default.
      if (pageName == null) {
        pageName = configInfo.key;
      }
      // Null when the views map has no entry for pageName.
      menuModel = (View) configInfo.views.get(pageName);
    }

    if (menuModel != null)
      loadReferences();
  }

  /**
   * Renders the whole trace into a string so that failure messages carry it.
   */
  private String stackTraceOf(final Exception ex) {
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  protected abstract String getUser();

  protected abstract String getPassword();

  protected abstract Locale getLocale();

  protected abstract String getUrl();

  protected void configureSession() {
  }

  protected void beforeSession() throws Exception {
  }

  public void checkLinkExists() throws Exception {
    if (target != null)
      pageName = (String) target;
    // hasPage is asked for the link name only; no navigation takes place.
    boolean exist = sharedSession.hasPage(pageName);
    assertTrue(getMessagePrefix() + "'" + pageName + "' link not exist", exist);
  }

  public void checkPageModel() throws Exception {
    try
    {
      String pageType;
      // pageType picks the expected page class: "view" needs PropertyInspectorPage2, "operation"
      // needs PropertyInspectorPage, "split operation" needs FramedPage, and any other value
      // asserts nothing.
      if (target == null)
        pageType = menuModel.name;
      else
        pageType = (String) target;
      // Goes straight to the page by name instead of through currentPage, so key-based navigation
      // is not used here.
      Page p = sharedSession.gotoPage(pageName);
      String error = getMessagePrefix() + "page is not '" + menuModel.name + "' model";
      if (pageType.equals("view"))
        assertTrue(error, p instanceof PropertyInspectorPage2);
      else if (pageType.equals("operation"))
        assertTrue(error, p instanceof PropertyInspectorPage);
      else if (pageType.equals("split operation"))
        assertTrue(error, p instanceof FramedPage);
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  /**
   * Same steps as checkOperationCount, but session, view and message prefix come in as parameters
   * and exceptions propagate to the caller instead of becoming fail.
   */
  public static void checkOperations(EasyBrowser sharedSession, View sdv, String message) throws Exception {
    List notExistedOperations = new ArrayList();
    try {
      KeyDef di = sdv.spec.keyDef;
      if (di == null)
        throw new Exception("null pointer: menu._view._beanInfo");
      // Row 0 is selected before the operations are read; a missing keyDef or a failing selection
      // is rethrown as one precondition exception.
      if (di.enabled) {
        sharedSession.selectRecord(0);
      }
    } catch (Exception ex) {
      throw new Exception("cant use row number '0': incorrect preconditions: " + ex);
    }
    // Every operation in the model must be reported by the page; missing ones are collected so
    // that one assertion lists them all.
    for (Operation oi : (List< Operation >) sdv.operations.operations) {
      if (!sharedSession.hasOperation(oi.name)) {
        notExistedOperations.add(oi);
      }
    }
    assertEmpty(message + "have no operations", notExistedOperations);
    // An index of -1 skips the count check; otherwise the number of names on the page must match
    // exactly, so an index of 3 with four names shown fails.
    int count = sdv.operations.index;
    if (count != -1) {
      List code_oper = sharedSession.getOperationNames();
      assertEquals(message + "unexpected number of operations : " + code_oper, count, code_oper.size());
    }
  }

  /**
   * Checks that every model operation exists on the current page and, when the model gives a
   * count, that the page shows exactly that many.
   */
  public void checkOperationCount() throws Exception {
    try
    {
      beforeOperationCount();
      List notExistedOperations = new ArrayList();
      currentPage();
      try {
        KeyDef di = menuModel.spec.keyDef;
        if (di == null) {
          throw new Exception("null pointer: menu._view._beanInfo");
        }
        if (di.enabled) {
          sharedSession.selectRecord(0);
        }
      } catch (Exception ex) {
        throw new Exception("cant use row number '0': incorrect preconditions: " + ex);
      }
      for (Operation oi : (List< Operation >) menuModel.operations.operations) {
        if (!sharedSession.hasOperation(oi.name)) {
          notExistedOperations.add(oi);
        }
      }
      assertEmpty(getMessagePrefix() + "have no operations", notExistedOperations);
      int count = menuModel.operations.index;
      if (count != -1) {
        List code_oper = sharedSession.getOperationNames();
        assertEquals(getMessagePrefix() + "unexpected number of operations : " + code_oper, count, code_oper.size());
      }
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  /**
   * Like checkOperationCount, but also compares, for each typed operation, the id the page reports
   * with the type in the model.
   */
  public void checkOperationVisibility() throws Exception {
    try {
      beforeOperationVisibility();
      List notExistedOperations = new ArrayList();
      currentPage();
      try {
        KeyDef di = menuModel.spec.keyDef;
        if (di == null) {
          throw new Exception("null pointer: menu._view._beanInfo");
        }
        if (di.enabled) {
          sharedSession.selectRecord(0);
        }
      } catch (Exception ex) {
        throw new Exception("cant use row number '0': incorrect preconditions: " + ex);
      }
      List operations = menuModel.operations.operations;
      for (Operation oi : (List< Operation >) operations) {
        if (!sharedSession.hasOperation(oi.name)) {
          notExistedOperations.add(oi);
        }
      }
      assertEmpty(getMessagePrefix() + "have no operations", notExistedOperations);
      Iterator iterator = operations.iterator();
      StringBuffer buff = new StringBuffer();
      while (iterator.hasNext()) {
        Operation oi = (Operation) iterator.next();
        if (oi.isTyped()) {
          int code_vis = sharedSession.getOperationId(oi.name);
          int model_vis = oi.type;
          // Mismatches are collected instead of asserted at once; type 2 in the model with 1 on
          // the page appends "expected('2'), but was('1')".
          if (code_vis != model_vis) {
            buff.append("visibility of operation('" + oi + "': ");
            buff.append("expected('" + model_vis + "'), ");
            buff.append("but was('" + code_vis + "')\n");
          }
        }
      }
      // Passes only when nothing was appended to the buffer.
      assertTrue(getMessagePrefix() + "\n" + "wrong visibilities:\n" + buff.toString(), buff.length() == 0);
      int count = menuModel.operations.index;
      if (count != -1) {
        List code_oper = sharedSession.getOperationNames();
        assertEquals(getMessagePrefix() + "unexpected number of operations : " + code_oper, count, code_oper.size());
      }
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  public void checkDataFormat() throws Exception {
    try {
      beforeDataFormat();
      currentPage();
      KeyDef di;
      if (target == null) {
        // The KeyDef from the model is required only when no target overrides it.
        assertNotNull(getMessagePrefix() + ", _view._dataInfo._dataFormat has not been initialized", menuModel.spec.keyDef);
        di = menuModel.spec.keyDef;
      } else {
        assertTrue("", target instanceof KeyDef);
        di = (KeyDef) target;
      }
      // The current page is cast to PageNavigable, so a page of another kind ends in fail through
      // the catch below.
      checkData((PageNavigable) sharedSession.getCurrentPage(), di, true, true, getMessagePrefix());
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  /**
   * Compares the rows of the current page with a ViewSpec taken from the model or from target.
   */
  public void checkViewData() throws Exception {
    try {
      beforeViewData();
      currentPage();
      ViewSpec info;
      if (target == null) {
        info = menuModel.spec;
      } else {
        info = (ViewSpec) target;
      }
      checkRows((PageNavigable) sharedSession.getCurrentPage(), info, getMessagePrefix());
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  /**
   * Declares no exception, because everything thrown inside is caught and turned into fail.
   */
  public void checkOperationInfo() {
    try {
      beforeOperationInfo();
      Object info = null;
      Operation oi = null;
      if (target == null) {
        assertNotNull(getMessagePrefix() + ", current testing operation name not defined", operationName);
        oi = menuModel.getOperation(operationName);
      } else {
        oi = (Operation) target;
        // A target operation also sets operationName, since navigateToOperation opens the
        // operation by that name.
        operationName = oi.name;
      }
      assertNotNull(getMessagePrefix() + ", current testing operation info not defined", oi);
      assertNotNull(getMessagePrefix() + ", current testing operation info not defined", oi.filter);
      PropertyInspectorPage page;
      // Row 0 is selected before opening only for a typed operation whose type is above zero.
      page = navigateToOperation(oi.isTyped() & oi.type > 0);
      assertOperation(getMessagePrefix(), oi, page);
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  public void checkPageInfo() throws Exception {
    try {
      beforePageInfo();
      currentPage();
      ValueBundle info = (target == null) ? pageInfo : (ValueBundle) target;

      // The page named by the bundle is looked up within the config group; if that leaves a page
      // other than the view, goBack returns to it before the record is read.
      sharedSession.findPage(info.name, configInfo.name);

      if (!(sharedSession.getCurrentPage() instanceof PropertyInspectorPage2))
        sharedSession.goBack();
      // The record is found by the bundle's key columns and compared field by field with the
      // bundle.
      DynamicPropertySet code_record = sharedSession.getRecordByKey(info.columns);
      assertRecord(info, code_record, getMessagePrefix());
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  public void checkRecordEdit() throws Exception {
    try {
      beforeRecordEdit();
      currentPage();
      EditBundle info = (target == null) ? recordInfo : (EditBundle) target;
      ColumnList key = info.columns;
      // -1 means no record with that key, which fails the assertion before anything is selected.
      int pos = sharedSession.getRecordIndexByKey(key);
      assertTrue(getMessagePrefix() + " expected '" + key + "' record for editing", pos != -1);
      sharedSession.selectRecord(pos);
      // runs the edit on the selected record with the bundle's form fields, then opens the view again
      sharedSession.submitOperationForm(info.name, info.values);
      currentPage();

      // The lookup after the edit uses the values the bundle builds, not the old key, so a record
      // whose key was changed by the edit can still be found.
      ColumnList values = info.buildValues();
      DynamicPropertySet code_record = sharedSession.getRecordByKey(values);
      assertNotNull(getMessagePrefix() + "edited key: '" + values + "' is not exist", code_record);
      assertRecord(info, code_record, getMessagePrefix());
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  public void checkRecordDeletion() throws Exception {
    try {
      beforeRecordDeletion();
      currentPage();
      DeleteOperation info = (target == null) ? listInfo : (DeleteOperation) target;
      // Every condition row must exist and is selected in turn before the delete operation is
      // opened.
      for (ColumnList row : (List< ColumnList >) info.conditions) {
        int pos = sharedSession.getRecordIndexByKey(row);
        assertTrue(getMessagePrefix() + "'" + row + "' record is not exist", pos != -1);
        sharedSession.selectRecord(pos);
      }
      sharedSession.openOperation(info.name);
      // If opening the operation leaves a page other than the view, goBack returns to it so that
      // the row lookups run on the list.
      if (!(sharedSession.getCurrentPage() instanceof PropertyInspectorPage2)) {
        sharedSession.goBack();
      }
      // After the delete, every condition row must be gone from the view.
      for (ColumnList row : (List< ColumnList >) info.conditions) {
        int pos = sharedSession.getRecordIndexByKey(row);
        assertTrue(getMessagePrefix() + "'" + row + "' record is exist", pos == -1);
      }
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
    }
  }

  /**
   * Without a key in the model it opens the pageName link; with one it opens the key's link and
   * then the cell addressed by the key's type as row and alias as name.
   */
  protected Page currentPage() throws Exception {
    try {
      if (menuModel.key == null) {
        return navigateToDefaultLink();
      } else {
        navigateToLink(menuModel.key.name);
        int row = menuModel.key.type;
        String name = menuModel.key.alias;
        return sharedSession.navigateToCell(row, name);
      }
    } catch (Exception ex) {
      fail(getMessagePrefix() + ", Error:" + stackTraceOf(ex));
      return null;
    }
  }

  /**
   * Navigates afresh through currentPage, so the operation is opened from the view's start state
   * and not from whatever page an earlier step left open.
   */
  protected PropertyInspectorPage navigateToOperation(boolean needGoto) throws Exception {
    currentPage();
    if (needGoto) {
      sharedSession.selectRecord(0);
    }
    Page page = sharedSession.openOperation(operationName);
    boolean check = page instanceof PropertyInspectorPage;
    // The description of the page actually reached goes into the failure message.
    assertTrue(getMessagePrefix() + "cannot navigate to operation '" + operationName + "'\n" + page.describe(), check);
    return (PropertyInspectorPage) page;
  }

  protected Page navigateToLink(String name) throws Exception {
    if (name == null) {
      throw new Exception("link name is null");
    }
    // With a config name the search is scoped to that group; without one the first page containing
    // the name, index 0, is taken.
    if (configInfo.name != null) {
      return sharedSession.findPage(name, configInfo.name);
    } else {
      return sharedSession.findNthPageContaining(name, 0);
    }
  }

  protected Page navigateToDefaultLink() throws Exception {
    return navigateToLink(pageName);
  }

  protected abstract ViewGroup getConfigInfo() throws Exception;

  protected void beforeOperationCount() throws Exception {
  }

  protected void beforeOperationVisibility() throws Exception {
  }

  protected void beforePageInfo() throws Exception {
  }

  protected void beforeRecordEdit() throws Exception {
  }

  protected void beforeRecordDeletion() throws Exception {
  }

  protected void beforeViewData() throws Exception {
  }

  protected void beforeDataFormat() throws Exception {
  }

  protected void beforeOperationInfo() throws Exception {
  }

  protected String getMessagePrefix() {
    // For class Foo, test testX and page "orders" this yields "class Foo: testX('orders'): ".
    return getClass() + ": " + getName() + "('" + pageName + "'): ";
  }

  // picks the value, edit and delete bundles out of the view's operation list
  private void loadReferences() {
    // Returns early on a missing list, leaving all three bundle fields null.
    OperationList operations = menuModel.operations;
    if (operations == null || operations.operations == null) {
      return;
    }

    List operationList = operations.operations;

    // Items of any other type are skipped, and when one type occurs more than once, the last
    // occurrence wins.
    for (Object operationItem : operationList) {
      if (operationItem instanceof ValueBundle) {
        pageInfo = (ValueBundle) operationItem;
        continue;
      }

      if (operationItem instanceof EditBundle) {
        recordInfo = (EditBundle) operationItem;
        continue;
      }

      if (operationItem instanceof DeleteOperation) {
        listInfo = (DeleteOperation) operationItem;
        continue;
      }
    }
  }
}
