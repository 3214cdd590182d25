/*
 * Describes DynamicPropertySetWrapper to the bean property editor. It exposes a read-only name and
 * size, an icon edited through IconPropertyEditor, and a kernel type picked by TypesEditor from a
 * fixed list of class names. Display texts come from MessageBundle resource keys.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.plugins.gne.resources.MessageBundle;
import pelrimex.standard.type.Cell;
import pelrimex.standard.type.Gene;
import pelrimex.standard.type.Protein;
import pelrimex.standard.type.RNA;
import pelrimex.standard.type.Substance;

import com.solravio.beans.PropertyDescriptorEx;
import com.solravio.editors.StringTagEditorSupport;

public class DynamicPropertySetWrapperBeanInfo extends DataCollectionAdapterBeanInfo
{
	protected DynamicPropertySetWrapperBeanInfo(Class c, String messageBundle)
	{
		super(c, messageBundle);
	}
	public DynamicPropertySetWrapperBeanInfo()
	{
		super(DynamicPropertySetWrapper.class, MessageBundle.class.getName());
		beanDescriptor.setDisplayName(getResourceString("CN_PROPERTY_DC"));
		beanDescriptor.setShortDescription(getResourceString("CD_PROPERTY_DC"));
	}
	
	public void initProperties() throws Exception
	{
		// A null write-method name makes the property read-only; size is registered the same way.
		add(new PropertyDescriptorEx("name", beanClass, "getName", null),
				getResourceString("PN_ADAPTER_DC_NAME"), getResourceString("PD_ADAPTER_DC_NAME"));

		add(new PropertyDescriptorEx("size", beanClass, "getSize", null),
				getResourceString("PN_PROPERTY_DC_SIZE"), getResourceString("PD_PROPERTY_DC_SIZE"));

		PropertyDescriptorEx pde = new PropertyDescriptorEx("icon", beanClass );
		// Keeps the Icon value from being expanded into its own sub-properties in the editor.
		pde.setHideChildren(true);
		add( pde, IconPropertyEditor.class, getResourceString( "PN_PROPERTY_DC_ICON" ),
				getResourceString( "PD_PROPERTY_DC_ICON" ) );

		pde = new PropertyDescriptorEx("kernelType", beanClass );
		add( pde, TypesEditor.class, getResourceString( "PN_PROPERTY_DC_KERNELTYPE" ),
				getResourceString( "PD_PROPERTY_DC_KERNELTYPE" ) );
	}
	
	public static class TypesEditor extends StringTagEditorSupport
	{
		/**
		 * The chosen string is passed to DynamicPropertySetWrapper.setKernelType, which stores it
		 * only when a class of that name can be loaded.
		 */
		public static final String[] TYPES =
		{
			"",
			Cell.class.getName(),
			Gene.class.getName(),
			Protein.class.getName(),
			RNA.class.getName(),
			Substance.class.getName()
		};	
		
		public TypesEditor()
		{
			super( TYPES );
		}
	}
}
