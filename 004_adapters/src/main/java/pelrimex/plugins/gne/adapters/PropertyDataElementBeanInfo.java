/*
 * Exposes PropertyDataElement to the bean editor. It shows a read-only name, a type chosen by
 * TypeEditor from getAvailableTypes, and an editable short description. Labels come from
 * MessageBundle.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.plugins.gne.resources.MessageBundle;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.PropertyDescriptorEx;
import com.solravio.editors.StringTagEditorSupport;

public class PropertyDataElementBeanInfo extends BeanInfoEx
{
	protected PropertyDataElementBeanInfo(Class c, String messageBundle)
	{
		super(c, messageBundle);
	}
	public PropertyDataElementBeanInfo()
	{
		super(PropertyDataElement.class, MessageBundle.class.getName());
		beanDescriptor.setDisplayName(getResourceString("CN_PROPERTY_DE"));
		beanDescriptor.setShortDescription(getResourceString("CD_PROPERTY_DE"));
	}
	
	public void initProperties() throws Exception
	{
		add(new PropertyDescriptorEx("name", beanClass, "getName", null),
				getResourceString("PN_PROPERTY_DE_NAME"), getResourceString("PD_PROPERTY_DE_NAME"));
		
		PropertyDescriptorEx pde = new PropertyDescriptorEx("type",beanClass);
		pde.setPropertyEditorClass(TypeEditor.class);
		// The type field becomes read-only when the element's isReadOnly returns true, as it does
		// for the children that PropertyDataElement.get returns.
		pde.setReadOnly(PropertyDataElement.class.getMethod("isReadOnly"));
		add(pde, getResourceString("PN_PROPERTY_DE_TYPE"), getResourceString("PD_PROPERTY_DE_TYPE"));
		add(new PropertyDescriptorEx("shortDescription", beanClass),
				getResourceString("PN_PROPERTY_DE_SHORTDESCRIPTION"), getResourceString("PD_PROPERTY_DE_SHORTDESCRIPTION"));
	}
	
	public static class TypeEditor extends StringTagEditorSupport
	{
		public TypeEditor()
		{
			// The tag list is taken from PropertyDataElement each time an editor is created.
			super( PropertyDataElement.getAvailableTypes() );
		}
	}
}
