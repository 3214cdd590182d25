/*
 * Works out which optional features a database supports by running a probe query for each feature
 * and collecting the names of the enabled ones. getEnabledFeatures runs every check in a fixed
 * order against one session. Each check either adds its feature constant or logs a warning, so no
 * check throws. Most checks need only a queryable table, even an empty one, while page layout
 * needs at least one row. Full text search needs a configured index directory and a matching
 * record in the queries table.
 */
package com.solravio.core;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

public class FeatureChecker {
    private static LoggingHandle logger =
        com.solravio.logging.Logger.getHandle("com.solravio.enterprise.Features");

    public static final String SYSTEM_FEATURE="system";
    public static final String FEATURES_GROUP="FEATURES";

    public static final String CONTEXT_HELP          = "contextHelp";
    public static final String PAGE_LAYOUT           = "pageLayout";
    public static final String INTERFACE_COMMENTS    = "interfaceComments";
    public static final String COLUMN_SETTINGS       = "columnSettings";
    public static final String FULL_TEXT_SEARCH      = "fullTextSearch";
    public static final String VALIDATION            = "validation";
    public static final String LOGGING               = "logging";
    public static final String CACHING               = "caching";
    public static final String OPERATION_LOCK        = "operationLock";
    public static final String CATEGORY_ATTRIBUTES   = "categoryAttributes";

    /**
     * Tables probed for each feature; the names differ from the feature constants only for
     * operation logs and caching.
     */
    private static final String contextHelpName       = "contextHelp";    
    private static final String columnSettingsName    = "columnSettings";
    private static final String operationLogsName     = "operationLogs";
    private static final String pageLayoutName        = "pageLayout";
    private static final String interfaceCommentsName = "interfaceComments";
    private static final String cachedQueriesName     = "cachedQueries";

    /**
     * The LinkedHashSet keeps features in the order checked here. Of the feature constants,
     * VALIDATION, OPERATION_LOCK and CATEGORY_ATTRIBUTES are never added by these checks.
     */
    public static Set getEnabledFeatures(DatabaseSession connector) {
        Set result = new LinkedHashSet();
        checkContextHelp(connector, result);
        checkColumnSettings(connector, result);
        checkOperationLogs(connector, result);
        checkPageLayout(connector, result);
        checkInterfaceComments(connector, result);
        checkFullTextSearch(connector, result);
        checkCaching(connector, result);
        return result;
    }

    private static void checkContextHelp(DatabaseSession connector, Set result) {
        addFeatureIfQueryExists(connector, CONTEXT_HELP, contextHelpName, result);
    }

    private static void checkColumnSettings(DatabaseSession connector, Set result) {
        addFeatureIfQueryExists(connector, COLUMN_SETTINGS, columnSettingsName, result);
    }

    private static void checkOperationLogs(DatabaseSession connector, Set result) {
        addFeatureIfQueryExists(connector, LOGGING, operationLogsName, result);
    }

    /**
     * Default false: an empty pageLayout table leaves the feature off, so at least one row is
     * needed.
     */
    private static void checkPageLayout(DatabaseSession connector, Set result) {                
        addFeatureWithDefault(connector, PAGE_LAYOUT, pageLayoutName, result, false);
    }

    private static void checkInterfaceComments(DatabaseSession connector, Set result) {
        addFeatureIfQueryExists(connector, INTERFACE_COMMENTS, interfaceCommentsName, result);
    }

    private static void checkCaching(DatabaseSession connector, Set result) {
        addFeatureIfQueryExists(connector, CACHING, cachedQueriesName, result);
    }

    /**
     * A missing index directory is checked first and skips the query entirely. An empty result
     * means no iterator record exists and is logged as a warning, while an SQL error is logged as
     * an error; in both cases the feature is left out.
     */
    private static void checkFullTextSearch(DatabaseSession connector, Set result) {
        if(SqlUtil.getIndexDirectory(connector) == null) {
            Logger.warn(logger, "Full text search feature is unavailable: no index dir configured");
        } else {
            try {
                new QueryRecordAdapter(connector,
              "SELECT ID AS \"ID\" FROM queries WHERE query = 'com.solravio.search.SearchResultsIterator' ");
                result.add(FULL_TEXT_SEARCH);
            } catch (QueryRecordAdapter.NoRecordException e) {
                Logger.warn(logger, "Full text search feature is unavailable: no query iterator defined");
            } catch (SQLException e) {
                Logger.error(logger, "While checking for feature", e);
            }
        }
    }

    /**
     * Default true: the feature is on whenever the table can be queried, even when it holds no
     * rows.
     */
    private static void addFeatureIfQueryExists(DatabaseSession connector, String featureName,
                                         String tableName, Set result) {
        addFeatureWithDefault(connector, featureName, tableName, result, true);
    }

    /**
     * Probes with SELECT ID FROM the table. A returned row enables the feature, no rows
     * (NoRecordException) falls back to defaultValue, and an SQLException leaves it off. Example:
     * an existing but empty contextHelp table enables contextHelp, while an empty pageLayout table
     * does not.
     */
    private static void addFeatureWithDefault(
            DatabaseSession connector, String featureName,
            String tableName, Set result, boolean defaultValue) {
        boolean hasFeature = false;
        try {
            new QueryRecordAdapter(connector, "SELECT ID FROM " + tableName);
            hasFeature = true;
        } catch (QueryRecordAdapter.NoRecordException e) {
            hasFeature = defaultValue;
        } catch (SQLException e) {
        }
        if(hasFeature) {
            result.add(featureName);
        } else {
            Logger.warn(logger, featureName + " feature is unavailable");
        }
    }

}
