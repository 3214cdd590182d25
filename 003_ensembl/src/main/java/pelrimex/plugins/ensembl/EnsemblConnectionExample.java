package pelrimex.plugins.ensembl;

import javax.swing.SwingUtilities;

/**
 * Does the workbench's part for the connection panel: a subclass whose Connect reports the
 * connection it would open instead of opening it. The example builds the panel headless, fills
 * in a server on this machine, switches from a database prefix to a full database name and
 * presses Connect.
 */
public class EnsemblConnectionExample extends EnsemblConnectionPanel
{
    protected String report;

    public EnsemblConnectionExample()
    {
        super(null, 0, null, true, null, null);
    }

    /** The JDBC URL and user taken from the fields; in prefix mode the newest database with the prefix is chosen after connecting. */
    protected void connect()
    {
        String url = "jdbc:mysql://" + hostField.getText() + ":" + portField.getText() + "/";
        if( usePrefix )
            report = "would open " + url + " as " + userField.getText() + " and use the newest database named "
                    + database_prefixField.getText() + "*";
        else
            report = "would open " + url + databaseField.getText() + " as " + userField.getText();
    }

    protected void cancel()
    {
        report = "cancelled";
    }

    public String getReport()
    {
        return report;
    }

    /** Edits and clicks on the event thread, where the fields report their edits at once. */
    public static void main(String[] args) throws Exception
    {
        SwingUtilities.invokeAndWait(EnsemblConnectionExample::run);
    }

    static void run()
    {
        EnsemblConnectionExample panel = new EnsemblConnectionExample();
        System.out.println("defaults: " + panel.status.getText());
        panel.connect.doClick();
        System.out.println(panel.getReport());

        panel.hostField.setText("localhost");
        panel.portField.setText("3307");
        panel.prefixSelector.doClick();
        System.out.println("prefix off, no database: " + panel.status.getText() + ", connect enabled: " + panel.connect.isEnabled());
        panel.databaseField.setText("homo_sapiens_core_110_38");
        System.out.println("database filled in: " + panel.status.getText());
        panel.connect.doClick();
        System.out.println(panel.getReport());
    }
}
