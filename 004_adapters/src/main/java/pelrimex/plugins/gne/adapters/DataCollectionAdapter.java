package pelrimex.plugins.gne.adapters;

import pelrimex.model.xml.XmlDiagramType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ru.welrenex.access.DataCollection;

/**
 * Base of the notation editor's tree adapters: a collection over a part of an XmlDiagramType that
 * tells its listeners when an element is added ("elementAdded") or removed ("elementRemoved"); the
 * event's source is the collection and its new or old value the element name.
 */
public abstract class DataCollectionAdapter implements DataCollection
{
	protected DataCollection origin;
	protected XmlDiagramType xmlDiagramType;
	private String name;
	private PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public DataCollectionAdapter(DataCollection origin, String name)
	{
		this(origin, name, null);
	}

	public DataCollectionAdapter(DataCollection origin, String name, XmlDiagramType xmlDiagramType)
	{
		this.origin = origin;
		this.name = name;
		this.xmlDiagramType = xmlDiagramType;
	}

	public String getName()
	{
		return name;
	}

	public DataCollection getOrigin()
	{
		return origin;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.addPropertyChangeListener(listener);
	}

	protected void fireElementAdded(DataCollection source, String name)
	{
		listeners.firePropertyChange(new PropertyChangeEvent(source, "elementAdded", null, name));
	}

	protected void fireElementRemoved(DataCollection source, String name)
	{
		listeners.firePropertyChange(new PropertyChangeEvent(source, "elementRemoved", name, null));
	}
}
