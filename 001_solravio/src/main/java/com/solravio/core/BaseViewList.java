package com.solravio.core;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The queries (views) a user can open, by category. A dialect's selectCategory runs the list query
 * into resultSet; next() walks it and the getters read the current row's aliases.
 */
public abstract class BaseViewList {
    protected DatabaseSession session;
    protected UserContext user;
    /** context name, matched against contexts.name */
    protected String sourceId;
    /** platform, excluded through the notSupported column */
    protected String group;
    protected ResultSet resultSet;

    public BaseViewList() {
    }

    public BaseViewList(DatabaseSession session, UserContext user, String sourceId, String group) {
        this.session = session;
        this.user = user;
        this.sourceId = sourceId;
        this.group = group;
    }

    /**
     * Loads the views of one type (table, dictionary, metadata, default) or of one category ID.
     */
    public abstract void selectCategory(String category) throws SQLException;

    public boolean next() throws SQLException {
        if (resultSet == null) {
            return false;
        }
        if (resultSet.next()) {
            return true;
        }
        close();
        return false;
    }

    public void close() {
        session.closeResultSet(resultSet);
        resultSet = null;
    }

    /**
     * The current row's value of alias, or null where this list's query has no such alias.
     */
    public String getString(String alias) {
        try {
            return resultSet.getString(alias);
        } catch (SQLException e) {
            return null;
        }
    }

    public String getQueryId() {
        return getString("Id");
    }

    public String getTableName() {
        return getString("Table");
    }

    public String getDisplayName() {
        return getString("Entity");
    }

    public String getTitle() {
        return getString("viewName");
    }

    public String getDefaultTitle() {
        return getString("View");
    }
}
