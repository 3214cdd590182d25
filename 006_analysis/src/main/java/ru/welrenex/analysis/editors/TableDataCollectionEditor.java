/*
 * Chooses a table by name. The tags are the experiments of the input collection of the edited
 * AnalysisParameters bean, and the value is that name as a String.
 */
package ru.welrenex.analysis.editors;

import com.solravio.editors.CustomEditorSupport;

import java.awt.Component;

import javax.swing.JComboBox;

import ru.welrenex.analysis.AnalysisParameters;

/**
 * Chooses a table, by name, among the tables of the bean's input collection.
 */
public class TableDataCollectionEditor extends CustomEditorSupport
{
    @Override
    public String[] getTags()
    {
        // Any failure, such as a bean with no usable input collection, yields null, meaning no
        // list of tags.
        try
        {
            return AnalysisParameters.getAvailableExperiments( ( (AnalysisParameters)getBean() ).getInputDataCollection() );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    @Override
    public String getAsText()
    {
        return (String)getValue();
    }

    @Override
    public void setAsText(String text)
    {
        setValue( text );
    }

    /** A choice among the tags. */
    @Override
    public Component getCustomEditor()
    {
        String[] tags = getTags();
        // Null tags give an empty combo box, so no table can be picked.
        JComboBox<String> combo = new JComboBox<>( tags == null ? new String[0] : tags );
        // Selecting before adding the listener keeps the initial selection from calling setAsText.
        combo.setSelectedItem( getAsText() );
        combo.addActionListener( e -> setAsText( (String)combo.getSelectedItem() ) );
        return combo;
    }
}
