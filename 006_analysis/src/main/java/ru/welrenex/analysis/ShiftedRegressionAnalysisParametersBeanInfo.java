/*
 * Adds three edited properties to those of the base parameters bean info. These are the column
 * group with a time point editor, the regulator table chosen by name through getRegulatorTableName
 * and setRegulatorTableName, and the smoothing type with its own editor. The property name
 * regulatorList matches the event name fired by the parameters' regulator setters, so the
 * inspector refreshes that field.
 */
package ru.welrenex.analysis;

import com.solravio.beans.PropertyDescriptorEx;

import ru.welrenex.analysis.editors.ColumnsWithTimePointsEditor;
import ru.welrenex.analysis.editors.SmoothingTypeEditor;
import ru.welrenex.analysis.editors.TableDataCollectionEditor;

public class ShiftedRegressionAnalysisParametersBeanInfo extends AnalysisParametersBeanInfo
{
    public ShiftedRegressionAnalysisParametersBeanInfo()
    {
        super( ShiftedRegressionAnalysisParameters.class, AnalysisParametersMessageBundle.class.getName() );
        beanDescriptor.setDisplayName( getResourceString( "CN_CLASS" ) );
        beanDescriptor.setShortDescription( getResourceString( "CD_CLASS" ) );
    }

    @Override
    public void initProperties() throws Exception
    {
        // super.initProperties registers the inherited properties before these three are added.
        super.initProperties();
        PropertyDescriptorEx pde;

        pde = new PropertyDescriptorEx("columnsGroup", beanClass);
        pde.setPropertyEditorClass( ColumnsWithTimePointsEditor.class );
        add(pde, getResourceString("PN_COLUMNS"), getResourceString("PD_COLUMNS"));

        pde = new PropertyDescriptorEx("regulatorList", beanClass, "getRegulatorTableName",
                "setRegulatorTableName");
        pde.setPropertyEditorClass( TableDataCollectionEditor.class );
        add(pde, getResourceString("PN_REGULATOR_ID"), getResourceString("PD_REGULATOR_ID"));

        pde = new PropertyDescriptorEx( "smoothingType", beanClass, "getSmoothingType", "setSmoothingType" );
        pde.setPropertyEditorClass( SmoothingTypeEditor.class );
        add( pde, getResourceString("PN_SMOOTHING_TYPE"), getResourceString("PD_SMOOTHING_TYPE"));
    }
}
