/*
 * Edits the columns of a time course as text. getAsText writes each column as name:time in column
 * order. setAsText parses such text back into names and times and builds a new
 * ColumnsWithTimePoints for the edited bean. The text field applies its text through setAsText.
 */
package ru.welrenex.analysis.editors;

import com.solravio.editors.CustomEditorSupport;

import java.awt.Component;

import javax.swing.JTextField;

import ru.welrenex.analysis.AnalysisParameters;
import ru.welrenex.analysis.ColumnsWithTimePoints;

/**
 * Edits the columns of a time course as "column:time" pairs separated by commas, e.g.
 * "h0:0,h1:1,h2:2".
 */
public class ColumnsWithTimePointsEditor extends CustomEditorSupport
{
    @Override
    public String getAsText()
    {
        if( getValue() == null )
            return "";
        StringBuilder text = new StringBuilder();
        for( ColumnsWithTimePoints.Column column : ( (ColumnsWithTimePoints)getValue() ).getColumns() )
            text.append( text.length() > 0 ? "," : "" ).append( column.getName() ).append( ':' ).append( column.getTimePoint() );
        return text.toString();
    }

    @Override
    public void setAsText(String text)
    {
        String[] pairs = text.trim().split( "\\s*,\\s*" );
        String[] names = new String[pairs.length];
        double[] timePoints = new double[pairs.length];
        for( int i = 0; i < pairs.length; i++ )
        {
            // Splitting at the last colon lets a name hold colons: "a:b:2" is column "a:b" at time
            // 2.
            int colon = pairs[i].lastIndexOf( ':' );
            if( colon < 0 )
                throw new IllegalArgumentException( "Expected column:time pair, got '" + pairs[i] + "'" );
            names[i] = pairs[i].substring( 0, colon );
            // A time that is not a number throws NumberFormatException, and the value is left
            // unchanged.
            timePoints[i] = Double.parseDouble( pairs[i].substring( colon + 1 ) );
        }
        // The bean must be an AnalysisParameters; the cast fails otherwise.
        setValue( new ColumnsWithTimePoints( (AnalysisParameters)getBean(), names, timePoints ) );
    }

    @Override
    public Component getCustomEditor()
    {
        JTextField field = new JTextField( getAsText() );
        field.addActionListener( e -> setAsText( field.getText() ) );
        return field;
    }
}
