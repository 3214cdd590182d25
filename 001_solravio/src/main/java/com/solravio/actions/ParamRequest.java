/*
 * Adds the BeanInterface methods to BeanCreator. The map-taking execute keeps the request
 * parameters before delegating, and the writer-taking execute sends BeanCreator's output into a
 * discarded StringWriter. getRedirectUrl renders a view from the values given to setExportFileName
 * and setExportUrl plus those parameters. The custom action, enctype, method and add-button
 * getters return null.
 */
package com.solravio.actions;

import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ParamDescriptor;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Renders a template with the parameters supplied through the bean interface.
 */
public class ParamRequest extends BeanCreator implements BeanInterface {

	/**
	 * Null until the map-taking execute runs; getRedirectUrl passes it to renderView.
	 */
	private Map parameters;

	protected String targetEntityName;
	protected String targetKeyName;
	protected String operation;
	protected String columnName;
	protected String sourceName;
	protected String valueName;
	protected Cookie [] cookies;

	public Object execute( Writer out, DatabaseSession dbs, Map parameters ) throws Exception {
		this.parameters = parameters;
		return super.execute( out, dbs, parameters );
	}

	public void execute( Writer out, DatabaseSession dbs ) throws Exception {
		// BeanCreator's report is written to a throwaway StringWriter, so out receives nothing.
		super.execute( new StringWriter(), dbs );
	}

	public void setExportUrl( String entityName ) {
		this.targetEntityName = entityName;
	}

    public void setExportPage( String keyName ) {
		this.targetKeyName = keyName;
    }

    public void setExportFrame( String operation ) {
		this.operation = operation;
    }

    /**
     * The argument is stored as columnName, the first argument renderView receives in
     * getRedirectUrl.
     */
    public void setExportFileName( String columnName ) {
		this.columnName = columnName;
    }

    public void setExportTarget( String sourceName ) {
		this.sourceName = sourceName;
    }

    public void setValueName( String valueName ) {
		this.valueName = valueName;
    }

    public String getCustomAction() {
        return null;
    }

    public String getCustomEnctype() {
        return null;
    }

	public String getCustomMethod() {
		return null;
	}

	public String getRedirectUrl() {
		return renderView( columnName, targetEntityName, parameters );
	}

	public ParamDescriptor[] getAddButtons() {
		return null;
	}

	public void setCookies( Cookie [] cookies ) {
		this.cookies = cookies;
	}

	public Cookie[] getCookies() {
		return cookies;
	}
}
