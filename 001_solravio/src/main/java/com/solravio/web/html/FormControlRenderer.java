/*
 * Builds HTML for editing or filtering a bean property. renderInput turns a value and its
 * FeatureDescriptor into one of several controls: a hidden field with text, a select list, a
 * textarea or rich editor frame, a checkbox, or a text, password, file or hidden input. Descriptor
 * entries such as the size, extra attribute, selection and password flags decide which control is
 * chosen and how it is sized. Before any markup is written to a StringWriter, values pass through
 * the inherited renderObject, options through filterOptions and attributes through
 * renderDescriptor. renderProperty builds the operator control written beside a property under its
 * /FilterControls name, and chooseRenderMode picks "link" or "expand" from the descriptor's ref
 * attributes.
 */
package com.solravio.web.html;

import com.solravio.core.SqlUtil;
import com.solravio.model.Property;
import com.solravio.web.WebArrayUtil;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;
import java.util.ArrayList;

public class FormControlRenderer extends DefaultFormSettings {

    /**
     * Default textarea column count, which also caps the value length used to size text inputs.
     */
    public static final int defaultColumns = 40;

    public String escapeValue(String value) throws Exception {
        return new StringBuffer().append("<center><b>").append(value).append("</b></center>").toString();
    }

    /**
     * Italic wins over bold because the branches are exclusive, so a read-only pseudo-property
     * that is also not nullable is shown only in italics.
     */
    public String renderPropertyValue(String propertyLabel, FeatureDescriptor descr, boolean readOnly, boolean canBeNull) throws Exception {
        String prop = renderCell(propertyLabel, descr);

        if (getBooleanAttribute(descr, "pseudo-property") == true && readOnly) {
            prop = new StringBuffer().append("<i>").append(prop).append("</i>").toString();
        } else if (!canBeNull) {
            prop = new StringBuffer().append("<b>").append(prop).append("</b>").toString();
        }

        return prop;
    }

    /**
     * Returns "link" only when the table, column and value ref attributes are all present, and
     * "expand" if any one is missing. The current mode and the value are not consulted.
     */
    public String chooseRenderMode(String currentMode, Object value, FeatureDescriptor descr) throws Exception {
        String tableName = (String) descr.getValue("ref-table-attribute");
        String columnName = (String) descr.getValue("ref-column-attribute");
        String valueColumn = (String) descr.getValue("ref-value-attribute");
        return tableName == null || columnName == null || valueColumn == null ? "expand" : "link";
    }

    /**
     * Branches are tried in order. A read-only property gets a hidden input plus displayed text.
     * Otherwise the order is an external tag list, then an option list, then a textarea or rich
     * editor for long or explicitly sized values, and finally a single input whose type follows
     * valueType.
     */
    public String renderInput(String name, Object argValue, Class valueType, FeatureDescriptor desc, boolean readOnly, boolean nullable, String[] list) throws Exception {
        StringWriter out = new StringWriter();
        ArrayList arrayList = new ArrayList();
        String value = "";
        // A String[] value is shown as a bracketed list, so {"a","b"} becomes "[a, b]". Each
        // rendered element is also kept in arrayList so several options can be preselected.
        if (argValue instanceof String[]) {
            value = "[";
            String[] list2 = (String[])argValue;
            for (int i = 0; i < list2.length; i++) {
                String vv2 = "" + renderObject(list2[i], desc);
                if (i > 0) {
                    value = value + ", ";
                }
                value = value + vv2;
                arrayList.add(vv2);
            }
            value = value + "]";
        } else {
            value = "" + renderObject(argValue, desc);
            // A scalar value yields a one-element arrayList, so only options whose value equals
            // its rendered form are marked selected.
            arrayList.add(value);
        }

        // Quotes and angle brackets are escaped so the value can be placed inside a value
        // attribute or a textarea body.
        if (!"".equals(value)) {
            value = SqlUtil.replace(value, "\"", "&quot;", "");
            value = SqlUtil.replace(value, "<", "&lt;", "");
            value = SqlUtil.replace(value, ">", "&gt;", "");
        }

        // The option list is passed through filterOptions before any branch reads it, and a null
        // list stays null.
        if (list != null) {
            list = filterOptions(list, desc);
        }

        // id and name both use the property name, each with a trailing space so the attribute
        // strings can be concatenated directly.
        String controlId = new StringBuffer().append("id=\"").append(name).append("\" ").toString();
        String controlName = new StringBuffer().append("name=\"").append(name).append("\" ").toString();
        String iAttributes = renderDescriptor(desc);
        //  user provided attributes
        java.util.Map attr = (java.util.Map)desc.getValue("extra-attrs-attr");
        // Entries of the extra-attrs-attr map are appended after the descriptor attributes as
        // key="value" pairs, in the map's iteration order.
        if (attr != null) {
            java.util.Iterator it = attr.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                String ta = new StringBuffer().append(iAttributes).append(entry.getKey()).toString();
                iAttributes = new StringBuffer().append(ta).append("=\"").append(entry.getValue()).append("\" ").toString();
            }
        }
        // The value travels in a hidden input so it is still part of the form, and it is also
        // written next to it as plain text.
        if (readOnly) {
            out.write(new StringBuffer().append("<input ").append(controlId).append(controlName).append(iAttributes).toString());
            out.write(new StringBuffer().append("type=\"hidden\" value=\"").append(value).append("\"").toString());
            out.write(">");
            // The displayed text is swapped for the label of the first option whose value equals
            // the escaped value. For example, the entry "Active\0A" with value "A" shows "Active".
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    String optionValue = list[i];
                    String optionLabel = list[i];
                    // An entry is either a plain string used as both label and value, or a label
                    // and a value separated by the NUL character.
                    String[] parts = list[i].split("\0");
                    if (parts.length > 1) {
                        optionLabel = parts[0];
                        optionValue = parts[1];
                    }
                    if (value.equals(optionValue)) {
                        value = optionLabel;
                        break;
                    }
                }
            }

            out.write(value);
            out.write("\n");
        } else {
            String optionsText;
            boolean isMultipleList = false;
            // Non-nullable editable controls get the notNull class on the select, textarea and
            // input branches, but not on the rich editor.
            String auxAttr = nullable ? "" : "class=\"notNull\" ";
            // When external-tag-list is not empty, renderSelect builds the whole control. A null
            // result falls through to the later branches.
            if ((optionsText = SqlUtil.isEmpty(desc.getValue("external-tag-list")) ? null : renderSelect(value, list, new StringBuffer().append(controlId).append(controlName).append(auxAttr).append(iAttributes).toString(), desc)) != null) {
                out.write(optionsText);
                out.write("\n");
            } else if (list != null && (!(isMultipleList = WebArrayUtil.isBooleanList(list)) || getBooleanAttribute(desc, "multiple-selection-list") || nullable)) {
                boolean multiple = getBooleanAttribute(desc, "multiple-selection-list");
                if (multiple && !isMultipleList) {
                    iAttributes = new StringBuffer().append(iAttributes).append("multiple").toString();
                    // A size is added only when the extra attributes do not already set one. More
                    // than 10 options gives 4 rows, exactly 2 gives 2, and any other count gives
                    // 3.
                    if (attr == null || attr.get("size") == null) {
                        if (list.length > 10) {
                            iAttributes = new StringBuffer().append(iAttributes).append(" size=\"4\" ").toString();
                        } else if (list.length == 2) {
                            iAttributes = new StringBuffer().append(iAttributes).append(" size=\"2\" ").toString();
                        } else {
                            iAttributes = new StringBuffer().append(iAttributes).append(" size=\"3\" ").toString();
                        }
                    }
                }

                out.write(new StringBuffer().append("<select ").append(controlId).append(controlName).append(auxAttr).append(iAttributes).append(">").append("\n").toString());
                // An empty first option lets a nullable single-choice select submit no value.
                // Multi-select lists of non-boolean options do not get it.
                if (nullable && (!multiple || isMultipleList)) {
                    out.write("<option value=\"\">\n");
                }
                // Null entries are skipped. A third NUL-separated part, when present, becomes the
                // option's inline style.
                for (int i = 0; i < list.length; i++) {
                    if (list[i] == null) {
                        continue;
                    }
                    String optionValue = list[i];
                    String optionLabel = list[i];
                    String modifiers = null;
                    String[] parts = list[i].split("\0");
                    if (parts.length > 1) {
                        optionLabel = parts[0];
                        optionValue = parts[1];
                    }
                    if (parts.length == 3) {
                        modifiers = parts[2];
                    }
                    // arrayList was filled before the quote escaping, so the match is against the
                    // raw rendered value, not the escaped one.
                    boolean selected = arrayList.contains(optionValue);

                    String opvalue = SqlUtil.replace(optionValue, "\"", "&quot;", "");
                    String mods = SqlUtil.replace(modifiers, "\"", "&quot;", "");

                    out.write("<option ");
                    if (selected) {
                        out.write("selected ");
                    }

                    optionLabel = SqlUtil.normalizeText(optionLabel);
                    optionLabel = SqlUtil.replace(optionLabel, "<", "&lt;", "");
                    optionLabel = SqlUtil.replace(optionLabel, ">", "&gt;", "");

                    if (mods != null) {
                        out.write(new StringBuffer().append("style=\"").append(mods).append("\" ").toString());
                    }
                    out.write(new StringBuffer().append("value=\"").append(opvalue).append("\">").append(optionLabel).append("\n").toString());
                }
                out.write("</select>");
                out.write("\n");
            } else {
                // An editable value that got neither a tag list nor a select ends up here as a
                // textarea, a rich editor or a single input.
                int cols;
                int rows;
                boolean richTextEditor = false;
                String className = valueType.getName();
                String size = (String) desc.getValue("input-size-attr");
                String maxlength = (String) desc.getValue("column-size-attr");
                String colsAttr = (String) desc.getValue("cols-attr");
                String rowsAttr = (String) desc.getValue("rows-attr");
                int maxLength = 0;
                cols = defaultColumns;
                rows = 4;

                // A textarea is chosen when column-size-attr exceeds 255 or when cols-attr or
                // rows-attr is given. For example, a column size of 1000 with no other attributes
                // gives 40 columns by 4 rows. maxLength is parsed only inside this test and is
                // reused later for maxlength, and a non-numeric size string makes parseInt throw.
                if ((maxlength != null && (maxLength = Integer.parseInt(maxlength)) > 255) || colsAttr != null || rowsAttr != null) {
                    if (colsAttr != null) {
                        cols = Integer.parseInt(colsAttr);
                    }
                    if (rowsAttr != null) {
                        rows = Integer.parseInt(rowsAttr);
                    }

                    // Only Boolean.TRUE under rich-text selects the editor. Any other value,
                    // including the string "true", does not.
                    if (Boolean.TRUE.equals(desc.getValue("rich-text"))) {
                        richTextEditor = true;
                    }
                    if (richTextEditor) {
                        out.write("<div>");
                        // The value is kept in an undisplayed input with the property's id and
                        // name. The companion config input and the iframe take ids formed from the
                        // name plus ___Config and ___Frame.
                        out.write(new StringBuffer().append("<input ").append(controlId).append(controlName).append(iAttributes).append(" value=\"").append(value).append("\" style=\"display:none\" />").toString());
                        out.write(new StringBuffer().append("<input type=\"hidden\" id=\"").append(name).append("___Config\" value=\"CustomConfigurationsPath=../fckconfig.js\" style=\"display:none\" />").toString());
                        out.write(new StringBuffer().append("<iframe id=\"").append(name).append("___Frame\" src=\"FCKEditor/editor/fckeditor.html?InstanceName=").append(name).append("&amp;Toolbar=BE_Basic\" width=\"800\" height=\"200\" frameborder=\"0\" scrolling=\"no\">").append("</iframe>").append("</div>").toString());
                    } else {
                        // cols and rows come from the descriptor, or from the defaults 40 and 4,
                        // and the escaped value becomes the textarea body.
                        out.write(new StringBuffer().append("<textarea ").append(controlId).append(controlName).append(auxAttr).append(iAttributes).append(" cols=\"").append(cols).append("\" rows=\"").append(rows).append("\">").toString());
                        out.write(value);
                        out.write("</textarea>");
                    }
                    out.write("\n");
                } else {
                    out.write(new StringBuffer().append("<input ").append(controlId).append(controlName).append(auxAttr).append(iAttributes).toString());
                    // A checkbox is used for Boolean or boolean types. It is also used for a
                    // boolean option list that reached here because it is neither nullable nor
                    // multiple-selection.
                    if (Boolean.class.equals(valueType) || boolean.class.equals(valueType) || (list != null && isMultipleList && !nullable)) {
                        // checkbox
                        out.write("type=\"checkbox\" ");
                        // new Boolean(value) is true only for "true" in any letter case. "yes",
                        // "on", "1" and the other listed word also check the box, each compared
                        // case-insensitively.
                        if (Boolean.TRUE.equals(new Boolean(value)) || value != null && "yes".equalsIgnoreCase(value)
                        || value != null && "on".equalsIgnoreCase(value) || value != null && "ДА".equalsIgnoreCase(value)
                        || value != null && "1".equalsIgnoreCase(value)) {
                            out.write("checked ");
                        }
                        maxLength = 1;
                        // An unchecked checkbox sends no value on submission, so the descriptor is
                        // marked with force-can-be-null. This change stays on the descriptor after
                        // the call returns.
                        desc.setValue("force-can-be-null", Boolean.TRUE);
                    } else if (!valueType.isPrimitive() && !className.startsWith("java.sql") && !className.startsWith("java.lang") && !java.math.BigDecimal.class.equals(valueType) && !java.util.Date.class.equals(valueType)) {
                        if (java.io.File.class.equals(valueType)) {
                            // File
                            out.write("type=\"file\" ");
                        }
                        else {
                            out.write("type=\"hidden\" ");
                        }
                    } else {
                        // Text-like types get a text input, or a password input when
                        // password-field is set.
                        String inputType = "text";
                        if (getBooleanAttribute(desc, "password-field")) {
                            inputType = "password";
                        }
                        out.write(new StringBuffer().append("type=\"").append(inputType).append("\" value=\"").append(value).append("\" ").toString());
                        // len is the value length capped at 40, so a 55-character value gives 40.
                        int len = value.length();
                        if (len > defaultColumns) {
                            len = defaultColumns;
                        }
                        int clen = defaultColumns;
                        // No maxlength is written when no column size is known or for date and
                        // time types. Otherwise it is the larger of the column size and len, so a
                        // column size of 10 with a 15-character value gives maxlength 15.
                        if (maxLength == 0 || java.sql.Date.class.equals(valueType) || java.util.Date.class.equals(valueType) || java.sql.Time.class.equals(valueType) || java.sql.Timestamp.class.equals(valueType)) {
                        } else {
                            clen = maxLength < len ? len : maxLength;
                            out.write(new StringBuffer().append("maxlength=\"").append(clen).append("\" ").toString());
                        }
                        // The size is chosen in this order: an explicit input-size-attr, then 12
                        // for dates, then the value length when it is 21 to 40, then clen plus one
                        // below 5, then clen below 20. Otherwise no size is written, for example
                        // when clen stayed 40. A 3-character column with a 2-character value gives
                        // size 4.
                        if (size != null) {
                            out.write(new StringBuffer().append("size=\"").append(size).append("\" ").toString());
                        } else if (java.sql.Date.class.equals(valueType) || java.util.Date.class.equals(valueType)) {
                            out.write("size=\"12\" ");
                        } else if (len > 20 && len <= defaultColumns) {
                            out.write(new StringBuffer().append("size=\"").append(len).append("\" ").toString());
                        } else if (clen < 5) {
                            out.write(new StringBuffer().append("size=\"").append(clen + 1).append("\" ").toString());
                        } else if (clen < 20) {
                            out.write(new StringBuffer().append("size=\"").append(clen).append("\" ").toString());
                        }
                    }
                    out.write(">");
                    // Any markup renderDefault returns for this type and name is written right
                    // after the input, and null adds nothing.
                    String p = renderDefault(valueType, name);
                    if (p != null) {
                        out.write(p);
                    }
                    out.write("\n");
                }
            }
        }
        return out.toString();
    }

    /**
     * Option values are the fixed operator keys, while the displayed labels are looked up in map
     * through SqlUtil.resolveValue.
     */
    public String renderProperty(Property item, java.util.Map map, String[] list) {
        ArrayList options = new ArrayList();
        StringWriter out = new StringWriter();
        Class type = item.getValueClass();
        // Boolean properties and properties with an option list get only an except checkbox, not
        // an operator select.
        if (type == Boolean.class || list != null) {
            String _s = SqlUtil.resolveValue(map, "except");
            out.write(new StringBuffer().append("(<input type=\"checkbox\" name=\"").append(item.getName()).append("/FilterControls").append("\" value=\"").append("except").append("\" />").append(_s).append(")").toString());
        } else {
            options.add("is");
            options.add("isn't");
            if (list == null) {
                // Strings get contain operators, or their full-text variants when the item has the
                // use fulltext index option, plus RegExp when regex conditions are enabled. Every
                // other type gets the four ordering comparisons.
                if (type == String.class) {
                    if (!item.hasOption("use fulltext index")) {
                        options.add("contain");
                        options.add("doesn't contain");
                    } else {
                        options.add("fulltext contain");
                        options.add("fulltext doesn't contain");
                    }
                    if (item.hasOption("use regex conditions")) {
                        options.add("RegExp");
                    }
                } else {
                    options.add("<");
                    options.add(">");
                    options.add("<=");
                    options.add(">=");
                }
            }
            out.write(new StringBuffer().append("<select name=\"").append(item.getName()).append("/FilterControls").append("\">").append("\n").toString());
            for (int i = 0; i < options.size(); i++) {
                String op = (String)options.get(i);
                String s = SqlUtil.resolveValue(map, op);
                out.write(new StringBuffer().append("    <option value=\"").append(op).append("\">").append(s).append("</option>").append("\n").toString());
            }
            out.write("</select>\n");
        }
        return out.toString();
    }
}
