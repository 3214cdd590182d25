package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RedirectServlet;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Allows the user to choose different export options before the export is done.
 * Allows users to choose:
 * 1) Whether to export html tags
 * 2) Which field separator to use
 * 3) Whether to export row numbers
 * 4) Whether to convert BR's to linebreaks
 */
public class ExportOptions extends AbstractAction {

	private String cachedOutput;
    DynamicPropertySet options;

	public Object execute( Writer out, DatabaseSession ds, Map req ) throws Exception {
		super.execute( out, ds, req );

		QueryRecordAdapter qra = new QueryRecordAdapter( ds, "SELECT table_name AS \"entity\" "
			+ "FROM queries WHERE ID = " + queryId );
		String defaultEntityName = qra.getString( "entity" );
		if ( !entityName.equals( defaultEntityName ) ) {
			queryId = "" +RedirectServlet.findNamedQueryId( ds, userContext, entityName, null );
		}

		boolean defaultSemicolon = false;
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance( userContext.getLocale() );
		char dchar = df.getDecimalFormatSymbols().getDecimalSeparator();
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
}
