/*
 * Presents a JDBC ResultSetMetaData that passes calls to another instance except where a
 * per-column CachedColumnInfo override exists. Five methods consult the override map:
 * getColumnName, getColumnType, getColumnTypeName, isNullable and isReadOnly. The rest, including
 * getColumnLabel, report the delegate's values.
 */
package com.solravio.query;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

public class ResultSetMetaDataWrapper
implements ResultSetMetaData {
    
    /**
     * Keyed by Integer column index as passed to these methods and valued by
     * CachedQueryIterator.CachedColumnInfo; it must be non-null, since the overridable methods
     * call get on it for every column asked about.
     */
    Map columnOverrides;

    ResultSetMetaData delegate;

    ResultSetMetaDataWrapper( Map                 columnOverrides, 
                              ResultSetMetaData anotherDelegate ) {
        this.columnOverrides = columnOverrides;
        this.delegate = anotherDelegate;
    }

    /**
     * Methods without an override lookup forward the same index straight to the delegate, so its
     * exceptions and index rules apply unchanged.
     */
    public String getCatalogName(int i) throws SQLException {
        return delegate.getCatalogName( i );
    }
    
    public String getColumnClassName(int i) throws SQLException {
        return delegate.getColumnClassName( i );
    }
    
    public int getColumnCount() throws SQLException {
        return delegate.getColumnCount();
    }

    public int getColumnDisplaySize(int i) throws SQLException {
        return delegate.getColumnDisplaySize( i );
    }

    public String getColumnLabel(int i) throws SQLException {
        return delegate.getColumnLabel( i );
    }

    /**
     * An override replaces only the name; a column without one, for example index 3 when the map
     * holds just 1 and 2, falls through to the delegate.
     */
    public String getColumnName(int i) throws SQLException {
        CachedQueryIterator.CachedColumnInfo override = 
            (CachedQueryIterator.CachedColumnInfo)columnOverrides.get( new Integer(i) );

        return override != null ? override.columnName : delegate.getColumnName( i );
    }

    public int getColumnType(int i) throws SQLException {
        CachedQueryIterator.CachedColumnInfo override = 
            (CachedQueryIterator.CachedColumnInfo)columnOverrides.get( new Integer(i) );
        
        return override != null ? override.columnType : delegate.getColumnType( i );
    }

    public String getColumnTypeName(int i) throws SQLException {
        CachedQueryIterator.CachedColumnInfo override = 
            (CachedQueryIterator.CachedColumnInfo)columnOverrides.get( new Integer(i) );
        
        return override != null ? override.columnTypeName : delegate.getColumnTypeName( i );
    }

    public int getPrecision(int i) throws SQLException {
        return delegate.getPrecision( i );
    }

    public int getScale(int i) throws SQLException {
        return delegate.getScale( i );
    }

    public String getSchemaName(int i) throws SQLException {
        return delegate.getSchemaName( i );
    }

    public String getTableName(int i) throws SQLException {
        return delegate.getTableName( i );
    }

    public boolean isAutoIncrement(int i) throws SQLException {
        return delegate.isAutoIncrement( i );
    }

    public boolean isCaseSensitive(int i) throws SQLException {
        return delegate.isCaseSensitive( i );
    }

    public boolean isCurrency(int i) throws SQLException {
        return delegate.isCurrency( i );
    }

    public boolean isDefinitelyWritable(int i) throws SQLException {
        return delegate.isDefinitelyWritable( i );
    }

    /**
     * An override's boolean maps to columnNullable or columnNoNulls, so overridden columns never
     * report columnNullableUnknown.
     */
    public int isNullable(int i) throws SQLException {
        CachedQueryIterator.CachedColumnInfo override = 
            (CachedQueryIterator.CachedColumnInfo)columnOverrides.get( new Integer(i) );
        
        if( override == null ) {
            return delegate.isNullable( i );
        }

        return override.nullable ? 
            ResultSetMetaData.columnNullable : 
            ResultSetMetaData.columnNoNulls;
    }

    public boolean isReadOnly(int i) throws SQLException {
        CachedQueryIterator.CachedColumnInfo override = 
            (CachedQueryIterator.CachedColumnInfo)columnOverrides.get( new Integer(i) );
        
        return override != null ? override.readOnly : delegate.isReadOnly( i );
    }

    public boolean isSearchable(int i) throws SQLException {
        return delegate.isSearchable( i );
    }

    public boolean isSigned(int i) throws SQLException {
        return delegate.isSigned( i );
    }

    public boolean isWritable(int i) throws SQLException {
        return delegate.isWritable( i );
    }

    /**
     * isWrapperFor answers false for every interface, while unwrap returns this wrapper whatever
     * interface is asked for.
     */
    public boolean isWrapperFor(Class iface) throws SQLException { return false; }

    public Object unwrap(Class iface) throws SQLException { return this; }
}
