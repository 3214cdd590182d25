/*
 * Describes ValueSetDataElement to the bean editor as one read-only name property, reusing the
 * property-element name labels from MessageBundle.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.plugins.gne.resources.MessageBundle;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.PropertyDescriptorEx;

public class ValueSetDataElementBeanInfo extends BeanInfoEx
{
	protected ValueSetDataElementBeanInfo(Class c, String messageBundle)
	{
		super(c, messageBundle);
	}
	public ValueSetDataElementBeanInfo()
	{
		super(ValueSetDataElement.class, MessageBundle.class.getName());
		beanDescriptor.setDisplayName(getResourceString("CN_VALUESET_DE"));
		beanDescriptor.setShortDescription(getResourceString("CD_VALUESET_DE"));
	}
	
	public void initProperties() throws Exception
	{
		// The null write-method name keeps the name read-only.
		add(new PropertyDescriptorEx("name", beanClass, "getName", null),
				getResourceString("PN_PROPERTY_DE_NAME"), getResourceString("PD_PROPERTY_DE_NAME"));
	}
}
