/*
 * Edits an owner record while exposing only the properties the request names. The map-taking
 * execute loads the record through EditRecords and keeps the result in owner. It then leaves each
 * property that has a request value editable and hides every other one. The writer-taking execute
 * reads owner, so it must run second: it runs the update only when an owner was found.
 */
package com.solravio.actions;

import com.solravio.core.DatabaseSession;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Edits properties of the parent table.
 */
public class EditOwnerRecords extends EditRecords {

	DynamicPropertySet owner;

	public Object execute( Writer out, DatabaseSession dbs, Map req ) throws Exception {
		// The superclass receives an empty map instead of req; the real request values are read
		// only below, to decide which properties stay visible.
		owner = (DynamicPropertySet ) super.execute( out, dbs, Collections.EMPTY_MAP );
		if ( owner == null ) {
			return null;
		}
		Map requestValues = collectRequestValues( dbs, owner, req );
		Iterator properties = propertySet.propertyIterator();
		while ( properties.hasNext() ) {
			DynamicProperty prop = (DynamicProperty) properties.next();
			if ( requestValues.get( prop.getName() ) != null ) {
				// editable only if the corresponding value field is on
				prop.setReadOnly( false );
			} else {
				prop.setHidden( true );
			}
		}

		return owner;
	}

	public void execute( Writer out, DatabaseSession ds ) throws Exception {
		if ( owner != null ) {
			// The superclass report is written to a throwaway StringWriter, so the user sees only
			// the short localized message.
			super.execute( new StringWriter(), ds );
			out.write( localize( "Record(s) changed successfully" ) +"!<br />" );
		} else {
			out.write( localize( "No collection owner found" ) +"!<br />" );
		}
	}
}
