package pelrimex.workbench.updates.settings;

import pelrimex.workbench.updates.UpdateServerDescriptor;

/**
 * Does the workbench's part for the update settings: loads them from the application
 * preferences (the defaults on first use), adds a server, makes it current, turns the startup
 * check off, saves them and loads them again.
 */
public class SettingsExample
{
    public static final String LOCAL_SERVER = "http://localhost:8080/update/";

    public static Settings changeAndReload()
    {
        Settings settings = Settings.loadSettings();
        UpdateServerDescriptor local = new UpdateServerDescriptor();
        local.setUrl(LOCAL_SERVER);
        settings.getUpdateServerList().add(local);
        settings.setCurrentServerUrl(LOCAL_SERVER);
        settings.setMakeUpdatesAtStartup(false);
        Settings.save(settings);
        return Settings.loadSettings();
    }

    static String describe(Settings settings)
    {
        StringBuilder sb = new StringBuilder("servers:");
        for( UpdateServerDescriptor descriptor : settings.getUpdateServerList() )
            sb.append(" ").append(descriptor.getUrl());
        return sb.append("; current: ").append(settings.getCurrentServerUrl()).append("; check at startup: ")
                .append(settings.isMakeUpdatesAtStartup()).toString();
    }

    public static void main(String[] args)
    {
        System.out.println("loaded:   " + describe(Settings.loadSettings()));
        System.out.println("reloaded: " + describe(changeAndReload()));
    }
}
