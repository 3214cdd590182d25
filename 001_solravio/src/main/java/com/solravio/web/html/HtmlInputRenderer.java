/*
 * Builds the HTML for one form field and returns it as a string. A non-empty option list becomes a
 * select. A column size above 255 becomes a textarea. Otherwise the Java type decides between a
 * visible text box and a hidden input. chooseRenderMode separately decides whether an array
 * property is drawn through a template or expanded.
 */
package com.solravio.web.html;

import com.solravio.core.SqlUtil;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;

/**
 * This class renders a single input element for various
 * types of fields. For instance creates an HTML select when
 * there exists a list of options, or a textarea for long columns.
 */
public class HtmlInputRenderer extends DefaultFormSettings {

    /**
     * Serves as the textarea width, the text box size and the lower bound for maxlength.
     */
    protected static final int DEFAULT_COLUMNS = 40;

    public String chooseRenderMode(String currentRenderMode,
                                   Object elementObject,
                                   FeatureDescriptor descriptor) throws Exception {
        // Every mode except array-property gives EXPAND. An array property gives TEMPLATE only
        // when the descriptor has an arrayItemTemplate value or an element object is passed.
        String result = EXPAND;
        if (currentRenderMode == ARRAY_PROPERTY) {
            if (descriptor.getValue("arrayItemTemplate") != null || elementObject != null) {
                result = TEMPLATE;
            }
        }
        return (result);
    }

    /**
     * Renders a single <tt>INPUT</tt> <tt>HTML</tt> tag,
     * which might be of various types.
     */
    public String renderInput(String inputName,
                              Object value,
                              Class classType,
                              FeatureDescriptor descriptor,
                              boolean readOnly,
                              boolean canBeNull,
                              String[] enumeration) throws Exception {
        StringWriter writer = new StringWriter();

        String idAttribute = "id=\"" + inputName + "\" ";
        String nameAttribute = "name=\"" + inputName + "\" ";
        String multiple = "";
        // A null or empty enumeration falls through to the textarea or input branch below.
        if (enumeration != null && enumeration.length > 0) {
            //Render the input as a select because it has a list of values
            String[] options = filterOptions(enumeration, descriptor);
            // Three to ten filtered options give a multi-select two rows high, and more than ten
            // give three rows. Fewer than three leave a single-choice select.
            if (options.length > 2) {
                if (options.length > 10) {
                    multiple = "multiple size=\"3\" ";
                } else {
                    multiple = "multiple size=\"2\" ";
                }
            }
            writer.write("<select " + idAttribute + nameAttribute + multiple + ">" + "\n");
            // Single-choice selects begin with an empty option, so no value has to be chosen.
            if (options.length < 3) {
                writer.write("<option value=\"\">\n");
            }
            for (int j = 0; j < options.length; j++) {
                String optionName = options[j];
                String optionValue = options[j];
                String optionStyle = null;

                // An entry may pack label, value and style separated by NUL characters. For
                // example, three parts give label, value and style in that order, and an entry
                // without NUL serves as both label and value.
                String[] optionData = options[j].split("\0");
                if (optionData.length > 1) {
                    optionName = optionData[0];
                    optionValue = optionData[1];
                }
                if (optionData.length == 3) {
                    optionStyle = optionData[2];
                }


                optionName = SqlUtil.replace(SqlUtil.normalizeText(optionName), "<", "&lt;", "");
                optionName = SqlUtil.replace(optionName, ">", "&gt;", "");

                // A String[] value selects every option it contains, and any other value is
                // compared through toString. A null value selects nothing. The test uses the value
                // before its quotes are escaped.
                String selected = value != null && (value instanceof String[]
                    ? java.util.Arrays.asList((String[]) value).contains(optionValue)
                    : optionValue.equals(value.toString())) ? " selected" : "";
                optionValue = SqlUtil.replace(optionValue, "\"", "&quot;", "");

                optionStyle = SqlUtil.replace(optionStyle, "\"", "&quot;", "");
                if (optionStyle != null) {
                    writer.write("<option style = \"" + optionStyle + "\"" +
                        " value=\"" + optionValue + "\"" + selected + ">" + optionName + "\n");
                } else {
                    writer.write("<option value=\"" + optionValue + "\"" + selected + ">" + optionName + "\n");
                }
            }
            writer.write("</select>");
        } else {

            String className = classType.getName();
            String length = (String) descriptor.getValue("column-size-attr");
            int maxColumnLength = 0;
            // With no size given, maxColumnLength stays 0. A non-numeric size makes
            // Integer.parseInt throw NumberFormatException.
            if (length != null && (maxColumnLength = Integer.parseInt(length)) > 255) {
                writer.write("<textarea " + idAttribute + nameAttribute + multiple + " cols=\"" +
                    (HtmlInputRenderer.DEFAULT_COLUMNS) + "\" rows=\"4\">");
                if (value != null) {
                    writer.write(SqlUtil.escape(value.toString(), null));
                }
                writer.write("</textarea>");
            } else {
                writer.write("<input " + idAttribute + nameAttribute + multiple);

                // Primitives, java.lang and java.sql classes, BigDecimal, java.util.Date and File
                // get a text box, and any other class is written as a hidden input.
                if (classType.isPrimitive() || className.startsWith("java.sql") ||
                    className.startsWith("java.lang") ||
                    java.math.BigDecimal.class.equals(classType) ||
                    java.util.Date.class.equals(classType) ||
                    java.io.File.class.equals(classType)) {
                    writer.write("type=\"text\" ");
                    int minColumnLength = HtmlInputRenderer.DEFAULT_COLUMNS;
                    if (maxColumnLength != 0 && !java.sql.Date.class.equals(classType) &&
                        !java.util.Date.class.equals(classType) &&
                        !java.sql.Time.class.equals(classType) &&
                        !java.sql.Timestamp.class.equals(classType)) {
                        // maxlength never drops below DEFAULT_COLUMNS. A size of 20 gives 40, and
                        // 100 gives 100. It is left out when no size was given and for date and
                        // time classes.
                        writer.write("maxlength=\"" + (maxColumnLength < minColumnLength ? minColumnLength : maxColumnLength) + "\" ");
                    }
                    // Only java.sql.Date and java.util.Date get the 12-character box, while Time
                    // and Timestamp keep the default width.
                    if (!java.sql.Date.class.equals(classType) &&
                        !java.util.Date.class.equals(classType)) {
                        writer.write("size=\"" + DEFAULT_COLUMNS + "\" ");
                    } else {
                        writer.write("size=\"12\" ");
                    }
                } else {
                    writer.write("type=\"hidden\" ");
                }
                if (value != null) {
                    writer.write("value=\"" + SqlUtil.escape(value.toString(), null) + "\" ");
                }
                writer.write(">");
                // Any text from renderDefault is written right after the closed input tag.
                String defaultText = renderDefault(classType, inputName);
                if (defaultText != null) {
                    writer.write(defaultText);
                }
            }
        }
        writer.write("\n");
        return writer.toString();
    }
}
