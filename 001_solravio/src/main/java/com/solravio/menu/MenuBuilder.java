/*
 * Builds the menu tree shown to a user. loadMenu first counts rows in the menu table, then
 * loadMenuRows reads them into nodes and fills a map of nodes by id, and buildTree hangs each node
 * under the root or its parent when the user holds one of its roles. loadMenuRows must run before
 * buildTree, because the parent lookup relies on the map it fills. When the root ends up with no
 * children, a fixed set of built-in items is added instead.
 */
package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  Utility class that builds menu tree
 */
public class MenuBuilder implements MenuLoader
{
	protected Map itemsById = new HashMap();

	protected List itemList = new ArrayList();

	public MenuNode loadMenu(DatabaseSession db, UserContext user) throws Exception
	{
		Map nodesById = new HashMap();

		MenuNode root = new MenuNode ( "root", null, "text", "root" );

		// A failed count query also counts as no items here, so the built-in items are used.
		if ( hasMenuItems ( db ) )
		{
			List nodes = loadMenuRows ( db, nodesById );
			root = buildTree ( nodes, nodesById, user );
		}
		// fall back to the built-in items when nothing from the menu table is visible
		if ( root.children.isEmpty() )
		{
			addDefaultItems ( root, user );
		}

		return root;
	}

	private boolean hasMenuItems(DatabaseSession db) throws Exception
	{
		String sql = "SELECT COUNT(ID) FROM menu";

		ResultSet rs = null;
		try
		{
			rs = db.executeQuery ( sql );
			rs.next();
			int count = rs.getInt ( 1 );
			return count > 0;
		} catch ( Exception e )
		{
			return false;
		} finally
		{
			db.closeResultSet ( rs );
		}
	}

	private void addDefaultItems(MenuNode root, UserContext user)
	{
		MenuNode item;

		item = new MenuNode ( "meta_user", null, "user", "user" );
		root.addChild ( item );

		item = new MenuNode ( "meta_roles", null, "user-roles", "user-roles" );
		root.addChild ( item );

		item = new MenuNode ( "meta_entity_unproc", null, "entity-unprocessed", "All" );
		item.properties.setProperty ( "subitemsToTop", "true" );
		root.addChild ( item );

		item = new MenuNode ( "meta_dictionaries", null, "dictionaries", "Dictionaries" );
		root.addChild ( item );

		// Admins get three extra items: metadata and two link items whose "link" property names
		// the builder to open.
		if ( user.isAdmin() )
		{
			item = new MenuNode ( "meta_metadata", null, "metadata", "Metadata" );
			root.addChild ( item );

			item = new MenuNode ( "meta_qb", null, "link", "Query Builder" );
			item.properties.setProperty ( "link", "qb" );
			root.addChild ( item );

			item = new MenuNode ( "meta_jsb", null, "link", "JavaScript Builder" );
			item.properties.setProperty ( "link", "jsb" );
			root.addChild ( item );
		}
	}

	private boolean hasAnyRole(UserContext user, Set roles)
	{
		Iterator iter = roles.iterator();
		// An empty role set gives false, so such a node is never shown.
		while ( iter.hasNext() )
		{
			String rolename = ( String ) iter.next();
			if ( user.isUserInRole ( rolename ) )
			{
				return true;
			}
		}
		return false;
	}

	private MenuNode buildTree(List nodes, Map nodesById, UserContext user) throws Exception
	{
		MenuNode root = new MenuNode ( "root", null, "text", "root" );

		Iterator iter = nodes.iterator();
		while ( iter.hasNext() )
		{
			MenuNode node = ( MenuNode ) iter.next();
			if ( node.parentId == null )
			{
				if ( hasAnyRole ( user, node.tags ) )
				{
					root.addChild ( node );
				}
			} else
			{
				// The parent is found among all loaded rows, whether or not the parent itself
				// passed the role check.
				MenuNode parent = ( MenuNode ) nodesById.get ( node.parentId );
				if ( parent != null )
				{
					if ( hasAnyRole ( user, node.tags ) )
					{
						parent.addChild ( node );
					}
				} else
				{
					// A parentId with no matching row fails the whole build, not only that item.
					throw new Exception ( "No parent for item:id=" + node.menuId + ", parentId=" + node.parentId );
				}
			}
		}

		return root;
	}

	private List loadMenuRows(DatabaseSession db, Map nodesById) throws SQLException
	{
		List nodes = new ArrayList();
		// The two left joins give one row per parameter and role pair. An item with 2 parameters
		// and 3 roles yields 6 rows, all folded into one node. ORDER BY 1 sorts on sortOrder, so
		// nodes and children keep that order.
		String sql = "SELECT                                     m.sortOrder,     m.ID,    m.parentID,    m.title,    m.type,    mp.name,    mp.value,    mpr.role_name FROM menu m  LEFT JOIN menu_params mp ON mp.menuID=m.ID LEFT JOIN menus_per_role mpr ON mpr.menuID=m.ID ORDER BY 1";

		ResultSet rs = null;
		try
		{
			rs = db.executeQuery ( sql );
			while ( rs.next() )
			{
				String id = rs.getString ( 2 );
				String parentId = rs.getString ( 3 );
				String label = rs.getString ( 4 );
				String type = rs.getString ( 5 );
				String propName = rs.getString ( 6 );
				String propValue = rs.getString ( 7 );
				String roleName = rs.getString ( 8 );

				// Repeated rows for the same id reuse the first node, adding one more property and
				// role tag each time.
				MenuNode node = ( MenuNode ) nodesById.get ( id );
				if ( node == null )
				{
					node = new MenuNode ( id, parentId, type, label );
					nodesById.put ( id, node );
					nodes.add ( node );
				}
				node.setProperty ( propName, propValue );
				node.addTag ( roleName );
			}
		} finally
		{
			db.closeResultSet ( rs );
		}
		return nodes;
	}

}
