package pelrimex.model.xml;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Stand-in for the view builder of an XML notation: the icon of each node type and the named
 * view script functions.
 */
public class XmlDiagramViewBuilder
{
    private final Map<String, Icon> icons = new HashMap<>();
    private final Map<String, String> functions = new HashMap<>();

    public Icon getIcon(String typeName)
    {
        return icons.get(typeName);
    }

    public void setIcon(String typeName, Icon icon)
    {
        icons.put(typeName, icon);
    }

    public String getFunction(String name)
    {
        return functions.get(name);
    }

    public void addFunction(String name, String function)
    {
        functions.put(name, function);
    }
}
