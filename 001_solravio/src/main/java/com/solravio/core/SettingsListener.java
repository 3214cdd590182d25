package com.solravio.core;

import java.util.Map;

/**
 * Told when a system setting it filters for changes.
 */
public interface SettingsListener {
    String getName();

    /**
     * Section name to the List of setting keys this listener wants to hear of.
     */
    Map getFilters();

    void onSettingChanged(String section, String key);
}
