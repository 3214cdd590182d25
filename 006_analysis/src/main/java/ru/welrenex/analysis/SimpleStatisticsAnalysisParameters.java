/*
 * Parameter bean for SimpleStatisticsAnalysis; property changes are simply passed on to
 * AnalysisParameters.
 */
package ru.welrenex.analysis;

import java.beans.PropertyChangeEvent;

/**
 * Parameter bean class for SimpleStatisticsAnalysis
 */
public class SimpleStatisticsAnalysisParameters extends AnalysisParameters
{
    @Override
    public void propertyChange(PropertyChangeEvent ev)
    {
        super.propertyChange(ev);
    }
}
