/*
 * Splits a container HTML template into body, title, style, script and link text. parseTemplate
 * gets the resource path from the formTemplates table through readTemplate and queryFormResource,
 * then parses the HTML with the NekoHTML DOMParser. A first collectNodes pass detaches BODY and
 * HEAD from the document, and a second pass collects TITLE, STYLE, SCRIPT and LINK from inside the
 * detached head. Each group is serialized into a new instance; the receiver keeps only the raw
 * template text.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.enterprise.xml.NodeSerializer;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The class contains entries from application container template.
 */

public class ContainerTemplate {
  /**
   * contents of <style>..</style> from container HTML
   */
  public String styles;
  /**
   * contents of <title>..</title> from container HTML
   */
  public String title;
  /**
   * contents of <script>..</script> from container HTML
   */
  public String scripts;
  /**
   * contents of container's HTML <body>..</body> without the tag itself
   */
  public String body;
  /**
   * contents of container's <link ... /> from container HTML
   */
  public String links;

  /**
   * Raw HTML of the container template.
   */
  private String template;

  /**
   * Create new object for constructing template-based values. This object is
   * configured based on template. See {@link ContainerTemplate#template} for
   * details
   */
  public ContainerTemplate parseTemplate(
    PageContext pageContext,
    String tableName,
    String opName,
    DatabaseSession session
  ) {
    // The raw template is stored both on this object and on the returned instance.
    template = readTemplate(pageContext, tableName, opName, session);
    ContainerTemplate t = new ContainerTemplate();
    t.template = template;
    // With no template found, every part of the result stays null.
    if (template == null) {
      return t;
    }
    try {
      InputSource inputSource = new InputSource(new StringReader(template));
      DOMParser parser = new DOMParser();
      parser.parse(inputSource);
      Document doc = parser.getDocument();

      HashMap nodeLocs = new HashMap();

      Set nodesToLook4 = new HashSet();
      nodesToLook4.add("BODY");
      nodesToLook4.add("HEAD");

      // Node names are compared in upper case, because collectNodes upper-cases them before
      // matching.
      collectNodes(doc, nodesToLook4, nodeLocs);

      nodesToLook4.clear();
      nodesToLook4.add("TITLE");
      nodesToLook4.add("STYLE");
      nodesToLook4.add("SCRIPT");
      nodesToLook4.add("LINK");

      // Only the first HEAD is searched. When there is none, the failure is caught below and an
      // empty template is returned.
      Node headNode = (Node) ((ArrayList) nodeLocs.get("HEAD")).get(0);

      collectNodes(headNode, nodesToLook4, nodeLocs);

      ArrayList bodyNodes = (ArrayList) nodeLocs.get("BODY");

      // body gets the serialized children of the first BODY, without the BODY tag itself.
      if (bodyNodes != null && bodyNodes.size() > 0) {
        ArrayList bodyChildren = new ArrayList();
        Node fbnChild = ((Node) bodyNodes.get(0)).getFirstChild();
        while (fbnChild != null) {
          bodyChildren.add(fbnChild);
          fbnChild = fbnChild.getNextSibling();
        }

        StringWriter newBody = serialize(bodyChildren);
        t.body = newBody.toString();
      }

      // Head elements of one kind are serialized one after another in document order. Elements of
      // these kinds that sit in the body are not collected.
      ArrayList scriptNodes = (ArrayList) nodeLocs.get("SCRIPT");
      if (scriptNodes != null) {
        StringWriter script = serialize(scriptNodes);
        t.scripts = script.toString();
      }
      ArrayList styleNodes = (ArrayList) nodeLocs.get("STYLE");
      if (styleNodes != null) {
        StringWriter styles = serialize(styleNodes);
        t.styles = styles.toString();
      }

      ArrayList titleNodes = (ArrayList) nodeLocs.get("TITLE");
      if (titleNodes != null) {
        StringWriter title = serialize(titleNodes);
        t.title = title.toString();
      }
      ArrayList linkNodes = (ArrayList) nodeLocs.get("LINK");
      if (linkNodes != null) {
        StringWriter links = serialize(linkNodes);
        t.links = links.toString();
      }
      return t;

    } catch (Exception ex) {
      // Any parse or serialization failure gives a new instance whose fields, including the raw
      // template, are all null.
      Logger.error(logger, "", ex);
      return new ContainerTemplate();
    }
  }

  private static LoggingHandle logger =
    Logger.getHandle(
      "com.solravio.enterprise.query.ContainerTemplate"
    );

  /**
   * Serializes passed in ArrayList of DOM Node objects.
   *
   */

  private StringWriter serialize(ArrayList childNodes) {
    // A null or empty list yields an empty writer; otherwise each node is written in list order.
    StringWriter sw = new StringWriter();

    if (childNodes == null || childNodes.size() < 1) {
      return sw;
    }

    PrintWriter pw = new PrintWriter(sw);

    NodeSerializer s = new NodeSerializer(pw);

    Node n;

    for (Iterator it = childNodes.iterator(); it.hasNext();) {
      n = (Node) it.next();
      s.serialize(n);
    }
    return sw;
  }

  /**
   * Walks depth first, detaching each node whose upper-cased name is in nodesToLook4 and appending
   * it to the list under that name. The walk continues inside a detached node, so nested matches
   * are collected too. It always returns null.
   */
  private Node collectNodes(Node n, Set nodesToLook4, Map nodeLocs) {
    if (n == null) {
      return null;
    }
    String nodeName = n.getNodeName().toUpperCase();

    if (nodesToLook4.contains(nodeName)) {
      Node removedNode = n.getParentNode().removeChild(n);
      if (!nodeLocs.containsKey(nodeName)) {
        nodeLocs.put(nodeName, new ArrayList());
      }
      ((ArrayList) nodeLocs.get(nodeName)).add(removedNode);
    }

    // A copy of the child list: removing a match shifts the live list and would skip its sibling.
    NodeList children = n.getChildNodes();
    Node[] childArray = new Node[children.getLength()];
    for (int i = 0; i < childArray.length; i++) {
      childArray[i] = children.item(i);
    }
    for (int i = 0; i < childArray.length; i++) {
      collectNodes(childArray[i], nodesToLook4, nodeLocs);
    }
    return null;
  }

  /**
   * Reads the container template resource registered for the passed in
   * table and action name.
   *
   */

  protected String readTemplate(
    PageContext pageContext,
    String table,
    String opName,
    DatabaseSession session
  ) {
    // Returns null when no resource is registered or when reading fails, with the failure logged.
    // Otherwise it reads the servlet resource as UTF-8 in 1024-character chunks.
    String res = null;
    ServletContext ctx;
    try {
      String resname = queryFormResource(table, opName, session);
      if (resname != null) {
        ctx = pageContext.getServletContext();
        InputStream stream = ctx.getResourceAsStream(resname);
        if (stream == null) {
          Logger.error(logger,
            "Could not read resource, default form emitted: " + resname
          );
          res = null;
        }
        StringWriter t = new StringWriter();
        InputStreamReader insr = new InputStreamReader(stream, "UTF-8");
        try {
          char[] cbuf = new char[1024];
          int r;
          while ((r = insr.read(cbuf, 0, cbuf.length)) != -1) {
            t.write(cbuf, 0, r);
          }
        } catch (Exception ex) {
          Logger.error(logger, "", ex);
        } finally {
          if (insr != null) {
            insr.close();
          }
        }
        res = t.toString();
      }
    } catch (Exception e) {
      Logger.error(logger, "", e);
    }
    return res;
  }

  /**
   * Get the container template resource for the passed in table and action
   * name.
   * 
   * @parm table name of the table we are querying against
   * @parm opName action name
   * 
   */

  private static String queryFormResource(
    String table,
    String opName,
    DatabaseSession session
  ) {
    // opName and table are passed through SqlUtil.quote. The first column of the first matching
    // container row is returned; no row or an SQLException gives null, and the result set is
    // closed in every case.
    StringBuffer buff = new StringBuffer();
    buff.append("SELECT formResource FROM formTemplates ");
    buff.append(" WHERE opName = ");
    buff.append(SqlUtil.quote(session, opName, true));
    buff.append(" AND table_name = ");
    buff.append(SqlUtil.quote(session, table, true));
    buff.append(" AND resourceType = 'container'");

    String query = buff.toString();
    ResultSet rs = null;
    try {
      rs = session.executeQuery(query);
      if (!rs.next()) {
        return null;
      }
      return rs.getString(1);
    } catch (SQLException sqle) {
      Logger.error(logger, query, sqle);
      return null;
    } finally {
      session.closeResultSet(rs);
    }
  }
}
