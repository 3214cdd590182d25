/*
 * Renders one query result as an HTML fragment: an optional title bar, operation buttons, a filter
 * area, the data table, a select-all and footer area, and a script that registers the operations
 * in the browser. render fixes the order of the work. buildOperations fills headerBuffer,
 * operationsBuffer and operationScript and sets flags such as showRecordLinks and
 * hasMultiOperations. writeDataView then reads those flags and sets checkAllEnabled, hasFooter and
 * footnote, which the closing sections read in turn. The inner ResultBeautifier wraps the chosen
 * TableRenderer and reads this shared state to add the header buffer, row checkboxes, edit links
 * and selection links while the table is generated.
 */
package com.solravio.query;

import com.solravio.core.BaseQueryView;
import com.solravio.core.ConditionalOperation;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Operation;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.PropertyHolder2;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.cache.BeautifierCache;
import com.solravio.core.cache.BeautifierCacheHolder;
import com.solravio.columnsettings.ColumnSettingsManager;
import com.solravio.core.jsp.ContextHelpServlet;
import com.solravio.core.jsp.PageCustomizer;
import com.solravio.replication.ReplicationFactory;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.model.ComponentModel;
import com.solravio.web.html.DelegatingFormatter;
import com.solravio.web.html.HtmlTableBeautifier;
import com.solravio.web.html.HtmlTabularPropertyInspector;
import com.solravio.web.html.TableRenderer;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class TabularFragmentBuilder extends FragmentBuilderBase
{
    /**
     * Logger handle shared by every static and instance method here, including the loadStyleSheet
     * and logError helpers.
     */
    private static LoggingHandle LOG2 = Logger.getHandle( "com.solravio.enterprise.query.TabularFragmentBuilder" );
    /**
     * Operation types passed to readOperations and readMultiOperations; the button loop treats
     * only "JavaScript" as a client-side script run from onClick.
     */
    public static String[] OPERATION_TYPES = { "SQL", "Java", "JavaScript/server", "Java and .Net", "JavaScript" };

    /**
     * When set, the title bar is left out, a "Clear Selection" button is added and the first
     * column's cells become storeSelection links; it is also posted back as the _svar_ hidden
     * field.
     */
    protected String svarName;
    /**
     * Compared with "true" in generateCellValue: when equal, the stored selection id is prefixed
     * with the table name, as in "orders.15".
     */
    protected String svarIsGeneric;
    /**
     * Set in render before any section is written; when true, search operations and the quick
     * filter are left out and the check-all box is not offered.
     */
    boolean searchActive;
    /**
     * Prefixed to every icon path so that non-HTML platforms, which get "../", reach the be-icons
     * folder one level up.
     */
    protected String pathPrefix = "";

    /**
     * Markup written before the table: builder header, hidden fields, operation buttons and the
     * disabled-operations table; ResultBeautifier.generateForeword prepends it to the table.
     */
    protected StringWriter headerBuffer;
    /**
     * JavaScript statements that fill arrOperations, one per registered operation;
     * writeOperationScript emits them after the form.
     */
    protected StringWriter operationScript;
    /**
     * Buttons for operations that need no selected records, shown in the footer paragraph by
     * writeSelectAllSection.
     */
    protected StringWriter operationsBuffer;
    /**
     * Reader left in place after buildOperations; writeDataView later uses its edit id and
     * requiresRecordSet(), so it stays null when the view type skips the operations block.
     */
    protected OperationRecordReader operationIterator;

    protected boolean hasMultiOperations;
    protected boolean hasFilterOperations;
    /**
     * Counts only the first operation loop, because it is computed before the multi-record
     * operations are read.
     */
    protected boolean noVisibleOperations;
    protected boolean showRecordLinks = true; // false when at least one record operation is disabled

    /**
     * Result set of the current view, closed in writeDataView's finally block; ResultBeautifier
     * checks it for null to choose plain row numbers and to skip selection links.
     */
    protected ResultSet resultSet;
    /**
     * Set from the outcome of reader.generate; when true, writeSelectAllSection adds the footer
     * buttons and the empty-result message.
     */
    protected boolean hasFooter;
    /**
     * Base link for editing a record, or null when no edit operation applies or the edit operation
     * is disabled; generateRowStart appends the record's _rec_ parameter.
     */
    protected String operationUrl;

    protected boolean hasSelectionOperations;
    /**
     * Set to true at the start of writeDataView and turned off there for views that cannot select
     * records; gates the check-all box and the extra line break in the notice section.
     */
    protected boolean checkAllEnabled;
    /**
     * Ids of records already selected in the request; generateRowStart pre-checks checkboxes whose
     * uid matches one of them.
     */
    protected String[] selectedRecordIds;
    /**
     * Translated empty-result message; it replaces the view's own message when set.
     */
    protected String footnote;
    /**
     * Column settings loaded in writeDataView; null means the default component model is used
     * without column settings.
     */
    protected PropertyDescriptor[] columnDescriptors;
    protected boolean showTiming = true;
    /**
     * Root iterator handed to the property inspector; reset to null at the start of each
     * writeDataView call.
     */
    private RowIterator exploredRoot = null;

    /**
     * Passes the request context to the base class, keeps the selection variable settings and then
     * picks the icon path prefix from the platform, which the base constructor must have set.
     */
    TabularFragmentBuilder(
        HttpServletRequest request, HttpServletResponse response, HttpSession session, PageContext tagContext,
        ServletContext servletContext, PageCustomizer callback, String pageName, String contextPrefix,
        String platform, RequestParams requestParams, String svarName, String svarIsGeneric,
        String styleQueryId, String fragmentKey )
        throws Exception
    {
        super(
            request, response, session, tagContext, servletContext, callback, pageName, contextPrefix,
            platform, requestParams, styleQueryId, fragmentKey );
        this.svarName = svarName;
        this.svarIsGeneric = svarIsGeneric;
        initPathPrefix();
    }

    /**
     * Only the exact platform string "HTML" keeps the empty prefix; any other value, such as
     * "WML", gets "../".
     */
    private void initPathPrefix() {
        if ( !platform.equals( "HTML" ) ) {
            pathPrefix = "../";
        }
    }

    /**
     * Writes the whole fragment in a fixed order: buildOperations must run before
     * writeFilterSection and writeDataView, because the data view uses the operation reader and
     * the header buffer, and writeDataView must run before the notice and select-all sections,
     * which read the flags it sets.
     */
    public void render( ServletContext sctx, HttpServletRequest req, HttpServletResponse resp, HttpSession sess, Writer writer )
            throws Exception
    {
        String layerName;
        String cssID = null;

        // Check if I view layout for the table
        if ( SqlUtil.hasTable(connection, "pageLayout" ) ) {
            // The query id is concatenated into the SQL text; only the first row's cssID is used.
            String cssIDRetrieveSQL = "SELECT cssID FROM pageLayout WHERE queryID=" + settings.getFetchedQueryId();
            ResultSet cssIDRegion = null;
            try {
                cssIDRegion = connection.executeQuery( cssIDRetrieveSQL );
                if  ( cssIDRegion.next() ) {
                    cssID = cssIDRegion.getString( 1 );
                }
            } catch( SQLException e ) {
                // ignore
            } finally {
                // Runs on both paths, so the result set is closed whether the lookup succeeded or
                // not.
                connection.closeResultSet( cssIDRegion );
            }
        }

        // An empty cssID counts as no layout, so no empty class attribute is written.
        if ( cssID != null && !"".equals( cssID ) ){

            // The container id is "dc" plus the style query id, for example "dc42", so several
            // fragments on one page keep distinct ids.
            if ( styleQueryId != null )
                writer.write("<div id=\"dc" + styleQueryId + "\" class=\"" + cssID + "\">" + "\r\n" );
            else
                writer.write("<div id=\"dc\" class=\"" + cssID + "\">" + "\r\n" );

        } else {

            if ( styleQueryId != null )
                writer.write("<div id=\"dc" + styleQueryId + "\" >" + "\r\n" );
            else
                writer.write("<div id=\"dc\">" + "\r\n" );
        }
        // Reads as (primary key set and no _search_ setting) or (configured beautifier equals the
        // PropertyTableFormatter class name); the class is looked up once and then cached in
        // recordClass.
        searchActive = parentFragment.getSetting( settings.getPrimaryKeyColumn() ) != null &&
            parentFragment.getSetting( "_search_" ) == null ||
                ( recordClass == null ? ( recordClass = classForName("com.solravio.web.html.PropertyTableFormatter") ) : recordClass ).
                getName().equals( settings.getBeautifier() );

        // The form is named rForm plus the same suffix, which the generated script uses to find it
        // again in document.forms.
        writer.write( "<form method=\"POST\" " );
        if ( charset != null )
            writer.write("accept-charset=\"" + charset + ",US-ASCII\"");
        String formSuffix = styleQueryId == null ? "" : styleQueryId;
        // Guests post to "no" and other users post to "o".
        writer.write(" id=\"rForm" + formSuffix + "\" name=\"rForm" + formSuffix + "\" action=\"" +
                         (getUserContext().isGuest() ? "n" : "") + "o\">"
                         + "\r\n" );
        // layer1 holds the header, operations, filters and table, and layer6 holds the notices and
        // select-all box; both take the style query suffix, as in "layer1_42".
        layerName = styleQueryId == null ? "layer1" : ( "layer1_" + styleQueryId );
        writer.write("<div id=\"" + layerName + "\">" + "\r\n" );
        writeSlowNoticeStart(writer, sctx);
        writeViewHeader( writer, settings );
        callback.writeHeader( writer );
        buildOperations( settings );
        writeHeaderExtras( writer );
        writeFilterSection( parentFragment, writer );
        writeDataView( settings, writer );
        writer.write("</div><!--" + layerName + "-->" + "\r\n" );
        layerName = styleQueryId == null ? "layer6" : ("layer6_" + styleQueryId);
        writer.write("<div id=\"" + layerName + "\">" + "\r\n" );
        writeNoticeSection( writer );
        writeSelectAllSection( settings, writer );
        writer.write("</div><!--" + layerName + "-->" + "\r\n" );
        writer.write("</form>" + "\r\n" );
        writeOperationScript( writer, settings );
        writeSlowNoticeEnd( writer );
        writer.write("</div>" + "\r\n" );
    }

    /**
     * Empty hook called between the operations and the filter section; subclasses can override it
     * to add markup there.
     */
    protected void writeHeaderExtras( Writer writer )
    {}

    /**
     * builder.writeFooterLinks reports whether it wrote anything; the line break is added only
     * when it did not and the check-all box will be shown.
     */
    protected void writeNoticeSection( Writer writer )
            throws IOException
    {
        boolean hadFooter = builder.writeFooterLinks( writer );
        if ( checkAllEnabled && hasMultiOperations && !searchActive && !noVisibleOperations && !hadFooter )
            writer.write("<br />");
    }

    /**
     * Any failure while writing the quick filter is logged with the view name and swallowed, so
     * the rest of the page still renders.
     */
    protected void writeFilterSection( RequestParams requestParams, Writer writer )
    {
        try {
            if ( !searchActive && settings.hasQuickFilter() )
                builder.writeFilters( requestParams, writer, settings.getFetchedQueryId() );
        } catch( Exception e ) {
            Logger.error( LOG2, "Error occured while generating filtering for query Id = " + settings.getViewName(), e );
        }
    }

    /**
     * Writes an HTML comment naming the table and the detail context (the _qn_ setting, or else
     * the view name), then the title bar with icon links only when no selection variable is
     * active.
     */
    protected void writeViewHeader( Writer writer, BaseQueryView settings )
            throws Exception
    {
        String detailContext = parentFragment.getSetting( "_qn_" );
        if ( detailContext == null )
            detailContext = settings.getViewName();
        writer.write( "<!-- TopContext = " + settings.getTableName() + "; DetailContext = " + SqlUtil.safeName( detailContext ) + " -->\r\n" );
        if ( svarName == null ) {
            String hideMenu = SqlUtil.translate( labels, "Hide menu" );
            String showMenu = SqlUtil.translate( labels, "Show menu" );

            writer.write( "<table id=\"queryTitleContainer\" width=\"100%\" height=\"10\">\r\n" );
            writer.write( "  <tr valign=top>\r\n" );

            // Both arrows are written and the "show" arrow starts hidden; the hideLeftFrame and
            // showLeftFrame scripts switch between them.
            writer.write( "    <td>" +
                          "<img id=\"leftFrame-hide\" src=\"" + pathPrefix + "be-icons/left.gif\"  alt=\"" + hideMenu
                          + "\" width=\"16\" height=\"16\" onclick=\"hideLeftFrame()\">" );


            writer.write( "<img id=\"leftFrame-show\" src=\"" + pathPrefix + "be-icons/right.gif\" alt=\"" + showMenu
                          + "\" width=\"16\" height=\"16\" onclick=\"showLeftFrame()\" style=\"display:none\"></td>\r\n" );

            writer.write( "    <td><h2 class=\"queryTitle\" id=\"queryTitle\">" + buildViewTitle( writer, settings ) + "</h2></td>" + "\r\n" );
            writer.write( "    <td align=\"right\">" );
            // Reused below as part of the contextHelp div id, for example "contextHelpqueryId=12".
            String helpURL = "queryId=" + settings.getFetchedQueryId();
            if ( ContextHelpServlet.hasQueryHelp( userContext.getLocale(),
                                                  connection, settings.getFetchedQueryId() ) ) {
                writer.write("<a " );
                writer.write(" title=\"" + SqlUtil.translate( labels, "Click to view help" ) );
                writer.write( "\" href='#' onMouseDown='requestHelp(\"" + helpURL + "\");'>" );
                writer.write( "<img src=\"" + pathPrefix + "be-icons/contexthelp.gif\" border=\"0\"></a>" );
                writer.write( "&nbsp;" );
            }


            // The settings icon, and the feedback and column icons nested inside it, appear only
            // when the querySettings operation exists for this user and the view is not over the
            // columnSettings table itself.
            if ( SqlUtil.findOperation( connection, getUserContext(),
                                       "querySettings", null, null, settings.getQuerySettingsOperationId() ) != null &&
                 !settings.getTableName().equals( "columnSettings" ) ) {
                // Example with operation id 3, record id 9 and query 12:
                // "o?_t_=querySettings&_op_3=&_rec_9=1&_q_=12&queryID=12&user_name=" followed by
                // the user name, then passed through rewriteUrl.
                String suffix = "o?_t_=querySettings" + "&_op_" + settings.getQuerySettingsOperationId() + "=";
                suffix += "&_rec_" + settings.getQuerySettingsRecId() + "=1";
                suffix += "&_q_=" + settings.getFetchedQueryId();
                suffix += "&queryID=" + settings.getFetchedQueryId();
                suffix += "&user_name=" + getUserContext().getUserName();

                writer.write( "<a id=\"viewOptionsLink" );
                writer.write( "\" title=\"" + SqlUtil.translate( labels, "Click to change display options for this view" ) );
                writer.write( "\" href=\"" + builder.rewriteUrl( suffix ) + "\">" );
                writer.write( "<img src=\"" + pathPrefix + "be-icons/settings.gif\" border=\"0\"></a>" );
                writer.write( "&nbsp;" );

                if ( SqlUtil.hasTable( connection, "interfaceComments" ) ) {
                    suffix = "o?_t_=interfaceComments&_op_" + settings.getInterfaceCommentsOperationId() + "=";
                    suffix += "&pageType=query";
                    suffix += "&table_name=" + settings.getTableName();
                    suffix += "&name=" + settings.getViewName();
                    suffix += "&user_name=" + getUserContext().getUserName();

                    writer.write( "<a id=\"interfaceCommentsLink" );
                    writer.write( "\" title=\"" + SqlUtil.translate( labels, "Feedback" ) );
                    writer.write( "\" href=\"" + builder.rewriteUrl( suffix ) + "\">" );
                    writer.write( "<img src=\"" + pathPrefix + "be-icons/feedback.gif\" border=\"0\"></a>" );
                    writer.write( "&nbsp;" );
                }

                // Column options are offered for one-dimensional views, or views whose dimension
                // is unknown, except the view named "Table definition".
                if ( SqlUtil.hasTable( connection, "columnSettings" ) &&
                    ( settings.isOneDimensional() || settings.isOneDimensionalUnknown() ) &&
                    !"Table definition".equals( settings.getViewName() ) ) {
                    // Built in the same way as the link below; the second one differs only by
                    // _cs_type_=report, and both target the detailsFrame frame.
                    suffix = "frameWithColSettings?_t_=columnSettings&_op_" + settings.getColumnSettingsOperationId() + "=";
                    suffix += "&";
                    suffix += "_rec_" + settings.getQuerySettingsRecId() + "=1";
                    suffix += "&";
                    suffix += "_cs_t_" + "=" + settings.getTableName();
                    suffix += "&";
                    suffix += "_cs_qn_" + "=" + settings.getViewName();
                    suffix += "&";
                    suffix += "_cs_q_" + "=" + settings.getFetchedQueryId();
                    suffix += "&";
                    suffix += "_cs_user_" + "=" + getUserContext().getUserName();
                    suffix += "&" + builder.getSessionParams();

                    writer.write( "<a target=\"detailsFrame\" id=\"columnOptionsLink" );
                    writer.write( "\" title=\"" + SqlUtil.translate( labels, "Click to change table column options for this view" ) );
                    writer.write( "\" href=\"" + builder.rewriteUrl( suffix ) + "\">" );
                    writer.write( "<img src=\"" + pathPrefix + "be-icons/table.gif\" border=\"0\"></a>" );
                    writer.write( "&nbsp;" );

                    //Giving option to select report type columns.
                    suffix = "frameWithColSettings?_t_=columnSettings&_op_" + settings.getColumnSettingsOperationId() + "=";
                    suffix += "&";
                    suffix += "_rec_" + settings.getQuerySettingsRecId() + "=1";
                    suffix += "&";
                    suffix += "_cs_t_" + "=" + settings.getTableName();
                    suffix += "&";
                    suffix += "_cs_qn_" + "=" + settings.getViewName();
                    suffix += "&";
                    suffix += "_cs_q_" + "=" + settings.getFetchedQueryId();
                    suffix += "&";
                    suffix += "_cs_user_" + "=" + getUserContext().getUserName();
                    suffix += "&";
                    suffix += "_cs_type_" + "=" + "report";
                    suffix += "&" + builder.getSessionParams();

                    writer.write( "<a target=\"detailsFrame\" id=\"columnOptionsLink" );
                    writer.write( "\" title=\"" + SqlUtil.translate( labels, "Click to customize report" ) );
                    writer.write( "\" href=\"" + builder.rewriteUrl( suffix ) + "\">" );
                    writer.write( "<img src=\"" + pathPrefix + "be-icons/report_settings.gif\" border=\"0\"></a>" );
                    writer.write( "&nbsp;" );
                }
            }
            writer.write("</td>\r\n" );
            writer.write("  </tr>\r\n" );
            writer.write("</table>\r\n" );

            // The help div is written empty with the even-row background colour and is filled
            // later by requestHelp.
            if( SqlUtil.hasTable(connection, "contextHelp" ) ){
                writer.write("<div class=\"contextHelp\" id=\"contextHelp" + helpURL + "\" style=\"background: #" + colorScheme.getString("evenRows") + "\"></div>" + "\r\n" );
            }
        }
    }

    /**
     * Builds the title as "Entity: Name for X" or just "Name for X" when the display name equals
     * the entity name; unnamed views show the name in italics, and the writer argument is not
     * used.
     */
    protected String buildViewTitle( Writer writer, BaseQueryView settings )
            throws Exception, SQLException
    {
        // Header
        String detailsTitle = settings.getViewDisplayName();
        // Example: entity "Orders", display name "Open orders", named view and an empty access
        // description give "Orders: Open orders " with a trailing space.
        boolean isDefaultTitle = settings.getEntityName().equals( detailsTitle );

        // Empty access descriptions become "", and others become the translated "for" plus the
        // description.
        String savedTitle = builder.describeAccess( !getUserContext().isGuest() );
        if ( SqlUtil.isEmpty( savedTitle ) )
            savedTitle = "";
        else savedTitle = SqlUtil.translate( labels, "for" ) + " " + savedTitle;

        String headerText = null;
        if ( isDefaultTitle )
            headerText = (settings.isNamed() ? detailsTitle : "<i>" + detailsTitle + "</i>") + " " + savedTitle;
        else headerText = settings.getEntityName() + ": " +
            (settings.isNamed() ? detailsTitle : "<i>" + detailsTitle + "</i>") + " " + savedTitle;

        return headerText;
    }

    /**
     * Fills the three buffers for one render and sets the operation flags; pageKey is reset first
     * so the print URL built by writeHiddenInput contains only this render's hidden fields.
     */
    protected void buildOperations( BaseQueryView detailsSettings ) throws IOException, SQLException, Exception
    {
        headerBuffer = new StringWriter();
        operationScript = new StringWriter();
        operationsBuffer = new StringWriter();

        pageKey = null;
        writeHiddenParams( headerBuffer, detailsSettings );

        operationScript = new StringWriter();
        operationsBuffer = new StringWriter();

        StringWriter tempBuffer = new StringWriter();
        // The builder header goes first in headerBuffer ahead of the hidden fields; it is copied
        // into the footer buffer only when category selection is on.
        builder.writeHeader( tempBuffer );

        if ( builder.getCategorySelector().isEnabled() )
            operationsBuffer.write( tempBuffer.toString() );
        String originalBuffer = headerBuffer.toString();
        // Clearing and rewriting puts the builder header in front of the hidden fields written a
        // moment ago.
        headerBuffer.getBuffer().setLength( 0 );
        headerBuffer.write( tempBuffer.toString() );
        headerBuffer.write( originalBuffer );
        operationsBuffer.write( originalBuffer );

        // Keyed by operation name, so a second disabled operation with the same name replaces the
        // first reason; Hashtable iteration order is not the order of insertion.
        Hashtable disabledOperations = new Hashtable();

        // Operations are listed only for named, dimension-unknown or custom views; other views get
        // at most the disabled-operations table.
        if ( detailsSettings.isNamed() || detailsSettings.isOneDimensionalUnknown() || detailsSettings.isCustom() ) {
            if ( svarName != null ) {
                headerBuffer.write("<input class=\"");
                headerBuffer.write("operationButton");
                headerBuffer.write("\" type=\"submit\" value=\"");
                headerBuffer.write(SqlUtil.translate(labels, "Clear Selection"));
                headerBuffer.write("\" onClick=\"clearSelection(); return false;\">");
            }

            operationIterator = builder.readOperations( OPERATION_TYPES );

            int visibleCount = 0;
            while ( operationIterator.next() ) {
                StringBuffer button = new StringBuffer();
                String opName = operationIterator.getName();

                boolean enabled = true;

                // Only operations marked as enablers are instantiated to ask whether they are
                // enabled, which costs a createOperation call for each of them.
                if( operationIterator.isEnablerOp() ) {
                    UserContext uc = getUserContext();
                    Operation op = SqlUtil.createOperation( connection, operationIterator.getId(), uc, null,
                           "HTML", builder.getQuerySettings().getEntityName(),
                            new String[]{ }, builder.getQuerySettings().getViewName(), builder.getCurrentCategory() );
                    if( op instanceof ConditionalOperation &&
                        !( (ConditionalOperation) op ).isEnabled( connection, builder.getOperationParams() ) ) {
                        String reason = ( (ConditionalOperation) op ).getDisabledReason();
                        // A disabled but visible operation is still drawn and registered with a
                        // disabled flag; an invisible one is logged and skipped with continue, so
                        // it has no button, no script entry and no footer button.
                        if( ( (ConditionalOperation) op ).isVisible( connection, builder.getOperationParams() ) ) {
                            disabledOperations.put( operationIterator.getName(), reason );
                            enabled = false;
                            String id = operationIterator.getId();
                            // When the disabled operation is the record edit operation, per-record
                            // edit links are turned off for the whole table through
                            // showRecordLinks.
                            if( id.equals( operationIterator.getEditId() ) ) {
                                //  If operation exists and it is disabled - do not display actions column
                                showRecordLinks = false;
                            }
                        } else {
                            loadStyleSheet( "Operation not displayed:" + op.getName() +
                                            ",(" + op.getClass() + ")." + "Reason:" + reason );
                            continue;
                        }
                    }
                }
                String opID = "_op_" + operationIterator.getId();
                button.append( "<input id=\"" + opID + "\" class=\"" + "operationButton" +
                               "\" type=\"submit\" value=\"" + opName + "\"" );
                button.append( " name=\"" + opID + "\"" );

                boolean skip = false;
                // JavaScript operations run their code directly, with newlines turned into spaces
                // so the attribute stays on one line, and get no arrOperations entry.
                if ( "JavaScript".equals( operationIterator.getType() ) ) {
                    button.append( " onClick=\"" + operationIterator.getCode().replace( '\n', ' ' ) + "; return false;\"" );
                }
                else if ( operationIterator.getRequiredRecordSetSize() > 0 && !detailsSettings.isOneDimensional() && !detailsSettings.isCustom() ) {
                    skip = true;
                }
                else if ( searchActive && (operationIterator.isHttpSearchOp() || operationIterator.isHttpSearchClassOp()) ) {
                    skip = true;
                }
                else {
                    // Delete, remove and confirm operations are registered with the confirm flag
                    // set to true.
                    boolean isConfirm = operationIterator.isDeletable() || operationIterator.isRemovableOp() || operationIterator.isConfirm();

                    if( enabled ) {
                        // A single operation needing more than one record is enough to offer the
                        // check-all box later.
                        if ( operationIterator.getRequiredRecordSetSize() > 1 )
                            hasMultiOperations = true;
                        // The script entry holds id, required record count, name, confirm flag and
                        // secure flag; disabled operations get a sixth argument, true, and no
                        // preprocessOperation handler.
                        operationScript.write("arrOperations[operationsNo++] = new operation(\"" + opID + "\", \"" +
                                              operationIterator.getRequiredRecordSetSize() + "\", \"" + opName + "\", " + (isConfirm ? "true" : "false") + ", "  + (operationIterator.isSecure() ? "true" : "false") + " ); \n");
                        button.append( " onClick=\"return preprocessOperation( this );\"" );
                    } else {
                        operationScript.write("arrOperations[operationsNo++] = new operation(\"" + opID + "\", \"" +
                                              operationIterator.getRequiredRecordSetSize() + "\", \"" + opName + "\", " + (isConfirm ? "true" : "false") + ", "  + (operationIterator.isSecure() ? "true" : "false") + ", true ); \n");
                    }

                }
                button.append( ">" );
                // Skipped buttons are still built, so the footer check below can use them.
                if ( !skip ) {
                    headerBuffer.write( button.toString() );
                    visibleCount ++;
                }
                // Parsed as size 0, or (size -1 and a filtered view and a search operation); such
                // buttons are repeated in the footer area.
                if ( operationIterator.getRequiredRecordSetSize() == 0 || operationIterator.getRequiredRecordSetSize() == -1 && builder.isFiltered() && (operationIterator.isHttpSearchOp() || operationIterator.isHttpSearchClassOp()) ) {
                    operationsBuffer.write( button.toString() );
                }
            }

            // Later sections use this to decide whether to show the check-all box.
            noVisibleOperations = visibleCount == 0;

            // Multi-record operations are read only for one-dimensional views and follow the same
            // enable and visibility rules as above, except that the edit-link check is not made.
            if ( detailsSettings.isOneDimensional() ) {
                OperationRecordReader multiOpIterator;
                multiOpIterator = builder.readMultiOperations( OPERATION_TYPES );
                while ( multiOpIterator.next() ) {
                    StringBuffer button = new StringBuffer();
                    String opName = multiOpIterator.getName();
                    boolean enabled = true;
                    if ( multiOpIterator.isEnablerOp() ) {
                        UserContext uc = getUserContext();
                        Operation op =
                                SqlUtil.createOperation( connection, multiOpIterator.getId(), uc, null,
                                                         "HTML", builder.getQuerySettings().getEntityName(),
                                                         new String[]{  }, builder.getQuerySettings().getViewName(), builder.getCurrentCategory() );
                        if ( op instanceof ConditionalOperation &&
                             !( (ConditionalOperation) op ).isEnabled( connection, builder.getOperationParams() ) ) {
                            String reason = ( (ConditionalOperation) op ).getDisabledReason();
                            if( ( (ConditionalOperation) op ).isVisible( connection, builder.getOperationParams() ) ) {
                                disabledOperations.put( multiOpIterator.getName(), reason );
                                enabled = false;
                            }
                            else {
                                loadStyleSheet( "Operation not displayed:" + op.getName() +
                                                ",(" + op.getClass() + ")." + "Reason:" + reason );
                                continue;
                            }
                        }
                    }
                    String opID = "_op_" + multiOpIterator.getId();
                    button.append( "<input id=\"" + opID + "\" class=\"" + "operationButton" + "\" type=\"submit\" value=\"" + opName + "\"" );
                    button.append( " name=\"" + opID + "\"" );
                    boolean skip = false;
                    if ( multiOpIterator.isHttpSearchOp() || multiOpIterator.isHttpSearchClassOp() ) {
                        skip = true;
                    }
                    // Insert and insert-copy operations are registered as needing 2 records, and
                    // all others as needing 1.
                    int reqRecordSetSize = 1;
                    if ( multiOpIterator.isInsertable() || multiOpIterator.isInsertCopyable() )
                        reqRecordSetSize = 2;
                    boolean isConfirm = multiOpIterator.isDeletable() || multiOpIterator.isRemovableOp() || multiOpIterator.isConfirm();

                    if( enabled ) {
                        operationScript.write( "arrOperations[operationsNo++] = new operation(\"" + opID + "\", \"" +
                                               reqRecordSetSize + "\", \"" + opName + "\", " + (isConfirm ? "true" : "false") + ", "
                                               + ( multiOpIterator.isSecure() ? "true" : "false" )
                                               + " ); \n" );
                        button.append( " onClick=\"return preprocessOperation( this );\"" );
                    } else {

                        operationScript.write( "arrOperations[operationsNo++] = new operation(\"" + opID + "\", \"" +
                                               reqRecordSetSize + "\", \"" + opName + "\", " + (isConfirm ? "true" : "false") + ", "
                                               + ( multiOpIterator.isSecure() ? "true" : "false" )
                                               + ", true ); \n" );
                    }
                    button.append( ">" );
                    if ( !skip ) {
                        headerBuffer.write( button.toString() );
                        visibleCount ++;
                    }
                    // Any multi-record operation that passes the visibility check sets both flags,
                    // even when its button is hidden as a search operation.
                    hasFilterOperations = true;
                    hasMultiOperations = true;
                }
            }
            // Two line breaks separate the buttons from the table, but only when at least one
            // button was written.
            if ( visibleCount != 0 )
                headerBuffer.write("\n<br /><br />\n");
        }
        // Each disabled operation appears as a row with its name in bold and its reason in
        // italics.
        if( !disabledOperations.isEmpty() ) {
            headerBuffer.write( "<p class=\"disabledStatus\">" );
            headerBuffer.write( "<table border=\"0\">" );
            for( Iterator itr = disabledOperations.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry entry = (Map.Entry) itr.next();
                headerBuffer.write( "<tr><td>Operation <b>" );
                headerBuffer.write( entry.getKey().toString() );
                headerBuffer.write( "</b> is disabled. Reason: </td><td>" );
                headerBuffer.write( "<i>" + entry.getValue() + "</i>" );
                headerBuffer.write( "</td></tr>" );
            }
            headerBuffer.write( "</table>" );
            headerBuffer.write( "</p>" );
        }
    }

    /**
     * The check-all box needs the same four conditions as the line break in writeNoticeSection;
     * its onClick toggles every checkbox named rCheck in the form.
     */
    protected void writeSelectAllSection( BaseQueryView settings, Writer writer )
            throws IOException
    {
        if (checkAllEnabled && hasMultiOperations && !searchActive && !noVisibleOperations) {
            // Write check all button
            writer.write( "<table><tr><td>" +
                          "\r\n&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" onClick=\"CheckAllRecords( this.form, checked, 'rCheck' )\">" +
                          SqlUtil.translate(labels, "Check all records") +
                          "\r\n" + "</td></tr></table>" );
        }
        if (hasFooter) {
            // operations for 0 or more selected records (search)
            writer.write( "<p>\n" + operationsBuffer.toString() + "\n</p>" );
            //  get message (if any) when query result set is empty
            String message = settings.getMessageWhenEmpty();
            // A translated footnote takes priority over the view's own empty-result message;
            // nothing is written when the chosen message is empty.
            if ( footnote != null ) {
                message = footnote;
            }
            if ( !SqlUtil.isEmpty( message ) ) {
                writer.write( "<p>\n" + message + "\n</p>" );
            }
        }
    }

    /**
     * Filled on first use by classForName and reused afterwards; recordClass is set in render and
     * tabularBeautifierClass in createBeautifier.
     */
    static Class tabularBeautifierClass;
    static Class recordClass;

    /**
     * Empties the shared name-to-class cache, so the next lookup reads the queryBeautifiers table
     * again.
     */
    public static void clearBeautifierCache()
    {
        BeautifierCacheHolder.getInstance().clear();
    }

    /**
     * Returns the Java class name stored for a beautifier name, or null. On a cache miss it
     * reloads the whole queryBeautifiers table into the cache, and if the name is still missing it
     * caches a marker. Example: an unknown name "fancy" costs one table read, and later calls
     * return null without a query. Any exception is logged and gives null.
     */
    private static String lookupBeautifierClass( DatabaseSession conn, String name )
    {
        String beautifierClassName = null;
        try {
            BeautifierCache cache = BeautifierCacheHolder.getInstance();
            if( ( beautifierClassName = (String)cache.get( name ) ) == null ) {
                cache.load( SqlUtil.loadQueryRows( conn, "SELECT name, JAVACLASS from queryBeautifiers" ) );
                if( ( beautifierClassName = (String)cache.get( name ) ) == null ) {
                    // marker for names without a class, so the table is not read again for them
                    beautifierClassName = "do.not.exist";
                    cache.put( name, "do.not.exist" );
                }
            }
            return "do.not.exist".equals( beautifierClassName ) ? null : beautifierClassName;
        } catch( Exception e ) {
            Logger.error( LOG2, "Unable to create beautifier cache", e );
            return null;
        }
    }

    /**
     * Chooses the renderer in this order: the _b_ request parameter, the view's own beautifier
     * unless it is "default", a name lookup of _bn_, and finally the name "default"; HTTP-unit
     * requests skip all of these. A class that fails to load is logged and the HtmlTableBeautifier
     * stays.
     */
    public static TableRenderer createBeautifier( BaseQueryView queryParams, RequestParams params, DatabaseSession conn )
    {
        String beautifierClassName = null;
        TableRenderer beautifier = new HtmlTableBeautifier();

        if ( !params.isHttpUnit() ) {
            if( params.get( "_b_" ) != null ) {
                beautifierClassName = params.get( "_b_" );
            }
            else if( queryParams.getBeautifier() != null && !"default".equals( queryParams.getBeautifier() ) ) {
                beautifierClassName = queryParams.getBeautifier();
            }
            else {
                if( params.get( "_bn_" ) != null ) {
                    beautifierClassName = lookupBeautifierClass( conn, params.get( "_bn_" ) );
                }
                else {
                    beautifierClassName = lookupBeautifierClass( conn, "default" );
                    if( beautifierClassName == null && Logger.isDebugEnabled( LOG2 ) ) {
                        Logger.debug( LOG2, "Cannot find Java class for beautifier name = 'default'" );
                    }
                }
            }
        }

        if ( beautifierClassName != null ) {
            try {
                // Loaded through this class's loader and checked to be a TableRenderer before a
                // no-argument instance is created.
                beautifier = Class.forName( beautifierClassName, false, TabularFragmentBuilder.class.getClassLoader() ).asSubclass( TableRenderer.class ).newInstance();
            }
            catch ( Exception e ) {
                logError( "When creating custom beautifier", e );
            }
        }

        // When the BEAUTIFIER_CLASS setting is present, its class is built through a constructor
        // taking a TableRenderer and wraps the renderer chosen above; this also happens for
        // HTTP-unit requests, and a failure keeps the unwrapped renderer.
        String beautifierID = SqlUtil.getSettingValue( conn, "BEAUTIFIER_CLASS" );
        if ( beautifierID != null ) {
            try {
                beautifier = (DelegatingFormatter)Class.forName( beautifierID ).getConstructor( ( tabularBeautifierClass == null ? ( tabularBeautifierClass
                        = classForName(
                        "com.solravio.web.html.TableRenderer" ) ) : tabularBeautifierClass ) ).
                        newInstance( new Object[] { beautifier } );
            }
            catch ( Exception e ) {
                logError( "When creating application beautifier", e );
            }
        }
        return beautifier;
    }

    /**
     * Loads column settings, picks the connection and the renderer, builds the result root and
     * generates the table through the inspector. Along the way it sets operationUrl,
     * hasSelectionOperations, footnote, hasFooter and checkAllEnabled for the sections written
     * after it. SQL errors are shown inline instead of being thrown.
     */
    protected void writeDataView( BaseQueryView settings, Writer writer )
            throws NoSuchMethodException, ClassNotFoundException, Exception
    {
		ReplicationFactory.loadMode( connection );
        exploredRoot = null;
        checkAllEnabled = true;
        // Used as a label key: when labels have no translation the text comes back unchanged and
        // footnote is cleared to null.
        String message = "[messageWhenEmpty]";

        // The inspector's models get column settings only when columnDescriptors was loaded; each
        // matching property first receives an empty "property-info-list" map if it has none,
        // before the model is built and the settings are applied.
        HtmlTabularPropertyInspector reader = new HtmlTabularPropertyInspector() {
            protected ComponentModel createComponentModel( Object source ) {
                if( TabularFragmentBuilder.this.columnDescriptors == null ) { // loaded below where the table exists (no metadata query while MySQL streams the rows)
                    return super.createComponentModel( source );
                }
                if( source instanceof PropertyHolder2 ) {
                    for ( int nCol = 0; nCol < TabularFragmentBuilder.this.columnDescriptors.length; nCol++ ) {
                        DynamicProperty op2 = ((PropertyHolder2)source).
                                getProperty( TabularFragmentBuilder.this.columnDescriptors[ nCol ].getName() );
                        if ( op2 != null &&
                             op2.getAttribute( "property-info-list" ) == null ) {
                            op2.setAttribute( "property-info-list", new HashMap() );
                        }
                    }
                }
                ComponentModel componentModel = super.createComponentModel( source );
                ColumnSettingsManager.applyColumnSettings( componentModel, TabularFragmentBuilder.this.columnDescriptors );
                return componentModel;
            }
        };

        try {
            if ( SqlUtil.hasTable( connection, "columnSettings" ) ) {
                    columnDescriptors = ColumnSettingsManager.loadColumnSettings(
                        connection, settings.getTableName(), settings.getViewName(), userContext.getUserName(), userContext.getRoleList() );
                builder.setColumnDescriptors( columnDescriptors );
            }
        } catch( Throwable e ) {
            columnDescriptors = null;
            Logger.error( LOG2, "Can not get modifiers for view, URL = q?" +
                          parentFragment.buildQueryExcluding( new String[] { "_r_" } ), e );
        }

        DatabaseSession conn = connection;

        // Replicated views read through a replication handler; the same conn is then used for the
        // renderer lookup, the result root, the selected ids and closing the result set.
        if( settings.isReplicated() )
            conn = ReplicationFactory.createHandler( userContext, connection );

        try {
            int rowLimit;
            // A missing or non-numeric maximum counts as 0, and 0 becomes 20 rows; for example
            // "abc" gives 20 and "50" gives 50.
            try
            {
                rowLimit = Integer.parseInt( settings.getMaxRecordsPerPage() );
            }
            catch ( Exception ex1 )
            {
                rowLimit = 0;
            }
            if ( rowLimit == 0 )
                rowLimit = 20;

            builder.setRowLimit( rowLimit );
            long start = System.currentTimeMillis();
            String paramString = builder.getSessionParams();

            com.solravio.web.html.TableRenderer beautifier = createBeautifier( settings, parentFragment, conn );
            // The odd-row colour comes from the "evenRows" scheme entry and the even-row colour
            // from "oddRows".
            beautifier.setBorderColor( "#" + colorScheme.getString( "tableBorders" ) );
            beautifier.setHeaderColor( "#" + colorScheme.getString( "headerText" ) );
            beautifier.setOddRowColor( "#" + colorScheme.getString( "evenRows" ) );
            beautifier.setEvenRowColor( "#" + colorScheme.getString( "oddRows" ) );
            beautifier.setLabelsMap( labels );

            // Every renderer call passes through ResultBeautifier, which adds this fragment's
            // checkboxes, links and header buffer around the chosen renderer.
            TableRenderer resultProcessor = new ResultBeautifier( beautifier );
            resultProcessor.setUserContext( userContext );
            builder.setRenderer( resultProcessor );

            //  important: use the same connection as used for the current view
            exploredRoot = builder.createRoot( conn );
            resultSet = builder.getResultSet();
            try {
                reader.explore( exploredRoot );
                String opLink = null;
                // The edit link is built only when an edit operation exists and the view is
                // one-dimensional. Example: table orders, edit id 7, query 12 and no category give
                // "o?_t_=orders&_op_7=&_q_=12&" followed by the session parameters; a query id of
                // "0" is left out.
                if ( operationIterator != null && operationIterator.getEditId() != null && settings.isOneDimensional() ) {
                    String tmp;
                    String opParams = "_op_" + operationIterator.getEditId() + "=&";
                    tmp = "_t_=" + settings.getTableName() + "&";
                    String queryIdPrefix = "";
                    if ( !"0".equals( settings.getFetchedQueryId() ) )
                        queryIdPrefix = "_q_=" + settings.getFetchedQueryId() + "&";


                    String currentCategory = "";
                    if( !SqlUtil.isEmpty( builder.getCurrentCategory() ) )
                        currentCategory = "_cat_" + "=" + builder.getCurrentCategory() + "&";

                    opLink = "o?" + tmp + opParams + queryIdPrefix + currentCategory + paramString ;
                }
                operationUrl = showRecordLinks ? opLink : null;
                // Selection checkboxes are needed when some operation takes a record set or a
                // multi-record operation was read, and only on one-dimensional or custom views.
                hasSelectionOperations = operationIterator != null && ( operationIterator.requiresRecordSet() || hasFilterOperations )
                                         && ( settings.isOneDimensional() || settings.isCustom() );
                footnote = SqlUtil.translate(labels, message);
                if ( message.equals( footnote ) )
                    footnote = null;

                // queryText gets angle brackets escaped but is not used further in this method.
                String queryText = SqlUtil.replaceAll( settings.getViewName(), "<", "&lt;", "" );
                queryText = SqlUtil.replaceAll( queryText, ">", "&gt;", "" );

                selectedRecordIds = SqlUtil.getSelectedRecordIds( request, conn );
                hasFooter = true;
                // hasFooter is true exactly when generate returns false; the check-all box is then
                // turned off, as it is for views without selection operations or views that are
                // neither one-dimensional nor custom.
                hasFooter = !reader.generate( writer, resultProcessor, builder );
                if( hasFooter || !hasSelectionOperations || ( !settings.isOneDimensional() && !settings.isCustom() ) )
                    checkAllEnabled = false;
            } finally {
                reader.explore( (Iterator) null );
                conn.closeResultSet( resultSet );
            }
            // The timing comment is written only when no exception left the block above.
            long duration = System.currentTimeMillis() - start;
            if ( showTiming )
                writer.write("<!-- View generation time: = " + duration + " milliseconds -->" + "\r\n" );
        } catch ( SQLException e ) {
            errorHandler.handle( e );
            Logger.error( LOG2, "View caused an exception, URL = q?" +
                          parentFragment.buildQueryExcluding( new String[] { "_r_" } ), e );

            writer.write( "<br /><h3>" + SqlUtil.translate(labels, "View caused an exception" ) + "</h3>" + "\r\n" );
            String msg = e.getMessage();
            msg = SqlUtil.replaceAll( msg, "<", "&lt;", "" );
            msg = SqlUtil.replaceAll( msg, ">", "&gt;", "" );
            writer.write("<span class=\"errorDetail\">" + msg + "<br /></span>" + "\r\n" );

            if( getUserContext().isDebugMode() ) {
                msg = SqlUtil.replaceAll( settings.getQuerySql(), "<", "&lt;", "" );
                msg = SqlUtil.replaceAll( msg, ">", "&gt;", "" );
                writer.write( "<h3>" + SqlUtil.translate(labels, "The request was") + ":</h3><pre>" + msg + "</pre>" );
            }
            writer.write( "<br /><a href=\"" + SqlUtil.escape( request.getHeader( "Referer" ), null ) + "\">" + SqlUtil.translate(labels, "Back" ) + "</a>" );
        }
    }

    /**
     * Writes the hidden form fields that carry the view's state on post-back. Each call to
     * writeHiddenInput also extends pageKey, so the order here is the order of the print URL's
     * parameters. Optional fields are written only when their setting is present.
     */
    protected void writeHiddenParams( StringWriter buffer, BaseQueryView settings )
            throws IOException
    {
        if ( fragmentKey != null )
            writeHiddenInput( buffer, "_oq_", fragmentKey );
        writeHiddenInput( buffer, "_t_", settings.getTableName() );
        writeHiddenInput( buffer, "_q_", settings.getFetchedQueryId() );
        String offset = (String) parentFragment.getAll().get("_off_");
        if (offset != null) writeHiddenInput(buffer, "_off_", offset);
        if (charset != null) writeHiddenInput(buffer, "_enc_", charset);
        if( builder.getCategorySelector().isEnabled() )
            writeHiddenInput(buffer, "_cat_", builder.getCurrentCategory());
        if (svarName != null) writeHiddenInput(buffer, "_svar_", svarName);
        if (svarIsGeneric != null) writeHiddenInput(buffer, "_svar_isGeneric_", svarIsGeneric);
        if ( builder.isFiltered() )
            writeHiddenInput( buffer, "_search_", "true" );
        String searchPresets = parentFragment.getSetting( "_search_presets_" );
        if ( searchPresets != null )
            writeHiddenInput( buffer, "_search_presets_", searchPresets );

        String cacheName = parentFragment.getSetting( "_cache_" );
        if ( cacheName != null )
            writeHiddenInput( buffer, "_cache_", cacheName );

        String cacheKey = parentFragment.getSetting( "_cacheid_" );
        if ( cacheKey != null )
            writeHiddenInput( buffer, "_cacheid_", cacheKey );

        // The stored-params session attribute is removed each time before the current operation
        // parameters are written out.
        pageContext.getSession().removeAttribute( "stored-params" );
        if ( builder.hasOperationParams() ) {
            for ( Iterator iter = builder.getOperationParams().entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                // Array values become one hidden field per element with the same name, so
                // multi-valued parameters keep all their values.
                if ( entry.getValue() instanceof String[]) {
                    for ( int i = 0; i < ( (String[])entry.getValue() ).length; i++)
                        writeHiddenInput( buffer, name, ((String[])entry.getValue())[i]);
                } else
                    writeHiddenInput( buffer, name, (String)entry.getValue());
            }
        }
    }

    /**
     * Besides the field, each value is appended raw to pageKey, which starts as "print?"; for
     * example _t_=orders then _q_=12 give "print?_t_=orders&_q_=12". Only double quotes are
     * escaped in the field's value.
     */
    protected void writeHiddenInput( Writer writer, String name, String value )
            throws IOException
    {
        if ( pageKey == null )
            pageKey = "print?";
        else pageKey += "&";
        pageKey += (name + "=" + value );

        writer.write( "<input type=\"hidden\" name=\"" );
        writer.write( name );
        writer.write( "\" value=\"" );
        writer.write( SqlUtil.replaceAll( value, "\"", "&quot;", "" ) );
        writer.write( "\">\n" );
    }


    /**
     * Only writes the text to the log at info level; used to record operations hidden because they
     * are not visible.
     */
    public static void loadStyleSheet( String text )
    {
        Logger.info( LOG2, text );
    }

    public static void logError( String msg, Throwable e )
    {
        Logger.error( LOG2, msg, e );
    }

    /**
     * Emits the arrOperations entries and the print URL, then hooks processing to page load.
     * Internet Explorer outside Opera chains any existing window.onload, while other browsers add
     * a load listener whose setTimeout calls defer the work. Function names take the style query
     * suffix so that several fragments on one page do not overwrite each other.
     */
    protected void writeOperationScript( Writer writer, BaseQueryView detailsSettings )
            throws IOException
    {
        String printUrl = null;
        // printUrl stays null when no hidden field was written during buildOperations.
        if ( !SqlUtil.isEmpty( pageKey ) ) {
            String rewritten = builder.rewriteUrl( pageKey );
            printUrl = baseUrl + rewritten;
        }
        String suffix = styleQueryId == null ? "" : styleQueryId;

        writer.write("<script language=\"Javascript1.1\">" + "\r\n" );
        writer.write("<!--" + "\r\n" );
        writer.write("var printUrl = \"" + SqlUtil.escapeJsString( printUrl ) + "\";" + "\r\n" );
        writer.write(operationScript + "\r\n" );
        writer.write("if( navigator.userAgent.indexOf(\"MSIE\") > 0 && navigator.userAgent.indexOf(\"Opera\") < 0 )\n" );
        writer.write("{\n" );
        writer.write("    var fpo" + suffix + " = window.onload;\n" );
        writer.write("    window.onload = fpo" + suffix + " ? function()\n" );
        writer.write("    {\n" );
        writer.write("        processOperationsStatuses" + suffix + "();\n" );
        writer.write("        fpo" + suffix + "();\n" );
        writer.write("    } : processOperationsStatuses" + suffix + ";\n" );
        writer.write("}\n" );
        writer.write("else\n" );
        writer.write("{\n" );
        writer.write("    window.addEventListener('load', processOperationsStatusesWithTimeout" + suffix + ", false);\n" );
        writer.write("}\n\n" );
        writer.write("function processOperationsStatuses" + suffix + "()\n" );
        writer.write("{\n" );
        writer.write("    recordClick( document.forms[ \"rForm" + suffix + "\" ] );\n" );
        writer.write("    disableOperations( document.forms[ \"rForm" + suffix + "\" ] );\n" );
        writer.write("}\n\n" );
        writer.write("function processOperationsStatusesWithTimeout" + suffix + "()\n" );
        writer.write("{\n" );
        writer.write("    setTimeout(\"recordClick( document.forms[ \\\"rForm" + suffix + "\\\" ] );\", 0);\n" );
        writer.write("    setTimeout(\"disableOperations( document.forms[ \\\"rForm" + suffix + "\\\" ] );\", 0);\n" );
        writer.write("}\n\n" );
        writer.write("\r\n" );
        writer.write("//-->" + "\r\n" );
        writer.write("</script>" + "\r\n" );

        callback.writeFooter(writer);
    }

    /**
     * Turns a missing class into a NoClassDefFoundError that keeps the original exception as its
     * cause; any throwable is rethrown without being wrapped again.
     */
    static Class classForName( String name )
    {
        try {
            try {
                return Class.forName( name );
            }
            catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError().initCause( x );
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked( t );
        }
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged while the compiler
     * treats it as unchecked; the RuntimeException return type lets callers write "throw
     * rethrowUnchecked(t)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable t )
            throws T
    {
        throw (T)t;
    }

    /**
     * Decorates the delegate renderer using the enclosing builder's state, so it must be created
     * after buildOperations and used within one writeDataView call.
     */
    public class ResultBeautifier extends DelegatingFormatter
    {
        /**
         * Column count from generateHeader; it stays -1 until a header is generated.
         */
        private int descriptorCount = -1;

        public ResultBeautifier( TableRenderer delegate )
        {
            super( delegate );
        }

        public String generateForeword( FeatureDescriptor[] descriptors )
                throws Exception
        {
            // headerBuffer always comes first; the delegate's foreword follows, after a newline
            // when timing output is on.
            if ( delegate.generateForeword( descriptors ) == null )
                return headerBuffer.toString();
            return showTiming ? headerBuffer.toString() + "\n" + delegate.generateForeword( descriptors ) :
                    headerBuffer.toString() + delegate.generateForeword( descriptors );
        }

        public String generateHeader( FeatureDescriptor[] descriptors )
                throws Exception
        {
            descriptorCount = descriptors.length;
            StringWriter header = new StringWriter();
            delegate.outputMergedHeader( header, descriptors, this );
            return header.toString();
        }

        /**
         * Formats the delegate's attribute cell; when formatText leaves the text unchanged it is
         * wrapped in a font tag in the header colour instead.
         */
        public String generateAttributeCell( String tag, int SpanNo, FeatureDescriptor descriptor )
                throws Exception
        {
            String result = delegate.generateAttributeCell( tag, SpanNo, descriptor );
            if (result == null)
            {
                return null;
            }

            String plain = (String) builder.formatValue( result, descriptor, null );
            String html = builder.formatText( plain, descriptor );
            if ( html.equals( plain ) )
                html = "<font color=\"" + delegate.getHeaderColor() + "\">" + plain + "</font>";
            return html;
        }

        public String generateRowHeader( int row )
                throws Exception
        {
            // A ___css_class property on the row is replaced by its formatted value before the
            // delegate writes the row header, so cell spans later use the formatted class.
            DynamicPropertySet bean = (DynamicPropertySet)getRawValue();
            DynamicProperty columnCSS = bean.getProperty( "___css_class" );
            if ( columnCSS != null )
            {
                Object cssClass = builder.formatValue( columnCSS.getValue(), columnCSS.getDescriptor(), bean );
                columnCSS.setValue( cssClass );
            }
            return super.generateRowHeader( row );
        }

        /**
         * Builds the leading cell of a row from the ___ID value with non-ASCII characters encoded.
         * The delegate receives the row number plus the builder's row offset, so row 3 on a page
         * with offset 20 shows 23. A null from the delegate gives a hidden _rec_ field when
         * selection operations exist, otherwise null. Row 0 gives the "#" heading.
         * Two-dimensional, unnamed or result-set-less views get plain numbers without checkboxes.
         */
        public String generateRowStart( int row )
                throws Exception
        {
            DynamicPropertySet bean = (DynamicPropertySet)getRawValue();
            Object id = bean.getValue( "___ID" );
            if (id != null)
                id = id.toString();
            String uid = (String) id;
            if( uid != null )
                uid = RequestParams.encodeNonAscii( uid );

            String idName = "_rec_" + uid;
            String rowNo = delegate.generateRowStart( (int)( row + builder.getRowOffset() ) );
            String result;
            String checked;
            if ( rowNo == null )
                return hasSelectionOperations ? ( "<input class=\"" + "recordCheckbox" + "\" id=\"rCheck" + uid + "\" type=\"hidden\" name=\"" + idName + "\" value=\"0\">" ) : null;
            else if( settings.isCustom() && id != null ) {
                if( row == 0 )
                    return "<font class=\"" + "rowNumber" + "\" color=\"" + colorScheme.getString( "headerText" ) + "\">#</font>";
            } else if( settings.isTwoDimensional() || !settings.isNamed() || resultSet == null ){
                if( row == 0 )
                    return "<font class=\"" + "rowNumber" + "\" color=\"" + colorScheme.getString( "headerText" ) + "\">#</font>";
                else return "<font class=\"" + "rowNumber" + "\" color=\"" + colorScheme.getString( "headerText" ) + "\">" + rowNo + "</font>";
            }
            else if( row == 0 )
                return builder.wrapText(
                    "" + ( hasSelectionOperations ? "&nbsp;" : ""  ) + "<span class=\"" + "rowNumber" + "\">#</span>" );

            checked = "";
            // Pre-checks the box when uid equals any id already selected in the request.
            if ( hasSelectionOperations && selectedRecordIds.length >= 0 ) {
                for ( int i = 0; i < selectedRecordIds.length; i++ )
                    if ( selectedRecordIds[ i ].equals( uid ) ) {
                        checked = " checked";
                        break;
                    }
            }

            String checkRecordBox = hasSelectionOperations ?
                                    "<input class=\"" + "recordCheckbox" + "\" id=\"rCheck" + uid + "\" type=\"checkbox\" name=\"" +
                                    idName + "\" value=\"0\"" + checked +
                                    " onClick=\"recordClick(this.form);\">" : "";

            // Without an edit link the row shows the checkbox and a plain number; with one, the
            // number links to the edit operation with this record's encoded _rec_ parameter set to
            // 1.
            if ( operationUrl == null )
                result = checkRecordBox + "<font class=\"" + "rowNumber" + "\" color=\"" + colorScheme.getString( "headerText" ) +
                         "\">" + rowNo + "</font>";
            else {
                String tmp = operationUrl + parentFragment.urlEncodeFormValue( idName ) + "=1";
                result = "<a class=\"" + "headerLink" + "\" title=\"" + SqlUtil.translate( labels, "Edit this record" ) + "\" href=\"" + builder.rewriteUrl( tmp ) +
                         "\"><span class=\"" + "rowNumber" + "\">" + rowNo + "</span></a>";
                result = checkRecordBox + result;
            }
            return result;
        }

        public String generateCellHeader( String caption, int SpanNo, int MaxSpans,
                                          FeatureDescriptor descriptor ) throws Exception
        {
            DynamicPropertySet bean = (DynamicPropertySet)getRawValue();
            caption = (String) builder.formatValue( caption, descriptor, bean );
            return delegate.generateCellHeader( caption, SpanNo, MaxSpans, descriptor );
        }

        /**
         * Formats the value, wraps non-empty values in the row's ___css_class span, turns column 1
         * (or the only column) into a storeSelection link while a selection variable is active,
         * and then lets the builder and the delegate finish the cell.
         */
        public Object generateCellValue( Object value, int row, int col, FeatureDescriptor descriptor )
                throws Exception
        {
            DynamicPropertySet bean = (DynamicPropertySet)getRawValue();
            value = builder.formatValue( value, descriptor, bean );

            if ( !SqlUtil.isEmpty( value )) {
                DynamicProperty columnCSS = bean.getProperty( "___css_class" );
                if ( columnCSS != null && !SqlUtil.isEmpty( columnCSS.getValue() )) {
                    value = "<span class=\"" + columnCSS.getValue() + "\">" + value + "</span>";
                }
            }

            if ( ( col == 1 || descriptorCount < 2 ) && svarName != null && resultSet != null ) {
                String id = "" + bean.getValue( "___ID" );
                if ( "true".equals( svarIsGeneric ) )
                    id = settings.getTableName() + "." + id;

                // The link text keeps the value, while its copy inside the script argument has
                // double quotes turned into &quot; and single quotes backslash-escaped.
                value = "<a href=\"\" onClick=\"storeSelection( '" + id + "', '" +
                        SqlUtil.replaceAll( SqlUtil.replaceAll( "" + value, "\"", "&quot;", "" ), "'", "\\'", "" ) + "' ); return false;\">" +
                        value + "</a>";
            }
            Object result = builder.formatCell( bean, value, descriptor );
            return delegate.generateCellValue( result, row, col, descriptor );
        }

        public String generateGroupHeader( String text, FeatureDescriptor[] descriptors )
                throws Exception
        {
            DynamicPropertySet bean = (DynamicPropertySet)getRawValue();
            // Only the first descriptor, if there is one, is used to format the group heading
            // text.
            Object value = builder.formatValue( text, descriptors != null && descriptors.length > 0 ? descriptors[ 0 ] : null, bean );
            return delegate.generateGroupHeader( (String) value, descriptors );
        }

        /**
         * The delegate's row end is not used; the builder writes it with the translated "Total"
         * label.
         */
        public String generateRowEnd( boolean isTotal, int SpanNo )
                throws Exception
        {
            return builder.formatTotal( isTotal, SpanNo, SqlUtil.translate(labels, "Total") );
        }
    }
}
