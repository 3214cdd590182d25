/*
 * Shows a modal list of a table's column names and reports which ones were picked. The constructor
 * fills the list. doModal blocks until the dialog closes and tells whether OK closed it; after
 * that getSelectedItems or getMessage read the selection.
 */
package ru.welrenex.analysis;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.welrenex.table.TableDataCollection;

/**
 * Modal choice of some columns of a table (one sample group).
 */
public class AddSampleGroupDialog extends JDialog
{
    private JList<String> list;
    /**
     * Set only by the OK button; Cancel or closing the window leaves it false.
     */
    private boolean ok;

    public AddSampleGroupDialog(TableDataCollection table)
    {
        setModal( true );
        setTitle( "Samples" );
        // A null table gives an empty list instead of an error.
        String[] names = new String[table == null ? 0 : table.getColumnCount()];
        for( int i = 0; i < names.length; i++ )
            names[i] = table.getColumnInfo( i ).getName();
        list = new JList<>( names );
        JButton okButton = new JButton( "OK" );
        JButton cancelButton = new JButton( "Cancel" );
        okButton.addActionListener( e -> { ok = true; dispose(); } );
        cancelButton.addActionListener( e -> dispose() );
        JPanel buttons = new JPanel();
        buttons.add( okButton );
        buttons.add( cancelButton );
        getContentPane().add( new JScrollPane( list ), BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        pack();
    }

    /** Shows the dialog; true when it was closed with OK. */
    public boolean doModal()
    {
        setVisible( true );
        // The dialog is modal, so setVisible returns only after dispose, and ok is read after the
        // choice is made.
        return ok;
    }

    public String[] getSelectedItems()
    {
        List<String> selected = list.getSelectedValuesList();
        return selected.toArray( new String[selected.size()] );
    }

    /** The chosen column names separated by commas. */
    public String getMessage()
    {
        // With A1 and A3 chosen this gives "A1,A3"; with nothing chosen, an empty string.
        return String.join( ",", getSelectedItems() );
    }
}
