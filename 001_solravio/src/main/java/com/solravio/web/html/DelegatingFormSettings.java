/*
 * Wraps another PropertyRenderer and passes every call on to it with the same arguments, returning
 * its result unchanged. A subclass overrides only the methods it wants to change and inherits
 * plain forwarding for the rest. The wrapped renderer can be swapped through setDelegate, and
 * every call after that goes to the new one. While the delegate is null, each forwarding method
 * throws NullPointerException.
 */
package com.solravio.web.html;

import com.solravio.model.Property;

import java.beans.FeatureDescriptor;
import java.util.Map;

public class DelegatingFormSettings implements PropertyRenderer
{
	/**
	 * This field is protected, so a subclass can call the wrapped renderer directly, for example
	 * to change the text it returns.
	 */
	protected PropertyRenderer delegate;
	
	/**
	 * Keeps the reference without checking it, so a null delegate only fails on the first
	 * forwarded call.
	 */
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
        // HtmlFormPropertyInspector escapes its caption through this method, so the caption
        // follows the wrapped renderer's escaping rules.
        return delegate.escapeValue( value );
    }
    
    public String getFormBorderColor() throws Exception {
    	return delegate.getFormBorderColor();
    }

    public String getFormBackground() throws Exception {
    	return delegate.getFormBackground();
    }

    public boolean isEditable() {
        // writeForm picks the table layout and the row structure from this flag, so the wrapped
        // renderer decides between the editable and the read-only layout.
        return delegate.isEditable();
    }

    public String getFormAction() throws Exception {
        return delegate.getFormAction();
    }

    public String getFormTarget() throws Exception {
        return delegate.getFormTarget();
    }

    public String renderLink(String linkId, HtmlFormPropertyInspector hpi ) throws Exception
    {
        // The inspector is passed through, so the wrapped renderer can read its state, such as
        // getSettings, when it builds the buttons cell.
        return delegate.renderLink( linkId, hpi );
    }

    public String getFormMethod() throws Exception
    {
    	return delegate.getFormMethod();
	}

    public String getFormEnctype() throws Exception
    {
		return delegate.getFormEnctype();
	}

    public String getOnSubmit() throws Exception
    {
		return delegate.getOnSubmit();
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
            boolean canBeNull, String options[] ) throws Exception
    {
    	return delegate.renderInput( inputName, value, propertyType, fd, 
    			readOnly, canBeNull, options );
    }
    
	public String renderDescriptor( FeatureDescriptor fd) throws Exception
	{
		return delegate.renderDescriptor( fd );
	}

    
    public String[] filterOptions(String[] options, FeatureDescriptor fd ) throws Exception
    {
        return delegate.filterOptions( options, fd );
    }
    
    public String renderSelect( String value, String[] options, String attributes,
    		FeatureDescriptor fd ) throws Exception
    {
        return delegate.renderSelect( value, options, attributes, fd );
    }

	public String renderDefault(Class type, String value) throws Exception {
		return delegate.renderDefault( type, value );
	}
	
	public String chooseRenderMode( String currentRenderMode, Object value, FeatureDescriptor fd ) throws Exception
	{
		// The wrapped renderer's answer decides whether writeProperty hides a compound property,
		// draws it as a link, or expands it inline.
		return delegate.chooseRenderMode( currentRenderMode, value, fd );
	}
	
	 /*
     * Creates link to change property modifier.
     */
	public String renderProperty( Property prop, Map labels, String options[] )
	{
		return delegate.renderProperty( prop, labels, options );
	}
}
