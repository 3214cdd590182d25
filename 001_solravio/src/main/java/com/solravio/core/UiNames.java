/*
 * String constants naming the UI elements of frame screens: greeting and role selector, search and
 * view links, table rows, cells and headers, form parts and buttons, query title pieces,
 * navigators and notices. Most values are the camel-case spelling of their constant name, so code
 * that refers to an element uses one shared literal.
 */
package com.solravio.core;

/**
 * Names of UI elements used in frame screens.
 */
public interface UiNames {
  /**
   * Interface fields are implicitly public, static and final, so these modifiers add nothing, and
   * any implementing class can use the names unqualified.
   */
  public static final String HELLO = "hello";
  public static final String ROLE_SELECTOR = "roleSelector";

  /**
   * Quick search form.
   */
  public static final String QUICK_SEARCH = "quickSearch";
  public static final String VIEW_LINK = "viewLink";
  public static final String VIEW_NEW_DATA_LINK = "viewNewDataLink";
  public static final String ENTITY = "entity";

  public static final String DICTIONARIES_SECTION = "dictionariesSection";
  public static final String METADATA_SECTION = "metadataSection";

  /**
   * The value is a single literal split across two lines; the string itself contains no space or
   * line break.
   */
  public static final String TABULAR_PROPERTY_INSPECTOR  =
      "tabularPropertyInspector";
  public static final String HEADER_ROW = "headerRow";
  public static final String GROUP = "group";

  public static final String ODD_ROW = "oddRow";
  public static final String EVEN_ROW = "evenRow";
  public static final String ROW_NUMBER_CELL = "rowNumberCell";

  public static final String COLUMN_HEADER = "columnHeader";
  public static final String COLUMN = "column";
  public static final String FOOTER_ROW = "footerRow";

  public static final String FORM_PROPERTY_INSPECTOR =
      "formPropertyInspector";
  public static final String FORM_PROPERTY_INSPECTOR_TABLE =
      "formPropertyInspectorTable";
  public static final String FORM_CAPTION = "formCaption";
  public static final String FORM_BUTTONS = "formButtons";
  public static final String EXECUTE_BUTTON = "executeButton";
  public static final String FORM_BUTTON = "formButton";
  public static final String LABEL = "label";
  public static final String PROPERTY_BOX = "propertyBox";

  public static final String BACK_LINK = "backLink";
  public static final String QUERY_TITLE = "queryTitle";
  /**
   * Holds the same string as QUERY_TITLE, so the two constants compare equal and cannot be told
   * apart by value.
   */
  public static final String QUERY_TITLE_TEXT = "queryTitle";
  public static final String QUERY_TITLE_CONTAINER = "queryTitleContainer";
  public static final String VIEW_OPTIONS_LINK = "viewOptionsLink";
  public static final String COLUMN_OPTIONS_LINK = "columnOptionsLink";
  public static final String INTERFACE_COMMENTS_LINK = "interfaceCommentsLink";

  public static final String OPERATION_BUTTON = "operationButton";

  public static final String ROW_NUMBER = "rowNumber";
  public static final String RECORD_CHECKBOX = "recordCheckbox";
  public static final String SLOW_NOTICE = "slowNotice";
  public static final String CATEGORY_NAVIGATOR = "categoryNavigator";
  public static final String PAGE_NAVIGATOR = "pageNavigator";
  public static final String PAGE_NAVIGATOR_LINK = "pageNavigatorLink";

  public static final String QUICK_FILTER = "quickFilter";
  public static final String HEADER_LINK = "headerLink";

  public static final String LAST_MODIFIED = "lastModified";
  public static final String ERROR_DETAIL = "errorDetail";

}
