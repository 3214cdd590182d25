/*
 * Stores the single key as the current user's color-scheme setting, after prepareSetting; any
 * other number of keys makes execute return without changes.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.Writer;

public class ColorSchemeAction extends AbstractAction {

	public void execute( Writer out, DatabaseSession ds ) throws Exception {
		if ( keys.length != 1 ) {
			return;
		}

		prepareSetting( "color-scheme" );
		SqlUtil.setUserSetting( ds, userContext.getUserName(), "color-scheme", keys[0] );
	}
}
