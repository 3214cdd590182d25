/*
 * Runs the adapters example step by step and checks the notation and the events sent by the node
 * type wrapper. Before each test, build makes the shared static notation and tree again, then a
 * listener records every event as its name and new value. The tests cover adding and reshaping a
 * property, refusing a name the notation lacks, editing a value set and storing script functions.
 */
package pelrimex.plugins.gne.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import pelrimex.standard.type.Gene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.welrenex.access.DataElementSupport;

public class AdaptersExampleTest
{
	List<String> events = new ArrayList<>();

	@Before
	public void build() throws Exception
	{
		AdaptersExample.build();
		// Added after build, so only events from the step under test are recorded.
		AdaptersExample.gene.addPropertyChangeListener(e -> events.add(e.getPropertyName() + " " + e.getNewValue()));
	}

	@Test
	public void changeProperty() throws Exception
	{
		PropertyDataElement size = AdaptersExample.changeProperty();

		assertEquals(Arrays.asList("color", "size"), AdaptersExample.gene.getNameList());
		// Only the addition of size reaches this listener; setting the type, adding the child
		// width and setting the kernel type send it nothing.
		assertEquals(Arrays.asList("elementAdded size"), events);
		assertEquals("composite", size.getType());
		assertEquals(Arrays.asList("width"), size.getNameList());
		assertTrue(((PropertyDataElement)size.get("width")).isReadOnly());
		assertEquals(Gene.class, AdaptersExample.notation.getKernelType("gene"));
	}

	@Test
	public void onlyPropertiesOfTheNotationAreAdded() throws Exception
	{
		// weight is not one of the notation's properties, so put returns null, leaves the names
		// unchanged and sends no event.
		assertNull(AdaptersExample.gene.put(new DataElementSupport("weight", null)));
		assertEquals(Arrays.asList("color"), AdaptersExample.gene.getNameList());
		assertTrue(events.isEmpty());
	}

	@Test
	public void changeValueSet() throws Exception
	{
		AdaptersExample.changeValueSet();

		// diamond is appended after ellipse and box is dropped, so the remaining tags keep their
		// order.
		assertArrayEquals(new String[] {"ellipse", "diamond"},
				(String[])AdaptersExample.notation.getProperties().getProperty("shape").getDescriptor().getValue("TAGS"));
		// one made from its origin and name has no property, so no values
		ValueSetDataElement unset = new ValueSetDataElement(AdaptersExample.gene, "shape");
		assertEquals("shape", unset.getName());
		assertEquals(0, unset.getSize());
	}

	@Test
	public void changeScriptFunctions()
	{
		AdaptersExample.changeScriptFunctions();

		assertTrue(AdaptersExample.notation.getSemanticController().getMoveFunction().startsWith("function move"));
		assertTrue(AdaptersExample.notation.getDiagramViewBuilder().getFunction("gene").startsWith("function view"));
	}
}
