/*
 * Loads one or more records of an entity into a property set, lets request values overwrite it,
 * and builds one UPDATE that gives every listed key the same values. The map-taking execute must
 * run first, because it fills propertySet, which buildUpdateSql and the writer-taking execute
 * read. With several keys the properties start empty and only those later given a value are
 * written. With one key every eligible property is written, nulls included. refreshOnly skips the
 * setup, localization and adjustment steps.
 */
package com.solravio.actions;

import com.solravio.core.ActionBase;
import com.solravio.core.ActionOutput;
import com.solravio.core.DatabaseSession;
import com.solravio.core.PropertyHolder;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlDialect;
import com.solravio.core.SqlUtil;
import com.solravio.license.Strings;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Updates records of the specified table. Assigns
 * the same values to all of them. Can be used to edit a single record.
 */
public class EditRecords extends ActionBase implements ActionOutput, PropertyHolder {

	/**
	 * Named values read through getValue. execute looks up _search_ and _search_presets_ here, and
	 * while the table is null every lookup returns null.
	 */
	private Hashtable values;
	/**
	 * When true, execute skips setup, localization, completion and adjustment, and with several
	 * keys it refills read-only properties from the request.
	 */
	boolean refreshOnly = false;
	protected DynamicPropertySet propertySet;

	public void setRefreshOnly( boolean b ) {
		refreshOnly = b;
	}

	public boolean isMultiEdit() {
		return false;
	}

	public Map getValues() {
		return values;
	}
	public void setValues( Hashtable values ) {
		this.values = values;
	}
	public Object getValue( String name ) {
		if ( values == null )
			return null;
		else
			return values.get( name );
	}

	/**
	 * Returns null when no keys are given and throws when the entity has no primary key; otherwise
	 * returns propertySet, which also stays in the field for the update.
	 */
	public Object execute( Writer out, DatabaseSession dbs, Map req ) throws Exception {

		if ( keys.length == 0 ) {
			return null;
		}

		String keyName = this.keyName;
		if ( keyName == null ) {
			throw new Exception( "Primary key not defined for entity:" +entityName );
		}
		boolean numericColumn = SqlUtil.isNumericColumn( dbs, entityName, keyName );

		String whereClause = "IN " +SqlUtil.toInList( keys, numericColumn );

		String query = "SELECT * FROM " +dbs.getDialect().quoteIdentifier( entityName )
			+" WHERE " +dbs.getDialect().quoteIdentifier( keyName )
			+" " +whereClause;
		try {
			propertySet = new QueryRecordAdapter( dbs, query );
		} catch ( QueryRecordAdapter.NoRecordException nre ) {
			// No row matched, so the table's bare property structure is used and the form can
			// still be built.
			propertySet = getTableProperties( dbs, entityName );
		}


		Object searchValue = getValue( "_search_" );
		boolean noSearch = SqlUtil.isEmpty( searchValue );

		Object searchPresets = getValue( "_search_presets_" );
		String searchPresetList = "";
		if ( searchPresets != null ) {
			searchPresetList += searchPresets;
		}

		// Presets are a comma-separated list: "name,city" puts the keys name and city into
		// presetNames, and only those keys are ever read.
		HashMap presetNames = new HashMap();
		if ( !SqlUtil.isEmpty( searchPresetList ) ) {
			StringTokenizer tokz = new StringTokenizer( searchPresetList, "," );
			while ( tokz.hasMoreTokens() ) {
				String nt = tokz.nextToken();
				presetNames.put( nt, "dummy" );
			}
		}

		Map mvals = collectRequestValues( dbs, propertySet, req );


		// With a non-empty _search_, only request values whose names appear in the presets
		// survive; with search on and no presets, every request value is dropped.
		if ( !noSearch ) {
			// remove values that are not among
			// the supplied search presets

			Iterator keyz = mvals.entrySet().iterator();
			while ( keyz.hasNext() ) {
				Map.Entry ent = (Map.Entry) keyz.next();
				String key = (String) ent.getKey();
				Object n = presetNames.get( key );
				if ( n == null ) {
					keyz.remove();
				}
			}
		}

		prepareProperties( dbs, entityName, keyName, propertySet, mvals, false );

		if ( keys.length > 1 ) {
			// Several records are edited at once, so the properties
			// start out empty

			Iterator itz = propertySet.propertyIterator();
			while ( itz.hasNext() ) {
				DynamicProperty prop = (DynamicProperty) itz.next();
				// Values are cleared and made nullable because, with several keys, buildUpdateSql
				// leaves out any property still null.
				prop.setCanBeNull( true );

				if ( prop.isReadOnly() )
					prop.setExpert( true );

				prop.setValue( null );

				// In refresh mode read-only properties take the submitted value, but an array
				// value leaves them at null.
				if ( refreshOnly && prop.isReadOnly() ) {
					Object vobj = mvals.get( prop.getName() );
					if ( vobj != null ) {
						if ( vobj.getClass().isArray() )
							continue;
					}
					prop.setValue( SqlUtil.convertValue( vobj, prop.getType(), userContext.getLocale() ) );
				}
			}
		}
		else {

			Iterator itz = mvals.entrySet().iterator();
			while ( itz.hasNext() ) {
				Map.Entry ent = (Map.Entry) itz.next();
				String attrName = (String) ent.getKey();
				DynamicProperty prop = propertySet.getProperty( attrName );
				if ( prop == null )
					continue;
				Object vobj = ent.getValue();
				if ( vobj != null ) {
					// An array value, such as several values for one field, is ignored for
					// read-only properties; editable ones pass it on to convertValue.
					if ( vobj.getClass().isArray() ) {
						if ( prop.isReadOnly() )
							continue;
					}
				}
				prop.setValue( SqlUtil.convertValue( vobj, prop.getType(), userContext.getLocale() ) );
			}
		}

		if ( !refreshOnly ) {
			setupProperties( dbs, this.outputType, userContext, entityName, keyName, propertySet, mvals );
			localizeProperties( dbs, entityName, keyName, propertySet, userContext.getLocale() );
			completeProperties( dbs, propertySet );
			adjustProperties( dbs, propertySet, false );
		}
		return propertySet;
	}

	/**
	 * Returns null when no property qualifies; the writer-taking execute reports that as nothing
	 * to update.
	 */
	public String buildUpdateSql( DatabaseSession ds ) throws Exception {

		SqlDialect f = ds.getDialect();
		// DB2 Universal sessions get the statement without line breaks; other databases get one
		// column per line.
		boolean emulationMode = ds.isDB2Universal();

		String keyName = this.keyName;
		StringBuffer sql = new StringBuffer();
		sql.append( "UPDATE " +f.quoteIdentifier( entityName ) +" SET " );
		boolean firstPass = true;

		Iterator itrx = propertySet.propertyIterator();
		while ( itrx.hasNext() ) {
			DynamicProperty prop;
			prop = (DynamicProperty) itrx.next();

			// Pseudo-properties, category attributes and auto-identity columns are never written,
			// whatever their value.
			if ( Boolean.TRUE.equals( prop.getAttribute( "pseudo-property" ) ) ) {
				// we must ignore pseudo-properties, as they
				// do not exist on database level
				continue;
			}

			if ( prop.getAttribute( "category-attribute-id" ) != null ) {
				// skip properties that belong to corresponding categories
				// too
				continue;
			}

			if ( Boolean.TRUE.equals( prop.getAttribute( "auto-identity" ) ) ) {
				// ignore auto identity columns
				continue;
			}

			String pvalueFrag = BeanCreator.toSqlValue( ds, prop );
			String pname = prop.getName();
			boolean treatTsAsColumn = false;

			// Example with keys {1,2}: a null title is left out and whoModified___ is set to the
			// user name. On SQL Server or PostgreSQL a null timestamp column is assigned to
			// itself. With a single key a null value becomes NULL instead.
			if ( pvalueFrag == null && keys.length > 1 ) {
				// special treatment is applied to properties
				// that do not have a new value
				// Special values like whoModified___ and
				// modificationDate___ are exceptions as they
				// can be determined from the context

				if ( !pname.equalsIgnoreCase( "whoModified___" )
					&& !pname.equalsIgnoreCase( "modificationDate___" ) ) {

					if ( ds.isSQLServer() || ds.isPostgreSQL() ) {
						// check whether the property is timestamp
						Object ntsProp = prop.getAttribute( "database-type-name" );
						if ( "timestamp".equalsIgnoreCase( (String) ntsProp ) ) {
							if ( !pname.equalsIgnoreCase( "modificationDate___" ) ) {
								// treat timestamps as natural columns
								treatTsAsColumn = true;
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				}
			}

			// The comma goes before every column but the first, so the list never ends with a
			// separator.
			if ( !firstPass )
				sql.append( "," );

			if ( !emulationMode )
				sql.append( "\n" );

			sql.append( "          " +f.quoteIdentifier( pname ) ).append( " = " );
			String col = pvalueFrag;

			if ( pname.equalsIgnoreCase( "whoModified___" ) ) {
				sql.append( "'" +SqlUtil.escapeString( ds, userContext.getUserName() ) +"'" );
			} else if ( pname.equalsIgnoreCase( "modificationDate___" ) ) {
				sql.append( f.currentTimestamp() );
			} else if ( treatTsAsColumn ) {
				sql.append( f.quoteIdentifier( pname ) );
			} else if ( ds.isOracle()
				&& ds.isOracle8()
				&& pvalueFrag != null
				&& "CLOB".equals( prop.getAttribute( "database-type-name" ) ) ) {
				// The value is appended to the CLOB in chunks
				// of at most 2000 characters
				sql.append( "TO_CLOB(' ')" );
				int vlen = pvalueFrag.length();
				int maxStrLen = 2000;
				// Example: a 4500-character value yields TO_CLOB(' ') followed by three escaped
				// literals of 2000, 2000 and 500 characters.
				for ( int i=0 ; i < vlen ; i += maxStrLen ) {
					int endi = i+maxStrLen;
					if ( vlen < endi ) {
						endi = vlen;
					}

					sql.append( "||'" +SqlUtil.escapeString( ds, pvalueFrag.substring( i, endi ) ) +"'" );
				}
			} else if ( pvalueFrag != null ) {
				// Numeric columns get the escaped value unquoted; every other column gets a quoted
				// string literal.
				if ( Boolean.TRUE.equals( prop.getAttribute( "numeric-column" ) ) ) {
					sql.append( SqlUtil.escapeString( ds, pvalueFrag ) );
				} else {
					sql.append( "'" +SqlUtil.escapeString( ds, col ) +"'" );
				}
			} else {
				sql.append( "NULL" );
			}

			firstPass = false;
		}

		if ( firstPass ) {
			// no updatable properties were found
			return null;
		}

		// The key list uses the same numeric flag as the SELECT in execute, so both statements
		// select by the same key values.
		boolean numericColumn = SqlUtil.isNumericColumn( ds, entityName, keyName );
		if ( !emulationMode )
			sql.append( "\n" );
		sql.append( " WHERE " ).append( f.quoteIdentifier( keyName ) );
		String whereClause = " IN " +SqlUtil.toInList( keys, numericColumn );
		sql.append( whereClause );

		return sql.toString();
	}

	/**
	 * Reports, instead of failing, when there are no keys or no updatable values; otherwise runs
	 * the update and writes the row count.
	 */
	public void execute( Writer out, DatabaseSession ds ) throws Exception {

		int updated;

		if ( keys.length == 0 ) {
			out.write( localize( "No records to edit were specified" ) +"!<br />\n" );
			return;
		}

		String sql = buildUpdateSql( ds );
		if ( sql == null ) {
			out.write( localize( "No values to update were specified" ) +"!<br />" );
			return;
		}

		if ( this.userContext.isDebugMode() ) {
			out.write( "SQL was<br /><pre>" );
			// The SQL goes inside a pre block with angle brackets escaped, so the browser shows it
			// as text.
			String html = SqlUtil.replace( SqlUtil.replace( sql, "<", "&lt;", "" ), ">", "&gt;", "" );
			if ( "WML".equals( outputType ) ) {
				html = Strings.escapeNonAscii( html );
			}
			out.write( html );
			out.write( "</pre><br />" );
		}

		updated = ds.executeUpdate( sql );

		// Runs only after executeUpdate returns; if the UPDATE throws, storeProperties is skipped.
		storeProperties( ds, propertySet, keys, false );

		out.write( updated +" " +localize( "records in" ) +" <i>" +entityName +"</i> " +localize( "were updated" ) +"<br />" );
	}
}
