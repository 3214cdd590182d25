/*
 * Registers the editable properties of SimpleStatisticsAnalysisParameters, each with a display
 * name and a description looked up in the shared message bundle. The constructor names the class
 * itself, and initProperties adds the properties in the order they appear here.
 */
package ru.welrenex.analysis;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.PropertyDescriptorEx;

import ru.welrenex.analysis.editors.ColumnsEditor;
import ru.welrenex.analysis.editors.TableDataCollectionEditor;

/**
 * Class for getting propertyDescriptor for SimpleStatisticsAnalysisParameters
 */
public class SimpleStatisticsAnalysisParametersBeanInfo extends BeanInfoEx
{
    public SimpleStatisticsAnalysisParametersBeanInfo()
    {
        super( SimpleStatisticsAnalysisParameters.class, AnalysisParametersMessageBundle.class.getName() );

        beanDescriptor.setDisplayName( getResourceString( "CN_CLASS" ) );
        beanDescriptor.setShortDescription( getResourceString( "CD_CLASS" ) );
    }

    @Override
    public void initProperties() throws Exception
    {
        // The input collection is bound through its ByName accessors, so its editor works with a
        // name, not with the collection object.
        PropertyDescriptorEx pde = new PropertyDescriptorEx( "inputDataCollection", beanClass, "getInputDataCollectionByName", "setInputDataCollectionByName" );
        pde.setPropertyEditorClass( AnalysisParameters.CollectionEditor.class );
        add( pde, getResourceString("PN_INPUT_COLLECTION"), getResourceString("PD_INPUT_COLLECTION") );

        // The table is also chosen by name, through a dedicated table editor.
        pde = new PropertyDescriptorEx( "table", beanClass, "getTableByName", "setTableByName" );
        pde.setPropertyEditorClass( TableDataCollectionEditor.class );
        add( pde, getResourceString("PN_EXPERIMENT"), getResourceString("PD_EXPERIMENT") );

        // This column group is the only value setParameters checks before it accepts the bean.
        pde = new PropertyDescriptorEx( "leftColumnsGroup", beanClass,
                "getLeftColumnsGroup", "setLeftColumnsGroup" );
        pde.setPropertyEditorClass( ColumnsEditor.class );
        add( pde, getResourceString("PN_COLUMNS"), getResourceString("PD_COLUMNS") );
        
        // The output name becomes the name of the result table that calculate creates.
        pde = new PropertyDescriptorEx( "outputName", beanClass, "getOutputName", "setOutputName" );
        add( pde, getResourceString("PN_OUTPUT_NAME"), getResourceString("PD_OUTPUT_NAME") );

        pde = new PropertyDescriptorEx( "outputDataCollection", beanClass, "getOutputDataCollectionByName", "setOutputDataCollectionByName" );
        pde.setPropertyEditorClass( AnalysisParameters.CollectionEditor.class );
        add( pde, getResourceString("PN_OUTPUT_COLLECTION"), getResourceString("PD_OUTPUT_COLLECTION") );
    }
}
