/*
 * Renders the HTML page for one operation request. A fresh request gets an input form built from
 * the bean that Operation.execute returns. A request carrying an execute signal runs the cached
 * operation with the submitted values, then prints its output or redirects. generate() drives the
 * whole path: it resolves the operation from the session cache or the request parameters, checks
 * access, and hands the bean to an HtmlFormPropertyInspector with an anonymous FormControlRenderer
 * that supplies hidden fields, buttons, labels, selectors and calendar widgets. Head, script,
 * style and body fragments are written once per request, guarded by section markers in a set
 * shared through a request attribute.
 */
package com.solravio.operation;

import com.solravio.license.Strings;
import com.solravio.license.WrappedText;
import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.LinkProcessor;
import com.solravio.core.Operation;
import com.solravio.core.OperationCache;
import com.solravio.core.ParamDescriptor;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.TemplateWriter;
import com.solravio.core.UserContext;
import com.solravio.core.ValuePair;
import com.solravio.core.calendar.CalendarSupport;
import com.solravio.core.execution.ExecutionEvents;
import com.solravio.core.execution.ExecutionRecord;
import com.solravio.core.jsp.ContextHelpServlet;
import com.solravio.core.jsp.PageCustomizer;
import com.solravio.query.PagedQuery;
import com.solravio.query.UrlMangler;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.web.html.FormControlRenderer;
import com.solravio.web.html.HtmlFormPropertyInspector;

import java.beans.FeatureDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * One instance serves one request. A constructor captures the request objects, generate() reads
 * them and writes the page, and the write* helpers consult generatedSections, which generate()
 * must have set first. autoExecute and embedded are only ever switched on, never back off.
 */
public class FormEmitter extends BaseEmitter
{
    private static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.operation.FormEmitter" );

    /**
     * Written as the hidden execute field's value and translated for the default button caption.
     * Appended to "_internal_", it also names required extra buttons "_internal_Execute", one of
     * the names isExecuteRequested looks for.
     */
    public static final String  EXECUTE_LABEL = "Execute";

    /**
     * Null when the non-servlet constructor is used; generate() then builds no PageCustomizer, so
     * every contextHelpHooks call in this class is skipped.
     */
    private PageContext            pageContext;
    private ServletContext         servletContext;
    private HttpServletRequest     request;
    /**
     * Charset for the content type header, the meta tag, the hidden "_enc_" field and the calendar
     * language file; each of those outputs is left out while it is null. The non-servlet
     * constructor fixes it to UTF-8.
     */
    private String                 encoding;
    private DatabaseSession        operationEnv;
    private HttpServletResponse    response;
    /**
     * Passed to Operation.setParams before each execute, including the second operation instance
     * built when parameters are recreated.
     */
    private ValuePair              operationParams;
    private UserContext            settings;
    /**
     * Starts as the page labels loaded in generate() and is then replaced by the map from
     * OperationHelper.createOperationPresets. The renderer reads this field at call time, so form
     * callbacks see the replacement.
     */
    private Map                    labels;
    private HttpSession            session;
    private PageCustomizer         contextHelpHooks;
    private Writer                 out;

    /**
     * Wraps the request as stored by the constructor, after any multipart unwrapping. generate()
     * reads its flags through it, and renderLink copies hidden-field values from it.
     */
    private RequestParams          paramHelper;

    //  Set from the form inspector; enables the calendar scripts in the page head.
    private boolean                calendarNeeded = false;
    /**
     * The caller's inspector. It is given the cached bean on execute, briefly the recreated bean
     * to list its parameter names, and, when there is no custom action, the new bean for form
     * output. The execute path sets it back to no bean after binding.
     */
    private HtmlFormPropertyInspector   requestParams;

    /**
     * Set by "embed"=yes. It suppresses the html, head and body tags, while scripts and styles are
     * still written.
     */
    private boolean                embedded = false;

    /**
     * Request names tested literally by isExecuteRequested and by the emitted
     * resetHiddenExecuteInput script. A rename here must be matched there, or execute detection
     * stops working.
     */
    String EXECUTE_PARAM        = "_internal_Execute";
    String EXECUTE_HIDDEN_PARAM = "_internal_Execute_hidden";


    /**
     * Set by "_ao_"=yes. When there is no custom action, the form then posts to "o" rather than to
     * the current servlet name.
     */
    private boolean               autoExecute              = false;

    // ---------------------------  static sections and flags

    protected static Long       SECTION_HTML_HEAD          = new Long( 1L );
    /**
     * Keys into generatedSections. Long equality goes by value, so a marker added by one emitter
     * is found by another emitter sharing the same request set.
     */
    protected static Long       SECTION_OPERATION_SCRIPTS  = new Long( 2L );
    protected static Long       SECTION_STYLE              = new Long( 3L );
    protected static Long       SECTION_CALENDAR           = new Long( 4L );
    protected static Long       SECTION_FORM_SCRIPT        = new Long( 5L );
    protected static Long       SECTION_BODY_END           = new Long( 6L );
    protected static Long       SECTION_BODY_START         = new Long( 7L );

    /**
     * Null until generate() runs. It then refers to the synchronized set stored under the request
     * attribute "alreadyGenerated", shared with any other emitter in the request.
     */
    protected Set generatedSections;

    /**
     * Set when "_singleline_" is exactly "true". The renderer's isEditable returns it, which
     * switches title, buttons and value escaping to their single-line forms, and writeStyles then
     * drops body margins.
     */
    boolean                        singleLine = false;

    /**
     * Request parameter removed from the helper at the start of generate() and stripped from every
     * redirect URL before use.
     */
    private static String OUTPUT_PREFIX = "_u_out_";

    // ------------------------------------- getters/setters

    public PageContext getPageContext() {
        return pageContext;
	}

    public DatabaseSession getOperationEnv() {
        return operationEnv;
	}

    public Map getLabels() {
        return labels;
	}

	/**
	 * True when any of three signals arrives: the named submit button, the ".x" coordinate an
	 * image-type submit button sends, or a non-empty hidden field. The hidden field matters
	 * because the default button's script disables the button before submitting, and a disabled
	 * control is not sent with the form, so only the hidden value set by that script carries the
	 * signal.
	 */
	public static boolean isExecuteRequested( HttpServletRequest request ) 
	{
	    return 
            request.getParameter( "_internal_Execute" ) != null ||
            request.getParameter( "_internal_Execute.x" ) != null ||
            ! SqlUtil.isEmpty( request.getParameter( "_internal_Execute_hidden" ) );
    }

    /**
     * Main constructor.
     */
	public FormEmitter( HttpServletRequest request, PageContext pageContext, HtmlFormPropertyInspector bean ) throws Exception
	{
	    //-----------------------------------------------------------------------------------
	    // Unwrap multipart
	    if( ServletFileUpload.isMultipartContent( request ) )
	    {
	        // A multipart body is replaced by a wrapper before anything reads parameters, and the
	        // inspector gets the same wrapper for uploads. Every later read, including through
	        // RequestParams, sees the unwrapped values.
	        MultipartRequestWrapper multipart = new MultipartRequestWrapper( request );
	        bean.setUploads( multipart );
	        request = multipart;
	    }

        //-----------------------------------------------------------------------------------
        // Prepare stuff to be used everywhere

        this.request = request;
        this.pageContext = pageContext;
		// Each lookup below depends on earlier ones: the database session needs the servlet
		// context, the user context needs the session, and the encoding and operation parameters
		// need both.
		this.servletContext = pageContext.getServletContext();
        this.operationEnv = SqlUtil.getDatabaseSession( servletContext, request );
        this.response = (HttpServletResponse) pageContext.getResponse();

        settings = SqlUtil.getUserContext( operationEnv, request );
        encoding = SqlUtil.resolveEncoding( servletContext, request, operationEnv, settings );
        operationParams = SqlUtil.createOperationParams( pageContext, operationEnv, request, settings );
        this.session = pageContext.getSession();
        this.out = pageContext.getOut();

        // The caller's inspector becomes requestParams; generate() later loads it with a cached or
        // new bean.
        this.requestParams = bean;

        paramHelper = new RequestParams( request );
    }

    /**
     * Constructor for non-servlet usage.
     */
    public FormEmitter( DatabaseSession operationEnv, UserContext settings,
                    HttpServletRequest request, HttpServletResponse response,
                    HttpSession session, Writer out, HtmlFormPropertyInspector bean ) throws Exception
    {
        // For use without a PageContext. pageContext and servletContext stay null, so generate()
        // creates no context-help hooks, and the encoding is fixed to UTF-8 rather than resolved.
        this.request = request;
        this.operationEnv = operationEnv;
        this.response = response;

        this.settings = settings;
        this.encoding = "UTF-8";

        operationParams = SqlUtil.createOperationParams( (ServletContext) null, operationEnv, request, settings);
        this.session = session;

        this.out = out;

        this.requestParams = bean;

        paramHelper = new RequestParams( request );
    }

    /**
     * Empties the request-wide section set, so later writes emit head, scripts, styles and body
     * tags again. Valid only after generate() has set generatedSections, which is null before
     * that.
     */
    public void clearGenerated() {
        generatedSections.clear();
    }

    /**
     * Runs generate(), which uses the request, response, session and writer captured by the
     * constructor.
     */
    public void render(ServletContext context, HttpServletRequest request, HttpServletResponse response, HttpSession session, Writer out) throws Exception {
        generate();

    }

    public RequestParams getParamHelper() {
        return paramHelper;
    }

    // ------------------------------------- other methods

    /**
     * Main method
     * @throws ServletException
     * @throws IOException
     */
    public void generate() throws Exception
    {
        // The section set is stored in the request so that several emitters rendering into one
        // response share it. The first emitter creates it, and later ones skip fragments already
        // written, such as the html head.
        generatedSections = (Set) request.getAttribute("alreadyGenerated");
        if (generatedSections == null) {
            generatedSections = Collections.synchronizedSet( new HashSet() );
            request.setAttribute( "alreadyGenerated", generatedSections);
        }
        
        RequestParams parHelper = paramHelper;

        // Drops "_u_out_" from the helper before any other parameter is read through it.
        parHelper.remove( OUTPUT_PREFIX );

        // Flags are read once per call. "_singleline_" must equal "true" exactly, while "_ao_" and
        // "embed" accept "yes" in any case. "_optarget_", when present, overrides the form target.
        singleLine = "true".equals( parHelper.getSetting( "_singleline_" ) );

        String customTarget = parHelper.getSetting( "_optarget_" );

        if( "yes".equalsIgnoreCase( parHelper.get( "_ao_" ) ) )
        {
            autoExecute = true;
        }

        if( "yes".equalsIgnoreCase( parHelper.get( "embed" ) ) )
        {
            embedded = true;
        }

        //-----------------------------------------------------------------------------------
        //  Name of this servlet
        String servletPath = request.getServletPath();
        // Keeps only the last path segment, so "/app/o" becomes "o". This name becomes the form
        // action when neither a custom action nor auto-execute applies.
        int slash = servletPath.lastIndexOf( '/' );
        if( slash >= 0 )
        {
            servletPath = servletPath.substring( slash + 1 );
        }
        if( "operation.jsp".equals( servletPath ) || "o".equals( servletPath ) )
        {
            // Guests on "operation.jsp" or "o" get the name prefixed with "n", for example
            // "noperation.jsp"; other servlet names pass unchanged.
            if( settings.isGuest() )
            {
                servletPath = "n" + servletPath;
            }
        }
        final String myServletName = servletPath;

        //-----------------------------------------------------------------------------------
        //  Set encoding and content type

        if( encoding != null )
        {
            // The content type is set only when the encoding is known; otherwise the container's
            // default stays.
            response.setContentType( "text/html; charset=" + encoding );
        }

        //-----------------------------------------------------------------------------------
        //  Load labels for controls
        labels = SqlUtil.loadLabels( operationEnv, settings.getLocale(), "operation.jsp", "page" );

        // The "_enc_" value sent by the client. renderLink writes its own hidden "_enc_" field
        // only when this is absent or the custom action is a link URL.
        String clientEnc = request.getParameter( "_enc_" );

        //-----------------------------------------------------------------------------------
        //  Load colors for all the controls
        QueryRecordAdapter colorScheme = SqlUtil.loadTheme( request, operationEnv, settings, null );
        // Theme colors are read here and captured by the renderer below, which also reads the form
        // background and border colors from the same scheme.
        final String myHeaderTextColor = colorScheme.getString( "headerText" );
        final String pageBackground = colorScheme.getString( "formPageBackground" );

        //-----------------------------------------------------------------------------------
        // Verify if we got called to execute a previous operation

        boolean executeRequested = isExecuteRequested( request );

        //-----------------------------------------------------------------------------------
        // Find the operation instance - it may be stored in session
        // or created in this call

        Operation operation;
        // Used as 0/1 flags. fromCache=1 sends control to the execute branch at the end.
        // recreateParams=1 means the cached bean is gone and must be rebuilt from the submitted
        // values. sameAsCurrent tells fixCollectionOpPresets whether the last operation shown in
        // this session had the same top context.
        int fromCache = 0;
        int recreateParams = 0;
        boolean sameAsCurrent = false;

        // Looked up on every request; only the execute branch uses the entry, and after a
        // successful execute its payload is cleared.
        OperationCache.CacheEntry cacheEntry = OperationHelper.findCachedOperation(session, request);

        if( ! executeRequested )
        {
            // Fresh request: the operation comes from the request parameters and is compared with
            // the "current-operation" session attribute, which the form path stores after writing
            // a form.
            operation = SqlUtil.resolveOperation( parHelper, operationEnv );
            Operation currentOperation = (Operation) session.getAttribute( "current-operation" );
            sameAsCurrent = currentOperation != null &&
                            operation.getTopContext().equals( currentOperation.getTopContext() );
        }
        else
        {
            // Execute request without a cache entry: the operation is rebuilt from the parameters,
            // and the bean is recreated in the form path before executing.
            if( cacheEntry == null )
            {
                operation = SqlUtil.resolveOperation( parHelper, operationEnv );
                Logger.warn( log, "Cannot find cache entry for \"" + operation.getName() + "\"! Perhaps Back button was pressed too many times? Will try to re-create parameters." );
                recreateParams = 1;
            }
            else
            {
                operation = cacheEntry.source;

                // A null payload is what a completed execute leaves behind, so submitting the same
                // ticket again also takes the recreate path.
                if( cacheEntry.payload == null )
                {
                    Logger.warn( log, "Found cache entry with no parameters for \"" + operation.getName() + "\"! Perhaps operation was already executed and Back button was pressed? Will try to re-create parameters." );
                    recreateParams = 1;
                }
                else
                {
                    // The cached bean is loaded into the inspector so the execute branch can bind
                    // the submitted values onto it.
                    requestParams.setBean(cacheEntry.payload);
                }
            }

            // Every execute request ends here with fromCache=1, so even after recreation no form
            // is written and the operation runs instead.
            fromCache = 1;
        }


        if( operation == null )
        {
            throw new ServletException( "Unable to extract operation! Params = " + parHelper.getAll() );
        }

        //--------------------------------------------------------------------------------
        //  Security check
        if( ! settings.isAdmin() &&
                Boolean.valueOf( SqlUtil.getSystemSetting( operationEnv, "STRICT_SECURITY" ) ).booleanValue() )
        {
            // Checked only for non-admin users, and only when the system setting "STRICT_SECURITY"
            // parses as true; Boolean.valueOf treats null and anything other than "true" in any
            // case as false. A null from checkOperation means access is denied.
            if( SqlUtil.checkOperation( operationEnv, settings, operation.getTopContext(),
                                     null, operation.getName(), null ) == null )
            {
                throw new ServletException( "Invocation of operation \"" + operation.getName() + "\" is denied!" );
            }
        }

        //--------------------------------------------------------------------------------
        //  Now set the parameters
        operation.setParams( operationParams );

        // Parameters and export settings must be applied before either execute call below.
        OperationHelper.configureExport( operation, request );

        //--------------------------------------------------------------------------------
        //  Execute it and print the results
        int            nullResult = 0;
        // 0/1 flags. headWritten is set whenever writeHeader runs on the execute path, so the
        // header is written at most once, whichever output branch is taken.
        int            headWritten = 0;

        final String           origOpName = operation.getName();

        // Context-help hooks need a PageContext; with the non-servlet constructor they stay null.
        if( pageContext != null )
        {
            contextHelpHooks = new PageCustomizer( pageContext, operationEnv,
                                                   settings, labels, operation.getTopContext(), operation.getName(),
                                                   "/operation" );
        }

        Object bean = null;

        //-------------------------------------------------
        //  First generate form if we did not obtain bean
        //  from cache or if we need to verify it
        //  (usually left as result of Back button press)
        if( fromCache == 0 || recreateParams != 0 )
        {
            // Form path, also taken by an execute request whose cached bean is missing. Cookies
            // are applied to the operation first. The parameter map is then built from the raw
            // request parameters or, when there are none, from the "stored-params" session map.
            OperationHelper.applyCookies( operation, session, request );

            Map allParams = parHelper.getAllRaw();

            Object storedParams = session.getAttribute( "stored-params" );

            if( allParams.isEmpty() && ( storedParams != null ) )
            {
                allParams = (Map) storedParams;
            }

            if( ! allParams.isEmpty() )
            {
                // Keys are decoded with decodeNonAscii into a new map, so the session's stored map
                // is not altered; values are kept as they are.
                Map map = new HashMap( allParams.size() );
                for( Iterator iterator = allParams.entrySet().iterator(); iterator.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    map.put( RequestParams.decodeNonAscii( (String)entry.getKey() ), entry.getValue() );
                }

                allParams = map;
            }

            // The preset fix-up receives the decoded map and sameAsCurrent. Its result is what
            // execute receives and what the recreate check below compares against.
            Map finalParams = OperationHelper.fixCollectionOpPresets( operationEnv, operation, request, allParams, sameAsCurrent );

            StringWriter sw = new StringWriter();
            try
            {
                // Execute output goes into a string buffer through a TemplateWriter rather than to
                // the page, because on failure it is printed after the error header. Flushing in
                // finally keeps partial output available for that.
                Writer writer = new TemplateWriter( settings.getLocale(), sw, labels );
                try
                {
                    bean = operation.execute( writer, operationEnv, finalParams );
                }
                finally {
                    writer.flush();
                }
            }
            catch( Exception ex )
            {
                //------------------------------------------------------------------------
                // Report error and finish processing
                ExecutionRecord record = new ExecutionRecord( operation );
                // The failure is reported to ExecutionEvents as a start followed by an end
                // carrying the exception, so listeners see a complete pair even though execution
                // already ended.
                record.setParams( parHelper );
                record.setSession( operationEnv );
                record.setRequest( request );
                ExecutionEvents.onStart( operation, record );
                record.setException( ex );
                ExecutionEvents.onEnd( operation, record );


                // The header uses origOpName because the localized name is computed only after
                // this point.
                writeHeader( operationEnv, pageContext, out, operation, pageBackground,
                        origOpName, labels, settings );

                Logger.error( log, "Operation caused an exception", ex );
                out.write( "<h3>" + SqlUtil.translate( labels, "Operation caused an exception") + "</h3>" );
                out.write( "<span class=\"errorDetail\">" + SqlUtil.translate( labels, "Reason")+ ":" + ex.getMessage() + "<br /></span>" );
                out.write( sw.toString() );

                String backUrl = request.getHeader( "Referer" );
                // A back link is offered when there is a Referer that does not end in
                // "/index.jsp"; the value is attribute-escaped.
                if( backUrl != null && ! backUrl.endsWith( "/index.jsp" ) )
                {
                    out.write( "<br /><a id=\"backLink\" href=\"" + escapeAttribute( backUrl ) + "\">" );
                    out.write( SqlUtil.translate( labels, "Back") );
                    out.write( "</a>" );
                }

                // The error page is closed, and generate() returns without caching or executing
                // anything further.
                finishPage( out );
                return;
            }

            // For result string we don't need to print anything here
            if( bean == null )
            {
                // A null bean means the operation needs no form. It is then treated like a cached
                // result, so the execute branch runs it, but without binding request values.
                fromCache = 1;
                nullResult = 1;
            }
            else if( recreateParams != 0 )
            {
                // Recreate check: the bean's parameter names are read, the inspector is emptied
                // again, and each name is removed from a copy of finalParams. Example: finalParams
                // {a, b, c} and bean names {b} leave {a, c}; the sizes 2 and 3 differ, so the
                // operation is built again and executed with {a, c}. If no name matches, the sizes
                // are equal and the first bean is kept.
                requestParams.setBean(bean);
                String[] names = requestParams.getParamNames();
                requestParams.setBean(null);

                //  Run again only when some of the supplied parameters belong to the bean
                Map remainedParams = new HashMap( finalParams );
                for( int i = 0; i < names.length; i++ )
                {
                    remainedParams.remove( RequestParams.decodeNonAscii(names[i]) );
                }

                if( remainedParams.size() != finalParams.size() )
                {
                    operation = SqlUtil.resolveOperation( parHelper, operationEnv );
                    OperationHelper.applyCookies( operation, session, request );
                    operation.setParams( operationParams );
                    OperationHelper.configureExport( operation, request );

                    finalParams = OperationHelper.fixCollectionOpPresets( operationEnv, operation, request, remainedParams, sameAsCurrent );

                    // This second execute writes straight to the page writer, and its bean
                    // replaces the first one; a null result again disables binding.
                    bean = operation.execute( out, operationEnv, finalParams);
                    if( bean == null )
                    {
                        nullResult = 1;
                    }
                }
            }
        }

        // Only BeanInterface operations supply a redirect URL, so myRedirectURL is non-null only
        // for them; "_u_out_" is stripped from it.
        String redirectValue = operation instanceof BeanInterface ? ((BeanInterface) operation).getRedirectUrl() : null;
        if( redirectValue != null )
        {
             redirectValue = RequestParams.removeParamFromQuery( redirectValue, OUTPUT_PREFIX );
        }

        String myRedirectURL = redirectValue;

        // The display name is looked up in the top context's "operationName" labels. The "Insert"
        // operation of "interfaceComments" is looked up as "Leave Feedback" instead.
        final String localizedOpName = SqlUtil.translate( SqlUtil.loadLabels( operationEnv, settings.getLocale(),
                operation.getTopContext(), "operationName" ),
                "interfaceComments".equals( operation.getTopContext() ) && origOpName.equals( "Insert" ) ? "Leave Feedback" : origOpName );

        // prepare operation default messages

        labels = OperationHelper.createOperationPresets( operationEnv, settings, operation, origOpName, labels );

        // The localized name is stored under the original name in the new label map, except for
        // that same feedback case.
        if( ! "interfaceComments".equals( operation.getTopContext() ) || ! origOpName.equals( "Insert" ) )
        {
            labels.put( origOpName, localizedOpName );
        }


        //--------------------------------------------------------------------------------
        // If we must return result(s) stored in operation object -
        // print them into form
        if( fromCache == 0 )
        {
            // Form path output. The bean is cached in the session under cacheKey, which renderLink
            // writes as the "_opcache_" hidden field when there is no custom action.
            Operation op = operation;

            //--------------------------------------------------------------------------------
            //  Generate a ticket for this operation
            final Long cacheKey = OperationHelper.cacheOperation( session, operation, bean );

            OperationHelper.getCachedOperationById( session, cacheKey );

            String actionUrl = operation instanceof BeanInterface ? ((BeanInterface) operation).getCustomAction() : null;

            // A custom action starting with "query.jsp?" or "q?" is kept unencoded here for
            // renderInput's name=value test, then encoded for the form action. Other custom
            // actions are used as given.
            final String nonMangledCustomAction =
                actionUrl != null &&
                ( actionUrl.startsWith( "query.jsp?" ) ||
                  actionUrl.startsWith( "q?" ) ) ? actionUrl : null;

            // Tested on the raw action URL; renderLink uses it to decide whether the "_enc_"
            // hidden field is still needed.
            final boolean isBELink = actionUrl != null && LinkProcessor.isLinkUrl( actionUrl );

            if( actionUrl != null && ( actionUrl.startsWith( "query.jsp?" ) || actionUrl.startsWith( "q?" ) ) )
            {
                actionUrl = SqlUtil.encodeUrl( actionUrl, settings );
            }

            final String customAction = actionUrl;

            //--------------------------------------------------------------------------------
            //  Create Bean's proxy
            HtmlFormPropertyInspector cb = customAction != null ? new HtmlFormPropertyInspector() : requestParams;
            // With a custom action, a new inspector renders the form and requestParams is left
            // untouched; otherwise requestParams holds the bean. needsCalendar must be read before
            // writeHeader, because writeHead includes the calendar scripts only when
            // calendarNeeded is set.
            cb.setBean(bean);

            //--------------------------------------------------------------------------------
            //  Check whether the calendar will be needed
            calendarNeeded = cb.needsCalendar();

            //--------------------------------------------------------------------------------
            //  Write stuff above the form

            writeHeader( operationEnv, pageContext, out, operation, pageBackground, localizedOpName, labels, settings );
            headWritten = 1;

            // Top and detail context are written as an HTML comment before the form.
            out.write( "<!-- TopContext = " + op.getTopContext() +
                       "; DetailContext = " + op.getRequestEntity() + " -->\n" );

            //------------------------------------------------------------------------
            //  Context help container
            final String operId = SqlUtil.getOperationId( request, operationEnv );
            // fragmentDescriptor, "operId=" plus the operation id, forms the help container's id
            // suffix and is the argument of the requestHelp link in escapeValue.
            final String fragmentDescriptor = "operId=" + operId;
            out.write( "<div class=\"contextHelp\" id=\"contextHelp" + fragmentDescriptor +
                       "\" " +
                       "style=\"background: #" + colorScheme.getString("tableBorders") + "\"" +
                       "></div>" );

            //--------------------------------------------------------------------------------
            //  Checking directives
            final String customEnctype = op instanceof BeanInterface ? ((BeanInterface) op).getCustomEnctype() : null;
            // Form directives come only from BeanInterface operations. For other operations all
            // three stay null, and the renderer falls back to the superclass values.
            final String customMethod = op instanceof BeanInterface ? ((BeanInterface) op).getCustomMethod() : null;
            final ParamDescriptor[] addButtons = op instanceof BeanInterface ? ((BeanInterface) op).getAddButtons() : null;

            boolean customExecuteFound = false;
            // hasCustomExecute becomes true if any extra button is required; the assignment inside
            // the condition stops the loop at the first one. A required button then takes the
            // default execute button's place.
            if( addButtons != null )
            {
                for( int i = 0; i < addButtons.length; i++ )
                {
                    if( ( customExecuteFound = addButtons[i].isRequired() ) )
                        break;
                }
            }
            final boolean hasCustomExecute = customExecuteFound;

            final HttpServletRequest myRequest = request;
            // These browser flags decide in renderCell whether labels get the anchor wrapper.
            // HttpUnit clients also skip the button click scripts and get plain inputs for
            // selects.
            final boolean isHttpunit = parHelper.isHttpUnit();
            final boolean isModernBrowser =
                          parHelper.isGeckoBrowser() ||
                          parHelper.isOperaOrSeries90() ||
                          parHelper.isInternetExplorer();

            // Names of fields already written, filled by renderCell and renderLink; renderLink
            // skips them when echoing request parameters as hidden fields.
            final HashSet generatedFields = new HashSet();

            final StringBuffer niceFieldsJSCode = new StringBuffer();

            // Script buffer opened here, filled by renderCell with required-field entries while
            // writeForm runs, then closed and written after writeForm. The generated function is
            // called as soon as the script loads.
            niceFieldsJSCode.append( "<script id=\"initNonNullsScript\" language=\"Javascript1.1\">\n<!--\n" );
            niceFieldsJSCode.append( "function initNonNullList()\n{\n" );
            niceFieldsJSCode.append( "nonNullList = new Array();\n" );
            niceFieldsJSCode.append( "conditionallyNonNullList = new Array();\n" );

            if( myRedirectURL != null )
            {
                out.write( "\n<!-- Redirect URL is \"" + myRedirectURL + "\" -->\n" );
            }

            // --------------------  write internal content

            final StringWriter moreButtonsBefore = new StringWriter();
            // Extra button markup from the context-help resources, placed before and after the
            // buttons; both buffers stay empty without hooks.
            if( contextHelpHooks != null ) contextHelpHooks.writeHtmlResource( moreButtonsBefore, ".buttons.header" );

            final StringWriter moreButtonsAfter = new StringWriter();
            if( contextHelpHooks != null ) contextHelpHooks.writeHtmlResource( moreButtonsAfter, ".buttons.footer" );

            // Final copy of the bean for the anonymous classes below, which can only capture final
            // or effectively final locals.
            final Object bean1 = bean;

            // Renderer callbacks invoked by writeForm. They read emitter fields such as labels,
            // singleLine, autoExecute and encoding at call time, and capture the final locals
            // prepared above.
            FormControlRenderer r = new FormControlRenderer()
            {
                public boolean isEditable() {
                    return singleLine;
                }

                // In the non-editable layout, help and feedback icons go into a right-floated span
                // in front of the escaped value; the span is written only when at least one icon
                // applies.
                public String escapeValue( String v ) throws Exception {
                    String control = "";
                    if( ! isEditable() )
                    {
                        boolean hasHelp = ContextHelpServlet.hasOperationHelp( settings.getLocale(), operationEnv, operId );
                        boolean hasFeedbackLinkStuff = SqlUtil.isFeatureEnabled( operationEnv, "interfaceComments" ) &&
                            ! "interfaceComments".equals( op.getTopContext() );
                        String urlTag = null;
                        // Feedback needs the "interfaceComments" feature, an operation outside
                        // that context, and Insert access there. urlTag, the non-null result of
                        // that access check, becomes part of the "_op_" parameter name in the
                        // link.
                        boolean hasFeedbackInsertAccess = hasFeedbackLinkStuff &&
                            (urlTag = SqlUtil.checkOperation( operationEnv, settings, "interfaceComments", null, "Insert", null )) != null;

                        if( hasHelp || hasFeedbackInsertAccess )
                        {
                            control += "<span style=\"float: right\" bgcolor=\"" + getFormBorderColor() + "\">";
                        }

                        if( hasHelp )
                        {
                            control += "<a href=\"#\" onMouseDown='requestHelp(\"" + fragmentDescriptor + "\");'>";
                            control += "<img src=\"be-icons/contexthelp.gif\" border=\"0\"></a>";
                        }

                        if( hasFeedbackInsertAccess )
                        {
                            String url = "o?_t_=interfaceComments&_op_" + urlTag + "=" +
                                         "&pageType=operation" +
                                         "&table_name=" + op.getTopContext() +
                                         "&name=" + origOpName +
                                         "&user_name=" + settings.getUserName();
                            control += "&nbsp;<a id=\"interfaceCommentsLink\"" +
                                         " title=\"" + SqlUtil.translate(labels, "Feedback") + "\"" +
                                         " href=\"" + SqlUtil.encodeUrl( url, settings ) + "\">";
                            control += "<img src=\"be-icons/feedback.gif\" border=\"0\"></a>";
                        }

                        if( hasHelp || hasFeedbackInsertAccess )
                        {
                            control += "</span>";
                        }
                    }
                    else
                    {
                        v += ">&nbsp;&nbsp;";
                    }

                    return control + super.escapeValue( v );
                }

                public String getFormBackground() { return "#" + colorScheme.getString("formBackground"); }
                public String getFormBorderColor() { return "#" + colorScheme.getString("tableBorders"); }
                // The editable layout returns the bare name; otherwise the name is wrapped in the
                // theme's header text color.
                public String getTitle()
                {
                    if( isEditable() )
                        return localizedOpName;
                    return "<font color=\"#" + myHeaderTextColor + "\">" + localizedOpName + "</font>";
                }
                public String getFormMethod() throws Exception { return customMethod != null ? customMethod : super.getFormMethod(); }
                // Action priority: the custom action, then "o" for auto-execute, then the current
                // servlet name computed in generate().
                public String getFormAction() throws Exception { return customAction != null ? customAction : (autoExecute ? "o" : myServletName); }
                public String getFormTarget() throws Exception { return customTarget != null ? customTarget : super.getFormTarget(); }
                public String getFormEnctype() throws Exception { return customEnctype != null ? customEnctype : super.getFormEnctype(); }
                public String getOnSubmit() { return "return validate( this )"; }

                // Builds the hidden fields and buttons. s is the form template; when it contains a
                // button placeholder, the button markup is registered on d under that placeholder
                // instead of being appended.
                public String renderLink( String s, HtmlFormPropertyInspector d ) throws java.io.UnsupportedEncodingException
                {
                    Enumeration paramNames = myRequest.getParameterNames();
                    StringBuffer buffer = new StringBuffer( "\n" );
                    // Writes "_enc_" with the server encoding unless the client already sent
                    // "_enc_" and the action is not a link URL. Example: clientEnc set and
                    // isBELink false gives no field; with isBELink true the field is written
                    // either way.
                    if( encoding != null && ! (clientEnc != null && ! isBELink) )
                    {
                        buffer.append( "<input name=\"_enc_\" value=\"" + encoding + "\" type=\"hidden\">\n" );
                        generatedFields.add( "_enc_" );
                    }

                    // Without a custom action, the form posts back here. It carries the cache
                    // ticket and echoes the current request parameters, except "_r_" and "_n_"
                    // when a redirect URL exists, names already written, and the execute signals,
                    // which would otherwise mark the next submit as an execute.
                    if( customAction == null )
                    {
                        buffer.append( "<input type=\"hidden\" name=\"_opcache_\"" + " value=\"" + cacheKey + "\"" + " />\n" );
                        generatedFields.add( "_opcache_" );

                        while( paramNames.hasMoreElements() )
                        {
                            String        paramName = (String)paramNames.nextElement();

                            if( myRedirectURL != null && ( "_r_".equals( paramName ) || "_n_".equals( paramName ) ) )
                                continue;

                            if( generatedFields.contains( paramName ) )
                                continue;

                            if( paramName.startsWith( "_internal_Execute" ) )
                                continue;

                            // Values come from the helper, so the "_u_out_" entry removed in
                            // generate() is not echoed. A parameter without values is still
                            // written once with an empty value.
                            String[] vals = paramHelper.getValues( paramName );
                            if( vals == null )
                            {
                                vals = new String[] { "" };
                            }

                            for( int i = 0; i < vals.length; i++ )
                            {
                                buffer.append( "<input type=\"hidden\" name=\"" + escapeAttribute( paramName ) );

                                String escaped = escapeAttribute( vals[i] );

                                buffer.append( "\" value=\"" + escaped + "\" />\n" );
                            }
                        }
                    }
                    else
                    {
                        // With a custom action, only the selection variables "_svar_" and
                        // "_svar_isGeneric_" are forwarded.
                        String svar;
                        if(( svar = myRequest.getParameter( "_svar_" )) != null )
                        {
                            buffer.append( "<input name=\"_svar_\" value=\"" + escapeAttribute( svar ) + "\" type=\"hidden\">\n" );
                            generatedFields.add( "_svar_" );

                            String isGeneric = myRequest.getParameter( "_svar_isGeneric_" );
                            if( isGeneric != null )
                            {
                                buffer.append( "<input name=\"_svar_isGeneric_\" value=\"" + escapeAttribute( isGeneric ) + "\" type=\"hidden\">\n" );
                                generatedFields.add( "_svar_isGeneric_" );
                            }
                        }
                    }

                    buffer.append( "<center>" );

                    buffer.append( moreButtonsBefore.toString() );

                    // The default button is built only when no required extra button replaces it.
                    if( ! hasCustomExecute )
                    {
                        StringBuffer defaultButton = new StringBuffer();

                        // The hidden execute field and button names are set only for this page's
                        // own action or "login", so other custom actions receive neither signal.
                        // In the editable layout the hidden field starts as "Execute"; otherwise
                        // it is empty until the click script fills it.
                        defaultButton.append( "<input type=\"hidden\"" );
                        if( customAction == null || "login".equals( customAction ) )
                        {
                            defaultButton.append( " name=\"" + EXECUTE_HIDDEN_PARAM + "\"" );
                        }
                        if( isEditable() )
                            defaultButton.append( " value=\"" + EXECUTE_LABEL + "\" />\n" );
                            else
                                defaultButton.append( " value=\"\" />\n" );

                        defaultButton.append( "<input id=\"executeButton\"" );
                        defaultButton.append( " class=\"formButton\" type=\"submit\"" );
                        // Click script: validate first. In the non-editable layout it then
                        // disables the button against double submits and sets the hidden field,
                        // because the disabled button itself is no longer submitted. Then it
                        // submits the form. A failed validation returns false and cancels the
                        // click.
                        if( ! parHelper.isHttpUnit() )
                        {
                          defaultButton.append( " onClick=\"if( validate( this.form ) )" );

                          if( isEditable() )
                          {
                              defaultButton.append( " {" );
                          }
                          else
                          {
                              defaultButton.append( " { this.disabled = true;" );

                              if( customAction == null || "login".equals( customAction ) )
                              {
                                  defaultButton.append( " this.form." + EXECUTE_HIDDEN_PARAM + ".value='" + EXECUTE_LABEL + "';" );
                              }
                          }

                          defaultButton.append( " this.form.submit(); } else return false;\"" );
                        }

                        if( customAction == null || "login".equals( customAction ) )
                        {
                            defaultButton.append( " name=\"" + EXECUTE_PARAM + "\"" );
                        }

                        String translated = SqlUtil.translate( labels, EXECUTE_LABEL );
                        defaultButton.append( " value=\"" + translated + "\" />" );

                        // The translated caption becomes the visible value. If the template
                        // contains "_internal_Execute", the button goes into the placeholder
                        // "@_internal_Execute@"; otherwise it is appended inline.
                        if( s != null && s.indexOf( EXECUTE_PARAM ) >= 0 )
                        {
                            d.addPlaceholder( "@" + EXECUTE_PARAM + "@", defaultButton.toString() );
                        }
                        else
                            buffer.append( defaultButton );

                    }
                    if( addButtons != null )
                    {
                        for( int i = 0; i < addButtons.length; i++ )
                        {
                            StringBuffer button = new StringBuffer( "\n" );

                            button.append( "&nbsp;<input type=\"submit\"" );
                            button.append( " class=\"formButton\"" );

                            // The button's value runs as its click script. Non-required buttons
                            // then return false, so only required buttons submit the form, under
                            // the execute name for this page's own action or "login".
                            button.append( " onClick=\"" + addButtons[i].getValue() + ";" );
                            if( ! addButtons[i].isRequired() )
                            {
                                button.append( " return false;" );
                            }
                            button.append( "\"" );

                            if( addButtons[i].isRequired() )
                            {
                                if( customAction == null || "login".equals( customAction ) )
                                {
                                    button.append( " name=\"_internal_" + EXECUTE_LABEL + "\"" );
                                }
                            }
                            else
                            {
                                button.append( " name=\"" + addButtons[i].getName() + "\"" );
                            }

                            // The caption is the translated type; placement follows the same
                            // "@name@" placeholder rule as the default button.
                            String translated = SqlUtil.translate( labels, addButtons[i].getType() );
                            button.append( " value=\"" + translated + "\">" );

                            String placeholder = "@" + addButtons[i].getName() + "@";
                            if( s != null && s.indexOf( placeholder ) >= 0 )
                            {
                                d.addPlaceholder( placeholder, button.toString() );
                            }
                            else
                                buffer.append( button );
                        }
                    }

                    buffer.append( moreButtonsAfter.toString() );

                    buffer.append( "</center>\n" );

                    return buffer.toString();
                }

                // Read-only values are formatted for the user's locale; null prints nothing.
                public String renderObject( Object o, FeatureDescriptor d ) throws Exception
                {
                    if( o == null )
                    {
                        return "";
                    }

                    StringBuffer s = new StringBuffer("");
                    s.append(UrlMangler.formatValue( o, d, settings.getLocale(), false ));
                    return s.toString();
                }

                public String renderInput( String s,Object v,Class t, FeatureDescriptor d,boolean isRO,boolean isPass,String[] opts ) throws Exception
                {
                    // Array properties in link mode are rendered by a LinkProcessor over the whole
                    // bean with the caption "Click", and its URLs are encoded with the user
                    // settings.
                    if( "link".equals( chooseRenderMode( "array-property", v, d ) ))
                    {
                        String category = "q";
                        String format = "HTML";

                        String translated = SqlUtil.translate( labels, "Click" );
                        return (String) new LinkProcessor(operationEnv, op.getTopContext(), category, format)
                        {
                            public String resolveUrl( String s )
                            {
                                return SqlUtil.encodeUrl( s, settings );
                            }
                        } .formatProperty( (DynamicPropertySet) bean1, translated, d, null );
                    }

                    // A read-only scalar without options is shown through the label map, so stored
                    // codes can display translated.
                    if( isRO && opts == null && v != null && ! v.getClass().isArray() )
                    {
                        v = SqlUtil.translate( labels, "" + v );
                    }

                    String control = super.renderInput( s,v,t,d, isRO,isPass,opts );
                    // A read-only input whose name=value already appears in the raw custom action,
                    // either plain or URL-encoded, is cut out by replaceBetween, leaving the value
                    // to the action URL. Example: with action "q?x=1&id=5", s "id" and v 5, "id=5"
                    // is found at index 7, so the tag is dropped. The test requires an index above
                    // zero, which any match after the "q?" prefix satisfies.
                    if( isRO && control.startsWith( "<input" ) && nonMangledCustomAction != null &&
                        ( nonMangledCustomAction.indexOf( s + "=" + v ) > 0 ||
                          nonMangledCustomAction.indexOf( s + "=" + RequestParams.urlEncode( "" + v, encoding ) ) > 0 ) )
                    {
                        control = SqlUtil.replaceBetween( control, "<input", ">", null );
                    }
                    return control;
                }

                // Priority: a translation of "name[shortDescription]", then the descriptor's own
                // short description, then defaultValue when that is null or just repeats the
                // display name. The comparison treats an unchanged key as no translation.
                private final String resolveShortDescription( FeatureDescriptor d, String defaultValue )
                {
                    String name = d.getName();
                    String description = d.getShortDescription();
                    String translationKey = name + "[shortDescription]";
                    String translated;

                    translated = SqlUtil.translate( labels, translationKey );
                    if( ! translated.equals( translationKey ) )
                    {
                        description = translated;
                    }
                    else if( description == null || description.equals( d.getDisplayName() ) )
                    {
                        description = defaultValue;
                    }

                    return description;
                }

                // Tooltip attributes: the description is HTML-escaped. In the title, double quotes
                // become two single quotes. For the status-bar script, double and single quotes
                // are backslash-escaped and newlines become spaces.
                public String renderDescriptor( FeatureDescriptor d ) throws Exception
                {
                    String name = d.getName();
                    String n = d.getDisplayName();
                    String translated = SqlUtil.translate( labels, name );
                    if( ! name.equals( translated ) ) n = translated;

                    String description = SqlUtil.escapeHtml( resolveShortDescription( d, n ) );

                    StringBuffer h = new StringBuffer( "" );

                    h.append( " title=\"" ).append( SqlUtil.replace( description, "\"", "''", "" ) ).append( "\"" );

                    String jsDescr = SqlUtil.replace( SqlUtil.replace( description, "\"", "\\\"", "" ), "'", "\\'", "" );
                    h.append( " onMouseOver=\"window.status='" ).append( jsDescr.replace( '\n', ' ' ) ).append( "'; return true;\"" );
                    h.append( " onMouseOut=\"window.status=''; return true;\" " );

                    return h.toString();
                }

                // A text with no translation is passed through a TemplateWriter before the
                // superclass renders the cell.
                public String renderNamedCell( String name, String t, FeatureDescriptor d ) throws Exception
                {
                    String translated = SqlUtil.translate( labels, t );
                    if( t.equals( translated ) )
                    {
                        StringWriter sw = new StringWriter();
                        Writer templateWriter = new TemplateWriter( settings.getLocale(), sw, labels );
                        templateWriter.write( t );
                        templateWriter.flush();
                        templateWriter.close();

                        translated = sw.getBuffer().toString();
                    }

                    return super.renderNamedCell( name, translated, d );
                }

                // Besides decorating the label, this records the field as generated. It adds the
                // field to the script's nonNullList unless "can-be-null" or "force-can-be-null" is
                // set, and to conditionallyNonNullList when "conditionally-not-null" is set. The
                // keys use "escaped-property-name" when present.
                public String renderCell( String c, FeatureDescriptor d ) throws Exception
                {
                    boolean canBeNull = Boolean.TRUE.equals( d.getValue( "can-be-null" ) );
                    boolean forceCanBeNull = Boolean.TRUE.equals( d.getValue( "force-can-be-null" ) );
                    boolean conditionallyNotNull = Boolean.TRUE.equals( d.getValue( "conditionally-not-null" ) );

                    String name = d.getName();
                    generatedFields.add( name );
                    String n = d.getDisplayName();
                    String translated = SqlUtil.translate( labels, name );
                    String escapedName = (String) d.getValue( "escaped-property-name" );
                    if( escapedName == null )
                    {
                        escapedName = name;
                    }


                    // A translated name replaces the display name inside the cell text and in the
                    // script entries.
                    if( ! name.equals( translated ) )
                    {
                        c = SqlUtil.replace( c, n, translated, n );
                        n = translated;
                    }

                    if( ! canBeNull && ! forceCanBeNull )
                    {
                        niceFieldsJSCode.append( "nonNullList[ \"" ).append( escapedName ).append(
                                  "\" ] = \"" ).append( n ).append( "\"; \n" );
                    }
                    if( conditionallyNotNull )
                    {
                        niceFieldsJSCode.append( "conditionallyNonNullList[ \"" ).append( escapedName ).append(
                                  "\" ] = \"" ).append( n ).append( "\"; \n" );
                    }


                    // Clients matched neither as modern nor as HttpUnit get the plain cell, though
                    // the script entries above are still recorded.
                    if( ! isHttpunit && ! isModernBrowser )
                    {
                        return c;
                    }

                    String description = SqlUtil.escapeHtml( resolveShortDescription( d, n ) );

                    StringBuffer h = new StringBuffer( "" );

                    h.append( "<a class=\"label\"" );
                    h.append( " id=\"" + escapedName + "_label\"" );
                    h.append( " href=\"javascript:null\"" );
                    h.append( " tabindex=\"-1\"" );
                    h.append( " onClick=\"return false;\"" );

                    h.append( " title=\"" ).append( SqlUtil.replace( description, "\"", "''", "" ) ).append( "\"" );

                    String jsDescr = SqlUtil.replace( SqlUtil.replace( description, "\"", "\\\"", "" ), "'", "\\'", "" );
                    h.append( " onMouseOver=\"window.status='" ).append( jsDescr.replace( '\n', ' ' ) ).append( "'; return true;\"" );
                    h.append( " onMouseOut=\"window.status=''; return true;\"" );
                    // The label text is wrapped at 25 characters with <br /> unless it already
                    // contains a <br or <a tag, in which case it is used as is.
                    h.append( ">" ).append( c.toLowerCase().indexOf( "<br" ) < 0 && c.toLowerCase().indexOf( "<a "  ) < 0 ? new WrappedText( c ).wrap( "<br />", 25, false ).trim() : c ).append( "</a>" );

                    return h.toString();
                }

                // Options are passed through OperationHelper.buildTaggedValues with the current
                // labels.
                public String[] filterOptions(String[] options, FeatureDescriptor d) throws Exception {
                    return OperationHelper.buildTaggedValues( operationEnv, settings, options, d, labels );
                }

                // name carries the current value here. HttpUnit clients get a plain input; others
                // get a hidden input plus a selection control chosen by the "external-tag-list"
                // value.
                public String renderSelect( String name, String[] values, String text, FeatureDescriptor d ) throws Exception
                {
                    if( parHelper.isHttpUnit() )
                    {
                        return
                            "<input " + (name == null || "".equals( name ) ? "" : "value=\"" + name + "\" ") + text + " />";
                    }

                    // The display text defaults to the value itself and is replaced by the label
                    // of the matching option. Options may be "label\0value"; for example, "Red\0R"
                    // with value "R" yields "Red", and foundValue then skips the entity lookup
                    // further down.
                    String description = name;

                    boolean foundValue = false;

                    if( values != null )
                    {
                        for( int k = 0; k < values.length; k++ )
                        {
                            String label = values[k];
                            String value = values[k];

                            String[] tokens = values[k].split( "\0" );
                            if( tokens.length > 1 )
                            {
                                label = tokens[ 0 ];
                                value = tokens[ 1 ];
                            }
                            if( value.equals( name ) )
                            {
                                description = label;
                                foundValue = true;
                                break;
                            }
                        }
                    }

                    String translated = SqlUtil.translate( labels, "Click to change the value" );
                    String orTranslated = SqlUtil.translate( labels, "or" );
                    String chooseTranslated = SqlUtil.translate( labels, "Choose" );

                    String h = "<input type=\"hidden\" " + (name == null || "".equals( name ) ? "" : "value=\"" + name + "\" ")  + text + " />";
                    Object list = d.getValue( "external-tag-list" );
                    if( list instanceof String )
                    {
                        boolean useGeneralInput = false;
                        boolean isStrict = true;
                        List parameters = new ArrayList();
                        String viewName = op.getTopContext();
                        String propertyName = d.getName();

                        if( d.getValue( "origName" ) != null )
                        {
                            viewName = (String) d.getValue( "origEntity" );
                            propertyName = (String) d.getValue( "origName" );
                        }

                        // For a string tag list, the references of the property, or of its
                        // "origEntity"/"origName" when set, are looked up. Elements 2, 3 and 4 of
                        // the property's entry hold the tag, the selection query and the entity
                        // name.
                        Map entRefs = operationEnv.getDialect().lookupReferences(
                                    SqlUtil.getRequestKey( myRequest ),
                                    settings,
                                    viewName,
                                    "('" + SqlUtil.escapeString(operationEnv,propertyName) + "')" );

                        String tag = null;
                        String sqlQuery = null;
                        String entityName = null;
                        if( entRefs.isEmpty() )
                        {
                            Logger.warn( log, "empty references for " + viewName + "." + propertyName + "!" );
                            useGeneralInput = true;
                        }
                        else
                        {
                            tag = ((String[]) entRefs.get( propertyName ))[ 2 ];
                            sqlQuery = ((String[]) entRefs.get( propertyName ))[ 3 ];
                            entityName = ((String[]) entRefs.get( propertyName ))[ 4 ];

                            if( SqlUtil.isEmpty( sqlQuery ) )
                            {
                                Logger.error( log, "no selection query for " + viewName + "." + propertyName + "!" );
                                useGeneralInput = true;
                            }

                            // A general popup link is used when references are missing, the query
                            // is empty, or the tag lacks "parameter:selector". The tag's
                            // "selector" property sets strictness, where "no" means not strict;
                            // every other property name is collected as a parameter.
                            if( tag.indexOf( "parameter:selector" ) < 0)
                                useGeneralInput = true;
                            Iterator iterator = SqlUtil.parseProperties( tag ).propertyIterator();
                            while( iterator.hasNext() )
                            {
                                DynamicProperty property = (DynamicProperty) iterator.next();
                                if( "selector".equals( property.getName() ) )
                                {
                                  isStrict = ! "no".equals( property.getAttribute( "strict" ) );
                                  continue;
                                }

                                parameters.add( property.getName() );
                            }
                        }

                        if( useGeneralInput )
                        {
                            if( description == null || "".equals( description ) )
                            {
                                description = "&lt;" + SqlUtil.translate( labels, "None" ) + "&gt;";
                            }

                            // The popup URL asks for the query by "_q_" when there is one,
                            // otherwise for the tag list by "_t_", and names the target field in
                            // "_svar_". An empty description shows "<None>" in the label language.
                            StringBuffer url = new StringBuffer( "s?" );
                            if (! SqlUtil.isEmpty( sqlQuery ))
                                url.append( "_q_" ).append( '=' ).append( sqlQuery );
                            else
                                url.append( "_t_" ).append( '=' ).append( list );
                            url.append( '&' ).append( "_svar_" ).append( "=" ).append( d.getName() );

                            h += "<a name=\"" + d.getName() + "\" tabindex=\"-1\" title=\"" + translated + "\" href=\"" + SqlUtil.encodeUrl( url.toString(), settings ) + "\" " +
                                 "target=\"popup_selection\" onClick=\"openSelectionPopup( this, this.target, this.href, [] ); return false;\">" +
                                 description + "</a>";
                        }
                        else
                        {
                            // Otherwise the input name encodes everything the selector needs,
                            // joined by "___", for example
                            // "selector___cust___customers___Customer___strict___a$b", with the
                            // parameters joined by "$".
                            String delimiter = "___";
                            String selectionParameter = "selector" + delimiter +
                                                        d.getName() + delimiter + list + delimiter + entityName;
                            selectionParameter += delimiter + ( isStrict ? "strict" : "notstrict" );
                            selectionParameter += delimiter + Strings.joinItemsWith( parameters, "$" );

                            StringBuffer result = new StringBuffer( "<input " );

                            result.append( "name=\"" + selectionParameter + "\" " );
                            if( ! SqlUtil.isEmpty( description ) )
                            {
                              int len = description.length();

                              // The width follows the description, capped at 40, but a size
                              // attribute is written only for 21 to 40 characters: 15 gives none,
                              // 30 gives 30, and 55 gives 40.
                              if( len > 40 ) len = 40;

                              if( len > 20 && len <= 40 )
                              {
                                  result.append( "size=\"" + len + "\" " );
                              }

                              String escapedName = SqlUtil.replace( description, "\"", "&quot;", "" );
                              result.append( "value=\"" + escapedName + "\" " );
                            }
                            result.append( "/>" );
                            h += result.toString();
                        }
                    }
                    else if( list instanceof java.util.ArrayList )
                    {
                        // For a list of entities, each one gets its own popup link, separated by
                        // the translated "or".
                        java.util.ArrayList links = (java.util.ArrayList) list;
                        Map               links2;
                        boolean           needPrefix = true;

                        links2 = Collections.EMPTY_MAP;

                        // If the value matched no option but looks like "entity.key", one row is
                        // queried by the entity's primary key to show a readable value. Example:
                        // "orders.42" queries entity "orders" with key "42".
                        if( ! SqlUtil.isEmpty( description ) && ! foundValue )
                        {
                            // try query
                            int        pos1 = description.lastIndexOf( '.' );

                            if( pos1 > 0 )
                            {
                                String property = description.substring( 0, pos1 );
                                String value = description.substring( pos1 + 1 );

                                String newProp1 = SqlUtil.getPrimaryKey( operationEnv, property );

                                PagedQuery pgQuery = new PagedQuery(operationEnv, settings, parHelper, true );
                                pgQuery.setPageSize( 1L );
                                pgQuery.includeParams();

                                try
                                {
                                    pgQuery.executeNamedQueryWithParams( property, "*** Selection view ***", Collections.singletonMap( newProp1, value ) );
                                    String out[][] = pgQuery.toStringArrays();

                                    if( out.length == 1 )
                                    {
                                        // The display column is the last one, but at most index 1:
                                        // a three-column row uses column 1, and a one-column row
                                        // uses column 0.
                                        int col = out[0].length - 1;
                                        if( col > 1 )
                                        {
                                            col = 1;
                                        }

                                        links2 = Collections.singletonMap( property, out[0][col] );
                                    }
                                }
                                catch( Exception ex )
                                {
                                    Logger.warn( log, "When getting display value for external selection view", ex );
                                }
                                finally
                                {
                                    // Rows are closed whether the query succeeded or not; a
                                    // failure only loses the display value.
                                    pgQuery.closeRows();
                                }
                            }
                        }

                        for( int i = 0; i < links.size(); i++ )
                        {
                            StringBuffer url = new StringBuffer( "s?" );
                            url.append( "_t_" ).append( '=' ).append( links.get( i ) ).append( "&" );
                            url.append( "_svar_isGeneric_" ).append( "=true" );

                            url.append( '&' ).append( "_svar_" ).append( "=" ).append( d.getName() );

                            if( i > 0 )
                            {
                                h += " " + orTranslated + " ";
                            }

                            String text2;

                            // The link text is the looked-up value when this entity produced one,
                            // which also removes the "Choose" prefix; otherwise it is the entity's
                            // label.
                            if( links2.get( links.get( i ) ) != null )
                            {
                                text2 = "" + links2.get( links.get( i ) );
                                needPrefix = false;
                            }
                            else
                            {
                                text2 = "" + labels.get( links.get( i ) );
                            }

                            // Each link lists the other entities with their labels as a script
                            // array, which openSelectionPopup receives as entitiesToClear.
                            ArrayList others = new ArrayList( links );
                            others.remove( links.get( i ) );
                            String otherList = "[";

                            for( int j = 0; j < others.size(); j++ )
                            {
                                if( j > 0 )
                                {
                                    otherList += ",";
                                }
                                String label = "" + labels.get( others.get( j ) );
                                otherList += "['" + others.get( j ) + "','" + label + "']";
                            }

                            otherList += "]";

                            h += "<a style=\"href\" name=\"" + links.get( i ) + "." + d.getName() +
                                "\" tabindex=\"-1\" title=\"" + translated + "\" href=\"" + SqlUtil.encodeUrl( url.toString(), settings ) + "\" " +
                                "target=\"popup_selection\" " +
                                "onClick=\"openSelectionPopup( this, this.target, this.href, " + otherList + " ); return false;\">" +
                                 text2 + "</a>";
                        }

                        if( needPrefix )
                        {
                            h = chooseTranslated + " " + h;
                        }
                    }

                    return h;

                }

                // Date types get a calendar trigger image and a Calendar.setup script bound to the
                // input's id, using the date pattern converted for the calendar and the locale's
                // first weekday. Other types return null.
                public String renderDefault( Class type, String input ) throws Exception
                {
                    if( CalendarSupport.isDateType( type ) )
                    {
                        String myPattern = CalendarSupport.getDatePattern( type, settings.getLocale() );
                        String calendarPattern = CalendarSupport.toCalendarFormat( myPattern );

                        String triggerId = "calendar_trigger_for_" + input;

                        String html = "";

                        html += "\n<img id=\"" + triggerId + "\" style=\"cursor:pointer\" src=\"be-icons/calendar.gif\" />\n";
                        html += "<script type=\"text/javascript\">\n";
                        html += "Calendar.setup(\n";
                        html += "  {\n";
                        html += "inputField  : \"" + input + "\",         // ID of the input field\n";
                        html += "ifFormat    : \"" + calendarPattern + "\",    // the date format\n";
                        html += "button      : \"" + triggerId + "\",       // ID of the button\n";
                        html += "align       : \"bR\",       // align\n";
                        html += "showsTime   : " + CalendarSupport.showsTime( type ) + ",\n";
                        html += "showOthers  : true,  // show dates from another months\n";
                        html += "firstDay    :  " + CalendarSupport.getFirstDay( settings.getLocale() ) + "\n";
                        html += "}\n";
                        html += ");\n";
                        html += "</script>\n";

                        return html;
                    }

                    return null;
                }
            };

            // Writes the form, calling back into the renderer above; the required-field script
            // entries exist only after this call. The session then remembers the operation for the
            // sameAsCurrent test, except for selection popups carrying "_svar_".
            cb.writeForm(this, op, this.out,  r );

            //  Skip storing the operation in session when opened as a selection
            if (request.getParameter( "_svar_" ) == null)
                session.setAttribute( "current-operation", operation );

            // The required-field script is closed and written after the form, and then the page is
            // finished.
            niceFieldsJSCode.append( "}\n" );
            niceFieldsJSCode.append( "initNonNullList();\n" );
            niceFieldsJSCode.append( "//-->\n</script>\n" );

            out.write( niceFieldsJSCode.toString() );

            finishPage( out );

        }
        else    // result is cached - so no creation of form here
        {
            //-------------------------------------------------------------------------------------
            //  Create new BeanProxy around bean that is valid,
            //  and change it's properties from request values while
            //  checking for validation rules

            if( nullResult == 0 && recreateParams != 0 )
            {
                // Execute branch. A recreated bean is loaded into the inspector here; a bean
                // cached earlier was loaded when the cache entry was read.
                requestParams.setBean(bean);
            }

            if( nullResult == 0 )
            {
                // Submitted values are bound onto the bean with the user's locale, except when
                // execute returned no bean; the inspector is then emptied.
                requestParams.bindParams( parHelper.getAllRaw(), settings.getLocale());
            }

            requestParams.setBean(null);

            boolean proceeded = false;
            String  url = myRedirectURL;

            //  Even if there is "redirect" URL
            //  we check whether operation wrote something to stream.
            //  And if yes - we print this result

            if( url != null || operation instanceof BeanInterface ) // an action may set its redirect URL as it runs
            {
                // Because myRedirectURL is non-null only for BeanInterface operations, this test
                // amounts to an instanceof check. Output is buffered so it can be shown, or
                // dropped in favour of a redirect.
                StringWriter sw = new StringWriter();
                try
                {
                    String opId = SqlUtil.getOperationId( request, operationEnv );

                    SqlUtil.executeOperation( parHelper, response, session, opId, operation, sw, operationEnv, labels );
                    // Clearing the payload marks the ticket as used: a repeated submit that finds
                    // this entry sees no payload and takes the recreate path.
                    if( cacheEntry != null )
                    {
                        cacheEntry.payload = null;
                    }

                    proceeded = true;
                    // The redirect URL is read again after execution, because the operation may
                    // set it while running.
                    url = ((BeanInterface)operation).getRedirectUrl();
                    if( url != null )
                    {
                        url = RequestParams.removeParamFromQuery( url, OUTPUT_PREFIX );
                    }

                    // Buffered output wins over a redirect: if any text was written, or there is
                    // no URL, the page is printed.
                    if( url == null || sw.getBuffer().length() != 0 )
                    {
                        if( headWritten == 0 )
                        {
                            writeHeader( operationEnv, pageContext, out, operation, pageBackground, localizedOpName, labels, settings );
                            headWritten = 1;
                        }

                        out.write( sw.toString() );
                    }
                    else // We must go to this URL - but first we must fix it
                    {
                        String newUrl = url;

                        // Before redirecting, "splitter?" URLs get the operation id and top
                        // context appended. Internal page URLs, as well as ".csv?", ".pdf?" and
                        // ".sql?" links, are encoded with the user settings; other URLs go out
                        // unchanged. Example: "splitter?x=1" becomes
                        // "splitter?x=1&_op_<id>=&_t_=<context>" before encoding.
                        if( newUrl.startsWith( "splitter?" ) )
                        {
                            newUrl = newUrl +
                                     "&_op_" + SqlUtil.getOperationId( request, operationEnv ) + "=" +
                                     "&_t_=" + operation.getTopContext();
                        }

                        if( newUrl.startsWith( "query.jsp?" ) || newUrl.startsWith( "q?" ) ||
                            newUrl.startsWith( "splitter?" ) ||
                            newUrl.startsWith( "operation.jsp?" ) || newUrl.startsWith( "o?" ) ||
                            newUrl.indexOf( ".csv?" ) > 0 || newUrl.indexOf( ".pdf?" ) > 0 || newUrl.indexOf( ".sql?" ) > 0 )
                        {
                            newUrl = SqlUtil.encodeUrl( newUrl, settings );
                        }

                        // After the redirect nothing more is written, and the page is not
                        // finished.
                        response.sendRedirect( newUrl );
                    }
                }
                catch( Exception ex )
                {
                    // On failure, proceeded=true blocks a second execute, and url=null routes to
                    // the block below, which adds the back link and finishes the page after the
                    // buffered output and error text.
                    proceeded = true;
                    url = null;
                    if( headWritten == 0 )
                    {
                        writeHeader( operationEnv, pageContext, out, operation, pageBackground, localizedOpName, labels, settings );
                        headWritten = 1;
                    }

                    out.write( sw.toString() );

                    Logger.error( log, "Operation caused an exception", ex );
                    out.write( "<h3>" + SqlUtil.translate( labels, "Operation caused an exception") + "</h3>" );
                    out.write( "<span class=\"errorDetail\">" + SqlUtil.translate( labels, "Reason") + ":" + ex.getMessage() + "<br /></span>" );
                }
            }

            if( url == null )
            {
                if( headWritten == 0 )
                {
                    writeHeader( operationEnv, pageContext, out, operation, pageBackground, localizedOpName, labels, settings );
                    headWritten = 1;
                }

                // Operations that are not BeanInterface run here, writing straight to the page.
                if( ! proceeded )
                {
                    try
                    {
                        String opId = SqlUtil.getOperationId( request, operationEnv );

                        SqlUtil.executeOperation( parHelper, response, session, opId, operation, out, operationEnv, labels );

                        if( cacheEntry != null )
                        {
                            cacheEntry.payload = null;
                        }
                    }
                    catch( Exception ex )
                    {
                        Logger.error( log, "Operation caused an exception", ex );
                        out.write( "<h3>" + SqlUtil.translate( labels,
                                "Operation caused an exception") + "</h3>" );
                        out.write( "<span class=\"errorDetail\">" + SqlUtil.translate( labels, "Reason") +
                                   ":" + ex.getMessage() + "<br /></span>" );
                    }
                }

                String backUrl = request.getHeader( "Referer" );
                // Unlike the form error page, this also excludes referrers ending in "/index".
                if( backUrl != null && ! backUrl.endsWith( "/index.jsp" ) && ! backUrl.endsWith( "/index" ) )
                {
                    out.write( "<br /><a id=\"backLink\" href=\"" + escapeAttribute( backUrl ) + "\">" );
                    out.write( SqlUtil.translate( labels, "Back") );
                    out.write( "</a>" );
                }

                finishPage( out );
            }
        }
    }

    /**
     * Escapes the five HTML-special characters for use inside quoted attributes; null becomes "".
     * Example: a"b<c becomes a&quot;b&lt;c.
     */
    private static String escapeAttribute( String s )
    {
        if( s == null )
        {
            return "";
        }
        StringBuffer sb = new StringBuffer( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt( i );
            switch( ch )
            {
                case '&':  sb.append( "&amp;" ); break;
                case '<':  sb.append( "&lt;" ); break;
                case '>':  sb.append( "&gt;" ); break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default:   sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Closes a page: the hooks footer, then a script tracking focus on every form element, then
     * the closing tags unless embedded. The script and the tags are each written once per request.
     */
    private void finishPage( Writer out ) throws IOException
    {
        if( contextHelpHooks != null ) contextHelpHooks.writeFooter( out );

        if( ! generatedSections.contains( SECTION_FORM_SCRIPT ) )
        {
            out.write( "<script language=\"javascript\" type=\"text/javascript\">\n" );
            out.write( "    for ( var i = 0, df = document.forms, len = df.length; i < len; i++ )\n" );
            out.write( "        for ( var j = 0, els = df[i].elements; j < els.length; j++ ) {\n " );
            out.write( "            els[j].hasFocus = false;\n" );
            out.write( "            els[j].onfocus = function() { this.hasFocus = true; };\n" );
            out.write( "            els[j].onblur = function() { this.hasFocus = false; };\n" );
            out.write( "        }\n" );
            out.write( "</script>\n" );
            generatedSections.add( SECTION_FORM_SCRIPT );
        }

        if( ! generatedSections.contains( SECTION_BODY_END ) && ! embedded )
        {
            out.write( "</body></html>" );
            generatedSections.add( SECTION_BODY_END );
        }
    }

    /**
     * The head is written in order: meta tags and title, then scripts and styles. The head is then
     * closed and the body opened, once per request and not at all when embedded. The hooks header
     * follows on every call.
     */
    private void writeHeader( DatabaseSession env, PageContext pageContext, Writer out, Operation operation,
                               String pageBackground,  String operationName,
                               Map pageLabels, UserContext settings ) throws IOException
    {
        writeMetaTags(env, pageContext, out, operation, pageBackground, operationName, pageLabels, settings);
        writeHead(env, pageContext, out, operation, pageBackground, operationName, pageLabels, settings);


        if( ! generatedSections.contains( SECTION_BODY_START ) && ! embedded )
        {
            out.write( "</head>\n" );
            out.write( "<body bgcolor=\"#" + pageBackground + "\">\n" );
            generatedSections.add( SECTION_BODY_START );        }

        if( contextHelpHooks != null ) contextHelpHooks.writeHeader( out );

    }
    /**
     * Writes the opening html and head tags, the robots and content-type meta tags, and the
     * escaped title, once per request; writes nothing when embedded.
     */
    protected void writeMetaTags( DatabaseSession env, PageContext pageContext, Writer out, Operation operation,
                               String pageBackground, String operationName,
                               Map pageLabels, UserContext settings ) throws IOException
    {

        if( ! generatedSections.contains( SECTION_HTML_HEAD ) && ! embedded)
        {
            out.write( "<html><head>\n" );
            out.write( "<meta name=\"robots\" content=\"noindex,nofollow\">\n" );

            if( encoding != null )
            {
                out.write( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + encoding + "\">\n" );
            }

            out.write( "<title>" + SqlUtil.escapeHtml( operationName ) + "</title>\n" );

            generatedSections.add( SECTION_HTML_HEAD );
        }
    }

    /**
     * Static, so it can be called without an emitter. The language file name joins the locale
     * language and the encoding: "de" with UTF-8 gives "calendar-de_UTF-8.js", and with no
     * encoding "calendar-de.js".
     */
    public static void writeCalendarScripts( Writer out, UserContext settings, String encoding ) throws IOException
    {
        String language = settings.getLocale().getLanguage();
        String languageSuffix = encoding == null ? "" : "_" + encoding;
        out.write( "<style type=\"text/css\">@import url(calendar_css);</style>\n" );
        out.write( "<script type=\"text/javascript\" src=\"calendar/calendar.js\"></script>\n" );
        out.write( "<script type=\"text/javascript\" src=\"calendar/lang/calendar-" + language + languageSuffix + ".js\"></script>\n" );
        out.write( "<script type=\"text/javascript\" src=\"calendar/calendar-setup.js\"></script>\n" );
    }

    protected void writeHead( DatabaseSession env, PageContext pageContext, Writer out, Operation operation,
                               String pageBackground, String operationName,
                               Map pageLabels, UserContext settings ) throws IOException
    {

        writeScripts(env, pageContext, out, operation, pageBackground, operationName, pageLabels, settings);
        // Calendar scripts are added only when the form needs them and they have not already been
        // written in this request.
        if( ! generatedSections.contains( SECTION_CALENDAR ) && calendarNeeded )
        {
            writeCalendarScripts( out, settings, encoding );
            generatedSections.add( SECTION_CALENDAR );
        }

        writeStyles(env, pageContext, out, operation, pageBackground, operationName, pageLabels, settings);

    }

    protected void writeScripts( DatabaseSession env, PageContext pageContext, Writer out, Operation operation,
                               String pageBackground, String operationName,
                               Map pageLabels, UserContext settings ) throws IOException
    {

        // The two guarded blocks share one marker that is set only after the second, so both are
        // written or neither. The hooks script between them is written on every call.
        if( ! generatedSections.contains( SECTION_OPERATION_SCRIPTS ) )
        {
            out.write( "<script language=\"Javascript1.1\">\n<!--\n" );
            out.write( "var M_PROCESSING_MESSAGE = \"" + SqlUtil.translate( pageLabels, "Processing") + "\";\n" );
            out.write( "//-->\n</script>\n" );
            out.write( "<script type=\"text/javascript\" src=\"dynamic.js\"></script>\n" );

            if( SqlUtil.isFeatureEnabled( env, "contextHelp" ) )
            {
                out.write( ContextHelpServlet.getHelpHeadHtml( env, settings.getLocale() ) );
            }

            out.write( "<script language=\"Javascript1.1\">\n<!--\n" );
            out.write( "var __BE_hasRte = false;\n" );
            out.write( "var LOC_MSG_REQUIRED = \"" + SqlUtil.translate( pageLabels, "is a required field. Please fill it in and try again") + "\";\n" );
            out.write( "function openSelectionPopup( thisLink, pageName, url, toClear )\n" );
            out.write( "{\n" );
            out.write( "    var newWin = window.open( url, pageName, 'width=750,height=600,status=no,toolbar=no,menubar=no,location=no,scrollbars=yes' );\n" );
            out.write( "    newWin.openerFormWindow = window;\n" );
            out.write( "    newWin.openerLink = thisLink;\n" );
            out.write( "    newWin.entitiesToClear = toClear;\n" );
            out.write( "}\n" );
            out.write( "//-->\n</script>\n" );

            out.write( "<script type=\"text/javascript\" src=\"" + "operationPage.js" + "\"></script>\n" );
        }
        if( contextHelpHooks != null ) contextHelpHooks.writeScript( out );
        if( ! generatedSections.contains( SECTION_OPERATION_SCRIPTS ) )
        {
            out.write( "<script language=\"Javascript1.1\">\n<!--\n" );
            // For user agents matching MSIE but not Opera, any existing window.onload is wrapped
            // so it still runs before the three page handlers; other browsers attach the handlers
            // with addEventListener.
            out.write( "if( navigator.userAgent.indexOf(\"MSIE\") > 0 && navigator.userAgent.indexOf(\"Opera\") < 0 )\n" );
            out.write( "{\n" );
            out.write( "    var f = window.onload;\n" );
            out.write( "    window.onload = f ? function()\n" );
            out.write( "    {\n" );
            out.write( "        f();\n" );
            out.write( "        BE_setDropDownHandlers();\n" );
            out.write( "        resetHiddenExecuteInput();\n" );
            out.write( "        initCollectionChangeListeners();\n" );
            out.write( "    } : function()\n" );
            out.write( "    {\n" );
            out.write( "        BE_setDropDownHandlers();\n" );
            out.write( "        resetHiddenExecuteInput();\n" );
            out.write( "        initCollectionChangeListeners();\n" );
            out.write( "    }\n" );
            out.write( "}\n" );
            out.write( "else\n" );
            out.write( "{\n" );
            out.write( "   window.addEventListener('load', BE_setDropDownHandlers, false);\n" );
            out.write( "   window.addEventListener('load', resetHiddenExecuteInput, false);\n" );
            out.write( "   window.addEventListener('load', initCollectionChangeListeners, false);\n" );
            out.write( "}\n" );
            // On load, the hidden execute field is cleared and a disabled execute button is
            // enabled again, so the click script starts from a clean state.
            out.write( "function resetHiddenExecuteInput()\n" );
            out.write( "{\n" );
            out.write( "   var operationForm = document.forms[ \"formPropertyInspector\" ];\n" );
            out.write( "   if( operationForm != null )\n" );
            out.write( "   {\n" );
            out.write( "       var hiddenInput = operationForm._internal_Execute_hidden;\n" );
            out.write( "       if( hiddenInput != null )\n" );
            out.write( "       {\n" );
            out.write( "           hiddenInput.value = '';\n" );
            out.write( "       }\n" );
            out.write( "       var executeInput = operationForm._internal_Execute;\n" );
            out.write( "       if( executeInput != null && executeInput.disabled == true )\n" );
            out.write( "       {\n" );
            out.write( "           executeInput.disabled = false;\n" );
            out.write( "       }\n" );
            out.write( "   }\n" );
            out.write( "}\n" );
            out.write( "//-->\n</script>\n" );
            generatedSections.add( SECTION_OPERATION_SCRIPTS );
        }
    }

    protected void writeStyles( DatabaseSession env, PageContext pageContext, Writer out, Operation operation,
                               String pageBackground, String operationName,
                               Map pageLabels, UserContext settings ) throws IOException
    {

        // Styles are written once per request; single-line mode adds margin: 0 to body and table
        // cells.
        if( ! generatedSections.contains( SECTION_STYLE ) )
        {
            out.write( "<style>\n" );

            if( singleLine )
            {
               out.write( "    BODY, TD { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; margin: 0; }\n" );
            }
            else
            {
                out.write( "    BODY, TD { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; }\n" );
            }

            out.write( "    #formCaption { font-size: 11pt; }\n" );
            out.write( "    A.label { text-decoration: none; color: black; cursor: default; }\n" );
            out.write( "    A.label, INPUT, SELECT, .formButton { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; }\n" );
            out.write( "    TEXTAREA { font-size: 8pt; }\n" );
            out.write( "    TABLE { margin: 2px; }\n" );
            out.write( "    #formPropertyInspectorTable TABLE TD { padding: 3px; }\n" );
            out.write( "</style>\n" );
            generatedSections.add( SECTION_STYLE );
        }

        if( contextHelpHooks != null ) contextHelpHooks.writeStyle( out );
    }

}
