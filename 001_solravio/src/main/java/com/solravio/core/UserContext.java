package com.solravio.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The current user for SQL filtering: name, active roles (kept in the SQL IN-list form
 * "('A','B')" that RoleManager writes) and locale.
 */
public class UserContext implements Serializable {
    /**
     * The system user of daemons and tests: no name, the Administrator role.
     */
    public static final UserContext DEFAULT = new UserContext(null, "('Administrator')", Locale.US);

    /**
     * The kind SqlUtil.escape takes for text shown as a link.
     */
    public static final String linkKind = "link";

    protected String userName;
    public String roles;
    protected Locale locale;
    protected boolean debugMode;

    public UserContext() {
        this(null, "('Guest')", Locale.US);
    }

    public UserContext(String userName, String roles, Locale locale) {
        this.userName = userName;
        this.roles = roles;
        this.locale = locale == null ? Locale.US : locale;
    }

    public String getUserName() {
        return userName;
    }

    public String getRoleList() {
        return roles;
    }

    public List getRoles() {
        String list = getRoleList() == null ? "" : getRoleList().replaceAll("[()']", "").trim();
        return list.isEmpty() ? new ArrayList() : new ArrayList(Arrays.asList(list.split("\\s*,\\s*")));
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLanguage() {
        return getLocale().getLanguage();
    }

    public boolean isUserInRole(String role) {
        return getRoles().contains(role);
    }

    public boolean isAdmin() {
        return isUserInRole("Administrator");
    }

    /**
     * True when the user asked to see the statements operations run.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isGuest() {
        return getUserName() == null || getRoles().equals(java.util.Collections.singletonList("Guest"));
    }
}
