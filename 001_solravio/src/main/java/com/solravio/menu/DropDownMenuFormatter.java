/*
 * Renders the menu tree as JavaScript for a client-side drop-down menu: each node becomes one
 * oCMenu.makeMenu call, and nesting is expressed by passing the parent's menu id, not by markup.
 * writeHeader loads the menu scripts and leaves a script block open, the item methods write their
 * calls into it, and writeWelcomePage closes it with oCMenu.makeStyle and oCMenu.construct, so
 * those two calls must bracket all item output. Entity, view and link handlers first store a bare
 * address in the node's "link" property and icon markup in "image", and writeLink then reads both
 * back.
 */
package com.solravio.menu;

import com.solravio.core.SqlUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Formats menu as a dhtml drop down menu.
 */
public class DropDownMenuFormatter extends AbstractMenuFormatter {

    protected void writeHeader(Writer writer) throws Exception {
        super.writeHeader(writer);
        // The third script tag is opened here and not closed; every makeMenu call is written into
        // it until writeWelcomePage closes it.
        writer.write("<script language=\"JavaScript1.2\" src=\"menu/dropdown/coolmenus3.js\">\n" +
                "</script>\n" +
                "<script language=\"JavaScript1.2\" src=\"menu/dropdown/menu_init.jsp\">\n" +
                "</script>\n" +
                "<script language=\"JavaScript1.2\">\n");
        // Defines openWindow inside the open script block; items with a newwindow property call it
        // from the last argument of their makeMenu call.
        writer.write(openWindowFunction());
    }

    protected void writeWelcomePage(Writer writer) throws Exception {
        // Closes the block opened in writeHeader, so makeStyle and construct run after all
        // makeMenu calls written in between; the superclass output follows.
        writer.write("\noCMenu.makeStyle();" +
                "\noCMenu.construct()\n" +
                "</script>\n" +
                "<script language=\"JavaScript\" src=\"menu/dropdown/menu_end.js\"></script>");
        super.writeWelcomePage(writer);
    }

    /**
     * Each child goes on its own line through writeItem, which recurses; no wrapper is written
     * because each child's makeMenu call names its parent id.
     */
    protected void writeAfterItem(MenuNode node, LinkedHashMap entities, Writer writer) throws Exception {
        if (!node.children.isEmpty()) {
            for (Iterator i = node.children.iterator(); i.hasNext();) {
                writer.write("\n");
                MenuNode n = (MenuNode) i.next();
                writeItem(n, entities, writer);
            }
        }
    }

    /**
     * Returns the longest translated label length in the list; null labels are skipped and an
     * empty list gives 0.
     */
    private int maxLabelLength(List nodes) {
        int max = 0;
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            MenuNode n = (MenuNode) i.next();
            String label = SqlUtil.translateLabel(n.label);
            if (label != null && label.length() > max) max = label.length();
        }
        return max;
    }

    /**
     * Plain text nodes are written exactly like links.
     */
    public void writeText(Writer writer, MenuNode node) throws IOException {
            writeLink(writer, node);
    }

    /**
     * Emits one makeMenu call whose base arguments are id, parent id, image followed by label,
     * link, target, width and height. Example: id m1 with parent id p1 under a parent labelled
     * Admin, a label that translates to Users and link x.jsp gives
     * oCMenu.makeMenu('m1','p1','Users','x.jsp','detailsFrame','','').
     */
    public void writeLink(Writer writer, MenuNode node) throws IOException {
        String link = node.properties.getProperty("link");
        if (link == null) link = "";
        String image = node.properties.getProperty("image");
        // Images are dropped when either this node's skipImage property or the global skipImages
        // setting is "true".
        boolean skipImages = "true".equals(node.properties.getProperty("skipImage")) || "true".equals(globalSettings.get("skipImages"));
        if (skipImages || image == null) image = "";
        // Placeholders are resolved against the user and then the session, and the result is
        // written back, so node.label keeps the resolved text after this call.
        node.label = SqlUtil.resolveText(null, node.label, user);
        node.label = SqlUtil.resolveLabel(null, node.label, request.getSession());
        // The label is escaped for use inside the single-quoted JavaScript argument.
        String label = SqlUtil.escapeJsString(SqlUtil.translateLabel(node.label));
        String width = node.properties.getProperty("width");
        if(SqlUtil.isEmpty(width)) width = "";
        String height = node.properties.getProperty("height");
        if (SqlUtil.isEmpty(height))
          height = "";
        String target = node.properties.getProperty("target");
        // An empty or missing target falls back to detailsFrame.
        if (SqlUtil.isEmpty(target)) target = "detailsFrame";
        String newWindow = node.properties.getProperty("newwindow");
        String keepLeaf = "";
        String alwaysLeaf = "";
        String result;
        // With newwindow set, six empty arguments pad the call so the openWindow call lands last,
        // passing the newwindow value as URL and the style property as window features.
        if(!SqlUtil.isEmpty(newWindow)){

          String style = node.properties.getProperty("style");

          // The parent argument stays empty for top-level items: no parentId, or a parent node
          // labelled root.
          result = "oCMenu.makeMenu('"+node.menuId+"','"+((node.parentId != null && !"root".equals(node.parent.label)) ? node.parentId: "")+"','"+image+label+"','"+link+"','"+target+"','"+width+"','"+height+"', '', '', '', '', '', '', 'openWindow(\""+newWindow+"\", \""+style+"\")')";
        } else {
          result = "oCMenu.makeMenu('"+node.menuId+"','"+((node.parentId != null && !"root".equals(node.parent.label)) ? node.parentId: "")+"','"+image+label+"','"+link+"','"+target+"','"+width+"','"+height+"')";
        }

        writer.write(result);
    }

    private String openWindowFunction(){
      return "function openWindow(url, style) { \n" +
             "    window.open(url, 'blank_', style); \n" +
             "}";
    }

    /**
     * Rewrites the stored link through toHref before output, so the node's link property holds the
     * converted form afterwards; a node without a link is written with an empty one.
     */
    public void writeLinkItem(Writer writer, MenuNode node) throws IOException {
            String label = node.label;
            String link = node.properties.getProperty("link");
            if (link != null) {
              link = toHref(link);
              node.properties.setProperty("link",link);
            }
            writeLink(writer, node);
    }

    public void writeUser(Writer writer,  MenuNode node) throws IOException {
        // discard users
    }

    public void writeUserRoles(MenuNode node, Writer writer) throws Exception{
        // discard roles for users
    }

    /**
     * Needs at least one view, since views.get(0) is read first. singleView is true only for
     * exactly one view whose display name equals its table name or whose table name is null,
     * because && binds before ||. Example: one view with display name Orders and table ORDERS
     * gives false, so the node becomes a titled group.
     */
    public void writeEntity(Writer writer, MenuNode node, List views) throws Exception {
        boolean singleView = false;
        if (!((ViewItem) views.get(0)).getDisplayName().equals(((ViewItem) views.get(0)).getTableName()) &&
            ((ViewItem) views.get(0)).getTableName() != null || views.size() != 1) {
            singleView = false;
        } else
            singleView = true;
        String icon = null;
        // skipTitle writes nothing for the entity node itself, but collapsable children are still
        // added below.
        boolean skipTitle = "true".equals(node.properties.getProperty("skipTitle"));
        if (!skipTitle) {
            icon = buildIconHtml((ViewItem) views.get(0));
            // The icon markup goes into the image property, which writeLink puts in front of the
            // label.
            node.properties.setProperty("image", icon);
            if (!singleView) {
                if (node.properties != null && node.properties.containsKey("title")) {
                    node.label = node.properties.getProperty("title");
                } else {
                    node.label = ((ViewItem) views.get(0)).getDisplayName();
                }
            } else {
                // single view, link to its URL
                icon = formatLink(null, linkPrefix, ((ViewItem) views.get(0)).getLink(), icon+((ViewItem) views.get(0)).getDisplayName(), ((ViewItem) views.get(0)).getTooltip(), null, ((ViewItem) views.get(0)).getSchemaName()+"."+ ((ViewItem) views.get(0)).getViewName(), "viewLink");
                // formatLink in this class ignores its label argument, so the link property gets
                // only the address; the operation and filter links, empty in this class, are
                // written before the makeMenu call.
                node.properties.setProperty("link", icon);
                writer.write(buildOperationLink(((ViewItem) views.get(0))));
                writer.write(buildFilteredLink(((ViewItem) views.get(0))));
            }
            writeLink(writer, node);
        }
        if(!singleView) {
            // Each view becomes a child whose id joins the entity id, its translated label and the
            // view name, passed through SqlUtil.replace for spaces; writeAfterItem later writes
            // these children from node.children.
            if ("true".equals(node.properties.getProperty("collapsable"))) {
                for (int i = 0; i < views.size(); i++) {
                    ViewItem cview = (ViewItem) views.get(i);
                    String suffix = SqlUtil.translateLabel(node.label);
                    String menuId = node.menuId + suffix + cview.getViewName();
                    menuId = SqlUtil.replace(menuId, " ", "", "");
                    MenuNode newNode = new MenuNode(menuId, node.menuId, "view", cview.getTableName());
                    newNode.properties.setProperty("post", "<br />\n");
                    newNode.properties.setProperty("table", node.properties.getProperty("table"));
                    node.addChild(newNode);

                }
            }
        }
    }

    /**
     * Returns an img tag plus a non-breaking space pointing at the view's icon blob, or an empty
     * string when the view has no blob id.
     */
    private String buildIconHtml(ViewItem item){
        String icon = "";
        if (!SqlUtil.isEmpty(item.getBlobId())) {
            String link = "viewBlob?_t_=icons&_typeColumn_=mimeType&_dataColumn_=data&ID="+item.getBlobId();
            link = toHref(link);
            icon = "<img border=\"0\" src=\""+link+"\">&nbsp;";
        }
        return icon;
    }

    /**
     * This and buildOperationLink are overridable hooks that return empty strings in this class,
     * so single views get no extra links here.
     */
    protected String buildFilteredLink(ViewItem item){
        return "";
    }

    protected String buildOperationLink(ViewItem item){
        return "";
    }

    /**
     * Returns true without writing when skipTitle is set. Otherwise it returns true when display
     * name and table name differ, labelling the node with icon plus title or display name, and
     * false when they match, storing the view's address as the link. Unlike writeEntity, a null
     * table name counts as differing here.
     */
    protected boolean writeSingleView(Writer writer, MenuNode node, ViewItem item) throws Exception{
        boolean skipTitle = node.properties!=null && "true".equals(node.properties.getProperty("skipTitle"));
        if (skipTitle) return true;
        final StringWriter labelWriter = new StringWriter();
        String icon = "";
        if (!SqlUtil.isEmpty(item.getBlobId())) {
           String link = "viewBlob?_t_=icons&_typeColumn_=mimeType&_dataColumn_=data&ID="+item.getBlobId();
           link = toHref(link);
          icon = "<img border=\"0\" src=\""+link+"\">&nbsp;";
        }
        boolean singleView;
        if (!item.getDisplayName().equals(item.getTableName())) {
           singleView = false;
        } else
           singleView = true;

        if (!singleView) {
            labelWriter.write(icon);
            if (node.properties!=null && node.properties.containsKey("title")) {
                labelWriter.write(node.properties.getProperty("title"));
            } else {
                labelWriter.write(item.getDisplayName());
            }
         }else {
            String link = formatLink(null, linkPrefix, item.getLink(), icon+item.getDisplayName(), item.getTooltip(), null, item.getSchemaName()+"."+ item.getViewName(), "viewLink");
            node.properties.setProperty("link", link);
            // single view - display add and filter links
            labelWriter.write(buildOperationLink(item));
            labelWriter.write(buildFilteredLink(item));
         }
        // The built label replaces node.label before writeLink reads it.
        node.label = labelWriter.toString();
        writeLink(writer, node);
        return !singleView;

    }

    /**
     * Keeps the node's own translated label and stores the formatted address of the view's href as
     * link; the table name, or the text null, is passed as label but this formatLink does not use
     * it.
     */
    public void writeView(Writer writer, MenuNode node, ViewItem item) throws Exception {
        final StringWriter labelWriter = new StringWriter();
        labelWriter.write(SqlUtil.translateLabel(node.label));

        String viewLink = buildItemHref(node, item);
        String title = (item.getTableName() == null) ? "null" : item.getTableName();
        String link = formatLink(null, linkPrefix, viewLink, title, item.getTooltip(), null, item.getSchemaName()+"."+ item.getViewName(), "viewLink");
        node.properties.setProperty("link", link);
        buildOperationLink(item);
        buildFilteredLink(item);
        node.label = labelWriter.toString();
        writeLink(writer, node);
    }

    /**
     * Returns only the link address (prefix, href prefix, href and suffix); the drop down
     * menu builds the anchor itself.
     */
    protected String formatLink(String prefix, String hrefPrefix, String href, String label, String tooltip, String suffix, String id, String linkStyle) throws IOException{
        // Example: with no prefix or suffix and hrefPrefix p/, the result is p/ followed by
        // toHref(href); label, tooltip, id and linkStyle are not used.
        String start = prefix != null ? prefix : "";
        href = hrefPrefix+toHref(href);
        String result = start + href;
        // Only the first address formatted while defaultWelcome is still null becomes the default
        // welcome link.
        if (defaultWelcome==null) defaultWelcome = href;
        return suffix != null ? result + suffix : result;
    }
}
