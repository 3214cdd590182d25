/*
 * Supplies bean metadata for SimpleStatisticsAnalysis, reading its display name and short
 * description from the shared parameters message bundle.
 */
package ru.welrenex.analysis;

public class SimpleStatisticsAnalysisBeanInfo extends AnalysisMethodBeanInfo {
    public SimpleStatisticsAnalysisBeanInfo()
    {
        super( SimpleStatisticsAnalysis.class, AnalysisParametersMessageBundle.class.getName() );

        beanDescriptor.setDisplayName( getResourceString( "CN_CLASS" ) );
        beanDescriptor.setShortDescription( getResourceString( "CD_CLASS" ) );
    }
}
