package com.developmentontheedge.application;

import java.awt.Component;

import com.solravio.beans.Preferences;

/**
 * Stand-in for the workbench application singleton: global preferences held in memory (saving
 * them to disk is the host's job) and no frames, so dialogs open without a parent.
 */
public class Application
{
    private static Preferences preferences;

    public static synchronized Preferences getPreferences()
    {
        if( preferences == null )
            preferences = new Preferences();
        return preferences;
    }

    public static Component getApplicationFrame(String name)
    {
        return null;
    }
}
