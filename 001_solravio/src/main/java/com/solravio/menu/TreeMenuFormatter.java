/*
 * Renders the menu as nested HTML lists for a client-side tree script. writeHeader loads scripts
 * and styles, writes the role selector and opens a table and the root ul, all closed by
 * writeWelcomePage. Each node becomes an li with an anchor; writeLink leaves the li open when the
 * node has children, and writeAfterItem then writes them in a nested ul and closes that li.
 * Entities with several views gain one child node per view before their own li is written.
 */
package com.solravio.menu;

import com.solravio.core.SqlUtil;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Formats menu as a tree.
 */
public class TreeMenuFormatter extends AbstractMenuFormatter {

    private static LoggingHandle logHandle = Logger.getHandle(TreeMenuFormatter.class.getName());
    
    protected void writeHeader(Writer writer) throws IOException {
	writer.write("<script type=\"text/javascript\" " +
		     "src=\"indexPage.js\"></script>\n");
        writer.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"jstree/source/tree_component.css\" />\n");
        writer.write("<script type=\"text/javascript\" src=\"jstree/source/_lib.js\"></script>\n");
        writer.write("<script type=\"text/javascript\" src=\"jstree/source/tree_component.js\"></script>\n");
    // A failure in the role selector is logged and the rest of the menu is still written.
    try {
      UserRolesWriter.writeRoleSelector(database, user, messages, writer);
    }catch (Exception ex){
      Logger.error(logHandle, "", ex);
    }
    writer.write("<table id=\"treeDiv\"><tr><td>\n");
        writer.write("<ul id=\"maintab\">\n");
    }
    
    protected void writeWelcomePage(Writer writer) throws Exception {
	writer.write("</ul>\n");
	writer.write("</td></tr></table>\n\n");
        writer.write("<script type=\"text/javascript\" src=\"jstree/be_init.js\"></script>\n");
	writer.write("</br>\n");
	writer.flush();
    }
    
    /**
     * Closes the li that writeLink left open for a node with children; leaves close their own li,
     * so the two must stay paired.
     */
    protected void writeAfterItem(MenuNode node, LinkedHashMap entities, Writer writer) throws Exception {
	if (!node.children.isEmpty()) {
	    writer.write("<ul>\n");
            for (Iterator i = node.children.iterator(); i.hasNext();) {
                MenuNode n = (MenuNode) i.next();
                writeItem(n, entities, writer);
            }
	    writer.write("</ul>\n");
	    writer.write("</li>\n");
	}
    }

    protected void writeLink(Writer writer, MenuNode node) throws IOException {
	String link = node.properties.getProperty("link");
	if (link == null)
	    link = "#";
        link = SqlUtil.resolveText(database, link, user);
        node.label = SqlUtil.resolveText(null, node.label, user);
        node.label = SqlUtil.resolveLabel(null, node.label, getRequest().getSession());
	String label = translate(SqlUtil.translateLabel(node.label));
	boolean noChildren = node.children.isEmpty();
	boolean hidden = "true".equals(node.properties.getProperty("collapsed"));
	String open = "";
        String style = "";

	// Parents get class open or closed from the collapsed property; a top-level leaf, with
	// parentId root or none, loses its background image instead.
	if (!noChildren) {
	    if (hidden)
		open = "class=\"closed\"";
	    else
		open = "class=\"open\"";
	} else if ("root".equals(node.parentId) || node.parentId==null)
            style = "style=\"background-image:none\"";

        // dialog.gif is chosen when _op_ occurs after the first character of the link, query.gif
        // otherwise, and an image property overrides both. Example: view?_op_=add gives
        // dialog.gif.
        String image = link.indexOf("_op_") > 0 ? "be-icons/dialog.gif" : "be-icons/query.gif";
        if(node.properties.getProperty("image") != null) image = node.properties.getProperty("image");
        String icon = "style=\"background-image:url("+image+")\"";
        // a view's link, as the test client (page.NavigationPage) finds it: class viewLink, id "<table>_<menu id>"
        if (!"#".equals(link)) icon += " class=\"viewLink\" id=\""+node.properties.getProperty("table")+"_"+node.menuId+"\"";
	writer.write("<li "+open+" "+style+">"+
		     "<a  href=\""+SqlUtil.encodeUrl(link, user)+"\" "+icon+">"+label+"</a>");
        if (node.children.isEmpty())
	    writer.write("</li>\n");
    }

    /**
     * Stores the raw href from buildItemHref, not anchor markup, because writeLink builds the
     * anchor itself.
     */
    protected void writeView(Writer writer, MenuNode node, ViewItem viewItem) throws Exception {
        String viewLink = buildItemHref(node, viewItem);
        node.properties.setProperty("link", viewLink);
	writeLink(writer, node);
    }

    public void writeUserRoles(MenuNode node, Writer writer) throws Exception{
        // discard roles for users
    }

    protected void writeUser(Writer writer, MenuNode node) throws Exception {
	// discard users
    }

    public void writeLinkItem(Writer writer, MenuNode node) throws IOException {
	writeLink(writer, node);
    }
    
    protected void writeText(Writer writer, MenuNode node) throws Exception {
	writeLink(writer, node);
    }

    protected void writeEntity(Writer writer, MenuNode node, List views) throws Exception {
	boolean singleView = false;
	if (!((ViewItem)views.get(0)).getDisplayName().equals(((ViewItem)views.get(0)).getTableName()) &&
	    ((ViewItem)views.get(0)).tableName != null || views.size()!=1)
	    singleView = false;
	else
	    singleView = true;
	    final StringWriter labelWriter = new StringWriter();
        if (node.properties!=null && node.properties.containsKey("title")) {
                labelWriter.write(node.properties.getProperty("title"));
	} else if (node.label != null){
                labelWriter.write(node.label);
        } else {
                labelWriter.write(((ViewItem)views.get(0)).getDisplayName());
	}
        if (!SqlUtil.isEmpty(((ViewItem)views.get(0)).getBlobId())) {
           String link = "viewBlob?_t_=icons&_typeColumn_=mimeType&_dataColumn_=data&ID="+((ViewItem)views.get(0)).getBlobId();
           link = toHref(link);
           // The blob address replaces the default tree icon for this node.
           node.properties.setProperty("image", link);
	}
        if (singleView) {
	    String link = ((ViewItem)views.get(0)).getLink();
            node.properties.setProperty("link",link);
            node.label = labelWriter.toString();
	}
	else {
         for (Iterator i = views.iterator(); i.hasNext();) {
             ViewItem cview = (ViewItem) i.next();
                // Each view becomes a child with id meta_ plus the view name, so two views with
                // the same name share an id; the ViewItem is stored with put, and reading it back
                // needs get, since Properties.getProperty returns null for non-String values.
                MenuNode newNode = new MenuNode("meta_"+cview.getViewName(), node.menuId, "view", cview.getTableName());
                newNode.properties.setProperty("table", node.properties.getProperty("table"));
                newNode.properties.put("viewInfo", cview);
                node.addChild(newNode);
	    }
	}
        // Children are added first so writeLink sees them and leaves the li open for
        // writeAfterItem.
        writeLink(writer, node);
    }
    
    /**
     * Sets the blob icon as the image before the inherited handling writes the item.
     */
    protected void writeEntityItem(Writer writer, MenuNode node, ViewItem viewItem) throws Exception {
        if (!SqlUtil.isEmpty(viewItem.getBlobId())) {
           String link = "viewBlob?_t_=icons&_typeColumn_=mimeType&_dataColumn_=data&ID="+viewItem.getBlobId();
           link = toHref(link);
          node.properties.setProperty("image", link);
        }
	super.writeEntityItem(writer, node, viewItem);
    }
    
      /**
       * Builds a full anchor: optional prefix, translated tooltip as title, id, class, href of
       * hrefPrefix plus toHref(href), label, and optional suffix. The first href formatted while
       * defaultWelcome is null becomes the default welcome link.
       */
      protected String formatLink(String prefix, String hrefPrefix, String href, String label, String tooltip, String suffix, String id, String linkStyle) throws IOException{
        final StringWriter linkWriter = new StringWriter();
        if (prefix!=null) linkWriter.write(prefix);
        linkWriter.write("<a ");
        if (!SqlUtil.isEmpty(tooltip)){
            String tip = SqlUtil.translateLabel(tooltip);
            linkWriter.write(" title=\""+tip+"\"");
        }
        if (!SqlUtil.isEmpty(id)){
            linkWriter.write(" id=\""+id+"\"");
        }
        if (!SqlUtil.isEmpty(linkStyle)){
            linkWriter.write(" class=\""+linkStyle+"\"");
        }
        href = hrefPrefix+toHref(href);
        linkWriter.write(" href=\""+href+"\">");
        if (defaultWelcome==null) defaultWelcome = href;
        if (label != null){
            linkWriter.write(label);
        }
        linkWriter.write("</a>");
        if (suffix!=null){
            linkWriter.write(suffix);
        }
        return linkWriter.toString();
    }

}
