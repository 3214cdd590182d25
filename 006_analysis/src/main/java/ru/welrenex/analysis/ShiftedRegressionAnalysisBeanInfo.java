/*
 * Registers the display name and short description of ShiftedRegressionAnalysis, read from the
 * analysis parameter message bundle under the CN_CLASS and CD_CLASS keys.
 */
package ru.welrenex.analysis;

/**
 * BeanInfo for ShiftedRegressionAnalysis
 */
public class ShiftedRegressionAnalysisBeanInfo extends AnalysisMethodBeanInfo
{
    public ShiftedRegressionAnalysisBeanInfo()
    {
        super( ShiftedRegressionAnalysis.class, AnalysisParametersMessageBundle.class.getName() );
        beanDescriptor.setDisplayName( getResourceString( "CN_CLASS" ) );
        beanDescriptor.setShortDescription( getResourceString( "CD_CLASS" ) );
    }
}
