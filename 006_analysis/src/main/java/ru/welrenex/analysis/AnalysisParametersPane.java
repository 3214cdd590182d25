package ru.welrenex.analysis;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Base of the hand-made parameter panes: a top and a bottom panel around the pane's own fields.
 */
public abstract class AnalysisParametersPane extends JPanel
{
    protected JPanel topPanel = new JPanel();
    protected JPanel bottomPanel = new JPanel();
    protected Dimension buttonDim = new Dimension( 80, 25 );

    /** Shows the items, one a line, in the text area. */
    public void addSelected(String[] items, JTextArea textArea)
    {
        textArea.setText( String.join( "\n", items ) );
    }

    public abstract AnalysisParameters getParameters();
}
