/*
 * Edits a columns group as text. getAsText shows the group's description. setAsText splits on
 * commas with their surrounding spaces and builds a new group for the edited bean, with the names
 * joined again by bare commas.
 */
package ru.welrenex.analysis.editors;

import com.solravio.beans.Option;
import com.solravio.editors.CustomEditorSupport;

import java.awt.Component;

import javax.swing.JTextField;

import ru.welrenex.analysis.AnalysisParameters.ColumnsGroup;

/**
 * Edits a columns group as the column names separated by commas.
 */
public class ColumnsEditor extends CustomEditorSupport
{
    @Override
    public String getAsText()
    {
        return getValue() == null ? "" : ( (ColumnsGroup)getValue() ).getDescription();
    }

    @Override
    public void setAsText(String text)
    {
        // E.g. " A1 , A2,A3 " gives A1, A2 and A3, while an empty text gives a single empty name.
        String[] names = text.trim().split( "\\s*,\\s*" );
        setValue( new ColumnsGroup( (Option)getBean(), names, String.join( ",", names ) ) );
    }

    @Override
    public Component getCustomEditor()
    {
        JTextField field = new JTextField( getAsText() );
        // The value changes only when the field fires its action, typically on Enter.
        field.addActionListener( e -> setAsText( field.getText() ) );
        return field;
    }
}
