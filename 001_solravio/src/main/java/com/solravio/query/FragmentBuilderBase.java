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

    protected String formName;

    protected DatabaseSession connection;

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    protected HttpSession session;

    protected PageContext pageContext;

    protected QueryContext builder;

    protected ErrorHandler dataSource;

    protected String queryId;

    protected String sessionKey;

    protected String sessionToken;

    protected String styleQueryId;

    protected String fragmentKey;

    protected BaseQueryView settings;

    protected UserContext fragmentContext;

    protected ValuePair pathResolver;

    protected RequestParams parentFragment;

    protected QueryRecordAdapter rowRenderer;

    protected Map labels;

    protected PageCustomizer callback;


    /**
     * Getter for property fragmentContext.
     *
     * @return Value of property fragmentContext.
     */
    protected UserContext getFragmentContext() {
        return fragmentContext;
    }

    /**
     * Getter for property parentFragment.
     *
     * @return Value of property parentFragment.
     */
    protected RequestParams getParentFragment() {
        return parentFragment;
    }


    public String getTitle() {
        return settings.getAutoRefresh();
    }

    /**
     * Getter for property dataSource.
     *
     * @return Value of property dataSource.
     */
    public ErrorHandler getDataSource() {
        return dataSource;
    }


    FragmentBuilderBase( HttpServletRequest  newRequest,
                         HttpServletResponse newResponse,
                         HttpSession         newSession,
                         PageContext         newPageContext,
                         ServletContext      application,
                         PageCustomizer      newCallback,
                         String              queryId,
                         String              newSessionKey,
                         String              newSessionToken,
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
        this.fragmentContext = SqlUtil.getUserContext( connection, request );
        this.pathResolver    = SqlUtil.getValuePair( application, connection, request, fragmentContext );
        this.formName        = SqlUtil.getFormName( application, request, connection, fragmentContext );
        this.queryId         = queryId;
        this.sessionKey      = newSessionKey;
        this.sessionToken    = newSessionToken;
        this.baseUrl         = pathResolver.getValue();

        if(!baseUrl.endsWith("/")){baseUrl+="/";}

        this.builder         = createDelegate();
        this.dataSource      = ((UrlMangler) builder).getDataSource();
        this.settings        = builder.getQueryView();
        this.labels          = builder.getLabels();
        this.rowRenderer     = SqlUtil.getRecordAdapter( request, connection, fragmentContext, settings.getColorSchemeId() );
    }


    protected QueryContext createDelegate()
    throws Exception {
        return 
            new UrlMangler( queryId                      , 
                                     session                      , 
                                     sessionKey                   , 
                                     fragmentContext              , 
                                     formName                     , 
                                     parentFragment               , 
                                     connection                   , 
                                     sessionToken                 , 
                                     styleQueryId                 , 
                                     fragmentKey                 );
    }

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
        if( settings.isSlow() ) {
            out.write( "<div id=\"slowNotice\">\r\n"+
                       "<center><h2>" + SqlUtil.localize( labels, "Processing" ) + " ...</h2></center>" + 
                       "\r\n" + 
                       "</div>");

            int flushSize = 8192;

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
