/*
 * Supplies the English labels of the adapters' property sheets as key and text pairs. Keys
 * starting with CN and CD name and describe a bean, PN and PD a property of it. The middle of the
 * key picks the sheet, so PROPERTY_DC entries label the node type sheet and PROPERTY_DE the
 * property sheet.
 */
package pelrimex.plugins.gne.resources;

import java.util.ListResourceBundle;

/**
 * Labels of the notation editor's property sheets (adapters of pelrimex.plugins.gne.adapters).
 */
public class MessageBundle extends ListResourceBundle
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * One shared table for every instance; getContents returns this same array, so it must not be
     * changed by callers.
     */
    private static final Object[][] contents = {
        { "CN_PROPERTY_DC", "Node type"},
        { "CD_PROPERTY_DC", "Properties of a node type of the notation"},
        { "PN_ADAPTER_DC_NAME", "Name"},
        { "PD_ADAPTER_DC_NAME", "Name of the node type"},
        { "PN_PROPERTY_DC_SIZE", "Size"},
        { "PD_PROPERTY_DC_SIZE", "Number of properties"},
        { "PN_PROPERTY_DC_ICON", "Icon"},
        { "PD_PROPERTY_DC_ICON", "Icon of the node type"},
        { "PN_PROPERTY_DC_KERNELTYPE", "Kernel type"},
        { "PD_PROPERTY_DC_KERNELTYPE", "Class of the kernel of the node"},

        { "CN_PROPERTY_DE", "Property"},
        { "CD_PROPERTY_DE", "Property of the notation"},
        { "PN_PROPERTY_DE_NAME", "Name"},
        { "PD_PROPERTY_DE_NAME", "Name of the property"},
        { "PN_PROPERTY_DE_TYPE", "Type"},
        { "PD_PROPERTY_DE_TYPE", "Type of the property value"},
        { "PN_PROPERTY_DE_SHORTDESCRIPTION", "Description"},
        { "PD_PROPERTY_DE_SHORTDESCRIPTION", "Short description of the property"},

        { "CN_VALUESET_DE", "Value set"},
        { "CD_VALUESET_DE", "Values a property may take"},
    };
}
