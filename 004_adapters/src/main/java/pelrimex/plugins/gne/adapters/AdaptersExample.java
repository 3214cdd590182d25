package pelrimex.plugins.gne.adapters;

import pelrimex.model.xml.XmlDiagramType;
import pelrimex.standard.type.Gene;

import com.solravio.beans.DynamicProperty;

import java.awt.Dimension;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;

import ru.welrenex.access.DataElementSupport;
import ru.welrenex.access.VectorDataCollection;

/**
 * Does the notation editor's part for the adapters: builds a notation with a node type "gene",
 * the editor tree over it (the notation's property list and the node type's wrapper), then
 * changes a property, a value set and a script function through the adapters and prints the
 * notation after each change.
 */
public class AdaptersExample
{
	public static XmlDiagramType notation;
	public static DynamicPropertySetWrapper gene;

	public static void main(String[] args) throws Exception
	{
		build();
		System.out.println("Node type " + gene.getName() + ": properties " + gene.getNameList() + ", size " + gene.getSize());
		printSheet(gene);

		PropertyDataElement size = changeProperty();
		System.out.println("Property size: type " + size.getType() + ", children " + size.getNameList()
				+ ", child width read-only " + ((PropertyDataElement)size.get("width")).isReadOnly());
		System.out.println("Node type " + gene.getName() + ": properties " + gene.getNameList()
				+ ", kernel " + notation.getKernelType("gene"));
		printSheet(size);

		changeValueSet();
		System.out.println("Value set shape: " + Arrays.toString((String[])notation.getProperties().getProperty("shape").getDescriptor().getValue("TAGS")));

		changeScriptFunctions();
		System.out.println("Move function: " + notation.getSemanticController().getMoveFunction());
		System.out.println("View function gene: " + notation.getDiagramViewBuilder().getFunction("gene"));
	}

	/**
	 * The notation's properties color, size and shape (a value set ellipse, box); the node type
	 * gene has color. The tree: notation / properties (DCPropertiesAdapter) and notation / types /
	 * gene (the wrapper). Element events are printed.
	 */
	public static void build() throws Exception
	{
		notation = new XmlDiagramType();
		notation.getProperties().add(new DynamicProperty("color", String.class));
		notation.getProperties().add(new DynamicProperty("size", Dimension.class));
		DynamicProperty shape = new DynamicProperty("shape", String.class);
		shape.getDescriptor().setValue("TAGS", new String[] {"ellipse", "box"});
		notation.getProperties().add(shape);
		notation.getType("gene").add(notation.getProperties().getProperty("color"));

		VectorDataCollection root = new VectorDataCollection("notation", null, null);
		root.put(new DCPropertiesAdapter(root, notation));
		VectorDataCollection types = new VectorDataCollection("types", root, null);
		root.put(types);
		gene = new DynamicPropertySetWrapper(types, "gene", notation);
		types.put(gene);
		gene.addPropertyChangeListener(e -> System.out.println("  event " + e.getPropertyName() + " "
				+ (e.getNewValue() != null ? e.getNewValue() : e.getOldValue()) + " in " + ((DynamicPropertySetWrapper)e.getSource()).getName()));
	}

	/**
	 * Adds the notation's property size to gene, makes it a composite with a child width and sets
	 * the kernel type of gene.
	 */
	public static PropertyDataElement changeProperty() throws Exception
	{
		gene.put(new DataElementSupport("size", null));
		PropertyDataElement size = (PropertyDataElement)gene.get("size");
		size.setType(PropertyDataElement.TYPE_COMPOSITE);
		size.put(new PropertyDataElement(new DynamicProperty("width", Integer.class), null));
		gene.setKernelType(Gene.class.getName());
		return size;
	}

	/** Adds diamond to the value set of shape and removes box. */
	public static void changeValueSet() throws Exception
	{
		ValueSetDataElement values = new ValueSetDataElement(notation.getProperties().getProperty("shape"), gene);
		values.put(new DataElementSupport("diamond", values));
		values.remove("box");
	}

	/** A move function for the notation and a view function for gene. */
	public static void changeScriptFunctions()
	{
		JSFunctionConstants.putFunction(notation, "gene", JSFunctionConstants.MOVE, "function move(node, x, y) { return x >= 0 && y >= 0; }");
		JSFunctionConstants.putFunction(notation, "gene", JSFunctionConstants.VIEW_FUNCTION, "function view(node) { return 'ellipse'; }");
	}

	static void printSheet(Object bean) throws Exception
	{
		BeanInfo info = Introspector.getBeanInfo(bean.getClass());
		System.out.println("Sheet " + info.getBeanDescriptor().getDisplayName() + ":");
		for( PropertyDescriptor pd : info.getPropertyDescriptors() )
		{
			if( pd.getReadMethod() != null && !pd.getName().equals("class") )
				System.out.println("  " + pd.getDisplayName() + (pd.getWriteMethod() == null ? " (read-only)" : "") + " = " + pd.getReadMethod().invoke(bean));
		}
	}
}
