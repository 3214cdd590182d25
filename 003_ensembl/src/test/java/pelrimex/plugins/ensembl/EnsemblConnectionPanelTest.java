/*
 * Checks that the connection panel's connect button and status label follow the validity of each
 * settings field as its text changes. A nested subclass gives empty connect and cancel actions, so
 * the panel can be built and checked without a server. A helper sets one field's text on the event
 * thread and then reads the button and the label. The first test walks port, host, prefix and user
 * through bad and good values; the second builds a panel with the prefix option off and checks the
 * database field in place of the prefix.
 */
package pelrimex.plugins.ensembl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EnsemblConnectionPanelTest
{
    /**
     * Fixes host, port 3306 and account to values that pass, so each test starts from a valid
     * state and changes one field at a time.
     */
    static class Panel extends EnsemblConnectionPanel
    {
        Panel(String database, boolean dbPrefix)
        {
            super("localhost", 3306, database, dbPrefix, "anonymous", "");
        }

        protected void connect()
        {
        }

        protected void cancel()
        {
        }
    }

    // the fields report their edits on the event thread
    private static void assertState(Panel panel, JTextField field, String text, boolean enabled, String status)
        throws Exception
    {
        SwingUtilities.invokeAndWait(() -> field.setText(text));
        // This empty task runs only after anything the first edit queued on the event thread, so
        // the asserts below see the settled button and label.
        SwingUtilities.invokeAndWait(() -> { });
        // The field text is the assertion message, so a failure names the value that was being
        // checked.
        assertEquals(text, enabled, panel.connect.isEnabled());
        assertEquals(text, status, panel.status.getText());
    }

    @Test
    public void connectIsEnabledOnlyForValidSettings() throws Exception
    {
        Panel panel = new Panel("homo_sapiens_core", true);
        // Ports 0 and 70000 are refused and 65535 is accepted, so 65535 lies inside the accepted
        // range and 0 lies outside it; each good value brings back "Ok" before the next field is
        // changed.
        assertState(panel, panel.portField, "0", false, "Invalid port");
        assertState(panel, panel.portField, "70000", false, "Invalid port");
        assertState(panel, panel.portField, "port", false, "Invalid port");
        assertState(panel, panel.portField, "65535", true, "Ok");
        assertState(panel, panel.hostField, "", false, "Invalid host");
        assertState(panel, panel.hostField, "ensembldb.example.org", true, "Ok");
        assertState(panel, panel.database_prefixField, "", false, "Invalid db prefix");
        assertState(panel, panel.database_prefixField, "mus_musculus_core", true, "Ok");
        assertState(panel, panel.userField, "", false, "Invalid account");
        assertState(panel, panel.userField, "reader", true, "Ok");
    }

    @Test
    public void databaseIsCheckedInsteadOfPrefixWhenPrefixIsOff() throws Exception
    {
        Panel panel = new Panel("homo_sapiens_core_52", false);
        // With the prefix option off, an empty prefix no longer fails, while an empty database
        // name does.
        assertFalse(panel.prefixSelector.isSelected());
        assertState(panel, panel.database_prefixField, "", true, "Ok");
        assertState(panel, panel.databaseField, "", false, "Invalid db");
        assertState(panel, panel.databaseField, "homo_sapiens_core_53", true, "Ok");
        assertTrue(panel.databaseField.isEditable());
    }
}
