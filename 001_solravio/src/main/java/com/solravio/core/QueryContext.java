package com.solravio.core;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.query.RowIterator;
import com.solravio.web.html.TableRenderer;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * One view of a query page or fragment as its builders see it: the view's settings and labels,
 * its SQL run with paging, category, filters and sorting, the formatting of its cells, and the
 * URLs and operations of the page. Implemented by com.solravio.query.UrlMangler.
 */
public interface QueryContext {
    interface CategorySelector {
        boolean isEnabled();
    }

    BaseQueryView getQueryView();
    BaseQueryView getQueryDefinition();
    BaseQueryView getQuerySettings();
    Map getLabels();
    Map getMessages();
    UserContext getUserContext();
    String getPageName();
    String getBaseUrl();
    RequestParams getRequestParams();
    String makeUrl(String url);
    String rewriteUrl(String url);
    String getSessionParams();
    boolean isSearchable();
    boolean isFiltered();
    String getCurrentCategory();
    CategorySelector getCategorySelector();
    String describeAccess(boolean full);
    void writeHeader(Writer out) throws IOException;
    void writeFilters(RequestParams params, Writer out, String queryId) throws Exception;
    boolean writeFooterLinks(Writer out) throws IOException;
    OperationRecordReader readOperations(String[] types) throws SQLException;
    OperationRecordReader readMultiOperations(String[] types) throws SQLException;
    Map getOperationParams();
    boolean hasOperationParams();
    void setColumnDescriptors(PropertyDescriptor[] descriptors);
    void setRowLimit(int limit);
    void setRenderer(TableRenderer renderer);
    RowIterator createRoot(DatabaseSession session) throws Exception;
    void registerResultSet(ResultSet rs);
    ResultSet getResultSet();
    long getRowOffset();
    Object formatValue(Object value, FeatureDescriptor descriptor, DynamicPropertySet row);
    String formatText(String text, FeatureDescriptor descriptor);
    Object formatCell(DynamicPropertySet row, Object value, FeatureDescriptor descriptor);
    String wrapText(String text);
    String formatTotal(boolean isTotal, int span, String label);
}
