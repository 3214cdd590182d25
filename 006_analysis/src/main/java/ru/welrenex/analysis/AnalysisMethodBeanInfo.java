package ru.welrenex.analysis;

import com.solravio.beans.BeanInfoEx;

/**
 * BeanInfo base of the analysis methods; their names come from the given message bundle.
 */
public class AnalysisMethodBeanInfo extends BeanInfoEx
{
    public AnalysisMethodBeanInfo(Class beanClass, String messageBundle)
    {
        super( beanClass, messageBundle );
    }
}
