/*
 * Tells what a script does by searching its upper-cased code for the INSERT, UPDATE or DELETE
 * keyword.
 */
package com.solravio.core.script;

/**
 * Classifies server-side JavaScript operations by the SQL statement their code runs.
 */
public class ServerOperations {
    public static boolean isInsertScript(String code) {
        return contains(code, "INSERT INTO");
    }

    public static boolean isEditScript(String code) {
        return contains(code, "UPDATE ");
    }

    public static boolean isRemovableScript(String code) {
        return contains(code, "DELETE FROM");
    }

    /**
     * Upper-casing makes the search ignore case. Null code gives false for all three checks.
     */
    private static boolean contains(String code, String statement) {
        return code != null && code.toUpperCase().indexOf(statement) >= 0;
    }
}
