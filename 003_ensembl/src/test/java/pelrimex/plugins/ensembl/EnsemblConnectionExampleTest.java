/*
 * Drives EnsemblConnectionExample through its Swing controls: the default fields, unticking the
 * prefix box and typing a full database name, and main's printed output. connect only builds a
 * report string, so no server is reached.
 */
package pelrimex.plugins.ensembl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EnsemblConnectionExampleTest
{
    @Test
    public void connectReportsDefaultServerWithPrefix()
    {
        EnsemblConnectionExample panel = new EnsemblConnectionExample();
        // No field is edited, so the report shows the panel's default host, port, user and prefix.
        panel.connect.doClick();

        assertEquals("would open jdbc:mysql://ensembldb.ensembl.org:3306/ as anonymous and use the newest database named homo_sapiens_core*",
                panel.getReport());
    }

    // on the event thread, where the fields report their edits at once
    @Test
    public void untickingPrefixLetsFullDatabaseNameBeTyped() throws Exception
    {
        SwingUtilities.invokeAndWait(EnsemblConnectionExampleTest::untickPrefixAndTypeDatabase);
    }

    private static void untickPrefixAndTypeDatabase()
    {
        EnsemblConnectionExample panel = new EnsemblConnectionExample();
        panel.hostField.setText("localhost");
        // Unticking switches editing to databaseField. While that field is empty, the status reads
        // Invalid db and Connect is disabled.
        panel.prefixSelector.doClick();

        assertTrue(panel.databaseField.isEditable());
        assertFalse(panel.database_prefixField.isEditable());
        assertEquals("Invalid db", panel.status.getText());
        assertFalse(panel.connect.isEnabled());

        // The status updates at once, so Connect is enabled by the time doClick runs. The port
        // stays at the default 3306.
        panel.databaseField.setText("homo_sapiens_core_110_38");
        panel.connect.doClick();

        assertEquals("Ok", panel.status.getText());
        assertEquals("would open jdbc:mysql://localhost:3306/homo_sapiens_core_110_38 as anonymous", panel.getReport());
    }

    @Test
    public void examplePrintsTheChangedServerAndDatabase() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main runs its edits through invokeAndWait, so every line is printed before it returns.
        // The last line is the report after port 3307 and the full database name.
        System.setOut(new PrintStream(out, true));
        try
        {
            EnsemblConnectionExample.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        assertTrue(out.toString().endsWith("would open jdbc:mysql://localhost:3307/homo_sapiens_core_110_38 as anonymous"
                + System.lineSeparator()));
    }
}
