/*
 * Parameter bean for StudentAnalysis; its property-change handler only delegates to
 * AnalysisParameters.
 */
package ru.welrenex.analysis;

import java.beans.PropertyChangeEvent;

/**
 * Parameter bean class for StudentAnalysis
 */
public class StudentAnalysisParameters extends AnalysisParameters
{
    
    @Override
    public void propertyChange(PropertyChangeEvent ev)
    {
        super.propertyChange(ev);
    }
}
