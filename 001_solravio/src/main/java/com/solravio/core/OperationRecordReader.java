/*
 * Walks a JDBC result set of operation rows, one row per next() call, caching each row's columns
 * and classifying the operation as search, insert, insert-copy, edit, delete or removable. Nothing
 * in this class assigns a non-null resultSet, so a subclass must set it before next() returns
 * rows; this class then reads it and closes it. Classification compares the row's code with the
 * names of action classes that are loaded lazily into static fields. For server script rows it
 * asks ServerOperations, and for Java rows it instantiates the named class and tests it with
 * isInstance. The per-row flags hold until the next call to next(), while insertId, editId and
 * requiresRecordSet accumulate across calls.
 */
package com.solravio.core;

import com.solravio.core.script.ServerOperations;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public abstract class OperationRecordReader {

    /**
     * Current operation rows; null means there is nothing to read, and next() closes and clears it
     * once the rows run out.
     */
    protected java.sql.ResultSet resultSet;

    protected DatabaseSession connection;

    protected UserContext user;

    protected String context;

    protected String table;

    protected String queryId;

    protected String platform;

    protected boolean anyQuery;

    /**
     * Null lets every type pass; otherwise next() skips rows whose type column is not in the list.
     */
    protected List allowedTypes;

    /**
     * Id of the most recent returned row classed as insert; once set it is not cleared by reset,
     * close or later rows that are not inserts.
     */
    private String insertId = null;

    private String editId = null;

    /**
     * Becomes true once any returned row needs a record set larger than zero, and never goes back
     * to false.
     */
    private boolean requiresRecordSet = false;

    /**
     * When true, next() passes over rows that are insertable, insert-copyable, deletable or
     * removable.
     */
    private boolean skipUnavailable = false;

    private boolean isHttpSearch;

    private boolean isHttpSearchClass;

    private boolean isInsert;

    private boolean isInsertCopy;

    private boolean isEdit;

    private boolean isDelete;

    private boolean isRemovable;

    private String id;

    private String type;

    private String code;

    private String name;

    private String iconId;

    private int requiredRecordSetSize;

    private boolean secure = false;

    private boolean confirm = false;

    private boolean isOperationEnabler = false;

    protected OperationRecordReader(DatabaseSession connection, UserContext user, String context,
            String platform, String table, String queryId) {
        this.connection = connection;
        this.context = context;
        this.user = user;
        this.platform = platform;
        this.table = table;
        this.queryId = queryId;
        // Only the exact query ID "0" means any query: the operations_per_query filter is then left out.
        this.anyQuery = "0".equals(queryId);
        // No type filter applies until setAllowedTypes is called.
        this.allowedTypes = null;
    }

    public abstract void tryOperation(String categoryId) throws SQLException;

    /**
     * Closes and drops the current result set the same way close() does, so next() returns false
     * until a new result set is assigned.
     */
    public void reset(String tableName) throws SQLException {
        if (resultSet != null) {
            connection.closeResultSet(resultSet);
        }
        resultSet = null;
    }

    public void close() throws SQLException {
        if (resultSet != null) {
            connection.closeResultSet(resultSet);
        }
        resultSet = null;
    }

    public String getInsertId() {
        return insertId;
    }

    public String getEditId() {
        return editId;
    }

    public boolean requiresRecordSet() {
        return requiresRecordSet;
    }

    public void setSkipUnavailable(boolean val) {
        skipUnavailable = val;
    }

    public boolean isHttpSearchOp() {
        return isHttpSearch;
    }

    public boolean isHttpSearchClassOp() {
        return isHttpSearchClass;
    }

    /**
     * Rows that need a selected record set never count as insertable: a row whose code names the
     * insert class but whose requiredRecordSetSize is 2 gives false here.
     */
    public boolean isInsertable() {
        return isInsert && requiredRecordSetSize == 0;
    }

    public boolean isInsertCopyable() {
        return isInsertCopy && requiredRecordSetSize == 0;
    }

    public boolean isEditable() {
        return isEdit;
    }

    public boolean isDeletable() {
        return isDelete;
    }

    public boolean isRemovableOp() {
        return isRemovable;
    }

    /**
     * These three flags are cleared up front, so a false return leaves no insert, edit or delete
     * flag from an earlier row.
     */
    public boolean next() throws SQLException {
        isInsert = false;
        isEdit = false;
        isDelete = false;
        boolean allowed;
        // Loops until a row passes both the type filter and the skip rule, or until the rows run
        // out; the labeled block lets a filtered row jump straight to the check below with allowed
        // set to false.
        while (true) {
            readRecord: {
                // Every cached column is reset for each row, so a value missing from this row
                // never carries over from the previous one.
                allowed = true;
                id = null;
                type = null;
                code = null;
                name = null;
                iconId = null;
                requiredRecordSetSize = 0;
                secure = false;
                confirm = false;
                isOperationEnabler = false;
                if (resultSet == null) {
                    return false;
                }
                // The result set is closed here at the end, so callers need not close it after a
                // false return.
                if (!resultSet.next()) {
                    connection.closeResultSet(resultSet);
                    resultSet = null;
                    return false;
                }
                // A column the query does not return throws SQLException and leaves the field
                // null; the same holds for each column read below.
                try {
                    id = resultSet.getString("id");
                } catch (SQLException e) {
                    // do nothing
                }
                try {
                    type = resultSet.getString("type");
                } catch (SQLException e) {
                    // do nothing
                }
                // A row without a type column has type null and passes only if the allowed list
                // holds null.
                if (allowedTypes != null) {
                    allowed = allowedTypes.contains(type);
                    if (!allowed) {
                        break readRecord;
                    }
                }
                try {
                    code = resultSet.getString("code");
                } catch (SQLException e) {
                    // do nothing
                }
                try {
                    name = resultSet.getString("name");
                } catch (SQLException e) {
                    // do nothing
                }
                try {
                    iconId = resultSet.getString("iconId");
                } catch (SQLException e) {
                    // do nothing
                }
                // JDBC getInt yields 0 for SQL NULL, the same as when the column is missing.
                try {
                    requiredRecordSetSize = resultSet.getInt("requiredRecordSetSize");
                } catch (SQLException e) {
                    // do nothing
                }
                // Only a case-insensitive "yes" turns the flag on: "Yes" counts, while "true" or
                // NULL leave it false.
                try {
                    this.secure = "yes".equalsIgnoreCase(resultSet.getString("isSecure"));
                } catch (SQLException e) {
                    // do nothing
                }
                try {
                    this.confirm = "yes".equalsIgnoreCase(resultSet.getString("isConfirm"));
                } catch (SQLException e) {
                    // do nothing
                }
                isInsertCopy = false;
                isRemovable = false;
                isHttpSearchClass = false;
                // Exact class-name matches on the code column set the direct flags; insert, edit
                // and delete each accept either of two action class names, and search accepts one.
                String className = getHttpSearchOperationClass().getName();
                isHttpSearch = className.equals(getCode());

                className = getInsertOperationClass().getName();
                isInsert = className.equals(getCode());
                isInsert = isInsert || getSilentInsertOperationClass().getName().equals(getCode());

                className = getEditOperationClass().getName();
                isEdit = className.equals(getCode());
                isEdit = isEdit || getSilentEditOperationClass().getName().equals(getCode());

                className = getDeleteOperationClass().getName();
                isDelete = className.equals(getCode());
                isDelete = isDelete || getSilentDeleteOperationClass().getName().equals(getCode());

                // Server script rows take their flags from ServerOperations; an insert script sets
                // insert-copy and, if it is not already set, insert.
                if ("JavaScript/server".equals(type) && !SqlUtil.isEmpty(getCode())) {
                    isInsertCopy = ServerOperations.isInsertScript(getCode());
                    isRemovable = ServerOperations.isRemovableScript(getCode());

                    if (!isInsert) {
                        isInsert = ServerOperations.isInsertScript(getCode());
                    }

                    if (!isEdit) {
                        isEdit = ServerOperations.isEditScript(getCode());
                    }
                } else if ("Java".equals(type) || "Java and .Net".equals(type)) {
                    // Java rows are instantiated through the no-argument constructor of the class
                    // named in code, and the flags come from isInstance checks, so subclasses of
                    // the action classes count as well.
                    Object operation = null;
                    try {
                        operation = Class.forName(getCode()).newInstance();
                        // A direct name match already implies the instance check, so the flag is
                        // set without testing.
                        if (!isHttpSearch) {
                            isHttpSearchClass = getHttpSearchOperationClass().isInstance(operation);
                        } else {
                            isHttpSearchClass = true;
                        }
                        if (!isDelete) {
                            isRemovable = getDeleteOperationClass().isInstance(operation);
                            if (!isRemovable) {
                                isRemovable = getSilentDeleteOperationClass().isInstance(operation);
                            }
                        } else {
                            isRemovable = true;
                        }

                        if (!isInsert) {
                            isInsertCopy = getInsertOperationClass().isInstance(operation);
                            isInsertCopy = isInsertCopy && !getCloneOperationClass().isInstance(operation);
                            if (!isInsertCopy) {
                                isInsertCopy =
                                    getSilentInsertOperationClass().isInstance(operation);
                            }
                        } else {
                            isInsertCopy = true;
                        }

                        isOperationEnabler = getOperationEnablerClass().isInstance(operation);
                    } catch (ClassNotFoundException e1) {
                        // ignore
                    } catch (InstantiationException e2) {
                        // ignore
                    } catch (IllegalAccessException e3) {
                        // ignore
                    }
                    // If the class could not be found or created, operation stays null, isInstance
                    // returns false, and the row keeps only its name-based flags; any other
                    // exception from the constructor propagates out of next().
                    if (!isInsert) {
                        isInsert = getInsertOperationClass().isInstance(operation);
                        isInsert = isInsert && !getCloneOperationClass().isInstance(operation);
                    }
                    if (!isEdit) {
                        isEdit = getEditOperationClass().isInstance(operation);
                    }
                }
            }
            // A filtered row only loops again; an allowed row either ends the loop or, when
            // skipUnavailable is set and it carries one of the listed flags, is passed over.
            if (allowed) {
                if (skipUnavailable && (isInsertable() || isDeletable() || isInsertCopyable() || isRemovableOp())) {
                    continue;
                } else {
                    break;
                }
            }
        }
        // Insert wins over edit when both flags are set, so such a row updates only insertId.
        if (isInsert) {
            insertId = getId();
        } else if (isEdit) {
            editId = getId();
        }
        if (requiredRecordSetSize > 0) {
            requiresRecordSet = true;
        }
        return true;
    }

    /**
     * Returns the value cached by the last next(); no database access happens here despite the
     * declared SQLException.
     */
    public String getId() throws SQLException {
        return id;
    }

    public String getType() throws SQLException {
        return type;
    }

    public String getCode() throws SQLException {
        return code;
    }

    public String getName() throws SQLException {
        return name;
    }

    public String getIconId() throws SQLException {
        return iconId;
    }

    public int getRequiredRecordSetSize() {
        return requiredRecordSetSize;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public boolean isEnablerOp() {
        return isOperationEnabler;
    }

    /**
     * The list is backed by the given array, so later writes to that array change the filter.
     */
    public void setAllowedTypes(String[] types) {
        allowedTypes = Arrays.asList(types);
    }

    /**
     * Lazily filled class caches shared by all readers; each stays null until its getter first
     * runs.
     */
    static Class httpSearchOperationClass;

    static Class insertOperationClass;

    static Class silentInsertOperationClass;

    static Class editOperationClass;

    static Class silentEditOperationClass;

    static Class deleteOperationClass;

    static Class silentDeleteOperationClass;

    static Class cloneOperationClass;

    static Class operationEnablerClass;

    static Class getHttpSearchOperationClass() {
        if (httpSearchOperationClass == null) {
            httpSearchOperationClass = loadClass(
                "com.solravio.actions.UrlPage");
        }
        return httpSearchOperationClass;
    }

    static Class getInsertOperationClass() {
        if (insertOperationClass == null) {
            insertOperationClass = loadClass(
                "com.solravio.actions.BeanCreator");
        }
        return insertOperationClass;
    }

    static Class getSilentInsertOperationClass() {
        if (silentInsertOperationClass == null) {
            silentInsertOperationClass = loadClass(
                "com.solravio.actions.ParamRequest");
        }
        return silentInsertOperationClass;
    }

    static Class getEditOperationClass() {
        if (editOperationClass == null) {
            editOperationClass = loadClass(
                "com.solravio.actions.EditRecords");
        }
        return editOperationClass;
    }

    static Class getSilentEditOperationClass() {
        if (silentEditOperationClass == null) {
            silentEditOperationClass = loadClass(
                "com.solravio.actions.EditRecordsWithParams");
        }
        return silentEditOperationClass;
    }

    static Class getDeleteOperationClass() {
        if (deleteOperationClass == null) {
            deleteOperationClass = loadClass(
                "com.solravio.actions.DeleteRecords");
        }
        return deleteOperationClass;
    }

    static Class getSilentDeleteOperationClass() {
        if (silentDeleteOperationClass == null) {
            silentDeleteOperationClass = loadClass(
                "com.solravio.actions.RequestParamsBean");
        }
        return silentDeleteOperationClass;
    }

    static Class getCloneOperationClass() {
        if (cloneOperationClass == null) {
            cloneOperationClass = loadClass(
                "com.solravio.actions.BeanCreator");
        }
        return cloneOperationClass;
    }

    static Class getOperationEnablerClass() {
        if (operationEnablerClass == null) {
            operationEnablerClass = loadClass(
                "com.solravio.core.ConditionalOperation");
        }
        return operationEnablerClass;
    }

    /**
     * A missing action class surfaces as NoClassDefFoundError with the ClassNotFoundException as
     * its cause, so next() then fails with an Error rather than a SQLException.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
