/*
 * Shows and saves the system settings stored per section in the systemSettings table, and passes
 * change notices along. Rendering builds a SystemSettingsSet for the chosen section and records
 * that section as the user's last visited one. Saving compares each value with the stored one,
 * writes the changed values and publishes each change to other hosts through a
 * DistributedNotifier. A static synchronized list holds SettingsListener objects, which
 * notifyListeners calls after filtering by section and key. The saving execute reads the settings
 * field that the rendering execute fills, so rendering must come first on the same instance.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.DistributedNotifier;
import com.solravio.core.SettingsListener;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Writer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  This class receives request parameters and stores or returns them in the backend data storage.
 *
 */
public class SystemSettingsPage extends AbstractAction {

    /**
     * Object for logging
     */
    private static LoggingHandle log;
    /**
     * Filled by the rendering execute and read by the saving execute.
     */
    protected SystemSettingsSet settings;

    /**
     * Name of the per-user setting that stores the last section shown.
     */
    public static final String SECTION_PARAM = "lastVisitedSettingsSection";
    
    /**
     * Notification path handed to DistributedNotifier when a change is published.
     */
    public static final String NOTIFICATION_PATH = "/systemSettingsNotification";

    /**
     * Shared by all instances; iterations copy it first, so other threads can add or remove
     * listeners meanwhile.
     */
    private static List listeners = Collections.synchronizedList(new ArrayList());

    static {
        log = Logger.getHandle("com.solravio.actions.SystemSettingsPage");
    }

    /**
     * Default constructor
     */
    public SystemSettingsPage() {
    }

    /**
     * Registers application's listener for settings changes
     *
     * @param listener  listener
     */
    public static void addListener(SettingsListener listener) {
        // No duplicate check, so a listener added twice is notified twice.
        listeners.add(listener);
        if (Logger.isDebugEnabled(log)) {
            Logger.debug(log, "Listener added:" + listener.getName() + "(" + listener.getClass().getName() + ")");
        }
    }

    /**
     * Unregisters application's listener
     *
     * @param listener      listener
     */
    public static void removeListener(SettingsListener listener) {
        // Removes only the first occurrence equal to the listener.
        listeners.remove(listener);
        if (Logger.isDebugEnabled(log)) {
            Logger.debug(log, "Listener removed:" + listener.getName() + "(" + listener.getClass().getName() + ")");
        }
    }

    
    /**
     * Unregisters application's listener by name
     *
     * @param name      listener's name
     */
    public static void removeListenerByName(String name) {

        if (name == null) {
            return;
        }
        
        SettingsListener listener = null;

        // Walks a copy of the list and stops at the first listener whose name matches; a listener
        // with a null name never matches.
        for (Iterator iter = new ArrayList(listeners).iterator(); iter.hasNext();) {

            SettingsListener l = (SettingsListener) iter.next();
            if (name.equals(l.getName())) {
                listener = l;
                break;
            }
        }

        if (listener != null) {
            listeners.remove(listener);
            if (Logger.isDebugEnabled(log)) {
                Logger.debug(log, "Listener removed:" + name + "(" + listener.getClass().getName() + ")");
            }
        } else {
            if (Logger.isDebugEnabled(log)) {
                Logger.debug(log, "Listener " + name + " was not found");
            }
        }
    }
    
    /**
     * Notifies all clients when any of settings is changed
     *
     * @param section      section name
     * @param key          key name
     */
    public static void notifyListeners(String section, String key) {

        // Works on a snapshot, so listeners added during this loop are not called this time.
        Iterator iter = new ArrayList(listeners).iterator();
        while (iter.hasNext()) {
            SettingsListener listener = (SettingsListener) iter.next();
            try {

                //Check if listener is interested in this setting...

                Map filters = listener.getFilters();
                // Filters map a section to a list of keys. With {"mail": ["host"]},
                // ("mail","host") is delivered and ("mail","port") is not. ("system","x") is also
                // delivered, since that section has no filter.
                if (filters == null || filters.keySet().isEmpty()) {
                    //No filters, so notify regardless
                    notifyListener(listener, section, key);
                } else if (filters.get(section) == null) {
                    notifyListener(listener, section, key);
                } else if (((List) filters.get(section)).contains(key)) {
                    notifyListener(listener, section, key);
                }

            } catch (Exception ex) {
                // A failing listener, including one whose filter value is not a List, is logged,
                // and the remaining listeners are still called.
                Logger.error(log, "", ex);
            }
        }
    }

    /**
     * Notifies all clustered application instances about parameters update
     * @param section Section
     * @param key Parameter
     */
    public static void publishChange(String section, String key) {
        // Only section and key travel to other hosts; this method does not call notifyListeners
        // locally.
        Map data = new HashMap();
        data.put("section", section);
        data.put("key", key);
        DistributedNotifier notifier = new DistributedNotifier(NOTIFICATION_PATH, data);
        notifier.notifyOtherHosts();
    }
    
    /**
     * Notifies specified listener about change
     *
     * @param listener      listener to notify
     * @param section       section name
     * @param key           key name
     */
    private static void notifyListener(SettingsListener listener, String section, String key) {
        listener.onSettingChanged(section, key);
        if (Logger.isDebugEnabled(log)) {
            Logger.debug(log, "Notified listener:" + listener.getName() + "(" + listener.getClass().getName() + ")");
        }
    }

    /**
     * Stores changed settings into database
     */
    public void execute(Writer out, DatabaseSession session) throws Exception {
        // The Section property names the section that every other property is saved under.
        String sectionName = settings.getProperty("Section").getValue().toString();
        Iterator iter = settings.propertyIterator();
        while (iter.hasNext()) {
            DynamicProperty property = (DynamicProperty) iter.next();
            String name = property.getDescriptor().getName();
            // The section selector is not a setting itself.
            if ("Section".equals(name)) {
                continue;
            }
            String newValue = property.getValue().toString();
            String oldValue = SqlUtil.getSystemSetting(session, sectionName, name);
            // Only changed values are written and published; a setting with no stored value counts
            // as changed.
            if (!newValue.equals(oldValue)) {
                SqlUtil.saveSetting(session, sectionName, name, newValue);
                publishChange(sectionName, name);
            }
        }
    }

    /**
     * Renders settings bean preparing it for rendering by template
     */
    public Object execute(Writer out, DatabaseSession session, Map params)
            throws Exception {

        String sectionName = (String) params.get("Section");
        if (sectionName != null) {
            // Remembers the chosen section for this user, so the next visit opens it.
            SqlUtil.setUserSetting(session, userContext.getUserName(), SECTION_PARAM, sectionName);
        }

        // The set is rebuilt on every render, so it always reflects the current stored values.
        settings = new SystemSettingsSet(session, userContext, params);
        return settings;
    }

    
    /**
     * Always returns the welcome page
     *
     */
    
    public String getRedirectUrl() {
        return "welcome_page";
    }
    
    /**
     * Removes setting from database
     *
     * @param session   session to use for database operation
     * @param name     section name
     * @param key       setting key
     *
     */
    public static void deleteSetting(DatabaseSession session, String name, String key) throws Exception {
        // Both names go in as escaped string literals.
        String sql = "DELETE FROM systemSettings WHERE section_name = '" +
                SqlUtil.escapeString(session, name) + "' AND setting_name = '" +
                SqlUtil.escapeString(session, key) + "'";

        session.executeUpdate(sql);
    }
    
    /**
     * Property set holding the section selector and the settings of that section
     */
    public static class SystemSettingsSet extends DynamicPropertySetSupport {

        public SystemSettingsSet(DatabaseSession session, UserContext userContext, Map params) throws Exception {

            String category = (String) params.get("Section");
            // Section choice order: request parameter, then the user's last visited section, then
            // "system" when that is empty.
            if (category == null) {
                category = SqlUtil.getUserSetting(session, userContext.getUserName(), SECTION_PARAM);
                if (SqlUtil.isEmpty(category)) {
                    category = "system";
                }
            }

            DynamicProperty sect = new DynamicProperty("Section", String.class, category);
            // Offers every section name as choices, and submits the form on change, so picking a
            // section reloads the page with it.
            sect.setAttribute("tag-list-attr", loadSections(session));
            sect.setAttribute("extra-attrs-attr", Collections.singletonMap("onChange", "this.form.submit()"));
            // The selector is hidden whenever "hideSection" is present, whatever its value.
            sect.setHidden(params.containsKey("hideSection"));

            if (params.get("fromdaemons") != null) {
                sect.setReadOnly(true);
            }

            add(sect);

            String sql = " SELECT " +
                    "     setting_name AS \"name\", " +
                    "     setting_value AS \"value\" " +
                    " FROM " +
                    "     systemSettings " +
                    " WHERE section_name='" + SqlUtil.escapeString(session, sect.getValue().toString()) + "'";

            ResultSet rs = null;
            try {
                rs = session.executeQuery(sql);
                while (rs.next()) {
                    String name = rs.getString("name");
                    String value = rs.getString("value");
                    // Each stored row becomes a String property named after the setting.
                    add(new DynamicProperty(name, String.class, value));
                }

            } finally {
                session.closeResultSet(rs);
            }
        }

        private String[] loadSections(DatabaseSession session) throws Exception {
            // Distinct names sorted by the first column; a section exists here only while it has
            // at least one stored setting.
            String sql = "SELECT DISTINCT section_name FROM systemSettings ORDER BY 1";

            return (String[]) SqlUtil.queryStrings(session, sql, new String[0]);
        }
    }
}
