/*
 * Checks the properties of a PropertyInspectorPage against a set of OperationFieldValidator rules
 * keyed by field name. validate first reads every page property into two maps keyed by display
 * name. It then runs each rule against the property of the same name and removes that name from
 * the unmatched map. In strict mode each name left over is reported as an unexpected field. All
 * messages gather in one shared buffer, which is returned trimmed, or null when nothing was
 * reported.
 */
package com.solravio.operations;

import com.solravio.beans.DynamicProperty;
import com.solravio.page.PropertyInspectorPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FormValidator {
    /**
     * Keyed by rule name, so a later rule with the same name replaces an earlier one.
     */
    private Map rules = new HashMap();
    /**
     * Neither this buffer nor the two property maps is ever cleared, so a second validate on the
     * same instance also carries what the first call collected.
     */
    private StringBuffer errors = new StringBuffer();
    private Map properties = new HashMap();
    /**
     * Starts with every page property. Whatever remains after all rules have run had no rule of
     * its own.
     */
    private Map unmatchedProperties = new HashMap();
    private final boolean strict;

    public static final boolean STRICT_ON = true;
    public static final boolean STRICT_OFF = false;

    public FormValidator(OperationFieldValidator[] rules, boolean strict) {
        this.strict = strict;
        OperationFieldValidator rule;
        for (int i = 0; i < rules.length; i++) {
            rule = rules[i];
            this.rules.put(rule.name, rule);
        }
    }

    public FormValidator(OperationFieldValidator[] rules) {
        this(rules, STRICT_OFF);
    }

    /**
     * Each name gets a name-only rule, which reports a field only when the page has no property of
     * that name.
     */
    public FormValidator(String[] strictFields, boolean strict) {
      this.strict = strict;
      String strictField;
      for (int i = 0; i < strictFields.length; i++) {
          strictField = strictFields[i];
          rules.put(strictField, new OperationFieldValidator(strictField));
      }
    }

    public FormValidator(String[] strictFields) {
        this(strictFields, STRICT_OFF);
    }

    private void collectProperties(PropertyInspectorPage page) throws Exception {
        Iterator iterator = page.readProperties().propertyIterator();
        DynamicProperty property;
        String fieldName;
        while (iterator.hasNext()) {
            property = (DynamicProperty)iterator.next();
            fieldName = property.getDisplayName();
            this.properties.put(fieldName, property);
            this.unmatchedProperties.put(fieldName, property);
        }
    }

    public String validate(PropertyInspectorPage page) throws Exception {
        collectProperties(page);
        Set fieldNames = rules.keySet();
        Iterator iterator = fieldNames.iterator();
        while (iterator.hasNext()) {
            String fieldName = (String)iterator.next();
            OperationFieldValidator rule = (OperationFieldValidator) rules.get(fieldName);
            // A rule whose name the page lacks gets null here and reports "can not find field".
            // HashMap order decides the order of these messages.
            rule.validate((DynamicProperty)this.properties.get(fieldName), errors);
            this.unmatchedProperties.remove(fieldName);
        }
        if (strict) {
            iterator = this.unmatchedProperties.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldName  = (String)iterator.next();
                OperationFieldValidator.appendFieldError(errors, fieldName, "unexpected field");
            }
        }
        // Every message ends in a newline, so trimming removes the last one. An empty buffer gives
        // null rather than "".
        String result = errors.toString().trim();
        if (result.equals("")) {
            result = null;
        }
        return result;
    }
}
