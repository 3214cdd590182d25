/*
 * A page for a frameset holding a paramFrame and a queryFrame. Record, cell navigation and
 * operation calls go to a PropertyInspectorPage2 built from the query frame, while readProperties
 * parses the parameter form from the param frame.
 */
package com.solravio.page;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.meterware.httpunit.WebResponse;

import java.beans.IntrospectionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FramedPage extends PropertyInspectorPage implements PageNavigable {

  private PropertyInspectorPage2 queryPage;
  private WebResponse paramResponse;

  public FramedPage(WebResponse pageResponse, BrowserSession session) throws Exception {
    super(pageResponse, session);
    // The superclass gets the frameset response; both subframes are read from it once, here.
    WebResponse queryResponse = pageResponse.getSubframeContents("queryFrame");
    paramResponse = pageResponse.getSubframeContents("paramFrame");
    queryPage = new PropertyInspectorPage2(queryResponse, session);
  }
    
    
  public Object[] getRecords() throws Exception {
    return queryPage.getRecords();
  }

  public String[] getRecordKeys() throws Exception {
    return queryPage.getRecordKeys();
  }

  public Page navigateToCell(int row, String propertyName) throws Exception {
    return queryPage.navigateToCell(row, propertyName);
  }

  public Page navigateToCellIndex(int row, String propertyName, int index) throws Exception {
    return queryPage.navigateToCellIndex(row, propertyName, index);
  }
  
  public Page navigateToCellValue(int row, String propertyName, String caption) throws Exception {
    return queryPage.navigateToCellValue(row, propertyName, caption);
  }
  
  public boolean checkRecord(String recordKey) {
    return queryPage.checkRecord(recordKey);
  }

  public OperationButton[] getOperations() {
    return queryPage.getOperations();
  }
  
  /**
   * Returns the query frame's response, not the frameset passed to the constructor.
   */
  public WebResponse getResponse() {
    return queryPage.getWebResponse();
  }  

  /**
   * Walks every TD in pairs: a label cell whose element id ends in "_label" sets name and title,
   * then a field cell whose element id and title must equal them. For a label "age_label" titled
   * "Age", the next field must have id "age" and title "Age", giving a String property "age". A
   * mismatch throws, and a label id without "_label" makes substring fail.
   */
  public DynamicPropertySet readProperties() throws Exception {
    form = paramResponse.getFormWithID("formPropertyInspector");
    properties = new DynamicPropertySetSupport();
    Element cell;
    NodeList children;
    Node node;
    NodeList cells = paramResponse.getDOM().getElementsByTagName("TD");
    int mode = 1;
    String title = null;
    String name = null;
    boolean required = true;
    for (int i = 0; i < cells.getLength(); i++) {
      cell = (Element) cells.item(i);
      // Caption cells, empty cells and cells whose first node is not an Element leave the
      // label/field state unchanged.
      if ("formCaption".equals(cell.getAttribute("id"))) continue;
      children = cell.getChildNodes();
      if (children.getLength() == 0) continue;
      node = children.item(0);
      // analyse the content
      if (node.getNodeName().equals("B")) {
        children = node.getChildNodes();
        if (children.getLength() == 0) continue;
        node = children.item(0);
        required = false;
      }
      if (node instanceof Element) {
        Element elt = (Element) node;
        String id = elt.getAttribute("id");
        if (mode == 1) {
          name = id.substring(0, id.indexOf("_label"));
          title = elt.getAttribute("title");
          mode = 0;
        } else {
          String labelName = id;
          String labelTitle = elt.getAttribute("title");
          mode = 1;
          if (title == null || !title.equals(labelTitle) ||
              name == null || !name.equals(labelName)) {
            throw new Exception("unexpected html content");
          }
          DynamicProperty property = buildProperty(labelName, elt, cells, 
              String.class, 
              required);
          property.setShortDescription(labelTitle);
          properties.add(property);
          required = true;
        }
      }
    }
    return properties;
  }

  /**
   * Left empty so that no label text is applied to properties built by this page.
   */
  @Override
  protected void applyLabel(NodeList children, DynamicProperty property)
      throws IntrospectionException {

  }
}
