/*
 * Supplies bean metadata for StudentAnalysis, with the display name and description read from the
 * shared message bundle.
 */
package ru.welrenex.analysis;

public class StudentAnalysisBeanInfo extends AnalysisMethodBeanInfo
{
    public StudentAnalysisBeanInfo()
    {
        super( StudentAnalysis.class, AnalysisParametersMessageBundle.class.getName() );

        beanDescriptor.setDisplayName( getResourceString( "CN_CLASS" ) );
        beanDescriptor.setShortDescription( getResourceString( "CD_CLASS" ) );
    }    
}
