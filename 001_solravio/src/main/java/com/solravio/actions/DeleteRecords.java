package com.solravio.actions;

import com.solravio.core.ActionBase;
import com.solravio.core.ActionOutput;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlDialect;
import com.solravio.core.SqlUtil;

import java.io.Writer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles record removals in a diligent manner, taking care
 * about the most foreign key restrictions.
 */
public class DeleteRecords extends ActionBase implements ActionOutput {

	public void execute( Writer out, DatabaseSession ds ) throws Exception {
		deleteRecords( out, ds, entityName, keys, keyName );
	}
	/**
	 * Deletes the given records together with the records that reference them.
	 * Only the records that are of types <code>genericCollection</code> or
	 * <code>collection</code> are considered as destination of the links.
	 */
	private void deleteRecords( Writer out, DatabaseSession ds, String entityName,
		String [] keys, String keyName ) throws Exception {

		if ( keys.length == 0 ) {
			if ( keys == this.keys ) {
				// this code is executed for the first time
				out.write( localize( "No records to delete were specified" ) +"!<br />\n" );
			}
			return;
		}

		// the strategy for removals is to remove
		// the links to collections before the items themselves
		// are removed.

		deleteCollectionLinks( out, ds, entityName, keys, keyName );
		deleteFromCollection( out, ds, entityName, keys, keyName );
		deleteGenericCollectionLinks( out, ds, entityName, keys );
	}

	/**
	 * Delete records from the mapping table.
	 */
	private void deleteCollectionLinks( Writer out, DatabaseSession ds, String entityName,
		String [] keys, String keyName ) throws Exception {

		String refsQuery;
		String itemList = SqlUtil.toInList( keys, SqlUtil.isNumericColumn( ds, entityName, keyName ) );

		refsQuery =

			  "SELECT DISTINCT tr.tableFrom AS \"tf\", tr.columnsFrom AS \"cf\" "
			+ "FROM table_refs tr, entities e "
			+ "";

		refsQuery +=
			  "WHERE e.name = tr.tableFrom "
			+ "AND e.type IN ( 'collection' ) "
			+ "";

		refsQuery += "AND tr.tableTo = '" +SqlUtil.escapeString( ds, entityName ) +"' "
			+ "AND tr.columnsTo = '" +SqlUtil.escapeString( ds, keyName ) +"'";

		deleteLinkedRows( out, ds, refsQuery, itemList );
	}

	private void deleteFromCollection( Writer writer, DatabaseSession dbs,
		String entityName, String[] keys, String keyName ) throws Exception {

		SqlDialect f = dbs.getDialect();
		String whereClause = "IN " +SqlUtil.toInList( keys, SqlUtil.isNumericColumn( dbs, entityName, keyName ) );
		String sql = "DELETE FROM " +f.quoteIdentifier( entityName ) +" WHERE " +f.quoteIdentifier( keyName ) +" " +whereClause;
		int removals = dbs.executeUpdate( sql );
		writer.write( removals +" records were deleted from the collection <i>" +entityName +"</i><br/>" );
	}

	/**
	 * If needed, deletes records from the mapping tables of a
	 * generic collection.
	 */
	private void deleteGenericCollectionLinks( Writer writer, DatabaseSession dbs,
		String entityName, String[] keys) throws Exception {

		QueryRecordAdapter qra = new QueryRecordAdapter( dbs,
			"select COUNT(*) AS \"CNT\" from entities where type='genericCollection' "
			+"and name='" +SqlUtil.escapeString( dbs, entityName ) +"'" );

		if ( 1 == qra.getInt( "CNT" ) ) {
			return;
		}

		String refsQuery;

		refsQuery =
			  "SELECT DISTINCT tr.tableFrom AS \"tf\", tr.columnsFrom AS \"cf\" "
			+ "FROM table_refs tr, entities e "
			+ "";

		refsQuery +=
			  "WHERE e.name = tr.tableFrom "
			+ "AND e.type = 'genericCollection' "
			+ "";

		refsQuery += "AND tr.columnsTo IS NULL";

		String[] keysWithEntity = new String [ keys.length ];
		for ( int i=0 ; i < keys.length ; i++ ) {
			keysWithEntity[i] = entityName +'.' +keys[i];
		}

		String itemList = SqlUtil.toInList( keysWithEntity, false );

		deleteLinkedRows( writer, dbs, refsQuery, itemList );
	}

	private void deleteLinkedRows( Writer out, DatabaseSession ds, String query,
		String itemList ) throws Exception {

		ResultSet rs = ds.executeQuery( query );

		List refs = new ArrayList();

		while ( rs.next() ) {
			refs.add( new String [] { rs.getString( "tf" ), rs.getString( "cf" ) } );
		}

		ds.closeResultSet( rs );

		int sz = refs.size();
		for ( int i=0 ; i < sz ; i++ ) {
			String [] names = (String[]) refs.get( i );
			deleteLinkedRecords( out, ds, names[0], names[1], itemList );
		}

	}

	private void deleteLinkedRecords( Writer out, DatabaseSession ds, String tableName,
		String columnName, String itemList ) throws Exception {

		QueryRecordAdapter qra;
		SqlDialect f = ds.getDialect();

		qra =
			new QueryRecordAdapter( ds, "select COUNT(*) AS \"CNT\" from entities where "
				+ "type IN ( 'collection','genericCollection') and name='" +SqlUtil.escapeString( ds, tableName ) +"'" );

		if (  1 == qra.getInt( "CNT" ) ) {

			String idColumn = SqlUtil.getPrimaryKey( ds, tableName );

			// We are inside one of the collections
			// that uses foreign keys instead of
			// mapping tables
			// This is an example ('OPTIONS' is the collection):
			// COUNTRIES.OPTIONS => OPTIONS.ID

			ResultSet rs = ds.executeQuery( " SELECT " +f.quoteIdentifier( idColumn ) +" AS \"ID\" "
				+ "FROM " +f.quoteIdentifier( tableName )
				+ " WHERE " +f.quoteIdentifier( columnName )
				+ " IN " +itemList );

			// build a list of primary keys that will be used in
			// the record delete

			List keys = new ArrayList();
			while ( rs.next() ) {
				keys.add( rs.getString( "ID" ) );
			}

			ds.closeResultSet( rs );

			deleteRecords( out, ds, tableName, (String[]) keys.toArray( new String[keys.size()] ), idColumn );
			return;
		}

		// We seem to be dealing with a common mapping table

		String deleteSql =
			  "DELETE "
			+ "FROM " +f.quoteIdentifier( tableName ) +" "
			+ " WHERE " +f.quoteIdentifier( columnName )
			+ " IN " +itemList;

		int removals = ds.executeUpdate( deleteSql );
		if ( removals > 0 ) {
			out.write( removals +" records were deleted from the collection <i>" +tableName +"</i><br />" );
		}
	}
}
