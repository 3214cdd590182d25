/*
 * Reads column headers from the header rows of the table with id tabularPropertyInspector. Cells
 * are expanded by colspan and rowspan into a list of columns: the first row creates the columns,
 * and each later cell goes to the shortest column. Each column's stacked texts are then joined
 * with "|", collapsing consecutive repeats.
 */
package com.solravio.page;

import com.meterware.httpunit.WebResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TableParser {
  /**
   * Example: row 0 has a skipped corner cell, "Name" with rowspan 2 and "Address" with colspan 2;
   * row 1 has "City" and "Zip". The columns become [Name, Name], [Address, City] and [Address,
   * Zip], and the result is "Name", "Address|City", "Address|Zip". The table must exist, or
   * element stays null.
   */
  public List parseTable(WebResponse response, int columns, int headerRows) throws SAXException {
    NodeList tables = response.getDOM().getElementsByTagName("TABLE");
    Element element = null;
    for(int i=0; i<tables.getLength(); i++) {
      Element table = (Element) tables.item(i);
      if("tabularPropertyInspector".equals(table.getAttribute("id")))
      {
        element = table;
        break;
      }
    }

    NodeList rows = element.getElementsByTagName("TR");
    ArrayList matrix = new ArrayList();
    Position prior = new Position(0);
    for(int x=0; x<headerRows; x++) {
      Element elt = (Element) rows.item(x);
      NodeList cells = elt.getElementsByTagName("TD");
      // The first cell of the first row is skipped, so it produces no column.
      for(int y=(x == 0) ? 1 : 0; y<cells.getLength(); y++) {
        Element item = (Element) cells.item(y);
        String value = normalizeText(getTextContent(item));
        String colspan = item.getAttribute("colspan");
        String rowspan = item.getAttribute("rowspan");
        int colSpanCount = (colspan == null || "".equals(colspan)) ? 1 : Integer.parseInt(colspan);
        int rowSpanCount = (rowspan == null || "".equals(rowspan)) ? 1 : Integer.parseInt(rowspan);
        prior = fillCells(matrix, x, colSpanCount, rowSpanCount, value, prior);
      }
      prior = new Position(0);
    }
    return joinColumns(matrix);
  }

  private String normalizeText(String text) {
    // Keeps the leading run of word characters, whitespace, punctuation, Cyrillic letters and one
    // extra character, and drops any trailing other symbols, so "Price €" becomes "Price ". Text
    // that does not match as a whole is returned unchanged.
    String token = "([\\w\\s"+(char)0x2116+"\\u0410-\\u042f\\u0401\\u0430-\\u044f\\u0451\\p{Punct}]*)([^\\w]*)";
    Pattern p = Pattern.compile(token);
    Matcher m = p.matcher(text);
    String out = text;
    if(m.matches()) {
      out = m.group(1);              
    }
    return out;
  }

  /**
   * Recursively joins the text of all descendants, skipping comments, and trims the result; any
   * exception during the walk returns null.
   */
  public static String getTextContent(Element element) {
    try {                    
      NodeList list = element.getChildNodes();                
      StringBuffer buffer = new StringBuffer();
      for(int i=0; i<list.getLength(); i++) {
        Node node = list.item(i);
        if(node.hasChildNodes()) {
          buffer.append(getTextContent((Element) node));
        }
        else {
          String value = node.getNodeValue();
          if(node.getNodeType() != Node.COMMENT_NODE && value != null) {
            buffer.append(value);
          }
        }
      }            
      return buffer.toString().trim();                    
    } catch (Exception e) {
      return null;
    }
  }

  private Position fillCells(List matrix, int line, int colspan, int rowspan, String value, Position position) {    
    List list;
    boolean head = (line == 0);
    // Only the colspan count of iterations matters. Placement comes from appending new columns on
    // row 0 or from the shortest column later, so the returned position never decides where a
    // value goes.
    int end = position.index + colspan;
    for(int i=position.index; i<end; i++) {
      list = head ? new ArrayList() : findShortestColumn(matrix);
      for(int j=0; j<rowspan; j++) {
        list.add(value);
      }
      if(head) {
        matrix.add(list);
      }
      position = new Position(i);
    }
    return position;
  }

  private List joinColumns(List matrix) {
    List out = new ArrayList();
    for (Iterator it = matrix.iterator(); it.hasNext();) {
      List column = (List) it.next();
      Iterator it2 = column.iterator();
      // Consecutive equal texts, such as those repeated by rowspan, are written once.
      String marker = ((String) it2.next()).trim();
      StringBuffer buf = new StringBuffer(marker);
      while (it2.hasNext()) {
        String value = ((String) it2.next()).trim(); 
        if(!marker.equals(value)){
          buf.append("|").append(value);
          marker = value;
        }
      }
      out.add(buf.toString());
    }
    return out;
  }

  private List findShortestColumn(List matrix) {
    int index = 0;
    // The first column with the fewest entries is picked.
    int min = Integer.MAX_VALUE;
    List column;
    for(int i=0; i<matrix.size(); i++) {
      column = (List) matrix.get(i);
      if(min > column.size()) {
        min = column.size();
        index = i;
      }
    }
    return (List) matrix.get(index);
  }
  
  final class Position {
    public final int index;
    public Position(int i) {
      index = i;
    }
  }
}
