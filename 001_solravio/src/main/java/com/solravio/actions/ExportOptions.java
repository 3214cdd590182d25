/*
 * Offers four CSV export choices and turns the chosen ones into request parameters for a streaming
 * CSV servlet. The map-taking execute resolves which query to export and returns the option set.
 * The writer-taking execute needs options from that first call: it copies the choices into params
 * and renders the template. getRedirectUrl returns that cached output, rendering it itself if
 * needed. CsvServlet reads the same parameter names, runs the query and writes one CSV line per
 * row.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RedirectServlet;
import com.solravio.core.RequestParams;
import com.solravio.query.PagedQuery;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows the user to choose different export options before the export is done.
 * Allows users to choose:
 * 1) Whether to export html tags
 * 2) Which field separator to use
 * 3) Whether to export row numbers
 * 4) Whether to convert BR's to linebreaks
 */
public class ExportOptions extends AbstractAction {

	/**
	 * Filled by the writer-taking execute or lazily by getRedirectUrl, so the template is rendered
	 * at most once per action.
	 */
	private String cachedOutput;
    DynamicPropertySet options;

	public Object execute( Writer out, DatabaseSession ds, Map req ) throws Exception {
		super.execute( out, ds, req );

		QueryRecordAdapter qra = new QueryRecordAdapter( ds, "SELECT table_name AS \"entity\" "
			+ "FROM queries WHERE ID = " + queryId );
		String defaultEntityName = qra.getString( "entity" );
		// If the stored query belongs to another entity, queryId is replaced with the id of a
		// named query for entityName.
		if ( !entityName.equals( defaultEntityName ) ) {
			queryId = "" +RedirectServlet.findNamedQueryId( ds, userContext, entityName, null );
		}

		boolean defaultSemicolon = false;
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance( userContext.getLocale() );
		char dchar = df.getDecimalFormatSymbols().getDecimalSeparator();
		// Example: a locale that writes 1,5 has a comma decimal separator, so the semicolon option
		// defaults to on to keep numbers and fields apart.
		if ( ',' == dchar ) {
			// use semicolon, as the decimal separator is comma
			defaultSemicolon = true;
		}

        options = new DynamicPropertySetSupport();
        DynamicProperty prop = new DynamicProperty( "semicolonSeparator", "Use semicolon as separator",
			Boolean.class, Boolean.valueOf( defaultSemicolon ) );
        options.add( prop );
        prop = new DynamicProperty( "removeHTMLTags", "Remove HTML tags",
			Boolean.class, Boolean.TRUE );
        options.add( prop );
		prop = new DynamicProperty( "skipRowNumbers", "Skip row numbers",
			Boolean.class, Boolean.TRUE );
        options.add( prop );
		prop = new DynamicProperty( "convertBRsToLineBreaks", "Convert BR tags to linebreaks",
			Boolean.class, Boolean.TRUE );
        options.add( prop );

        return options;
	}

	public void execute( Writer out, DatabaseSession ds ) throws Exception {

		// _sep_ is always set, to ";" or ","; the other three flags are added as "yes" only when
		// chosen, because the servlet checks only whether they are present.
		params.put( "_sep_", (( Boolean ) options.getValue( "semicolonSeparator" )).booleanValue()?	";" : "," );

		if (Boolean.TRUE.equals( options.getValue( "removeHTMLTags" ))) {
			params.put( "_notags_", "yes" );
		}

		if (Boolean.TRUE.equals( options.getValue( "skipRowNumbers" ))) {
			params.put( "_nrownum_", "yes" );
		}

		if (Boolean.TRUE.equals( options.getValue( "convertBRsToLineBreaks" ))) {
			params.put( "_convbrs_", "yes" );
		}

		cachedOutput = renderTemplate( this.template, this, params );
	}

	public String getRedirectUrl() {
		if ( cachedOutput != null )
			return cachedOutput;
		cachedOutput = renderTemplate( this.template, this, params );
		return cachedOutput;
	}

	/**
	 * Streams view _q_ as CSV (GET *.csv) with the options set above: separator _sep_ (default
	 * ","), _notags_ removes HTML tags, _nrownum_ leaves out the row numbers, _convbrs_ turns BR
	 * tags into line breaks. The first line holds the column names.
	 */
	public static class CsvServlet extends BaseServlet {
		protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
			RequestParams params = getRequestParams( request );
			String sep = params.get( "_sep_" ) == null ? "," : params.get( "_sep_" );
			try {
				PagedQuery query = new PagedQuery( getDatabaseSession( request ), getUserContext( request ), params );
				try {
				query.executeQuery( params.get( "_q_" ) );
				String[][] rows = query.toStringRows( null, true );
				prepareResponse( request, response, "text/csv" );
				response.setHeader( "Content-Disposition", "attachment; filename=" + params.getServletPath().substring( 1 ) );
				Writer out = response.getWriter();
				for ( int i = 0; i < rows.length; i++ ) {
					// Unless _nrownum_ is set, each line starts with a number column: "#" on the
					// header line (row 0) and the row index on the others.
					StringBuffer line = new StringBuffer( params.get( "_nrownum_" ) == null ? ( i == 0 ? "#" : "" + i ) + sep : "" );
					for ( int j = 0; j < rows[i].length; j++ ) {
						String value = rows[i][j];
						// BR tags become line breaks before tags are stripped; in the other order
						// the stripping would remove them first.
						if ( params.get( "_convbrs_" ) != null ) value = value.replaceAll( "(?i)<br\\s*/?>", "\n" );
						if ( params.get( "_notags_" ) != null ) value = value.replaceAll( "<[^>]*>", "" );
						// Example with sep ",": a,b becomes "a,b" and say "hi" becomes "say
						// ""hi""". Quoting comes last, so line breaks from BR conversion end up
						// enclosed.
						if ( value.indexOf( sep ) >= 0 || value.indexOf( '"' ) >= 0 || value.indexOf( '\n' ) >= 0 )
							value = "\"" + value.replaceAll( "\"", "\"\"" ) + "\"";
						line.append( j > 0 ? sep : "" ).append( value );
					}
					out.write( line.append( "\r\n" ).toString() );
				}
				} finally {
					// Rows are released even if writing fails; any exception reaches the container
					// as a ServletException.
					query.closeRows();
				}
			} catch ( Exception e ) {
				throw new ServletException( e.getMessage(), e );
			}
		}
	}
}
