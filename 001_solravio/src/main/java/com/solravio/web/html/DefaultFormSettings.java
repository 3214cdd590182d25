/*
 * Supplies a read-only baseline for PropertyRenderer that HtmlFormPropertyInspector can draw a
 * form with. Most hooks return null, an empty string or their argument unchanged. Display values
 * go through renderObject, which escapes HTML with escapeValue unless the descriptor is marked
 * rich-text. renderInput, renderPropertyValue and renderCell show text instead of input controls.
 * renderNamedCell draws the plus and minus icons for group headers, which call the expand and
 * collapse script functions the inspector writes.
 */
package com.solravio.web.html;

import com.solravio.model.Property;

import java.beans.FeatureDescriptor;
import java.util.Map;

/**
 * Implements default bean explorer appearance
 * (but not styles!).  
 * 
 */
public class DefaultFormSettings implements PropertyRenderer
{
	protected static final String NEWLINE = "\n";

	/*
     * Helper method to read boolean attribute
     */
	public boolean getBooleanAttribute(FeatureDescriptor fd, String name) {
	    // Only a Boolean attribute counts. A missing attribute, or one of another type such as the
	    // string "true", gives false.
	    Object value = fd.getValue( name );
	    if (value instanceof Boolean) {
	    	return ((Boolean)value).booleanValue();
	    }
	    else {
	        return false;
	    }
	}
	
    public String getTitle() throws Exception
    {
        // A null title makes HtmlFormPropertyInspector use the model's display name as the
        // caption.
        return null;
    }

    public String escapeValue( String value ) throws Exception
    {
        return htmlEncode( value );
    }

    /**
     * Replaces the five HTML-special characters with entities, so `a<b & "c"` becomes `a&lt;b
     * &amp; &quot;c&quot;`. A null input returns null.
     */
    private static String htmlEncode( String value )
    {
        if( value == null )
            return null;
        // The extra 16 chars leave room for a few entity expansions before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder( value.length() + 16 );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * The read-only layout of HtmlFormPropertyInspector uses this colour and the background colour
     * for the outer table and the caption cell.
     */
    public String getFormBorderColor() throws Exception {
    	return "#FFAAAA";
    }

    public String getFormBackground() throws Exception {
    	return "#FFAAAA";
    }

    /**
     * Returning false selects the bordered read-only layout, in which each property gets its own
     * table row.
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * A null action, target, enctype or onsubmit makes writeForm leave that attribute off the form
     * tag.
     */
    public String getFormAction() throws Exception {
        return null;
    }

    public String getFormTarget() throws Exception {
        return null;
    }

    public String renderLink(String linkId, HtmlFormPropertyInspector he ) throws Exception {
        // With a null link, writeForm writes nothing into the buttons cell.
        return null;
    }

    public String getFormMethod() throws Exception
    {
    	return "POST";
	}

    public String getFormEnctype() throws Exception
    {
		return null;
	}

    public String getOnSubmit() throws Exception
    {
		return null;
	}

    public String renderNamedCell( String label, String value,
    		FeatureDescriptor fd ) throws Exception
    {
    	// When group-initially-closed is TRUE, the plus icon shows and the minus icon is hidden;
    	// otherwise it is the other way round. The ids label-expand and label-collapse are the
    	// ones the expand and collapse script functions look up.
    	boolean ic = Boolean.TRUE.equals( 
    			fd.getValue("group-initially-closed") );
    	
    	return "<img border=\"0\" id=\""+label+"-expand\" src=\"be-icons/plus.gif\" width=\"16\" height=\"16\" "+
                "onclick=\"expand('" + label + "')\" "+
                (ic ? "" : "style=\"display:none\"" )+">" +
    			"<img border=\"0\" id=\""+label+"-collapse\" " +
    			"src=\"be-icons/minus.gif\" width=\"16\" height=\"16\"" +
                " onclick=\"collapse('" + label + "')\" "+
                (!ic ? "" : "style=\"display:none\"" )+">" +
    			"<img border=\"0\" src=\"be-icons/1x1opaque.gif\" width=\"5\" height=\"16\"><b>" + 
				value + "</b>";
	}

	public String renderCell(String label, FeatureDescriptor fd) throws Exception
    {
        // The label is returned as given, with no escaping.
        return label;
    }

    public String renderPropertyValue(String value, FeatureDescriptor attr, boolean readOnly, 
        boolean canBeNull ) throws Exception
    {
    	// The property's display name arrives here as value and is shown through renderCell.
    	return renderCell(value, attr);
	}
	
	public String renderDescriptor(FeatureDescriptor fd )
		throws Exception
	{
		return "";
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
		// A null value gives an empty string. A rich-text descriptor whose value is TRUE gives the
		// raw toString. Any other value is escaped through escapeValue, which subclasses can
		// override.
		if( value == null )
			return "";
		if( fd != null && Boolean.TRUE.equals( fd.getValue( "rich-text" ) ) )
			return value.toString();
		return escapeValue( value.toString() );
	}
	
    public String renderInput( String inputName, Object value, Class propertyType, FeatureDescriptor fd,
            boolean readOnly, boolean canBeNull,
            String options[] ) throws Exception
    {
        // Read-only form: the value is shown as text, and the name, type, flags and options are
        // ignored.
        return renderObject( value, fd );
    }
    
    public String[] filterOptions(String[] options, FeatureDescriptor fd ) throws Exception
    {
        return options;
    }
    
    public String renderSelect( String value, String[] options, String attributes,
        FeatureDescriptor fd ) throws Exception
    {
        return null;
    }

	public String renderDefault(Class type, String value) throws Exception {
		return null;
	}
	
	public String chooseRenderMode( String currentRenderMode, Object value, FeatureDescriptor fd ) throws Exception
	{
		// Returning "expand" makes HtmlFormPropertyInspector draw each compound property as a
		// nested table of its child properties.
		return "expand";
	}
	
	 /*
     * Creates link to change property modifier.
     */
	public String renderProperty( Property prop, Map labels, String options[] )
	{
		return null;
	}
}
