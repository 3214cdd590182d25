/*
 * Builds the four property sheet rows that all analysis parameters share, in this order: input
 * collection, table, output name and output collection. Each row is bound to a getter and setter
 * pair of the bean class, and the by-name pairs are used for the collections and the table. The
 * subclass passes its bean class and message bundle to the constructor. initProperties then reads
 * each row's label and description from that bundle by its PN_ and PD_ keys.
 */
package ru.welrenex.analysis;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.PropertyDescriptorEx;

import ru.welrenex.analysis.editors.TableDataCollectionEditor;

/**
 * BeanInfo base of the analysis parameters: the rows every analysis has (input collection, table,
 * output name and output collection).
 */
public class AnalysisParametersBeanInfo extends BeanInfoEx
{
    public AnalysisParametersBeanInfo(Class beanClass, String messageBundle)
    {
        super( beanClass, messageBundle );
    }

    @Override
    public void initProperties() throws Exception
    {
        // The input collection set through this row is where TableDataCollectionEditor reads its
        // table choices. Until a collection is set, the table row has no tags to offer.
        PropertyDescriptorEx pde = new PropertyDescriptorEx( "inputDataCollection", beanClass, "getInputDataCollectionByName", "setInputDataCollectionByName" );
        pde.setPropertyEditorClass( AnalysisParameters.CollectionEditor.class );
        add( pde, getResourceString( "PN_INPUT_COLLECTION" ), getResourceString( "PD_INPUT_COLLECTION" ) );

        // The table row takes its label and description from the PN_EXPERIMENT and PD_EXPERIMENT
        // keys, so it is shown as the experiment.
        pde = new PropertyDescriptorEx( "table", beanClass, "getTableByName", "setTableByName" );
        pde.setPropertyEditorClass( TableDataCollectionEditor.class );
        add( pde, getResourceString( "PN_EXPERIMENT" ), getResourceString( "PD_EXPERIMENT" ) );

        pde = new PropertyDescriptorEx( "outputName", beanClass, "getOutputName", "setOutputName" );
        add( pde, getResourceString( "PN_OUTPUT_NAME" ), getResourceString( "PD_OUTPUT_NAME" ) );

        // The output collection uses the same collection editor as the input row.
        pde = new PropertyDescriptorEx( "outputDataCollection", beanClass, "getOutputDataCollectionByName", "setOutputDataCollectionByName" );
        pde.setPropertyEditorClass( AnalysisParameters.CollectionEditor.class );
        add( pde, getResourceString( "PN_OUTPUT_COLLECTION" ), getResourceString( "PD_OUTPUT_COLLECTION" ) );
    }
}
