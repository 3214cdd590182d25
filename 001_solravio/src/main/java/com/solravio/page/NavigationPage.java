package com.solravio.page;

import com.solravio.core.SqlUtil;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebImage;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * navigation page
 */
public class NavigationPage extends Page
{

  /**
   * The DOM is parsed once on first use and shared by the section getters and getViewLinks.
   */
  private Document document = null;

  NavigationPage(WebResponse response, BrowserSession session) {
    super(response, session);
  }

  /**
   * return text of the dictionaries section, or null if there is none
   */
  public String getDictionariesSection() throws Exception {
    if (document == null) {
      document = response.getDOM();
    }

    Element hrElem = document.getElementById("dictionariesSection");
    if (hrElem == null) {
      return null;
    }

    NodeList nodes = hrElem.getChildNodes();
    // The section text is the third child node. Fewer children, or an element there, gives null.
    if (nodes.getLength() > 2) {
      return nodes.item(2).getNodeValue();
    } else {
      return null;
    }
  }

  /**
   * return text of the metadata section, or null if there is none
   */
  public String getMetadataSection() throws Exception {
    if (document == null) {
      document = response.getDOM();
    }

    Element hrElem = document.getElementById("metadataSection");
    if (hrElem == null) {
      return null;
    }

    NodeList nodes = hrElem.getChildNodes();
    if (nodes.getLength() > 2) {
      return nodes.item(2).getNodeValue();
    } else {
      return null;
    }
  }

  /**
   * return all roles
   * @return title of role
   * @throws Exception
   */
  public String[] getRoleNames() throws Exception {
    final WebForm roleForm = response.getFormWithName("roleList");
    if (roleForm == null) {
      return null;
    }

    // Every parameter of the "roleList" form is a role; null when the form is absent.
    return roleForm.getParameterNames();
  }

  /**
   * return current enabled roles
   * @return title of enabled roles
   * @throws Exception
   */
  public String[] getEnabledRoles() throws Exception {
    final WebForm roleForm = response.getFormWithName("roleList");
    if (roleForm == null) {
      return null;
    }

    String[] roleNames = roleForm.getParameterNames();
    ArrayList ret = new ArrayList();
    for (int i = 0; i < roleNames.length; i++) {
      String roleName = roleNames[i];
      String value = roleForm.getParameterValue(roleName);
      // A role is enabled only when its value is "1".
      if ("1".equalsIgnoreCase(value)) {
        ret.add(roleName);
      }
    }

    return (String[])ret.toArray(new String[0]);
  }

  /**
   * set role value
   * @param roleTitle set role title to modify
   * @param isEnabled role enabled or disabled
   * @return page after modify
   * @throws Exception
   */
  public Page setRoleEnabled(String roleTitle, boolean isEnabled) throws Exception {
    String url = response.getURL().toString();
    url = url.replaceFirst("/guest_index", "/index");

    // Needs the "roleList" form; without it getEnabledRoles returns null and this line fails.
    ArrayList roles = new ArrayList(Arrays.asList(getEnabledRoles()));

    if (isEnabled) {
      if (!roles.contains(roleTitle)) {
        roles.add(roleTitle);
      }
    } else {
      roles.remove(roleTitle);
    }


    // Any existing query is dropped; the enabled roles become the whole query.
    int endOfUrl = url.indexOf('?');
    if (endOfUrl > 0) {
      url = url.substring(0, endOfUrl);
    }

    // Example: roles [admin, user] give "?admin=1&user=1". No roles give no query, which disables
    // all.
    for (int i = 0; i < roles.size(); i++) {
      url += (i == 0 ? "?" : "&") + roles.get(i) + "=1";
    }

    return session.openPage(url);
  }

  /**
   * get view link array, one link per menu item
   * the sequence of array element is the same as front page
   * @return static view link array
   */
  public PageLink[] getViewLinks() throws Exception {
    ArrayList pageLinks = new ArrayList();

    final WebLink[] links = response.getLinks();
    for (int i = 0; i < links.length; i++) {
      WebLink link = links[i];
      // Only links with class "viewLink" and non-empty text become menu items.
      if (!"viewLink".equals(link.getClassName()) || "".equals(link.getText())) {
        continue;
      }

      PageLink pl = new PageLink(link.getRequest(), session);
      String text = link.getText();
      pl.setText(text);

      pl.setTitle(link.getTitle());
      if (!SqlUtil.isEmpty(link.getTitle())) {
        pl.setHasTitle(true);
      }

      pl.setLogout("logout".equals(link.getURLString()));

      // the menu element id is the link id up to its last '_'
      int posSep = link.getID().lastIndexOf('_');
      String aid = link.getID().substring(0, posSep);

      if (document == null) {
        document = response.getDOM();
      }

      Node linkNode = document.getElementById(aid);
      // Without a matching element the link is kept, with only text, title and logout set.
      if (linkNode == null) {
        pageLinks.add(pl);
        continue;
      }

      // the image is the previous element sibling of the menu element
      BufferedImage image = null;
      Node imageNode = linkNode;
      // Walks back over text and comment nodes to the nearest preceding element.
      for (imageNode = imageNode.getPreviousSibling();
           imageNode != null;
           imageNode = imageNode.getPreviousSibling()) {
        if (imageNode instanceof Element) {
          break;
        }
      }

      // it may not exist
      if (imageNode instanceof Element) {
        Element imageElem = (Element) imageNode;
        if ("IMG".equals(imageElem.getTagName())) {
          String src = imageElem.getAttribute("SRC");
          WebImage webImage = response.getImageWithSource(src);
          // The image is fetched with a separate request through the session.
          image = ImageIO.read(session.sendRequest(webImage.getRequest()).getInputStream());
        }
      }

      // label is the text of the menu element, or the link text if empty
      NodeList nodes = linkNode.getChildNodes();
      String label = "";
      // Only direct text children count; nested elements have a null node value.
      for (int j = 0; j < nodes.getLength(); j++) {
        Node n = nodes.item(j);
        if (n != null && !(n instanceof Comment)) {
          String t = n.getNodeValue();
          if (t != null) {
            label += t;
          }
        }
      }
      if ("".equals(label)) {
        label = text;
      }

      pl.setId(aid);
      pl.setLabel(label);
      pl.setImage(image);

      // Links without a title are metadata for these four ids and dictionaries otherwise. Their
      // label becomes the default label, replacing the text read above.
      if (SqlUtil.isEmpty(link.getTitle())) {
        if ("operations_per_role".equalsIgnoreCase(aid)
            || "queries_per_role".equalsIgnoreCase(aid)
            || "entities".equalsIgnoreCase(aid)
            || "user_roles".equalsIgnoreCase(aid)) {
          pl.setMetadata(true);
        } else {
          pl.setDictionary(true);
        }
        pl.setLabel((pl.getDefaultLabel()));
      }

      pageLinks.add(pl);
    }

    return (PageLink[]) pageLinks.toArray(new PageLink[0]);
  }


}
