/*
 * Shared base for fragment builders. The constructor gathers the request, session and database
 * session, derives the user context, base URL, charset and color scheme, and creates a UrlMangler
 * delegate whose query view and labels the rest of the class reads. Subclasses render the
 * fragment, while this class supplies CSS loading by style query id and the optional "Processing"
 * notice wrapped around the output of a slow query view. writeSlowNoticeStart and
 * writeSlowNoticeEnd both test settings.isSlow(), so the hiding script is paired with the notice
 * div.
 */
package com.solravio.query;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryContext;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.ValuePair;
import com.solravio.core.jsp.PageCustomizer;
import com.solravio.core.execution.ErrorHandler;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public abstract class FragmentBuilderBase
implements FragmentBuilder {

    private static LoggingHandle LOG = Logger.getHandle( "com.solravio.enterprise.query.FragmentBuilderBase" );


    protected String pageKey;

    protected String baseUrl;

    protected String charset;

    protected DatabaseSession connection;

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    protected HttpSession session;

    protected PageContext pageContext;

    protected QueryContext builder;

    protected ErrorHandler errorHandler;

    protected String pageName;

    protected String contextPrefix;

    protected String platform;

    protected String styleQueryId;

    protected String fragmentKey;

    protected BaseQueryView settings;

    protected UserContext userContext;

    protected ValuePair pathResolver;

    protected RequestParams parentFragment;

    protected QueryRecordAdapter colorScheme;

    protected Map labels;

    protected PageCustomizer callback;


    /**
     * Getter for property userContext.
     *
     * @return Value of property userContext.
     */
    protected UserContext getUserContext() {
        return userContext;
    }

    /**
     * Getter for property parentFragment.
     *
     * @return Value of property parentFragment.
     */
    protected RequestParams getParentFragment() {
        return parentFragment;
    }


    /**
     * The title is the query view's getAutoRefresh value; settings is only filled in near the end
     * of the constructor.
     */
    public String getTitle() {
        return settings.getAutoRefresh();
    }

    /**
     * Getter for property errorHandler.
     *
     * @return Value of property errorHandler.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }


    /**
     * Assignment order matters: the database session must exist before the user context, both
     * before the path resolver and charset, and every field read by createDelegate must be set
     * before it runs; settings then comes from the delegate and feeds the color scheme lookup.
     */
    FragmentBuilderBase( HttpServletRequest  newRequest,
                         HttpServletResponse newResponse,
                         HttpSession         newSession,
                         PageContext         newPageContext,
                         ServletContext      application,
                         PageCustomizer      newCallback,
                         String              newPageName,
                         String              newContextPrefix,
                         String              newPlatform,
                         RequestParams       newParentFragment,
                         String              newStyleQueryId,
                         String              newFragmentKey)
    throws Exception {
        this.styleQueryId    = newStyleQueryId;
        this.fragmentKey     = newFragmentKey;
        this.request         = newRequest;
        this.response        = newResponse;
        this.session         = newSession;
        this.pageContext     = newPageContext;
        this.callback        = newCallback;
        this.connection      = SqlUtil.getDatabaseSession( application, request );
        this.parentFragment  = newParentFragment;
        this.userContext     = SqlUtil.getUserContext( connection, request );
        this.pathResolver    = SqlUtil.getValuePair( application, connection, request, userContext );
        this.charset         = SqlUtil.getFormName( application, request, connection, userContext );
        this.pageName        = newPageName;
        this.contextPrefix   = newContextPrefix;
        this.platform        = newPlatform;
        this.baseUrl         = pathResolver.getValue();

        // Normalizes the base URL to end in a slash, so "/app" becomes "/app/" while "/app/" is
        // left as is.
        if(!baseUrl.endsWith("/")){baseUrl+="/";}

        // createDelegate is called from this constructor, so an override runs before any subclass
        // field initializers and can only rely on the fields assigned above.
        this.builder         = createDelegate();
        // The delegate must be a UrlMangler or this cast throws, even when a subclass overrides
        // createDelegate.
        this.errorHandler    = ((UrlMangler) builder).getErrorHandler();
        this.settings        = builder.getQueryView();
        this.labels          = builder.getLabels();
        this.colorScheme     = SqlUtil.getRecordAdapter( request, connection, userContext, settings.getColorSchemeId() );
    }


    /**
     * The charset field, filled from SqlUtil.getFormName, is passed on as the delegate's charset
     * argument alongside the page, session and request data.
     */
    protected QueryContext createDelegate()
    throws Exception {
        return 
            new UrlMangler( pageName                     , 
                                     session                      , 
                                     contextPrefix                , 
                                     userContext                  , 
                                     charset                      , 
                                     parentFragment               , 
                                     connection                   , 
                                     platform                     , 
                                     styleQueryId                 , 
                                     fragmentKey                 );
    }

    /**
     * Returns "" without querying when no style query id is set; otherwise joins the css column of
     * every row for that page layout in result order, so rows "a{}" and "b{}" give "a{}b{}". The
     * parameter shadows the connection field.
     */
    public String loadCss( DatabaseSession connection )
    throws SQLException {
        if( styleQueryId == null ) {
            return "";
        }


        String cPlain = "SELECT css"+
            " FROM styles s"+
            " INNER JOIN pageLayout pl"+
            " ON s.ID=pl.styleID"+
            " WHERE pl.queryID="+styleQueryId;

        ResultSet  cResults = null;
        String     css      = "";

        try {
            cResults = connection.executeQuery( cPlain );

            while( cResults.next() ) {
                css += cResults.getString(1);
            }
        }
        catch( SQLException e ) {
            // A SQL error is logged with the statement text and not rethrown; the method then
            // returns whatever CSS was gathered before the failure, possibly "".
            Logger.error( LOG, cPlain, e );
        }
        finally {
            connection.closeResultSet( cResults );
        }

        return css;
    }

    // ---------------------------------------------------------------------------
    //                        Slow notice
    // ---------------------------------------------------------------------------

    protected void writeSlowNoticeStart( Writer out, ServletContext servletContext )
    throws IOException {
        // Writes the notice div with the localized "Processing" label, then pads the output with
        // spaces.
        if( settings.isSlow() ) {
            out.write( "<div id=\"slowNotice\">\r\n"+
                       "<center><h2>" + SqlUtil.localize( labels, "Processing" ) + " ...</h2></center>" + 
                       "\r\n" + 
                       "</div>");

            int flushSize = 8192;

            // A missing slowFlushSize init parameter gives parseInt a null, which throws
            // NumberFormatException just like a non-numeric value, so 8192 spaces are written; a
            // zero or negative value writes none.
            try {
                flushSize = Integer.parseInt( servletContext.getInitParameter("slowFlushSize") );
            } catch( NumberFormatException e ) {}

            for( int i=0; i<flushSize; i++ ) {
                out.write( ' ' );
            }
        }
    }

    protected void writeSlowNoticeEnd( Writer out )
    throws IOException {
        // Emits a script that hides the slowNotice div, using document.all where the browser has
        // it and getElementById otherwise; call it after writeSlowNoticeStart so the element
        // exists.
        if( settings.isSlow() ) {
            out.write( "<"    +"script>"+"\r\n"+
                       "<!--"                 +"\r\n" +
                       "    if( document.all )"+"\r\n" +
                       "    {"                 +"\r\n" +
                       "        document.all[\"slowNotice\"].style.display = 'none';"+"\r\n" +
                       "    }"                 +"\r\n" +
                       "    else"              +"\r\n" +
                       "    {"                 +"\r\n" +
                       "        var obj = document.getElementById( \"slowNotice\" );"+"\r\n" +
                       "        obj.style.display = 'none';"+"\r\n" +
                       "    }"                 +"\r\n" +
                       "//-->"                 +"\r\n" +
                       "</script>"            +"\r\n" );

        }
    }
    
}
