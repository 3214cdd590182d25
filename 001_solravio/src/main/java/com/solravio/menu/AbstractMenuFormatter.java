package com.solravio.menu;

import com.solravio.core.BaseViewList;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SimpleQuery;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.query.UrlMangler;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 *  Base implementation of MenuFormatter interface
 */
public abstract class AbstractMenuFormatter
        implements MenuFormatter {

    /**
     * The handle is static, so every formatter instance logs under this one name.
     */
    private static LoggingHandle logHandle = Logger
            .getHandle("com.solravio.enterprise.menu.AbstractMenuFormatter");
    public static final String skipImagesParam = "skipImages";
    /**  Default depth of category selector    */
    public static final int defaultLevel = 5;
    /**  Database   */
    protected DatabaseSession database;
    VisibilityManager filter;
    /**  Preditermined settings    */
    protected Map globalSettings;

    /**  Prefix for all links (from root) */
    protected String linkPrefix = "";

    protected LinkedHashMap tableEntities;
    protected LinkedHashMap dictionaryEntities;
    protected LinkedHashMap metadataEntities;
    
    /**
     * Returns root menu item. Can be used to find any other menu item
     * @see {@code MenuNode}
     */
    protected MenuNode rootItem;

    protected Map messages;

    /**  User's context  */
    protected UserContext user;

    protected HttpServletRequest request;
    ServletContext servletContext;
    /** ID of currently logged user */
    String currentUser;

    /** Page to be displayed for starters */
    protected String defaultWelcome;

    protected String platform;
    protected boolean xhtml;

    /**
     * Messages are the "page" entries of index.jsp in the user's language; translate() and the
     * header script text read them.
     */
    private void loadMessages(UserContext user)
            throws SQLException {
        messages = SqlUtil.loadMessages(database, user.getLanguage(), "index.jsp", "page");
    }

    /**
     * Sets VisibilityManager which is to filter objects on the menu 
     */
    public void setVisibilityManager(VisibilityManager filter) {
        this.filter = filter;
    }

    /**
     *Sets global settings for page
     *
     *@param settings  settings that page shouldn't ask for as they are not going to determined by user
     */
    public void setGlobalSettings(Map settings) {
        globalSettings = settings;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Formats a menu structure on the page specified as {@code writer}
     *
     * @param database      database session to use
     * @param rootNode      root {@code MenuNode}
     * @param request       servlet request
     * @param context       servlet context
     * @param filter        visibility manager
     * @param user          user to display this menu to
     * @param writer        writer to write results
     *
     * @throws Exception    thrown if some error occured
     */
    public void format(DatabaseSession database, MenuNode rootNode, HttpServletRequest request,
        ServletContext context, VisibilityManager filter, UserContext user, Writer writer)
        throws Exception {
        // Every field below must be set before the header and items are written, because writeItem
        // and its helpers read them instead of taking parameters.
        long tm0 = System.currentTimeMillis();
        this.user = user;
        this.request = request;
        this.servletContext = context;
        this.database = database;
        loadMessages(user);
        RequestParams param = new RequestParams(request);
        platform = param.getPlatform();
        // A null platform gives false here, because the constant is on the left of
        // equalsIgnoreCase.
        xhtml = "XHTML".equalsIgnoreCase(platform);

        currentUser = SqlUtil.getRequestKey(request);
        BaseViewList viewList = database.getDialect().createViewList(user, currentUser,
            "HTML");
        // All three maps come from the same view list; the top-level items are resolved against
        // tableEntities only, and the other two maps are used just for dictionaries and metadata
        // nodes.
        tableEntities = getTableEntities(viewList);
        dictionaryEntities = getDictionaryEntities(viewList);
        metadataEntities = getMetadataEntities(viewList);
        /* Initialize menu root beforehead to add categories, etc */
        
        rootItem = rootNode;
        
        // The header declares welcome_href, and writeWelcomePage later assigns it. Both test the
        // same init parameter, so the assignment never appears without the declaration.
        writeHeader(writer);
        for (Iterator it = rootNode.children.iterator(); it.hasNext(); ) {
            MenuNode root = (MenuNode) it.next();
            writeItem(root, tableEntities, writer);
        }
        // The welcome page is written last, so its script overrides the "blank.html" default set
        // in the header.
        writeWelcomePage(writer);
        Logger.info(logHandle, "Menu generation time: " + (System.currentTimeMillis() - tm0));

    }

    /**
     * Writes page header.
     *
     * @param      writer     output
     * @exception  Exception
     *
     */
    protected void writeHeader(Writer writer)
    throws Exception {
        // A non-empty useWelcomePage init parameter turns off both the onload redirect below and
        // the welcome lookup in writeWelcomePage.
        boolean showWelcome = !SqlUtil.isEmpty(servletContext.getInitParameter("useWelcomePage")); 
        writer.write("<script type=\"text/javascript\" src=\""
                + (xhtml ? "../" : "") + "cookie.js\"></script>\n");
        writer.write("<script type=\"text/javascript\" src=\""
                + (xhtml ? "../" : "") + "indexPage.js\"></script>\n");
        writer.write("<script type=\"text/javascript\" src=\""
                + (xhtml ? "../" : "") + "dynamic.js\"></script>\n");

        writer.write("<script language=\"Javascript1.1\">\n<!--\n");
        writer.write("var M_PROCESSING_MESSAGE = \"" + SqlUtil.getMessage(messages, "Processing") + "\";\n");

        writer.write("//-->\n</script>\n");
        if (!showWelcome) {
            writer.write("<script language=\"javascript\">\n<!--\n"
                    + "var welcome_href = \"blank.html\";\n"
                    + "onload = function() { setFrameLocation(top, 'detailsFrame', welcome_href); }\n"
                    + "-->\n</script>\n");
        }
    }

    /**
     * Returns the href of the first row in the "default" category, or null when that category has
     * no rows. Later rows are still read but ignored.
     */
    private String findWelcomePage()
    throws Exception {
        BaseViewList viewList = database.getDialect().createViewList(user, currentUser,
            "HTML");
        viewList.selectCategory("default");
        String welcome = null;
        while (viewList.next()) {
            if (welcome != null) {
                continue;
            }
            String viewUrl = viewList.getViewUrl();
            if (viewUrl == null) {
                if (SqlUtil.isEmpty(viewList.getCssClass())) {
                    // For a view named "orders" with no CSS class, this gives "q?_q_=orders".
                    welcome = "q?_q_=" + viewList.getViewName();
                } else {
                    // With CSS class "X" and schema "s", this gives "o?_q_=orders&_op_X=&_t_=s".
                    welcome = "o?_q_=" + viewList.getViewName() + "&";
                    welcome += "_op_" + viewList.getCssClass() + "=" + "&";
                    welcome += "_t_=" + viewList.getSchemaName();
                }
            } else {
                welcome = SqlUtil.resolveText(database, viewUrl, user);
            }
        }
        return welcome;
    }

    /**
     * Writes header for menu frame and type of behavior on select
     *
     * @param      writer     writer to write results
     * @exception  Exception thrown if some problem occured
     *
     */
    protected void writeWelcomePage(Writer writer)
    throws Exception {
        boolean showWelcome = !SqlUtil.isEmpty(servletContext.getInitParameter("useWelcomePage"));
        if (!showWelcome) {
            String welcome = findWelcomePage();
            // If neither the category nor defaultWelcome gives a page, nothing is written and
            // welcome_href stays "blank.html".
            String menuOnSelect = welcome == null ? defaultWelcome : welcome;
            if (menuOnSelect != null) {
                writer.write("<script >\n<!--\nwelcome_href = \""
                            + SqlUtil.resolveText(database, menuOnSelect, user) + "\""
                             + "\n"
                            + "//-->\n"
                            + "</script >\n");
            }
        }
    }

    /**
     * Gets table-like entity views. Name of view is for future use and not always it's a view of a physical table
     * 
     * @param viewList - view list that will be used for generation
     * @return list of entity views
     * 
     */
    protected LinkedHashMap getTableEntities(BaseViewList viewList)
            throws Exception {
        // Only table entities are also indexed by schema name; dictionaries and metadata are keyed
        // by display name alone.
        return loadEntities(viewList, "table", true);
    }

    /**
     * Get views for dictionaries
     * 
     * @param viewList - view list that will be used for generation
     * @return list of dictionary entity views
     * 
     */
    protected LinkedHashMap getDictionaryEntities(BaseViewList viewList)
            throws Exception {
        return loadEntities(viewList, "dictionary", false);
    }
    
    /**
     * Get views for metadata
     * 
     * @param viewList - view list that will be used for generation
     * @return list of metadata view items
     * 
     */
    protected LinkedHashMap getMetadataEntities(BaseViewList viewList)
            throws Exception {
        return loadEntities(viewList, "metadata", false);
    }

    /**
     * Groups the rows of one category into lists keyed by display name, kept in first-seen order.
     * The Query Builder table of the "_system_" schema is skipped. Every list holds at least one
     * item, because an item is added right after the list is created.
     */
    protected LinkedHashMap loadEntities(BaseViewList viewList, String entityType, boolean indexTables)
            throws Exception {
        LinkedHashMap entities = new LinkedHashMap();
        viewList.selectCategory(entityType);

        /* build map */
        while (viewList.next()) {
            if ("_system_".equals(viewList.getSchemaName())) {
                if ("Query Builder".equals(viewList.getTitle())) {
                    continue;
                }
            }
            ViewItem vitem = new ViewItem();
            vitem.viewName = viewList.getViewName();
            vitem.setDisplayName(viewList.getDisplayName());
            vitem.setBlobId(viewList.getBlobId());
            vitem.setSchemaName(viewList.getSchemaName());
            vitem.setOwnerName(viewList.getOwnerName());
            vitem.setTableName(viewList.getTitle());
            vitem.setUrl(viewList.getUrl());
            vitem.setEnabled(viewList.getEnabled());
            vitem.setCaption(viewList.getCaption());
            vitem.setDescription(viewList.getDescription());
            vitem.setSortKey(viewList.getSortKey());
            vitem.setTypeName(viewList.getTypeName());
            vitem.setCssClass(viewList.getCssClass());
            vitem.setTooltip(viewList.getTooltip());
            vitem.setLeaf(viewList.getLeaf());
            vitem.setExpanded(viewList.getExpanded());
            vitem.setSelected(viewList.getSelected());
            vitem.setViewUrl(viewList.getViewUrl());
            vitem.setIconName(viewList.getIconName());
            vitem.setLink(viewList.getLink());

            // A row's schema name is registered as a second key only when its display name is new.
            // Lookups by either key then return the same list.
            List entry = (List) entities.get(vitem.getDisplayName());
            if (entry == null) {
                entry = new ArrayList();
                entities.put(vitem.getDisplayName(), entry);
                if ( indexTables && (vitem.getSchemaName() != null) && !vitem.getDisplayName().equals(vitem.getSchemaName()) ) {
                	/* both keys share the same list */
                	entities.put(vitem.getSchemaName(), entry);
                }
            }
            entry.add(vitem);
        }
        return entities;
    }

    /**
     *Writes a single item of menu tree. Most of the time formatter specific for a format will
     *process config data and redirect to more specific writeXXX methods.
     *
     *@param  item        item to be written
     *@param  entities     entities tree for objects that are marked for inseriton into an entity folder
     *@param  writer       writer to write results
     *@exception  Exception thrown if some error occured
     *
     */
    protected void writeItem(MenuNode item, LinkedHashMap entities, Writer writer)
            throws Exception {
        // The visibility manager is the one given to setVisibilityManager, so that call must come
        // before format. A hidden node is skipped together with its whole subtree, because
        // writeAfterItem is not reached.
        if ( !filter.isVisible(database, item, user) ) {
			Logger.debug(logHandle, "Skipped : " + item);
            return;
        }
        writer.write("\n");
        if ("text".equals(item.nodeType)) {
            writeText(writer, item);
        } else if ("link".equals(item.nodeType)) {
            writeLinkItem(writer, item);
        } else if ("user".equals(item.nodeType)) {
            writeUser(writer, item);
        } else if ("user-roles".equals(item.nodeType)) {
            writeUserRoles(item, writer);
        } else if ("entity".equals(item.nodeType)) {
        	// The label is tried first, then the "table" property. With no match, nothing is
        	// written for the node itself, but writeAfterItem still runs.
        	List entry = (List) entities.get(item.label);
        	if ( (entry == null) && item.properties.containsKey("table") ) {
        		entry = (List) entities.get(item.properties.getProperty("table"));
        	}
            if (entry != null) {
                writeEntity(writer, item, entry);
            }
        } else if("entity-category".equals(item.nodeType)) {
            String tableName = item.properties.getProperty("table");
            List entry = (List) entities.get(tableName);
            if ( entry!=null ) {
                // The node is retyped to "view" so that later handling of this node treats it as a
                // plain view.
                item.nodeType="view";
                ViewItem vitem = (ViewItem) entry.get(0);
                // This changes the ViewItem held in the entities map, so later lookups of the same
                // table see this label as its table name.
                vitem.setTableName(item.label);
                String categoryId = null;
                String itemCategory = item.properties.getProperty("category");
                if ( itemCategory!=null ) {
                    try {
                        // If no category has this name, categoryId stays null and addCategories
                        // starts from the entity's root category instead.
                        SimpleQuery sq = new SimpleQuery(database, "SELECT ID AS \"ID\" FROM categories c "+
                            "WHERE entity='"+tableName+"' AND name="+SqlUtil.toSqlValue(database,itemCategory, true));
                        categoryId = sq.getString("ID");
                    } catch( QueryRecordAdapter.NoRecordException nrx) {
                        Logger.debug(logHandle,"No category found for table "+tableName+" with name: "+itemCategory);
                    }
                }
                addCategories(item, tableName, vitem, categoryId);
                
                writeEntityItem(writer, item, vitem);
            }
        } else if ("entity-unprocessed".equals(item.nodeType) ) {
        	// Tables are collected from the whole menu tree starting at rootItem, so any table
        	// placed anywhere in the menu is left out of the unprocessed list.
        	Set used = collectTables(new HashSet(), rootItem);
        	MenuNode newRootItem = buildUnprocessedRoot(entities, used);
        	if ( "true".equals(item.properties.getProperty("subitemsToTop")) ) {
	        	for (Iterator itx = newRootItem.children.iterator(); itx.hasNext(); ) {
	        		MenuNode xroot = (MenuNode) itx.next();
	        		// Detached children are written as top-level items in place of this node.
	        		xroot.parent = null;
	        		xroot.parentId = null;
	        		writeItem(xroot, entities, writer);
	        	}
        	} else {
	        	// The wrapper shares this item's Properties object rather than a copy.
	        	newRootItem.label = item.label;
	        	newRootItem.properties = item.properties;
	        	writeItem(newRootItem, entities, writer);
        	}
        } else if ("dictionaries".equals(item.nodeType) ) {
        	// A fresh, empty used-set means every dictionary entity is listed.
        	MenuNode dictionaries = buildDictionariesRoot(new HashSet());
        	dictionaries.label = item.label;
        	dictionaries.properties.putAll(item.properties);
        	dictionaries.parent = item.parent;
        	dictionaries.parentId = item.parentId;
        	writeDictionaries(dictionaries,writer);
        } else if ("dictionaries-view".equals(item.nodeType) ) {
        	// The node is re-dispatched as a view, so its lookup runs against dictionaryEntities
        	// and the visibility check is applied again.
        	item.nodeType = "view";
        	writeItem(item,dictionaryEntities,writer);
        	return;
        } else if ("metadata".equals(item.nodeType) ) {
        	MenuNode metadata = buildMetadataRoot(new HashSet());
        	metadata.label = item.label;
        	metadata.properties.putAll(item.properties);
        	writeMetadata(metadata,writer);
	    } else if ("view".equals(item.nodeType) 
                || "view-categories".equals(item.nodeType)) {
			// A ViewItem stored in "viewInfo" by writeViewRows takes precedence over any lookup in
			// the map.
			ViewItem vitem = null;
			Object entry = null;
			/* check if view info is provided by other entity */
			vitem = (ViewItem)item.properties.get("viewInfo");
			
			if ( vitem == null ) {
				entry = entities.get(item.label);
	        	if ( (entry == null) && item.properties.containsKey("table")) {
	        		entry = entities.get(item.properties.getProperty("table"));
	        	} 
	        	if (entry != null) {
	        		List tableEntry = (List) entry;
	        		// The first view is the default. It is replaced by the first view whose table
	        		// or owner name matches the "view" property, or the label when that property
	        		// is absent.
	        		vitem = (ViewItem) tableEntry.get(0);
					if ( tableEntry.size() > 0 ) {
						/*
						* handpick better matching element.
						* There might be several views for a table
						*/
						String viewName = item.properties
								.getProperty("view");
						if (viewName == null) {
							viewName = item.label;
						}
						for (int i = 0; i < tableEntry.size(); i++) {
							ViewItem vi = (ViewItem) tableEntry
									.get(i);

							if (viewName.equals(vi.getTableName())
									|| viewName
											.equals(vi.getOwnerName())) {
								vitem = vi;
								break;
							}
						}
					}
	        	}
			}
        	if ( vitem != null ) {
	            if ( "view".equals(item.nodeType) ) {
	            	writeView(writer, item, vitem);
	            } else {
	            	/* view-categories type */
	                String rootCategory = "Root";
	                if ( item.properties.containsKey("category") ) {
	                	rootCategory = item.properties.getProperty("category");
	                }
	                // A "level" value that is not a number is ignored, leaving the default.
	                // writeViewRows holds five levels, so only values up to 5 fit there.
	                int level = defaultLevel;
	                if ( item.properties.containsKey("level") ) {
	                    try {
	                        level = Integer.parseInt(item.properties.getProperty("level"));
	                    } catch (Exception ignore) {
	                    }
	                }
	                ResultSet rs = null;
	                
	                try {
	                    // Categories are matched by schema name, or by display name when the view
	                    // has none.
	                    rs = queryCategories(vitem.getSchemaName() == null ? vitem.getDisplayName() : 
	                        vitem.getSchemaName(),  rootCategory, level);
	
	                    writeViewRows(writer, item, vitem, rs);
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                } finally {
	                    database.closeResultSet(rs);
	                }
	            }
            }
        } else {
        	// Unknown node types become links labelled "type:label"; the label is changed on the
        	// node itself.
        	item.label = item.nodeType+":"+item.label;	
            writeLink(writer, item);
        }
        /* This call is used to write sub-items in a tree-like structure */
        writeAfterItem(item, entities, writer);
    }

	/* Collects tables already referenced by the menu tree under root */
	private Set collectTables(Set set, MenuNode root) {
		// Both the table name and the display name of its first view are recorded, because
		// buildRootItem skips keys found under either name.
		if ( ("entity".equals(root.nodeType)
				|| "entity-category".equals(root.nodeType)
				|| "view".equals(root.nodeType)) &&
				(root.properties.containsKey("table") || !"entity-category".equals(root.nodeType)) ) {
			String table = root.properties.getProperty("table", root.label);
			set.add(table);
			List tableEntry = (List)tableEntities.get(table);
			if ( tableEntry != null && tableEntry.size()>0 ) {
				set.add(((ViewItem)tableEntry.get(0)).getDisplayName());
			}
		}
		for (Iterator it = root.children.iterator(); it.hasNext();) {
			MenuNode item = (MenuNode) it.next();
			collectTables(set, item);
		}
		return set;
	}

    /* Adds the sub-categories of categoryId (or of the root category) as link nodes, recursively */
    private void addCategories(MenuNode item, String tableName, ViewItem vitem, Object categoryId) {
        try {
            if (categoryId == null) {
                categoryId = new SimpleQuery(database, "SELECT ID AS \"ID\" FROM categories c WHERE entity='"
                        + tableName + "' AND parentID IS NULL").getValue("ID");
            }
            String sql = "SELECT c.ID,c.name FROM categories c WHERE c.parentID=" + categoryId
                    + " ORDER BY c.name";
            List rows = SqlUtil.queryRows(database, sql);
            if (rows.isEmpty()) {
                // A leaf category is stamped on the node, so buildItemHref uses it as the _cat_
                // value.
                item.setProperty("forcedCategory", String.valueOf(categoryId));
            } else {
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    Object[] row = (Object[]) it.next();
                    Object childId = row[0];
                    MenuNode node = new MenuNode("cat_" + childId, item.menuId, "link",
                            String.valueOf(row[1]));
                    // The new node has no forcedCategory yet, so the view caption is used. For
                    // view "orders", caption "A" and child 7, the link is
                    // "q?_q_=orders&_cat_=A&_cat_=7".
                    String href = buildItemHref(node, vitem);
                    node.setProperty("link", href + "&_cat_=" + childId);
                    item.addChild(node);
                    addCategories(node, tableName, vitem, childId);
                }
            }
        } catch (Exception ex) {
            Logger.error(logHandle, "", ex);
        }
    }

    /**
     * Writes a view and adds the category rows read from {@code rs} as nested view nodes
     */
    public void writeViewRows(Writer writer, MenuNode item, ViewItem vitem, ResultSet rs)
            throws Exception {
        // Rows arrive sorted by their name path, so the named root category comes first and each
        // parent precedes its children. The root row fills in the item's own view.
        if (!rs.next()) {
            return;
        }
        vitem.categoryId = rs.getString(1);
        vitem.categoryName = item.label;
        writeView(writer, item, vitem);
        int level = 1;
        // These are cleared before cloning, so the child views do not carry them.
        vitem.extraLink = null;
        vitem.extraUrl = null;
        MenuNode[] levels = new MenuNode[5];
        levels[0] = item;
        while (rs.next()) {
            ViewItem child = (ViewItem) vitem.clone();
            child.categoryId = rs.getString(1);
            child.categoryName = rs.getString(2);
            MenuNode node = new MenuNode(item.menuId + ".c:" + child.categoryId, item.menuId, "view",
                    child.categoryName, (Properties) item.properties.clone());
            node.properties.put("viewInfo", child);
            // "Level" counts a row's ancestors up to the root category: 1 for a direct child. With
            // five slots, the value must stay between 1 and 4.
            int nodeLevel = rs.getInt(3);
            levels[nodeLevel] = node;
            // The parent slot is already filled because of the sort order. Nodes are only attached
            // here, after the item itself has been written.
            levels[nodeLevel - 1].addChild(node);
            System.out.println("L: " + nodeLevel + " - view: " + node.menuId
                    + " - " + node.label + ", parent=" + levels[nodeLevel - 1].menuId);
        }
    }

    protected abstract void writeAfterItem(MenuNode item, LinkedHashMap entities, Writer writer)
    throws Exception;

    protected abstract void writeLink(Writer writer, MenuNode item)
            throws Exception;

    /**
     * Writes a view item
     * @param writer      Writer to write results
     * @param item      view item
     * @param viewItem  view object that in the end will be displayed to a user
     */
    protected abstract void writeView(Writer writer, MenuNode item, ViewItem viewItem)
            throws Exception;

    /**
     * Writes all user roles
     *
     * @param      menuItem     menu item
     * @param      writer       writer to write results
     *
     */
    protected abstract void writeUserRoles(MenuNode menuItem, Writer writer)
            throws Exception;

    protected abstract void writeUser(Writer writer, MenuNode item)
            throws Exception;

    /**
     * Writes a simple item: link and a label
     * @param writer      writer to writer results
     * @param item       menu entity that is to written
     */
    protected abstract void writeLinkItem(Writer writer, MenuNode item)
            throws Exception;

    /**
     * Writes a menu entity consisting of bare labels
     * @param writer      writer to writer results
     * @param item       menu entity that is to written
     */
    protected abstract void writeText(Writer writer, MenuNode item)
            throws Exception;

    /**
     *Writes an menu entity presenting a table data
     *@param writer		writer to write results
     *@param item		container for a family of views
     *@param entry   views of the entity
     */
    protected abstract void writeEntity(Writer writer, MenuNode item, List entry)
            throws Exception;

    /**
     *Writes an menu entity presenting a view recovered from config table
     *@param writer		writer to write results
     *@param item		container for a single views
     *@param viewItem	view to be shown
     */
    protected void writeEntityItem(Writer writer, MenuNode item, ViewItem viewItem)
            throws Exception {
        writeView(writer, item, viewItem);
    }

    /**
     * Writes the dictionaries folder
     *
     * @param item   	dictionaries folder
     * @param writer 	writer to write results
     *
     */
    protected void writeDictionaries(MenuNode item, Writer writer)
            throws Exception {
        writeItem(item, dictionaryEntities, writer);
    }

    /**
	 * Writes the metadata folder
	 * 
	 * @param item
	 *            metadata folder
	 * @param writer
	 *            writer to write results
	 *
	 */
    protected void writeMetadata(MenuNode item, Writer writer)
            throws Exception {
        writeItem(item, metadataEntities, writer);
    }

    /**
     * Builds a link.
     */
    protected abstract String formatLink(
            String prefix, String hrefPrefix, String href, String label, String tooltip, String suffix, String id, String linkStyle)
            throws Exception;

    /**
	 * Presents an entry in a form of an link which on clicking operation on
	 * view is applied
	 * 
	 * @param menuEntry
	 *            view entry
	 *
	 */
    protected String buildOperationLink(ViewItem menuEntry) throws Exception {
        // The description is used as the operation name. Schema "s" and description "d" give
        // "operation.jsp?_t_=s&_op_d=". An empty description gives no link.
        if (!SqlUtil.isEmpty(menuEntry.getDescription())) {
            String link = "operation.jsp?";
            link += "_t_=" + menuEntry.getSchemaName() + "&";
            link += "_op_" + menuEntry.getDescription() + "=";
            return formatLink("&nbsp;(",
                    linkPrefix, link, menuEntry.getSortKey(), null, ")", null, null)
            ;
        } else {
            return "";
        }
    }

    protected String buildFilteredLink(ViewItem menuEntry) throws Exception {
        // The filter link appears only when a type name is set and the view has no URL of its own.
        if (SqlUtil.isEmpty(menuEntry.getTypeName()) || menuEntry.getViewUrl() != null) {
            return "";
        } else {
            String entryCaption = menuEntry.getCaption();

            String link = "operation.jsp?";
            link += "_t_=" + menuEntry.getSchemaName() + "&";
            link += "_q_=" + menuEntry.viewName + "&";
            if (!SqlUtil.isEmpty(entryCaption))
                link += "_cat_=" + entryCaption + "&";
            link += "_op_" + menuEntry.getTypeName() + "=";
            return formatLink("&nbsp;",
                    linkPrefix, link,
                    "<img alt=\"F\" src=\"be-icons/search.gif\" border=\"0\">", translate("Filtered view"), "", null, null)
            ;
        }
    }

    /**
 	 * Translates labels and tips using settings from database. Uses {@code page index.jsp} key prefix.
     * @param string	string to be translated
     */
    public String translate(String string) {
        // Returns the input unchanged when messages are not loaded or have no entry for it; null
        // stays null.
        if (messages != null && string != null) {
            String answer = (String) messages.get(string);
            if (answer != null) {
                string = answer;
            }
        }
        return string;
    }

    protected String buildItemHref(MenuNode node, ViewItem vitem) {
        String link;
        if (vitem.getViewUrl() == null) {
            if (SqlUtil.isEmpty(vitem.getCssClass())) {
                link = "q?_q_=" + vitem.viewName;
            } else {
                link = "o?_q_=" + vitem.viewName + "&";
                link += "_op_" + vitem.getCssClass() + "=" + "&";
                link += "_t_=" + vitem.getSchemaName();
            }
            String entryCaption = vitem.getCaption();
            // A leaf category set by addCategories overrides the view caption.
            String category = node.properties.getProperty("forcedCategory");
            if (category != null) {
                entryCaption = category;
            }
            if (!SqlUtil.isEmpty(entryCaption))
                link += "&_cat_=" + entryCaption;

        } else {
            link = SqlUtil.resolveText(database, vitem.getViewUrl(), user);
        }
        return link;
    }

    /**
     * Lists the entity keys not in "used" as "entity" nodes, keeping the map order. Both names of
     * each view are added to "used", so the second key of a shared list adds no duplicate node.
     */
    protected MenuNode buildRootItem(String id, String label, LinkedHashMap entities, Set used) {
    	MenuNode root = new MenuNode(id, null, "text", label);
    	for (Iterator it = entities.keySet().iterator(); it.hasNext();) {
			String tableName = (String) it.next();
			if ( used.contains(tableName) ) {
				continue;
			}
            List passedEntry = (List) entities.get(tableName);
            ViewItem vitem = (ViewItem) passedEntry.get(0);
            
            used.add(vitem.getDisplayName());
            used.add(vitem.getSchemaName());
			MenuNode node = new MenuNode("meta_"
					+ vitem.viewName, null, "entity", tableName);
			node.properties.setProperty("table", tableName);
			// A node is collapsable unless its single view has a table name that is absent or
			// equal to the display name.
			boolean isSingle = (vitem.getDisplayName().equals(vitem
					.getTableName()) || vitem.getTableName() == null)
					&& passedEntry.size() == 1;
			if (!isSingle) {
				node.properties.setProperty("collapsable", "true");
			}
			root.addChild(node);
		}
    	return root;
    }
    
    /**
     * Sets the property on the item and every descendant.
     */
    protected void setItemProperty(MenuNode item, String name, String value) {
    	item.properties.setProperty(name, value);
    	for (Iterator it = item.children.iterator(); it.hasNext();) {
			MenuNode node = (MenuNode) it.next();
			setItemProperty(node,name,value);
		}
    }

	protected MenuNode buildUnprocessedRoot(
			LinkedHashMap entities, Set used) {
		return buildRootItem("unprocessed-entities", "unprocessed entities", entities, used);
	}

	protected MenuNode buildDictionariesRoot(Set used) {
		return buildRootItem("dictionaries", "Dictionaries", dictionaryEntities, used);
	}
	
	protected MenuNode buildMetadataRoot(Set used) {
		return buildRootItem("metadata", "Metadata", metadataEntities, used);
	}

    /**
     * Builds a query over categories joined up to level-1 ancestors; each join stops once it
     * reaches categoryName. For level 3, the Level column is "IF(p2.ID, 2, IF(p1.ID, 1, 0))".
     */
    protected ResultSet queryCategories(String entity, String categoryName, int level) 
    throws SQLException 
    {
        // This flag only decides whether newlines are inserted; the SQL is otherwise the same.
        boolean isMySQL = database.isMySQL();
        categoryName = SqlUtil.escapeString(database, categoryName);
        StringBuffer query = new StringBuffer();
        query.append("SELECT p0.ID, p0.name, ");
        if ( !isMySQL) {
            query.append("\n");
        }
        for ( int i=level-1; i>0; i-- ) {
            if ( i!=level-1 ) {
                query.append(", ");
            }
            query.append("IF(p").append(i).append(".ID, ").append(i);
        }
        query.append(", 0");
        for ( int i=1; i<level; i++ ) {
            query.append(")");
        }
        query.append(" AS \"Level\", ");
        if ( !isMySQL) {
            query.append("\n");
        }
        query.append("  CONCAT( ");
        for ( int i=level-1; i>=0; i-- ) {
            if ( i!=level-1 ) {
                query.append(",");
            }
            query.append(" IFNULL( CONCAT(p").append(i).append(".name, '  '), '')");
        }
        query.append(" ) AS \"Sorting\" ");
        if ( !isMySQL) {
            query.append("\n");
        }
        query.append("FROM categories p0 ");
        if ( !isMySQL) {
            query.append("\n");
        }
        for ( int i=1; i<level; i++) {
            query.append("  LEFT JOIN categories p").append(i).append(" ON p").append(i).
                append(".ID = p").append(i-1).append(".parentID ");
            query.append("AND p").append(i-1).append(".name != '").append(categoryName).append("'");
            query.append(" "); 
            if ( !isMySQL) {
                query.append("\n");
            }
        }
        // Rows are the named category and its descendants up to level-1 steps below it.
        query.append("WHERE p0.entity = '").append(entity).append("' AND ( ");
        for ( int i=0; i<level; i++) {
            if ( !isMySQL) {
                query.append("\n");
            }
            query.append("  ");
            if ( i>0 ) {
                query.append(" OR ");
            }
            query.append("p").append(i).append(".name = '").append(categoryName).append("'");
        }
        query.append(") ");
        if ( !isMySQL) {
            query.append("\n");
        }
        // Column 4 is the name path, from the root down, that writeViewRows relies on for
        // parent-before-child order.
        query.append("ORDER BY 4");

        return database.executeQuery(query.toString());
    }

    /**
     * Converts an HTML link to a link suitable for user : substiutes all the template keywords in the link
     * {@link SqlUtil#resolveText(DatabaseSession,String,UserContext)}
     * @param href link that needs to be converted
     */
    public String toHref(String href) {
        // In XHTML mode, login and .redir links move up one directory and carry the platform. For
        // example, "a.redir?x=1" becomes "../a.redir?x=1&_platform_=XHTML".
        if (xhtml) {
            href = SqlUtil.resolveText(database, href, user);
            if ("login".equals(href)) {
                href = "../" + href + "?" + "_platform_" + "=" + "XHTML";
            }
            if (href.endsWith(".redir")) {
                href = "../" + href + "?" + "_platform_" + "=" + "XHTML";
            } else if (href.indexOf(".redir?") > 0) {
                href = "../" + href + "&" + "_platform_" + "=" + "XHTML";
            }

            // The session id goes into the URL; getSession() creates a session if none exists.
            return UrlMangler.mangle(request.getSession().getId(), href, true);
        } else {
            return SqlUtil.resolveText(database, href, user);
        }
    }
}
