package pelrimex.model.xml;

import java.util.HashMap;
import java.util.Map;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetAsMap;

import pelrimex.model.DiagramType;

/**
 * Stand-in for the workbench's XmlDiagramType, a notation defined in XML: the property set of
 * each node type, the notation's property list, a kernel class per node type, a view builder and
 * a semantic controller.
 */
public class XmlDiagramType extends DiagramType
{
    private final Map<String, DynamicPropertySet> types = new HashMap<>();
    private final Map<String, Class> kernelTypes = new HashMap<>();
    private final DynamicPropertySet properties = new DynamicPropertySetAsMap();
    private final XmlDiagramViewBuilder viewBuilder = new XmlDiagramViewBuilder();
    private final XmlDiagramSemanticController semanticController = new XmlDiagramSemanticController();

    /** The property set of the node type; an unknown type gets a new empty set. */
    public DynamicPropertySet getType(String typeName)
    {
        return types.computeIfAbsent(typeName, name -> new DynamicPropertySetAsMap());
    }

    public DynamicPropertySet getProperties()
    {
        return properties;
    }

    public Object getKernelType(String typeName)
    {
        return kernelTypes.get(typeName);
    }

    public void putKernelType(String typeName, Class kernelType)
    {
        kernelTypes.put(typeName, kernelType);
    }

    public XmlDiagramViewBuilder getDiagramViewBuilder()
    {
        return viewBuilder;
    }

    public XmlDiagramSemanticController getSemanticController()
    {
        return semanticController;
    }
}
