/*
 * Supplies English strings for the Ensembl connection panel from a fixed key-value table, with a
 * lookup that falls back to the key.
 */
package pelrimex.plugins.ensembl;

import java.util.ListResourceBundle;

public class MessageBundle extends ListResourceBundle
{
    public Object[][] getContents()
    {
        return contents;
    }

    public String getResourceString(String key)
    {
        try
        {
            // Any failure, such as a key missing from contents, returns the key unchanged; for
            // example, "ENSEMBL_UNKNOWN" yields "ENSEMBL_UNKNOWN", and the panel shows it as label
            // text.
            return getString(key);
        }
        catch(Throwable th)
        {
            return key;
        }
    }

    /**
     * Static, so it is shared by all instances; ListResourceBundle reads it through getContents().
     */
    private static final Object[][] contents = {
        { "ENSEMBL_CONNECTION_TITLE", "Connect to ensembl data base."},

        { "ENSEMBL_CONNECTION_SETTINGS", "Ensembl data base connection settings:"},
        { "ENSEMBL_DB_SERVER", "Ensembl server:"},
        { "ENSEMBL_PORT", "Port:"},
        { "ENSEMBL_ENABLE_DB_PREFIX", "Enable db prefix:"},
        { "ENSEMBL_DB", "Ensembl db:"},
        { "ENSEMBL_DB_PREFIX", "Ensembl db prefix:"},
        { "ENSEMBL_LOGIN", "Login:"},
        { "ENSEMBL_PASSWORD", "Passowrd:"},

        { "ENSEMBL_STATUS_INVALID_HOST", "Invalid host"},
        { "ENSEMBL_STATUS_INVALID_PORT", "Invalid port"},
        { "ENSEMBL_STATUS_INVALID_DB", "Invalid db"},
        { "ENSEMBL_STATUS_INVALID_DB_PREFIX", "Invalid db prefix"},
        { "ENSEMBL_STATUS_INVALID_USER", "Invalid account"},
        { "ENSEMBL_STATUS_OK", "Ok"},

        { "ENSEMBL_CONNECTION_FAILED", "Connection failed"},

        { "ENSEMBL_CONNECT", "Connect"},
        { "ENSEMBL_CANCEL", "Cancel"}
    };
}
