package pelrimex.plugins.gne.adapters;

import com.solravio.beans.BeanInfoEx;

/**
 * BeanInfo base of the adapters' property sheets.
 */
public class DataCollectionAdapterBeanInfo extends BeanInfoEx
{
	protected DataCollectionAdapterBeanInfo(Class c, String messageBundle)
	{
		super(c, messageBundle);
	}
}
