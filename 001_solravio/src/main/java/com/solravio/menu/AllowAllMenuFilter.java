/*
 * Visibility manager that reports every menu item as visible to every user.
 */
package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;

public class AllowAllMenuFilter implements VisibilityManager
{

	public boolean isVisible(DatabaseSession db, MenuNode item, UserContext user)
	{
		return true;
	}

}
