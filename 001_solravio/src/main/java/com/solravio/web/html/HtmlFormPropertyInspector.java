/*
 * Writes an HTML form that shows the model's properties through a pluggable PropertyRenderer.
 * writeForm stores the renderer and resets the state kept for each form. It then writes the script
 * blocks for groups, rich-text editors and colour pickers, picks the table wrapper from
 * isEditable, and writes the form tag and caption. It then passes each property to writeProperty
 * and adds a header row whenever the group id changes. writeProperty recurses into compound
 * properties to build nested tables, and records rich-text ids that writeRteValidation turns into
 * a validation script after the form. writeProperty reads the renderer that writeForm stores, so
 * writeForm must run first.
 */
package com.solravio.web.html;

import com.solravio.core.Operation;
import com.solravio.core.calendar.CalendarSupport;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UiNames;
import com.solravio.operation.FormEmitter;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.model.ComponentFactory;
import com.solravio.model.Property;
import com.solravio.web.WebArrayUtil;

import java.beans.FeatureDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Emits Html Form that contains input for given bean.
 * 
 */
public class HtmlFormPropertyInspector extends com.solravio.web.WebArrayUtil implements UiNames
{
    public static final String LINK_ATTR = "link-attr";
    public static final String EXTRA_ATTRS_ATTR = "extra-attrs-attr";

    private static LoggingHandle log = Logger
            .getHandle("com.solravio.web.html.HtmlFormPropertyInspector");

    /**
     * Set by every writeForm call; writeProperty and getSettings read it from then on.
     */
    protected PropertyRenderer settings;
    /**
     * Default wrapper only; writeForm overwrites tableStart and tableEnd on every call.
     */
    protected String tableStart = "<table>\n";
    protected String tableEnd = "</table>\n";

    /**
     * Encoded names of the rich-text properties, added by writeProperty (nested ones included) and
     * read by writeRteValidation. Cleared at the start of each form.
     */
    protected List richTextIds = new ArrayList();
	/**
	 * Static and incremented under the class lock, so pick ids keep rising across all forms and
	 * instances instead of restarting for each form.
	 */
	private static int colorPickerCount=0;
	boolean hasGroups = false;
	/**
	 * Cached result of hasColorPicker, where null means not yet computed. writeForm resets it so
	 * each form checks its model again.
	 */
	private Boolean colorPickerFlag = null;

    /**
     * Uses a FormControlRenderer through writeHtml and returns the markup as a string.
     */
    public String renderToString() throws Exception
    {
        StringWriter sw = new StringWriter();
        writeHtml( sw );

        return sw.toString();
    }

    @SuppressWarnings("unused")
	public void onFormStart( String caption, String script )
    {
    }

    /** 
     * Writes HTML form.
     */
    public boolean writeHtml( Writer writer ) throws Exception
    {
       // Writes with no emitter or operation. writeForm returns true whenever it finishes without
       // throwing.
       return writeForm( null, null, writer, new FormControlRenderer() );
    }

    /**
     * Renders form to string using given renderer.
     * @param settings renderer.
     * @return generated HTML.
     * @throws Exception if generation problems are found.
     */
    public String render(PropertyRenderer settings) throws Exception {
    	StringWriter sw = new StringWriter();
    	// The boolean result is ignored. As a side effect, the given renderer becomes the one
    	// getSettings returns.
    	writeForm( null, null, sw, settings );
    	
    	return sw.toString();
    }

    /**
     * @return renderer used.
     */    
    public PropertyRenderer getSettings () {
    	return settings;
    }
    
    public boolean writeForm( FormEmitter emitter, Operation operation, Writer writer, PropertyRenderer settings )
            throws Exception
    {
        // Resets the state kept for each form, so an inspector used for several forms does not
        // carry over rich-text ids, the group flag or the cached colour-picker answer.
        this.settings = settings;
        colorPickerFlag = null;
        richTextIds.clear();
        hasGroups = false;

        // The scripts come before the form element. This call order also fills the colour-picker
        // cache that the caption colspan below reads.
        writeGroupScripts( writer );
        writeRichTextScripts( writer );
        writeColorPickerScripts( writer );

		// Editable layout: the caption cell stays open, and writeProperty adds its cells to that
		// same row, because it writes no row tags in this mode.
		if (settings.isEditable())
        {
            tableStart =  "<table id=\"formPropertyInspectorTable\" cellpadding=\"0\" cellspacing=\"3\" border=\"0\" ";
            tableStart += "bgcolor=\""+settings.getFormBackground()+"\" width=\"99%\">" + "\n";
            tableStart += "<tr><td nowrap id=\"formCaption\">\n";
            tableEnd = "<td width=\"100%\">&nbsp;</td></td></tr></table>\n";
        }
        else
        {
        	// Read-only layout: a bordered outer table holds an inner table whose caption row
        	// spans all property columns.
        	tableStart = "<table id=\"formPropertyInspectorTable\" cellpadding=\"0\" cellspacing=\"0\" border=\"1\" ";
            tableStart += "bgcolor=\""+settings.getFormBackground()+"\" ";
            tableStart += "bordercolor=\""+settings.getFormBorderColor()+"\"><tr><td>"+ "\n" +
            		      "<table cellspacing=\"0\" cellpadding=\"0\" ";
            tableStart += "bgcolor=\""+settings.getFormBackground()+"\">";
            tableStart += "<tr><td id=\"formCaption\" bgcolor=\""+settings.getFormBorderColor()+"\" ";
            // The span is 4 when any property has a colour picker, because writeProperty then adds
            // a fourth cell with the Pick link; otherwise it is 3 (label, filter modifier, value).
            tableStart +=  "colspan=\"" + (hasColorPicker() ? 4 : 3 ) + "\">"+ "\n";
            tableEnd = "</td></tr></table>\n</td></tr></table>\n";
        }

		// The method attribute is always written. Action, target, enctype and onSubmit are written
		// only when the renderer returns a non-null value.
		writer.write("<form id=\"formPropertyInspector\" method=\""+settings.getFormMethod()+"\""); // POST or GET
        String action = settings.getFormAction();
        if (action != null) {
            writer.write(" action=\""+action+"\"");
        }

        String target = settings.getFormTarget();
        if (target != null) {
            writer.write(" target=\""+target+"\"");
        }

        String enctype = settings.getFormEnctype();
        if (enctype != null) {
            writer.write(" enctype=\""+enctype+"\"");
        }

        String onsubmit = settings.getOnSubmit();
        if (onsubmit != null) {
            writer.write(" onSubmit=\""+onsubmit+"\"");
        }
        writer.write(">\n");

        writer.write( tableStart );
		// table header
		if (getModel() != null) {
		    // The caption and properties are written only when a model exists; without one the
		    // form holds just the wrapper and the link output. A null title falls back to the
		    // model's display name, which is then escaped by the renderer.
		    String cap = settings.getTitle();
		    if (cap == null) {
		        cap = getModel().getDisplayName();
		    }

		    writer.write("<span>");
		    writer.write( settings.escapeValue( cap ) );
		    writer.write("</span></td>");
			
            // In read-only mode the caption row is closed here so that each property row starts
            // fresh.
            if (!settings.isEditable()) {
                writer.write("</tr>");
            }

			// Write properties
			
			  int count = getModel().getPropertyCount( getShowMode() );
            // A group header is written only when a non-null group id differs from the last one
            // seen. Ungrouped properties leave lastGroupId as it is, so ids A, null, A give a
            // single header for A.
            String lastGroupId = null;
			  for( int i = 0; i < count; i++ )
			  {
				  // Skips the "class" property that JavaBeans introspection reports for getClass.
				  Property property = getModel().getPropertyAt( i , getShowMode() );
				  //     ignore class properties
				  if( property.getName().equals( "class" ) )
					  continue;
				  
                // start of group  - enter group attribute
                String groupId = (String)property.getDescriptor().getValue("group-id");
                if( groupId != null && !groupId.equals(lastGroupId) )
                {
                    // The row id is "group_" plus the group id. The group-name descriptor value
                    // goes through renderNamedCell as the header text.
                    writer.write( "<tr id=\"group_"+groupId + "\" bgcolor=\"" +
                    		settings.getFormBackground() + "\"><td colspan=\"3\">\r\n");
                    writer.write( 
                    		settings.renderNamedCell( groupId, ""+ property.getDescriptor().getValue("group-name"), property.getDescriptor()));
                    writer.write("</td></tr>");
                    lastGroupId = groupId;
                }

				  writeProperty( writer, property );
	
              }
			  
            // Opens the buttons cell: a new full-width row in read-only mode, or one more cell in
            // the current row in editable mode. tableEnd closes it after the link output.
            if (!settings.isEditable()) {
                writer.write("<tr><td id=\"formButtons\" colspan=\"3\">");
            }
            else {
                writer.write("<td id=\"formButtons\">");
            }
			}
			
		// Called with a null link id even when there is no model.
		String s = settings.renderLink( null, this );
		
		if( s!= null )
			writer.write( s );
		
        writer.write( tableEnd );

        writer.write("</form>\n");
        
        // hasRichText scans the model again. The validation script uses the ids that writeProperty
        // collected during this pass.
        if( hasRichText() )
            writeRteValidation( writer, settings.getOnSubmit() );

        return true;
    }

    public void writeProperty( Writer writer, Property property ) throws Exception
    { 
        FeatureDescriptor fd = property.getDescriptor();

		  // check if hidden property or already used property
        boolean rawValue = property.getBooleanAttribute( "raw-value" );
        // Each of the three flags is false unless the property's attribute holds a Boolean true.
        boolean readOnly = property.getBooleanAttribute( "read-only" );
		boolean canBeNull = property.getBooleanAttribute( "can-be-null" );

        Property property2 = property;
		String propertyName = property.getCompleteName();
        // The encoded name is used as the input name, the container row id, the rich-text id and
        // the colour-picker target. When it differs from the plain name, it is also stored on the
        // property as escaped-property-name.
        String encodedPropertyName = RequestParams.encodeNonAscii( propertyName );
        if (!propertyName.equals(encodedPropertyName)) {
            property.setAttribute( "escaped-property-name", encodedPropertyName );
        }

		Object value = property.getValue();
		String s = "";
		boolean isArray = false;
		
		// There are three paths. A raw value is written as is, with a trailing newline and no
		// escaping. A SimpleProperty becomes an input from the renderer. Anything else is treated
		// as a compound property, and the renderer picks its mode.
		if( rawValue )
		{
			if( value != null )
				s = value.toString() + "\n";
		}
		else if( property instanceof com.solravio.model.SimpleProperty )
		{
			s = settings.renderInput(encodedPropertyName, value, 
					property.getValueClass(), fd, readOnly, canBeNull, 
					getOptions( property ) );
		}
        else {
			// The mode passed to chooseRenderMode always starts as "array-property". A mode that
			// is not handled below leaves the value cell empty.
			String renderType = "array-property";
			
			isArray = true;

            if( property instanceof com.solravio.model.ArrayProperty )
                renderType = "array-property";

            renderType = settings.chooseRenderMode( renderType, value, fd );
            // "hide" returns before anything is written, so the property gets no row or cells.
            if( "hide".equals( renderType ) )
                return;
            
            // "link" draws the compound property through renderInput, the same way as a simple
            // one.
            if( "link".equals( renderType ) )
            {
    			s = settings.renderInput(encodedPropertyName, value, 
    					property.getValueClass(), fd, readOnly, canBeNull, 
    					getOptions( property ) );
            }
            else
            {
            	// renderType may be changed to expand if template used.
				if( "template".equals( renderType ) )
				{
					// The arrayItemTemplate descriptor value is used first, then the property's
					// own value. If both are null, the property is skipped entirely. Otherwise the
					// template is wrapped as a model and expanded.
					Object template = fd.getValue( "arrayItemTemplate" );
					if( template == null )
					{
						template = value;
					}
		
					if ( template == null )
						return;

					property2 = ComponentFactory.getModel( template, true );
					renderType = "expand";
				}
				
				// Expands by calling writeProperty for each child into a separate buffer, which
				// builds a nested table. With zero children, s stays empty and the value cell is
				// blank.
				if( "expand".equals( renderType ) ) {
					StringWriter sw = new StringWriter();
					int count = property2.getPropertyCount( getShowMode() );
					if( count > 0 )
					{
						sw.write("<table>\n");
		
						for( int j = 0; j < count; j++ )
						{
							Property p = property2.getPropertyAt( j , getShowMode() );
							
							//     ignore class properties
							if( p.getName().equals( "class" ) )
								continue;
		
							writeProperty( sw, p );
							
							sw.write("\n");
		
            }

                        sw.write("</table>\n");

                        s = sw.toString();
					}
				}

            }
        }

		// force-can-be-null affects only the label renderer's canBeNull, not the input rendered
		// above.
		String label = settings.renderPropertyValue(property.getDisplayName(), fd, 
						readOnly, 
						canBeNull || property.getBooleanAttribute( "force-can-be-null" ));
		// Only a Boolean TRUE registers the property for the editor-sync code in
		// writeRteValidation.
		boolean richText = Boolean.TRUE.equals( property.getDescriptor().getValue("rich-text") );
		if( richText )
		{
			richTextIds.add( encodedPropertyName );
		}

		  boolean ic = 
			  Boolean.TRUE.equals( property.getDescriptor().getValue("group-initially-closed") );
		  if( !settings.isEditable() )
		  {
              // The row id, encoded name plus "_container", matches the ids that writeGroupScripts
              // lists for its group, which lets expand and collapse show or hide the row. Rows in
              // initially closed groups start hidden.
              writer.write( "<tr id=\"" + encodedPropertyName + "_container" + "\"" );
              if( ic )
                  writer.write(" style=\"display:none\"" );

			  writer.write(" class=\"propertyBox\">\n" );
		  }
		  
		  // omit tds if checkbox is used
		  if (s.indexOf("\"checkbox\"") > 0 && property.getDisplayName().length() > 15) {
			// long checkbox labels are drawn in window width row
			writer.write("    <td colspan=\"3\" align=\"left\">");
			
			// Reached when the rendered input contains "checkbox" in quotes and the display name
			// is longer than 15 characters, e.g. a 24-char name. Label and input then share one
			// cell across three columns, and line-break tags in the label become spaces.
			String lbl = SqlUtil.replace(label, "<br />", " ", "");
			lbl = SqlUtil.replace(lbl,"<br>"," ", "");

            writer.write( lbl );
            
            writer.write(":&nbsp;");
        }
        else {
			// Normal layout: a right-aligned label cell, a middle cell for the comparison
			// modifier, then the value cell.
			writer.write("    <td nowrap align=\"right\">" );
            writer.write( label );
            writer.write(":&nbsp;</td>\n");
			writer.write("    <td>");
            if ( !isArray && property.getBooleanAttribute("showFilterControls")) {
                // render property comparison modifier
            Map labelsMap = (Map)property.getAttribute( "lablesMap" );
                // The modifier is drawn only for non-array properties with showFilterControls,
                // using the map stored under the attribute key lablesMap as spelled.
                String cmp = settings.renderProperty(property, labelsMap, getOptions( property ) );
                writer.write( cmp );
            }
            writer.write("</td>\n");

  			// Rich-text properties get a fixed-size editor cell, and date types get a nowrap cell.
  			if( richText )
				writer.write("    <td width=\"900px\" height=\"200px\" >");
  			else if (CalendarSupport.isDateType(property.getValueClass()))
  				writer.write("    <td nowrap=\"\" >");
  			else
  				writer.write("    <td >");
            }
        
		writer.write( s );
        writer.write("</td>\n");

			// Adds a fourth cell with a Pick link. Its onClick passes the input named by the
			// encoded name to __BE_cpicker, which writeColorPickerScripts defines when
			// hasColorPicker is true.
			if( Boolean.TRUE.equals( property.getDescriptor().getValue("color-picker") ) )
			{
				int pickId;
				synchronized( HtmlFormPropertyInspector.class )
				{
					pickId = ++colorPickerCount;
				}
				writer.write(
						"<td><a href=\"#\" onClick=\"__BE_cpicker.select(document.forms['formPropertyInspector'].elements['"+
						encodedPropertyName+"'],'pick"+pickId+"');return false;\" name=\"pick"+pickId+"\" " +
						"id=\"pick"+pickId+"\">Pick</a></td>" );
			}

		  // In editable mode no row tags are written, so all properties share the caption row.
		  if( !settings.isEditable() )
			  writer.write("</tr>\n" );
	}

    /**
     * Writes the expand and collapse script functions and a groups array. Each array entry holds a
     * group id followed by one single-element array for each member's container row id.
     */
    protected void writeGroupScripts( Writer writer ) throws Exception
    {
    	if( getModel() == null )
    		return;
    	// Detect if we have group blocks.
		int count = getModel().getPropertyCount( getShowMode() );
		  // Sets hasGroups as soon as one property has a group-id; with no groups, no script is
		  // written.
		  for( int i = 0; i < count; i++ )
		  {
			Property property = getModel().getPropertyAt( i , getShowMode() );
            if( property.getDescriptor().getValue("group-id") != null )
            {
                hasGroups = true;
                break;
            }
        }
        
        if( !hasGroups )
            return;
        
        writer.write("<script language=\"Javascript1.1\">\r\n" );
        
        
        // Write scripts to expand & collapse headers
        writer.write("function expand(name)\r\n" );
        writer.write("{\r\n" );
        writer.write("// deleteCookie(name);\r\n" );
        writer.write("//  setCookie(name,'expanded',twoWeeksLaterDate());\r\n" );
        // The script toggles the plus and minus icons by the ids that renderNamedCell builds. It
        // then shows or hides each element listed after the matching group id; a single-element
        // array passed to getElementById converts to its one string.
        writer.write("    document.getElementById(name + \"-expand\").style.display=\"none\";\r\n" );
        writer.write("    document.getElementById(name + \"-collapse\").style.display=\"\";\r\n" );
        writer.write("\r\n" );
        writer.write("    for(i=0; i<groups.length; i++)\r\n" );
        writer.write("    {\r\n" );
        writer.write("        var group = groups[i];\r\n" );
        writer.write("        if( name == group[0] )\r\n" );
        writer.write("        {\r\n" );
        writer.write("            for(j=1; j<group.length; j++)\r\n" );
        writer.write("            {\r\n" );
        writer.write("                var child = document.getElementById(group[j]); \r\n" );
        writer.write("                if( child != null )\r\n" );
        writer.write("                    child.style.display=\"\";\r\n" );
        writer.write("            }\r\n" );
        writer.write("        }\r\n" );
        writer.write("    }\r\n" );
        writer.write("}\r\n" );
        writer.write("\r\n" );
        writer.write("function collapse(name)\r\n" );
        writer.write("{\r\n" );
        writer.write("//  setCookie(name,'collapsed',twoWeeksLaterDate());\r\n" );
        writer.write("    document.getElementById(name + \"-expand\").style.display=\"\";\r\n" );
        writer.write("    document.getElementById(name + \"-collapse\").style.display=\"none\";\r\n" );
        writer.write("\r\n" );
        writer.write("    for(i=0; i<groups.length; i++)\r\n" );
        writer.write("    {\r\n" );
        writer.write("        var group = groups[i];\r\n" );
        writer.write("        if( name == group[0] )\r\n" );
        writer.write("        {\r\n" );
        writer.write("            for(j=1; j<group.length; j++)\r\n" );
        writer.write("            {\r\n" );
        writer.write("                var child = document.getElementById(group[j]); \r\n" );
        writer.write("                if( child != null )\r\n" );
        writer.write("                    child.style.display=\"none\";\r\n" );
        	writer.write("            }\r\n" );
        	writer.write("        }\r\n" );
        	writer.write("    }\r\n" );
        	writer.write("}\r\n" );
        	
        	// Push groups to array
        	
        	String lastGroupId = null;
        	// For ids A, A, null, B this writes
        	// [["A",["a1_container"],["a2_container"]],["B",["b_container"]]]. A group split by an
        	// ungrouped property, A, null, A, gets two entries. The script functions loop over
        	// every entry, so both parts toggle together.
        	writer.write("\r\n" + "groups = \r\n[\r\n" );
        	
        	// Write group descriptors
        	
        	int count2 = getModel().getPropertyCount( getShowMode() );
        	boolean first = true;
        	
        	for( int i = 0; i < count2; i++ )
        	{
        		Property property = getModel().getPropertyAt( i , getShowMode() );
        		//     ignore class properties
        		if( property.getName().equals( "class" ) )
        			continue;
        		
        		// start of group  - enter group descriptor
        		String groupId = (String) property.getDescriptor().getValue("group-id");
        		// A null-aware change test: true when exactly one id is null, or when both are
        		// non-null and unequal.
        		if( lastGroupId != groupId &&
        				( lastGroupId == null || !lastGroupId.equals(groupId) ) )
        		{
        			if( lastGroupId != null )
        				writer.write( "\r\n   ]" );
        			
            // An entry opens only for a non-null group. The first flag puts commas between entries
            // only, never before the first one.
            if( groupId != null )
            {
                    if( !first )writer.write( ",\r\n" );
                    first = false;
            
                    writer.write( "   [\"" + groupId + "\",\r\n" );
                    writer.write( "        [\"" + RequestParams.encodeNonAscii( property.getCompleteName() ) +
                            		"_container" + "\"]" );
            	}
            
            	lastGroupId = groupId;
        	}
            else if (groupId != null) 
            	writer.write(",\r\n" + 
            			"        [\""+RequestParams.encodeNonAscii(property.getCompleteName()) + "_container"+"\"]");
        }

        // Closes the last entry if the list ended inside a group, then closes the outer array.
        if( lastGroupId != null )
            writer.write( "\r\n   ]" );
        writer.write( "\r\n]" );
        writer.write("</script>\r\n" );
	}

    /*
     * Detect if this form has any rich-text properties.
     */
    protected boolean hasRichText()
    {
        // Any non-null rich-text value counts. Not cached: writeForm calls this twice, and each
        // call scans the model again.
        boolean hasRT = false;
        if( getModel() == null )
            return hasRT;
        
        int count = getModel().getPropertyCount( getShowMode() );
        for( int i = 0; i < count; i++ )
        {
            if( getModel().getPropertyAt( i , getShowMode() ).getDescriptor().getValue("rich-text") != null )
            {
                hasRT = true;
                break;
            }
        }
        
        return hasRT;
    }

	/*
	 * Detect if this form has one or more color-picker controls
	 */
	protected boolean hasColorPicker()
	{
		// The answer is computed once after each reset. A missing model caches false.
		if (colorPickerFlag != null)
			return colorPickerFlag;
		
		colorPickerFlag = Boolean.FALSE;
		if( getModel() == null )
			return colorPickerFlag;
		
		int count = getModel().getPropertyCount( getShowMode() );
		for( int i = 0; i < count; i++ )
		{
			if( getModel().getPropertyAt( i , getShowMode() ).getDescriptor().getValue("color-picker") != null )
			{
				colorPickerFlag = Boolean.TRUE;
				break;
			}
		}
		return colorPickerFlag;
	}

	/**
	 * Loads the editor and richtext.js only when the model has rich-text properties. rteTestOpen
	 * calls rteOpen and ignores any exception it throws.
	 */
	protected void writeRichTextScripts( Writer writer ) throws IOException
	{
		if( !hasRichText() )
			return;
		
		writer.write( "<script type=\"text/javascript\" src=\"FCKEditor/fckeditor.js\"></script>" );
		writer.write( "<script type=\"text/javascript\" src=\"richtext.js\"></script>" );
		writer.write("\n");
		writer.write("<script>");
		writer.write("\n");
		writer.write( "function rteTestOpen( control ) { try " +
				"{  rteOpen( control );} catch( e ) {} }" );
		writer.write("\n");
		writer.write("</script>");
		writer.write("\n");
	}
	
	protected void writeRteValidation( Writer writer, String onsubmit ) throws IOException
	{
	    writer.write("<script>");
		writer.write("function validateRte( control )" + "\n" + "{"+"\n");
        writer.write("    var oEditor;"+"\n");
		
		Iterator ids = richTextIds.iterator();
		while( ids.hasNext() )
		{
			Object id = ids.next();
	        // For each collected id, copies the editor instance's content back to its linked form
	        // field, which is why richTextIds must be filled before this runs.
	        writer.write("        oEditor = FCKeditorAPI.GetInstance( '" + id + "' ) ;" + 
	        		"\n" +
	                "        if ( oEditor!= null  )" + "\n" +
	                "           oEditor.UpdateLinkedField(); " + "\n");
		}
	        
		writer.write("}");
		writer.write("\n");
		// Sets the __BE_hasRte flag to true in the page's scripts.
		writer.write("     __BE_hasRte = true;");
		writer.write("\n");
		writer.write("</script>");
		writer.write("\n");
	}

	protected void writeColorPickerScripts( Writer writer ) throws IOException
	{
		if( !hasColorPicker() )
			return;
		
		writer.write( "<script type=\"text/javascript\" " +
				"src=\"colorpicker.js\"></script>" );
		writer.write("<script type=\"text/javascript\">");
		writer.write("\n");
		// Creates the shared picker object that each Pick link's onClick calls.
		writer.write( "var __BE_cpicker = new ColorPicker('window'); // Popup window" );
		writer.write("\n");
		writer.write("</script>");
		writer.write("\n");
	}
}
