package com.solravio.web;

import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;
import com.solravio.model.Property;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the HTML form inspector: the bean shown as a form, its property model, the option lists
 * of its properties, binding of request parameters to it and the uploaded files of a multipart
 * request.
 */
public class WebArrayUtil {
    private static final List YES_NO = Arrays.asList(new String[] {"no", "yes"});
    private static final List ONE_ZERO = Arrays.asList(new String[] {"0", "1"});
    private static final List TRUE_FALSE = Arrays.asList(new String[] {"false", "true"});

    protected ComponentModel model;
    protected WebRequestType uploads;
    protected Map placeholders = new HashMap();

    /**
     * @param bean the bean to show; null forgets it
     */
    public void setBean(Object bean) {
        model = bean == null ? null : ComponentFactory.getModel(bean, true);
    }

    public ComponentModel getModel() {
        return model;
    }

    public int getShowMode() {
        return Property.SHOW_USUAL;
    }

    /**
     * The options of a select ("label\0value" or "value"), or null for a free input.
     */
    public String[] getOptions(Property property) {
        return (String[]) property.getDescriptor().getValue("tag-list-attr");
    }

    public String[] getParamNames() {
        List names = new ArrayList();
        int count = model.getPropertyCount(getShowMode());
        for (int i = 0; i < count; i++) {
            names.add(model.getPropertyAt(i, getShowMode()).getCompleteName());
        }
        return (String[]) names.toArray(new String[0]);
    }

    /**
     * True when a field takes a date, so the page needs the calendar scripts.
     */
    public boolean needsCalendar() {
        int count = model.getPropertyCount(getShowMode());
        for (int i = 0; i < count; i++) {
            Class type = model.getPropertyAt(i, getShowMode()).getValueClass();
            if (type != null && Date.class.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    public void addPlaceholder(String placeholder, String html) {
        placeholders.put(placeholder, html);
    }

    /**
     * Keeps the multipart request whose uploaded files bindParams gives to the File fields.
     */
    public void setUploads(WebRequestType request) {
        uploads = request;
    }

    /**
     * Sets each writable property of the bean from the parameter of its name (a String or a
     * String[]), converted to the property's type.
     */
    public void bindParams(Map params, Locale locale) throws Exception {
        int count = model.getPropertyCount(getShowMode());
        for (int i = 0; i < count; i++) {
            Property property = model.getPropertyAt(i, getShowMode());
            String name = property.getCompleteName();
            Class type = property.getValueClass();
            if (property.getBooleanAttribute("read-only")) {
                continue;
            }
            if (File.class.equals(type)) {
                File file = uploads == null ? null : uploads.getUploadedFile(name);
                if (file != null) {
                    property.setValue(file);
                }
                continue;
            }
            Object value = params.get(name);
            if (value == null && (Boolean.class.equals(type) || boolean.class.equals(type))) {
                value = "false"; // an unchecked checkbox is not sent
            }
            if (value == null) {
                continue;
            }
            if (String[].class.equals(type)) {
                property.setValue(value instanceof String[] ? value : new String[] {(String) value});
                continue;
            }
            String text = value instanceof String[] ? ((String[]) value)[0] : value.toString();
            try {
                property.setValue(convert(text, type));
            } catch (IllegalArgumentException e) {
                property.setValue(text); // no value of the column's type: the database refuses it
            }
        }
    }

    private static Object convert(String text, Class type) {
        if (type == null || String.class.equals(type) || Object.class.equals(type)) {
            return text;
        }
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return Boolean.valueOf("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text)
                    || "yes".equalsIgnoreCase(text) || "1".equals(text));
        }
        if (text.trim().length() == 0) {
            return null;
        }
        if (BigDecimal.class.equals(type)) {
            return new BigDecimal(text.trim());
        }
        if (java.sql.Date.class.equals(type)) {
            return java.sql.Date.valueOf(text.trim());
        }
        if (java.sql.Timestamp.class.equals(type)) {
            return java.sql.Timestamp.valueOf(text.trim());
        }
        PropertyEditor editor = PropertyEditorManager.findEditor(type);
        if (editor == null) {
            return text;
        }
        editor.setAsText(text.trim());
        return editor.getValue();
    }

    /**
     * True when the options are a yes/no pair (yes/no, 1/0 or true/false), shown as a checkbox.
     */
    public static boolean isBooleanList(String[] list) {
        if (list == null || list.length != 2) {
            return false;
        }
        String[] values = new String[2];
        for (int i = 0; i < 2; i++) {
            String[] pair = String.valueOf(list[i]).split("\0");
            values[i] = pair[pair.length - 1].toLowerCase();
        }
        Arrays.sort(values);
        List sorted = Arrays.asList(values);
        return YES_NO.equals(sorted) || ONE_ZERO.equals(sorted) || TRUE_FALSE.equals(sorted);
    }
}
