/*
 * Checks the update settings round trip. The defaults list one server, which is also the current
 * one, with the startup check on. After the example's change and save, the reload shows the added
 * local server as current and the check off. The test also checks which preference entries are
 * hidden.
 */
package pelrimex.workbench.updates.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.developmentontheedge.application.Application;

public class SettingsTest
{
    @Test
    public void defaultsThenSavedSettingsReloaded()
    {
        Settings defaults = Settings.loadSettings();
        assertEquals("servers: http://updates.example/update/; current: http://updates.example/update/; check at startup: true",
                SettingsExample.describe(defaults));

        Settings reloaded = SettingsExample.changeAndReload();

        assertEquals("servers: http://updates.example/update/ http://localhost:8080/update/; current: http://localhost:8080/update/; "
                + "check at startup: false", SettingsExample.describe(reloaded));
        // The server list is stored as a hidden preference, while the current server entry stays
        // visible.
        assertTrue(Application.getPreferences().getProperty("Update System/Update Servers List").isHidden());
        assertFalse(Application.getPreferences().getProperty("Update System/Current Update Server").isHidden());
    }
}
