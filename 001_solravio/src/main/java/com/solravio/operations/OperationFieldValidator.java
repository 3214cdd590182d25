/*
 * Describes what one form field is expected to look like and compares a DynamicProperty against
 * it, appending one line per mismatch to a caller's StringBuffer. Each constructor fixes the field
 * name and turns a check on exactly when it takes the matching parameter: nullable, read-only,
 * default value, max length or select values. Int type codes are turned into type names through
 * httpTypeName. validate reads the property's "field-values", "default-value" and "http-type"
 * attributes, plus "MAX_LENGTH" when needed, and runs the enabled checks in a fixed order.
 * FormValidator holds one instance per field name and also uses appendFieldError for its own
 * messages.
 */
package com.solravio.operations;

import com.solravio.beans.DynamicProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperationFieldValidator {

    /**
     * Key under which FormValidator stores this rule; it is also the display name used to find the
     * property.
     */
    public final String name;

    /**
     * False only for the name-only constructor, whose rule then skips the type comparison.
     */
    private final boolean hasHttpType;
    /**
     * Holds a type name such as "select". An int code outside 1 to 5 gives "unexpected http type"
     * instead, which fails the type check for any property not carrying that exact name.
     */
    private final String httpType;

    /**
     * Each check flag enables the comparison with the value beside it; with the flag off, that
     * value is not read.
     */
    private final boolean checkNull;
    private final boolean nullable;

    private final boolean checkReadOnly;
    private final boolean readOnly;

    private final boolean checkDefault;
    /**
     * May be null even with checkDefault on, in which case validate reports that no default was
     * described.
     */
    private final String defaultValue;

    private final boolean checkMaxLength;
    /**
     * Compared for exact equality, not as an upper bound, with the property's MAX_LENGTH
     * attribute.
     */
    private final int maxLength;

    /**
     * Expected option keys in order. Null disables the option check, and only the three
     * constructors with a List parameter can set a non-null list.
     */
    private final List selectValues;

    /**
     * Type name given by the name-only constructor. validate also skips the type comparison
     * whenever httpType equals it.
     */
    public static final String UNDEFINED_TYPE = "undefined type";

    /**
     * Codes accepted by the int-type constructors. httpTypeName maps each one to the name compared
     * with the property's "http-type" attribute.
     */
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_SELECT = 2;
    public static final int TYPE_MULTIPLE_SELECT = 3;
    public static final int TYPE_DATE = 4;
    public static final int TYPE_CHECKBOX = 5;
		
		
		public static final boolean ENABLED_ON = true;
    public static final boolean ENABLED_OFF = false;
		
    public static final boolean CHECK_ON = true;
    public static final boolean CHECK_OFF = false;
		

    /**
     * Full select form: checks nullability, read-only, the default value and the option keys.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , String defaultValue
                                 , List selectValues) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = true;
        this.defaultValue = defaultValue;

        maxLength = 0;
        checkMaxLength = false;

        this.selectValues = selectValues;
    }

    /**
     * Same as the form above without a default value, so checkDefault stays off.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , List selectValues) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        this.selectValues = selectValues;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , String defaultValue
                                 , List selectValues) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = true;
        this.defaultValue = defaultValue;

        maxLength = 0;
        checkMaxLength = false;

        this.selectValues = selectValues;
    }

    /**
     * Form with a default value but no options, so selectValues stays null and max length is not
     * compared.
     */
    public OperationFieldValidator(String fieldName
                        , int httpType
                        , boolean nullable
                        , boolean readOnly
                        , String defaultValue) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = true;
        this.defaultValue = defaultValue;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Adds an exact max-length comparison to the nullability, read-only and default checks.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , String defaultValue
                                 , int maxLength) {
        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = true;
        this.defaultValue = defaultValue;

        this.maxLength = maxLength;
        checkMaxLength = true;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , String defaultValue) {
        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = true;
        this.defaultValue = defaultValue;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Checks the type, nullability and read-only only.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , boolean readOnly) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , boolean readOnly
                                 , int maxLength) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = false;
        defaultValue = null;

        this.maxLength = maxLength;
        checkMaxLength = true;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType
                                 , boolean nullable
                                 , boolean readOnly) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = true;
        this.readOnly = readOnly;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Checks the type and nullability only; read-only, default and max length stay off.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType
                                 , boolean nullable) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Like every constructor taking a max length, this one and the String-type form below enable
     * the max-length comparison.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType
                                 , boolean nullable
                                 , int maxLength) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        this.maxLength = maxLength;
        checkMaxLength = true;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType
                                 , boolean nullable
                                 , int maxLength) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = true;
        this.nullable = nullable;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        this.maxLength = maxLength;
        checkMaxLength = true;

        selectValues = null;
    }

    /**
     * Checks only the type; nullability stays unchecked because checkNull is false.
     */
    public OperationFieldValidator(String fieldName
                                 , int httpType) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpTypeName(httpType);

        checkNull = false;
        nullable = false;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    public OperationFieldValidator(String fieldName
                                 , String httpType) {

        name = fieldName;

        hasHttpType = true;
        this.httpType = httpType;

        checkNull = false;
        nullable = false;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Name-only form used by FormValidator's String[] constructors. Every check is off, so
     * validate can only report a missing property.
     */
    public OperationFieldValidator(String fieldName) {
        name = fieldName;

        hasHttpType = false;
        httpType = UNDEFINED_TYPE;

        checkNull = false;
        nullable = false;

        checkReadOnly = false;
        readOnly = false;

        checkDefault = false;
        defaultValue = null;

        maxLength = 0;
        checkMaxLength = false;

        selectValues = null;
    }

    /**
     * Shared message format "operation field 'name': error", ending in a newline. FormValidator
     * calls it directly for unexpected fields and trims the final newline.
     */
    public static void appendFieldError(StringBuffer errors, String fieldName, String error) {
        errors.append("operation field '" + fieldName + "': " + error + "\n");
    }

    private void addError(StringBuffer errors, String error) {
        appendFieldError(errors, name, error);
    }

    /**
     * Returns -1 after recording an error when the attribute is missing or not an Integer. A
     * missing attribute fails on intValue and the wrong type fails on the cast; both are caught
     * here.
     */
    private int readMaxLength(DynamicProperty property, StringBuffer errors) {
        try {
            Integer fieldMaxLength = (Integer)property.getAttribute("MAX_LENGTH");
            return fieldMaxLength.intValue();
        } catch (Exception e) {
            // The caller then also reports a mismatch against -1 unless maxLength is -1, so one
            // broken attribute gives two messages.
            addError(errors, "unexpected error: " + e);
            return -1;
        }
    }

    /**
     * Quotes each key and separates the keys with newlines; "a", "b" gives 'a', a newline, then
     * 'b'. An empty iterator gives an empty string, and the elements must be Strings or the cast
     * throws.
     */
    private String joinQuoted(Iterator iterator) {
        StringBuffer keys = new StringBuffer();
        String key;

        if (iterator.hasNext()) {
            key = (String)iterator.next();
            keys.append("'" + key + "'");
        }
        while (iterator.hasNext()) {
            key = (String)iterator.next();
            keys.append("\n'" + key + "'");
        }

        return keys.toString();
    }

    /**
     * Runs the checks in this order: presence, nullability, read-only, max length, type, default
     * value, options. Each failure appends a message and checking goes on. A missing property ends
     * the method at once, and a broken field-values attribute skips only the key comparison.
     */
    public void validate(DynamicProperty property, StringBuffer errors) throws Exception {
        if (property == null) {
            addError(errors, "can not find field");
            return;
        }

        // The message states the property's actual state. With nullable expected and a property
        // that cannot be null, it reads "can not be null".
        if (checkNull && property.isCanBeNull() != nullable) {
            if (nullable) {
                addError(errors, "can not be null");
            } else {
                addError(errors, "can be null");
            }
        }

        // Read up front because both the default check and the option check use them. A non-null
        // attribute of another type makes these casts throw ClassCastException out of validate.
        Map[] valuesForSelectType = (Map[]) property.getAttribute("field-values");
        String[] defValueForSelectType = (String[])property.getAttribute("default-value");
        String propertyType = (String)property.getAttribute("http-type");

        // Same pattern as nullability: the message names the property's actual state, for example
        // "is not read only" when read-only was expected.
        if (checkReadOnly && readOnly != property.isReadOnly()) {
            if (readOnly) {
                addError(errors, "is not read only");
            } else {
                addError(errors, "is read only");
            }
        }

        // readMaxLength gives -1 on failure. For example, maxLength 20 against an attribute of 30
        // appends "expected: 20, but was: 30".
        if (checkMaxLength) {
            int actualMaxLength = readMaxLength(property, errors);
            if (maxLength != actualMaxLength) {
                addError(errors, "unexpected max length, expected: " + maxLength
                                                        + ", but was: " + actualMaxLength);
            }
        }

        // Needs a non-null "http-type" attribute whenever hasHttpType is set, since
        // propertyType.equals is called first.
        if (hasHttpType && !propertyType.equals(httpType) && !httpType.equals(UNDEFINED_TYPE)) {
            addError(errors, "unexpected http type: expected '" + httpType + "', but was '" + propertyType + "'");
        }

        // Compares the expected default with the property's current value as a string, after
        // translating that value through the property's own attributes.
        if (checkDefault) {
            Object v = property.getValue();
            String value = (v == null ? null : v.toString());
            
            // A two-element "default-value" array takes precedence. When its second element equals
            // the value, the first element replaces it; {"Yes", "1"} turns "1" into "Yes". If the
            // array is present but does not match, the field-values translation is skipped.
            if (defValueForSelectType != null && defValueForSelectType.length == 2 ) {
                if (defValueForSelectType[1].equals(value)) {
                    value = defValueForSelectType[0];
                }
            } else if (valuesForSelectType != null && valuesForSelectType.length == 2) {
                // Otherwise the value is looked up in the second map of "field-values"; a miss
                // keeps the raw value.
                String translatedValue = (String)valuesForSelectType[1].get(value);
                value = translatedValue == null ? value : translatedValue;
            }

            // A null expected default counts as a missing description, not as an expectation that
            // the field has no value.
            if (defaultValue == null) {
                addError(errors, "def value has not be described");
            } else {
                if (value == null) {
                    addError(errors, "is have not def value");
                } else if (!defaultValue.equals(value)) {
                    addError(errors, "wrong def value expected '" + defaultValue + "', but was '" + value + "'");
                }
            }
        }

        if (selectValues != null) {
            // Tests the expected type, not the property's, so an option list on a rule of another
            // type is flagged whatever the property is. Checking continues afterwards.
            if (!httpType.equals("select") &&
                !httpType.equals("multiple-select")) {
                addError(errors, "incorrect field definition: type '" + httpType
                                    + "' can not have valuesForSelectType");
            }

            // The first map of a two-element field-values array supplies the actual keys. Without
            // it there is nothing to compare against, so the method returns.
            if (valuesForSelectType == null || valuesForSelectType.length != 2) {
                addError(errors, "incorrect field definition: unexpected error: operation field '"
                                            + property.getDisplayName() +
                                            "' with http type '" + propertyType +
                                            "' have no correct " + "field-values" + " attribute");
                return;
            }
            
            // Plain string comparison of the joined keys, so both the set of keys and their order
            // must match. Expected ["a", "b"] against map keys iterating b, a fails, so the map's
            // iteration order decides the result.
            String keys = joinQuoted(valuesForSelectType[0].keySet().iterator());
            String predefinedKeys = joinQuoted(selectValues.iterator());

            if (!predefinedKeys.equals(keys)) {
                addError(errors, "unexpected values:\nexpected:\n" + predefinedKeys + "\n, but was:\n" + keys + "\n");
            }
        }
    }

    /**
     * Unknown codes map to "unexpected http type" instead of throwing, and validate then reports
     * the mismatch.
     */
    private String httpTypeName(int type) {
        switch (type) {
            case TYPE_INPUT: return "input";
            case TYPE_SELECT: return "select";
            case TYPE_MULTIPLE_SELECT: return "multiple-select";
            case TYPE_DATE: return "date";
            case TYPE_CHECKBOX: return "checkbox";
            default: return "unexpected http type";
        }
    }

}
