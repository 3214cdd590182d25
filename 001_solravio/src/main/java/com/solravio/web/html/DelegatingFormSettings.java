package com.solravio.web.html;

import com.solravio.model.Property;

import java.beans.FeatureDescriptor;
import java.util.Map;

public class DelegatingFormSettings implements PropertyRenderer
{
	protected PropertyRenderer delegate;
	
	public DelegatingFormSettings( PropertyRenderer delegate )
	{
		this.delegate = delegate;
	}

	public PropertyRenderer getDelegate() {
		return delegate;
	}
	public void setDelegate(PropertyRenderer delegate) {
		this.delegate = delegate;
	}
    public String getTitle() throws Exception
    {
        return delegate.getTitle();
    }
    
    public String escapeValue( String value ) throws Exception
    {
        return delegate.escapeValue( value );
    }
    
    public String getLinkText() throws Exception {
    	return delegate.getLinkText();
    }

    public String getExpandText() throws Exception {
    	return delegate.getExpandText();
    }

    public boolean isEditable() {
        return delegate.isEditable();
    }

    public String getBorderColor() throws Exception {
        return delegate.getBorderColor();
    }

    public String getArrayPropertyText() throws Exception {
        return delegate.getArrayPropertyText();
    }

    public String renderLink(String linkId, HtmlFormPropertyInspector hpi ) throws Exception
    {
        return delegate.renderLink( linkId, hpi );
    }

    public String getEmptyCell() throws Exception
    {
    	return delegate.getEmptyCell();
	}

    public String getSeparator() throws Exception
    {
		return delegate.getSeparator();
	}

    public String getRowBackground() throws Exception
    {
		return delegate.getRowBackground();
	}
	
    public String renderNamedCell(String label, String value,
    		FeatureDescriptor attr)
            throws Exception
    {
    	return delegate.renderNamedCell( label, value, attr );
    }
    
    public String renderCell(String label, FeatureDescriptor fd) throws Exception
    {
    	return delegate.renderCell( label, fd );
    }

    public String renderPropertyValue(String value, FeatureDescriptor fd, 
    		boolean readOnly, boolean canBeNull ) throws Exception
    {
    	return delegate.renderPropertyValue( value, fd, readOnly, canBeNull );
	}
	
	/**
	 * Renders value in HTML format.
	 * @param value to be rendered.
	 * @return HTML representation.
	 * @throws Exception 
	 */
	public String renderObject(Object value, FeatureDescriptor fd )
		throws Exception
	{
		return delegate.renderObject( value, fd );
	}
	
    public String renderInput( String inputName, Object value, Class propertyType,
    		FeatureDescriptor fd, boolean readOnly, 
            boolean disallowNull, String options[] ) throws Exception
    {
    	return delegate.renderInput( inputName, value, propertyType, fd, 
    			readOnly, disallowNull, options );
    }
    
	public String renderDescriptor( FeatureDescriptor fd) throws Exception
	{
		return delegate.renderDescriptor( fd );
	}

    
    public String[] filterOptions(String[] options, FeatureDescriptor fd ) throws Exception
    {
        return delegate.filterOptions( options, fd );
    }
    
    public String renderSelect( String inputName, String[] options, String value,
    		FeatureDescriptor fd ) throws Exception
    {
        return delegate.renderSelect( inputName, options, value, fd );
    }

	public String renderDefault(Class type, String value) throws Exception {
		return delegate.renderDefault( type, value );
	}
	
	public String chooseRenderMode( String propertyName, Object instance, FeatureDescriptor fd ) throws Exception
	{
		return delegate.chooseRenderMode( propertyName, instance, fd );
	}
	
	 /*
     * Creates link to change property modifier.
     */
	public String renderProperty( Property prop, Map labels, String options[] )
	{
		return delegate.renderProperty( prop, labels, options );
	}
}
