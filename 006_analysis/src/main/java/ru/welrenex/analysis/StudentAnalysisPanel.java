/*
 * Builds the Swing pane where the two sample groups for the Student test are chosen. Each Edit
 * button opens a dialog on the table that the parameter bean holds at that moment. The chosen
 * samples are shown in that button's text area and stored as the left or right column group of the
 * bean. getParameters returns that same bean.
 */
package ru.welrenex.analysis;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Parameters pane for StudentAnalysis with two sample groups
 */
public class StudentAnalysisPanel extends AnalysisParametersPane
{
    
    /**
     * Both Edit handlers write into this bean and getParameters hands it out; it is created
     * together with the panel.
     */
    StudentAnalysisParameters parameters = new StudentAnalysisParameters();
    JLabel columnsLabel1         = new JLabel("Samples:");
    JLabel columnsLabel2         = new JLabel("Samples:");
    JTextArea columnsTextArea1  = new JTextArea( "", 7, 10 );
    JTextArea columnsTextArea2  = new JTextArea( "", 7, 10 );
    JScrollPane columnsScrollPane1 = new JScrollPane( columnsTextArea1 );
    JScrollPane columnsScrollPane2 = new JScrollPane( columnsTextArea2 );
    JButton columnsEditButton1 = new JButton("Edit");
    JButton columnsEditButton2 = new JButton("Edit");

    StudentAnalysisPanel()
    {
        columnsEditButton1.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                // The dialog lists the columns of whatever table the bean holds when the button is
                // clicked.
                AddSampleGroupDialog dialog = new AddSampleGroupDialog( parameters.getTable() );
                // Cancelling leaves both the text area and the stored group unchanged.
                if( dialog.doModal() )
                {
                    addSelected( dialog.getSelectedItems(), columnsTextArea1 );
                    // The group keeps the dialog's selected items and message, and refers back to
                    // the bean.
                    parameters.setLeftColumnsGroup(
                        new AnalysisParameters.ColumnsGroup( parameters, dialog.getSelectedItems(), dialog.getMessage() ) );
                }
            }
        } );
        
        // The second button mirrors the first, for the right group and the second text area.
        columnsEditButton2.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                AddSampleGroupDialog dialog = new AddSampleGroupDialog( parameters.getTable() );
                if( dialog.doModal() )
                {
                    addSelected( dialog.getSelectedItems(), columnsTextArea2 );
                    parameters.setRightColumnsGroup(
                        new AnalysisParameters.ColumnsGroup( parameters, dialog.getSelectedItems(), dialog.getMessage() ) );
                }
            }
        } );

        // Both buttons take the inherited buttonDim as their preferred and minimum size, so the
        // grid does not shrink them below it.
        columnsEditButton1.setPreferredSize( buttonDim );
        columnsEditButton1.setMinimumSize( buttonDim );
        columnsEditButton2.setPreferredSize( buttonDim );
        columnsEditButton2.setMinimumSize( buttonDim );

        // The text areas wrap at word boundaries and scroll only vertically, so long sample lists
        // stay within the pane's width.
        columnsTextArea1.setLineWrap( true );
        columnsTextArea1.setWrapStyleWord( true );
        columnsScrollPane1.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        columnsScrollPane1.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        columnsTextArea2.setLineWrap( true );
        columnsTextArea2.setWrapStyleWord( true );
        columnsScrollPane2.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        columnsScrollPane2.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        // Row 0 is the top panel, spanning all four grid columns.
        gbc.gridwidth = 4;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbag.setConstraints( topPanel, gbc );

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0.0;
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        // These insets are never reset, so the scroll panes and the bottom panel below get them
        // too; setConstraints copies the constraints, which is why gbc can be reused.
        gbc.insets = new Insets(5, 10, 0, 10);
        gbc.gridx = 0;
        // Row 1 holds the label and button of the left group in columns 0-1 and those of the right
        // group in columns 2-3.
        gbag.setConstraints( columnsLabel1, gbc );
        gbc.gridx = 1;
        gbag.setConstraints( columnsEditButton1, gbc );
        gbc.gridx = 2;
        gbag.setConstraints( columnsLabel2, gbc );
        gbc.gridx = 3;
        gbag.setConstraints( columnsEditButton2, gbc );

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        // Only row 2 has vertical weight, so the two scroll panes, each two columns wide, take all
        // extra height.
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbag.setConstraints( columnsScrollPane1, gbc );
        gbc.gridx = 2;
        gbag.setConstraints( columnsScrollPane2, gbc );

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 4;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.gridy = 3;
        gbc.gridx = 0;
        // The bottom panel spans the full width in row 3.
        gbag.setConstraints( bottomPanel, gbc );

        // Constraints are registered before the components are added, so the order of the add
        // calls does not change placement.
        setLayout( gbag );
        add( topPanel );
        add( columnsLabel1 );
        add( columnsLabel2 );
        add( columnsEditButton1 );
        add( columnsEditButton2 );
        add( columnsScrollPane1 );
        add( columnsScrollPane2 );
        add( bottomPanel );

        setBorder( new TitledBorder( "Method parameters:" ) );
        setVisible( true );
    }

    @Override
    public AnalysisParameters getParameters()
    {
        return parameters;
    }
}
