package com.solravio.actions;

import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ParamDescriptor;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Edits records with the parameters supplied through the bean interface;
 * the output of the update is discarded.
 */
public class EditRecordsWithParams extends EditRecords implements BeanInterface {

	private Map parameters;

	protected String targetEntityName;
	protected String targetKeyName;
	protected String operation;
	protected String columnName;
	protected String sourceName;
	protected String valueName;
	protected Cookie [] cookies;

	public Object buildPropertySet( Writer out, DatabaseSession dbs, Map parameters ) throws Exception {
		this.parameters = parameters;
		return super.buildPropertySet( out, dbs, parameters );
	}

	public void execute( Writer out, DatabaseSession dbs ) throws Exception {
		super.execute( new StringWriter(), dbs );
	}

	public void setEntityName( String entityName ) {
		this.targetEntityName = entityName;
	}

    public void setKeyName( String keyName ) {
		this.targetKeyName = keyName;
    }

    public void setOperation( String operation ) {
		this.operation = operation;
    }

    public void setColumnName( String columnName ) {
		this.columnName = columnName;
    }

    public void setSourceName( String sourceName ) {
		this.sourceName = sourceName;
    }

    public void setValueName( String valueName ) {
		this.valueName = valueName;
    }

    public String getHeader() {
        return null;
    }

    public String getFooter() {
        return null;
    }

	public String getTitle() {
		return null;
	}

	public String renderText() {
		return renderView( columnName, targetEntityName, parameters );
	}

	public ParamDescriptor[] getMenuItems() {
		return null;
	}

	public void setCookies( Cookie [] cookies ) {
		this.cookies = cookies;
	}

	public Cookie[] getCookies() {
		return cookies;
	}
}
