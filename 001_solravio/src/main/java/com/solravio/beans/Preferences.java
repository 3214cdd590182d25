package com.solravio.beans;

/**
 * Settings tree: a value may itself be a DynamicPropertySet (a group), and names are read as
 * "group/name" paths through the groups.
 */
public class Preferences extends DynamicPropertySetSupport {

    /**
     * Null when a group on the path is missing or is not a DynamicPropertySet.
     */
    public DynamicProperty getProperty(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            return super.getProperty(path);
        }
        Object group = getValue(path.substring(0, slash));
        return group instanceof DynamicPropertySet
                ? ((DynamicPropertySet) group).getProperty(path.substring(slash + 1)) : null;
    }
}
