/*
 * Declares the calls a form inspector makes to turn bean properties into HTML. These cover form
 * attributes and colors, links, labelled cells, shown values, input fields, option lists and
 * selects. The mode constants name how a property is drawn and are the values chooseRenderMode
 * takes and returns. Because the interface extends Serializable, every implementation is
 * serializable as far as its fields allow.
 */
package com.solravio.web.html;

import com.solravio.model.Property;

import java.beans.FeatureDescriptor;
import java.io.Serializable;
import java.util.Map;

/**
 * Renders HTML UI components such as links, form elements and property values.
 */
public interface PropertyRenderer extends Serializable {
    /**
     *	Render mode
     */
    String ARRAY_PROPERTY = "array-property";
    /**
     * Further modes beside the array, expand and template ones.
     */
    String COMPOSITE_PROPERTY = "composite-property";
    String HIDE = "hide";
    String EXPAND = "expand";
    String LINK = "link";
    String TEMPLATE = "template";

    public String getTitle() throws Exception;

    public String escapeValue(String text) throws Exception;

    /**
     *	Get the color of the form's border and caption.
     */
    public String getFormBorderColor() throws Exception;

    /**
     *	Get the background color of the form.
     */
    public String getFormBackground() throws Exception;

    /**
     *	Render an href to a link.
     */
    public String renderLink(String bookmark, HtmlFormPropertyInspector inspector) throws Exception;

    /**
     * isEditable and renderProperty alone declare no checked exceptions, so implementations cannot
     * throw checked ones from them.
     */
    public boolean isEditable();

    /**
     *	Get the action the form is sent to.
     */
    public String getFormAction() throws Exception;

    public String getFormTarget() throws Exception;

    public String getFormMethod() throws Exception;

    public String getOnSubmit() throws Exception;

    public String getFormEnctype() throws Exception;


    /**
     * Takes a group id and group name besides the descriptor, whereas renderCell gets only a
     * label.
     */
    public String renderNamedCell(String groupId, String groupName, FeatureDescriptor featureDescriptor)
        throws Exception;

    public String renderCell(String label, FeatureDescriptor featureDescriptor)
        throws Exception;

    /**
     *	Render a table cell.
     */
    public String renderPropertyValue(String value,
                                      FeatureDescriptor descriptor,
                                      boolean readOnly,
                                      boolean canBeNull)
        throws Exception;

    public String renderObject(Object value, FeatureDescriptor descriptor) throws Exception;

    /**
     *	Render input fields.
     */
    public String renderInput(String inputName,
                              Object value,
                              Class classType,
                              FeatureDescriptor descriptor,
                              boolean readOnly,
                              boolean canBeNull,
                              String[] enumeration) throws Exception;

    public String renderDescriptor(FeatureDescriptor descriptor) throws Exception;

    /**
     * Gets both the field's class and its input name, so the default text can depend on either.
     */
    public String renderDefault(Class classType, String inputName) throws Exception;

    /**
     *	Select the options to be offered for a form element.
     */
    public String[] filterOptions(String[] options, FeatureDescriptor descriptor) throws Exception;

    /**
     * Receives the current value as a string, the option list, and extra attribute text along with
     * the descriptor.
     */
    public String renderSelect(String value,
                               String[] options,
                               String attributes,
                               FeatureDescriptor descriptor) throws Exception;

    /**
     * The element object may be null, and the returned string is the mode to use in place of the
     * current one.
     */
    public String chooseRenderMode(String currentRenderMode,
                                   Object elementObject,
                                   FeatureDescriptor descriptor) throws Exception;


    /**
     * Receives the whole Property with a label map and options instead of separate value and
     * descriptor arguments.
     */
    public String renderProperty(Property property,
                                 Map labels,
                                 String[] options);

}
