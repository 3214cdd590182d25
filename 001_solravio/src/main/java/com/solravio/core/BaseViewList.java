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
    protected String context;
    /** platform, excluded through the notSupported column */
    protected String platform;
    protected ResultSet resultSet;

    public BaseViewList() {
    }

    public BaseViewList(DatabaseSession session, UserContext user, String context, String platform) {
        this.session = session;
        this.user = user;
        this.context = context;
        this.platform = platform;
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

    // members for the menu: the views-list aliases under the names AbstractMenuFormatter reads

    public String getViewName() { return getQueryId(); }
    public String getSchemaName() { return getTableName(); }
    public String getOwnerName() { return getDefaultTitle(); }
    public String getBlobId() { return getString("entityIconID"); }
    public String getIconName() { return getString("viewIconID"); }
    public String getViewUrl() { return getStaticLink(); }
    public String getStaticLink() { return getString("staticLink"); }
    public String getCssClass() { return getParamOperationId(); }
    public String getParamOperationId() { return getString("paramOpId"); }
    public String getDescription() { return getInsertOperationId(); }
    public String getInsertOperationId() { return getString("insertOpId"); }
    public String getSortKey() { return getInsertOperationName(); }
    public String getInsertOperationName() { return getString("insertOpName"); }
    public String getCaption() { return getRootCategoryId(); }
    public String getRootCategoryId() { return getString("startCategory"); }
    public String getTypeName() { return getString("searchOpId"); }
    public String getTooltip() { return getString("shortDescription"); }
    public String getUrl() { return getString("newDataCheckQuery"); }
    public boolean getEnabled() { return "yes".equals(getString("isSecure")); }
    public boolean getLeaf() { return "yes".equals(getString("isSlow")); }
    public boolean getExpanded() { return "yes".equals(getString("isCacheable")); }
    public boolean getSelected() { return "yes".equals(getString("isReplicated")); }

    /** the href of the view: its static link, else its query page */
    public String getLink() { return getStaticLink() != null ? getStaticLink() : "q?_q_=" + getQueryId(); }
}
