/*
 * Offers the two smoothing choices as tags and a combo box. A choice builds a fresh smoothing type
 * for the edited bean, and the current value is shown by its getName.
 */
package ru.welrenex.analysis.editors;

import com.solravio.beans.Option;
import com.solravio.editors.CustomEditorSupport;

import java.awt.Component;

import javax.swing.JComboBox;

import ru.welrenex.analysis.ShiftedRegressionAnalysisParameters.KernelType;
import ru.welrenex.analysis.ShiftedRegressionAnalysisParameters.SmoothType;
import ru.welrenex.analysis.ShiftedRegressionAnalysisParameters.SplineType;

/**
 * Chooses the smoothing of the shifted regression: kernel or spline (with default parameters).
 */
public class SmoothingTypeEditor extends CustomEditorSupport
{
    @Override
    public String[] getTags()
    {
        return new String[] {"Kernel", "Spline"};
    }

    @Override
    public String getAsText()
    {
        return getValue() == null ? "" : ( (SmoothType)getValue() ).getName();
    }

    @Override
    public void setAsText(String text)
    {
        Option parent = (Option)getBean();
        // Any text other than "Spline", empty included, gives a kernel. Each choice builds a new
        // type with fixed defaults (1.0 for spline; 1.0 and 2.0 for kernel), so earlier parameters
        // are lost.
        setValue( text.equals( "Spline" ) ? new SplineType( parent, 1.0 ) : new KernelType( parent, 1.0, 2.0 ) );
    }

    /** A choice among the tags. */
    @Override
    public Component getCustomEditor()
    {
        JComboBox<String> combo = new JComboBox<>( getTags() );
        // The selection is made before the listener is added, so showing the current value does
        // not replace it with a new default type.
        combo.setSelectedItem( getAsText() );
        combo.addActionListener( e -> setAsText( (String)combo.getSelectedItem() ) );
        return combo;
    }
}
