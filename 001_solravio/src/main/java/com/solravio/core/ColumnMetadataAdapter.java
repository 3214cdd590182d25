/*
 * Turns a column-metadata result set into dynamic properties, one per row, with all the work done
 * in the constructor. Each row's column name, SQL type code, type name and ordinal position go
 * onto a property as display name and attributes. The collected properties are then passed with
 * the session to PropertyHolder2.populateProperties.
 */
package com.solravio.core;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.JDBCRecordAdapter;

import java.beans.IntrospectionException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ColumnMetadataAdapter extends JDBCRecordAdapter {
    private boolean initialized = false;
    private ResultSet resultSet;
    private DatabaseSession connector;
    public boolean isInitialized() {
        return initialized;
    }

    public ColumnMetadataAdapter(DatabaseSession connector, ResultSet rs) {
        super();
        this.resultSet = rs;
        this.connector = connector;
        initialize();
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Reads the result set to its end, so it can only produce properties once. SQL and
     * introspection errors are rethrown unchecked with only their message. initialized becomes
     * true only after every row and the populate step have succeeded.
     */
    protected void initialize() {
        ResultSet rs = getResultSet();
        try {
            while(rs.next()) {
                int pos = rs.getInt("ORDINAL_POSITION");
                String name = rs.getString("COLUMN_NAME");

                String typeName = rs.getString("TYPE_NAME");

                // field type
                short type = rs.getShort("DATA_TYPE");

                DynamicProperty property =
                        makeProperty(rs, name, type, pos, true);
                property.setDisplayName(name);
                property.setAttribute("database-type", new Integer(type));
                property.setAttribute("database-type-name", typeName);
                property.setAttribute("database-column-index", new Integer(pos));

                // A NULLABLE value of 0 marks a column that allows no nulls; any other value,
                // including the unknown code, makes the property nullable.
                if(rs.getInt("NULLABLE") == 0) {
                    // notNull
                } else {
                    property.setCanBeNull(true);
                }
                addProperty(property);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IntrospectionException e) {
            throw new RuntimeException(e.getMessage());
        }

        PropertyHolder2.populateProperties(connector, properties, propHash);

        initialized = true;
    }
}
