/*
 * Runs the daemon whose ID is the first key. The map-taking execute looks up that daemon's name
 * and returns a single read-only property that shows it as a prompt. The writer-taking execute
 * then starts it through DaemonService.runDaemon.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.DaemonService;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.Writer;
import java.util.Map;

public class RunDaemon extends AbstractAction {

	DynamicPropertySet propertySet;

	public void execute( Writer out, DatabaseSession ds ) throws Exception {
		DaemonService.runDaemon( ds, keys[0], true );
	}

	public Object execute( Writer out, DatabaseSession ds, Map req ) throws Exception {
		super.execute( out, ds, req );


		String daemonId = keys[0];
		boolean numericIds = SqlUtil.isNumericColumn( ds, "daemons", "ID" );
		// Example: with a numeric ID column, key 42 is used bare, while key x7, or any key on a
		// text ID column, becomes a quoted, escaped literal.
		if ( !numericIds || !daemonId.matches( "-?\\d+" ) ) {
			// non-numeric IDs are passed as escaped string literals
			daemonId = "'" +SqlUtil.escapeString( ds, daemonId ) +"'";
		}

		QueryRecordAdapter qra = new QueryRecordAdapter( ds, "SELECT name AS \"name\" "
			+ "FROM daemons WHERE ID = " + daemonId );
		String daemonName = qra.getString( "name" );

		propertySet = new DynamicPropertySetSupport();
        DynamicProperty prop = new DynamicProperty( "executePrompt",
			String.class, daemonName );
		prop.setDisplayName( "You are going to run the daemon" );
		prop.setReadOnly( true );
        propertySet.add( prop );

		return propertySet;
	}
}
