/*
 * Reads the property inspector form of a response into a DynamicPropertySet and writes edited
 * values back before submitting it. readProperties scans rows with class propertyBox and turns
 * each into a DynamicProperty: one-cell rows become checkboxes, and three-cell rows go through
 * buildProperty, createProperty, applyLabel and applyOptions. The form and properties fields are
 * shared state, so readProperties must run before submitForm, which otherwise returns null.
 * hasButton and clickButton load the form themselves when it is still null.
 */
package com.solravio.page;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.meterware.httpunit.Button;
import com.meterware.httpunit.SubmitButton;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

import java.beans.IntrospectionException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Page with the property inspector form; reads and submits the dynamic properties of a bean
 */

public class PropertyInspectorPage extends Page
{

  /*
   * action type for DynamicProperty
   */
  public final static String HTTP_TYPE = "http-type";
  /**
   * Attribute key for a {label, value} pair, set by createProperty only when a label differs from
   * the value.
   */
  public static final String DEFAULT_VALUE = "default-value";

  public static final String CHECKBOX_TYPE = "checkbox";
  public static final String DATE_TYPE = "date";
  public static final String INPUT_TYPE = "input";
  public static final String SELECT_TYPE = "select";
  public static final String MULTIPLE_SELECT_TYPE = "multiple-select";
  /**
   * Attribute key for two maps: option label to value, then value to label.
   */
  public static final String FIELD_VALUES = "field-values";

  /**
   * Null until readProperties runs; it is replaced on each read.
   */
  protected WebForm form;
  /**
   * A new set is built on every readProperties call, so earlier edits to a previous set are not
   * submitted.
   */
  protected DynamicPropertySet properties;

  public PropertyInspectorPage(WebResponse response, BrowserSession session) throws Exception
  {
    super(response, session);
  }

  /**
   * get dynamic property set for edit property of bean
   * @return DynamicPropertySet
   * @throws Exception
   */
  public DynamicPropertySet readProperties() throws Exception {
    form = response.getFormWithID("formPropertyInspector");
    properties = new DynamicPropertySetSupport();

    Document document = response.getDOM();
    NodeList trNodes = document.getElementsByTagName("TR");
    for (int i1 = 0; i1 < trNodes.getLength(); i1++) {
      Element elemTR = (Element) trNodes.item(i1);
      // Only rows whose class is exactly propertyBox are property rows; all other TR elements in
      // the document are skipped.
      if (!"propertyBox".equals(elemTR.getAttribute("class"))) {
        continue;
      }
      NodeList tdNodes = elemTR.getElementsByTagName("TD");
      // A single cell spanning three columns marks a checkbox row, whose value is checked only
      // when the form value is "on".
      if (tdNodes.getLength() == 1) {
        if ("3".equals(((Element) tdNodes.item(0)).getAttribute("colspan"))) {
          String id = elemTR.getAttribute("id");
          // The row id must contain "_container", and the property name is the part before it,
          // e.g. "active_container" gives "active"; otherwise substring throws
          // StringIndexOutOfBoundsException.
          String name = id.substring(0, id.indexOf("_container"));
          String value = form.getParameterValue(name);
          DynamicProperty property = createProperty(name, Boolean.class,
              "on".equals(value) ? Boolean.TRUE : Boolean.FALSE, null, true, null);
          // Sets the display name and recomputes nullability from bold markup, overriding the true
          // passed above.
          applyLabel(tdNodes, property);
          properties.add(property);
        }
      }
      else if (tdNodes.getLength() == 3) {
        Class valueClass = String.class;
        String id = elemTR.getAttribute("id");
        String name = id.substring(0, id.indexOf("_container"));
        // check is date ?
        Node fieldCell = tdNodes.item(2);
        NodeList fieldNodes = fieldCell.getChildNodes();
        // A date field is recognised only when the value cell has exactly four child nodes and the
        // third is the calendar trigger, e.g. name "start" needs id "calendar_trigger_for_start"
        // and src be-icons/calendar.gif.
        if (fieldNodes.getLength() == 4) {
          NamedNodeMap attrs = fieldNodes.item(2).getAttributes();
          String calendarId = attrs.getNamedItem("id").getNodeValue();
          String imageSrc = attrs.getNamedItem("src").getNodeValue();
          if (("calendar_trigger_for_" + name).equals(calendarId) &&
              "be-icons/calendar.gif".equals(imageSrc)) {
            valueClass = java.sql.Date.class;
          }
        }
        DynamicProperty property = buildProperty(name, elemTR, tdNodes, valueClass, true);
        properties.add(property);
      }
    }

    return properties;
  }

  /**
   * return DynamicProperty build from TableElement object
   * @param name formal parameter name
   * @param tdNodes result of query property information from DOM of HTML
   * @return DynamicPropert
   */
  protected DynamicProperty buildProperty(String name, Element rowElement, NodeList tdNodes, Class valueClass, boolean canNull) throws IntrospectionException {
    // tav holds one entry per option for the choice list; fvm maps label to value and fvrm maps
    // value to label.
    ArrayList tav = null;
    Map fvm = null, fvrm = null;
    Object value;
    String label = null;
    Integer maxLength = null;
    Class propClass = valueClass;

    // Fields absent from the form are shown read-only, and their value is taken from the cell text
    // instead.
    if (form.hasParameterNamed(name)) {
      // get field value and label of combo
      String[] avs = form.getOptionValues(name);
      String[] currentOptions = form.getOptions(name);

      // A single option valued "on" means a checkbox, so the type switches to Boolean whatever
      // valueClass was detected.
      if (avs != null && avs.length == 1 && "on".equals(avs[0])) {
        propClass = Boolean.class;
        value = "on".equals(form.getParameterValue(name)) ? Boolean.TRUE : Boolean.FALSE;
      }
      else {
        if (avs != null && avs.length > 0) {
          tav = new ArrayList();
          fvm = new LinkedHashMap();
          fvrm = new LinkedHashMap();
          for (int jj = 0; jj < avs.length; jj++) {
            String av = avs[jj];
            String al = null;
            // The option text is used as a label only when it is non-empty and differs from the
            // value. For example, value "7" with text "Seven" gives the entry "Seven\07" and the
            // maps Seven->7 and 7->Seven. Otherwise the value serves as its own label.
            if ((currentOptions != null) && (!avs[jj].equals(currentOptions[jj])) && (!"".equals(currentOptions[jj]))){
              al = currentOptions[jj];
              // option label and value joined by \0
              tav.add(al + "\0" + av);
              fvm.put(al, av);
              fvrm.put(av, al);
            } else {
              al = av;
              tav.add(al);
              fvm.put(al, av);
              fvrm.put(av, al);
            }
          }
        }
        value = form.getParameterValue(name);

        // This label becomes the default-value pair in createProperty when it differs from the
        // current value.
        label = readLabel(name, rowElement);
        maxLength = readMaxLength(name, rowElement);
      }

    }
    else {
      // readonly field
      Node firstChild = tdNodes.item(2).getFirstChild();
      // Only a text first child yields a value; an element child or an empty cell gives null.
      value = firstChild != null ? firstChild.getNodeValue() : null;
    }

    DynamicProperty property = createProperty(name, propClass, value, label, canNull, maxLength);
    applyLabel(tdNodes, property);
    // Runs after createProperty so that, for fields with options, the select types replace the
    // checkbox/date/input type.
    applyOptions(tav, fvm, fvrm, property);

    return property;
  }

  /**
   * Returns the text of the row's third TD, or null when there is no third cell or it contains a
   * SELECT. The TD lookup also descends into nested tables.
   */
  private String readLabel(String name, Element rowElement) {
    String label = null;
    
    // if not find, return null
    Node valueCell = rowElement.getElementsByTagName("TD").item((2));
    if (valueCell != null) {
      // if it have select, return null
      if (((Element)valueCell).getElementsByTagName("SELECT").getLength() < 1) {
        label = TableParser.getTextContent((Element)valueCell);
      }
    }
    return label;
  }

  /**
   * Reads maxlength from the first INPUT in the third cell, e.g. "40" gives 40. A missing, empty
   * or non-numeric value gives null.
   */
  private Integer readMaxLength(String name, Element rowElement) {
    Integer maxLength = null;

    Node valueCell = rowElement.getElementsByTagName("TD").item((2));
    if (valueCell != null) {
      NodeList inputNodes = ((Element)valueCell).getElementsByTagName("INPUT");
      if (inputNodes != null && inputNodes.item(0) != null) {
        String max = ((Element)inputNodes.item(0)).getAttribute("maxlength");
        if (max != null && !max.equals("")) {
          try {
            maxLength = new Integer(max);
          }
          catch (NumberFormatException e1) {
            // ignore invalid value
          }
        }
      }
    }
    return maxLength;
  }


  /**
   * creates DynamicProperty by given parameters
   * @param name formal parameter name
   * @param propType java class
   * @param value current value by default
   * @param label label for the field to be used as the default value
   * @param canNull is it nullable
   * @param maxLength maximal length of the value or null
   * @throws IntrospectionException
   * @return DynamicProperty
   */
  protected DynamicProperty createProperty(String name, Class propType, Object value, String label, boolean canNull, Integer maxLength) throws IntrospectionException {
    DynamicProperty property = new DynamicProperty(name, propType, value);

    String httpType;
    // Boolean maps to checkbox, java.sql.Date to date and everything else to input; applyOptions
    // may later change this to select.
    if (propType.equals(Boolean.class)) {
      httpType = CHECKBOX_TYPE;
    }
    else if (propType.equals(java.sql.Date.class)) {
      httpType = DATE_TYPE;
    }
    else {
      httpType = INPUT_TYPE;
    }
    property.setAttribute(HTTP_TYPE, httpType);
    property.setCanBeNull(canNull);
    boolean hasParameter = form.hasParameterNamed(name);
    boolean readOnlyParameter = form.isReadOnlyParameter(name);
    boolean hiddenParameter = form.isHiddenParameter(name);
    // Properties absent from the form, read-only or hidden are marked read-only, and submitForm
    // skips them.
    property.setReadOnly(!hasParameter || readOnlyParameter || hiddenParameter);

    // Stores the pair only when the label adds information, e.g. label "Seven" with value "7"
    // gives {"Seven", "7"}.
    if (label != null && !"".equals(label) && !value.toString().equals(label)) {
      property.setAttribute(DEFAULT_VALUE, new String[]{label, value.toString()});
    }

    if (maxLength != null) {
      property.setAttribute("MAX_LENGTH", maxLength);
    }

    return property;
  }

  protected void applyOptions(ArrayList av, Map fvm, Map fvrm, DynamicProperty property) {
    // set options for combo boxes
    if (av != null) {
      // Entries may be "label\0value" pairs or plain values, as built in buildProperty.
      property.setAttribute("tag-list-attr", av.toArray(new String[0]));
      property.getDescriptor().setPropertyEditorClass(ChoiceEditor.class);
      property.setAttribute(HTTP_TYPE, SELECT_TYPE);
      // if it is multiple set type as multiple
      if (form.isMultiValuedParameter(property.getName())) {
        property.setAttribute("multiple-selection-list", Boolean.TRUE);
        property.setAttribute(HTTP_TYPE, MULTIPLE_SELECT_TYPE);
      }
    }

    // set properties for manual custom combo boxes
    if ((fvm != null) && (fvrm != null)) {
      property.setAttribute(FIELD_VALUES, new Map[]{fvm, fvrm});
    }

  }

  protected void applyLabel(NodeList tdNodes, DynamicProperty property) throws IntrospectionException {
    // Nullability is reset here, and only bold markup in the label cell turns it off again.
    property.setCanBeNull(true);

    // get label name
    Element labelCell = (Element) tdNodes.item(0);
    // The label comes from the first link in the first cell, or from the whole cell when there is
    // no link.
    Node mandLab = labelCell.getElementsByTagName("A").item(0);
    if (mandLab == null) {
      mandLab = tdNodes.item(0);
    }
    String lab = "";
    if (mandLab != null) {
      NodeList l = mandLab.getChildNodes();
      for (int i = 0; i < l.getLength(); i++) {
        Node item = l.item(i);
        // skip HTML comments
        if (item != null && !(item instanceof Comment)) {
          // bold labels mark mandatory fields
          if ("B".equals(item.getParentNode().getParentNode().getNodeName())) {
            property.setCanBeNull(false);
          }
          if (item instanceof Element) {
            Element elemInner = (Element) item;
            // A B child directly inside the label source adds its first child's text and also
            // marks the field mandatory.
            if ("B".equals(elemInner.getTagName())) {
              lab += elemInner.getFirstChild().getNodeValue();
              property.setCanBeNull(false);
              continue;
            }
            else if ("SUP".equals(elemInner.getTagName())) {
              // label value (<SUP>1</SUP>) as it is
              lab += elemInner.getFirstChild().getNodeValue();
              continue;
            }
          }
          // Text nodes add their text, while other element children, whose node value is null, add
          // a single space.
          lab += item.getNodeValue() != null ? item.getNodeValue() : " ";
        }
      }
      property.setDisplayName(lab);
      // check for tooltip
      String desc = ((Element) mandLab).getAttribute("title");
      if (!"".equals(desc)) {
        property.setShortDescription(desc);
      }
    }
  }


  /**
   * submit current bean to server with the <code>executeButton</code> if it is present
   * @throws Exception
   */
  public Page submit() throws Exception {
    return submitForm(true);
  }

  /**
   * submit current bean to server without the <code>executeButton</code>
   * @throws Exception
   */
  public PropertyInspectorPage submitWithoutExecute() throws Exception {
    // The cast throws ClassCastException if the session returns a page of another type.
    return (PropertyInspectorPage)submitForm(false);
  }

  /**
   * submit form to server
   * @param isUseExecuteButton if it is true submit form with "executeButton" if find it
   * @throws Exception
   */
  public Page submitForm(boolean isUseExecuteButton) throws Exception {
    // Without a prior readProperties there is nothing to send, so null is returned.
    if (properties == null) {
      return null;
    }

    // sync data
    Iterator pit = properties.propertyIterator();
    for (; pit.hasNext(); ) {
      DynamicProperty prop = (DynamicProperty) pit.next();

      // if it is readonly, ignore
      if (prop.isReadOnly()) {
        continue;
      }

      Object oval = prop.getValue();
      // Booleans set the checkbox and null leaves the form value untouched. String[] sets several
      // values, File sets an upload, and any other type must be a String or the cast fails.
      if (oval instanceof Boolean) {
        form.setCheckbox(prop.getName(), Boolean.TRUE.equals(oval));
      } else if (oval == null) {
        continue;
      } else if (oval instanceof String[]) {
        form.setParameter(prop.getName(), (String[])oval);
      } else if (oval instanceof File) {
        form.setParameter(prop.getName(), (File)oval);
      } else {
        form.setParameter(prop.getName(), (String)oval);
      }
    }

    // The button is null when execution is not requested or no executeButton exists.
    SubmitButton button = findExecuteButton(form, isUseExecuteButton);
    return session.submitForm(form, button);
    
  }

  /**
   * Matches the button text exactly and reads the form first when it has not been loaded yet.
   */
  public boolean hasButton(String name) throws Exception {
    if (form == null) {
      readProperties();
    }

    boolean ret = false;
    Button[] buttons = form.getButtons();
    for (int i = 0; i < buttons.length; i++) {
      Button button = buttons[i];
      if (button.getText().equals(name)) {
        ret = true;
        break;
      }
    }

    return ret;
  }

  public void clickButton(String name) throws Exception {
    if (form == null) {
      readProperties();
    }

    boolean ret = false;
    Button[] buttons = form.getButtons();
    for (int i = 0; i < buttons.length; i++) {
      Button button = buttons[i];
      // get button by name
      if (name.equals(button.getText())) {
        button.click();
        // Rebuilds form and properties after the click; any property set returned earlier is no
        // longer the one submitForm uses.
        readProperties();
        ret = true;
        break;
      }
    }
    // Fails when no button text equals the given name.
    if (!ret) {
      throw new Exception("have no this button: " + name);
    }
  }

  /**
   * Picks the first submit button whose id is executeButton. It returns null when
   * isUseExecuteButton is false or no button matches.
   */
  private SubmitButton findExecuteButton(WebForm form, boolean isUseExecuteButton) {
    SubmitButton ret = null;
    if (isUseExecuteButton) {
      SubmitButton[] submits = form.getSubmitButtons();
      for (int i = 0; i < submits.length; i++) {
        SubmitButton button = submits[i];
        if (button.getID().equals("executeButton")) {
          ret = button;
          break;
        }
      }
    }
    return ret;
  }

  private static final String ON_VALUE = "on";
}
