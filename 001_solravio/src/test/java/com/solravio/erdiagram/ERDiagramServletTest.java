/*
 * Drives ERDiagramServlet through a Web test double whose response proxy hands out a stream that
 * collects the PNG bytes. The image is then checked against the layout file erDiagram.txt, read
 * from the working directory after the request. That file holds one line per table box and one per
 * reference. Other tests check that an enumerated column gets a box of its values and keeps its
 * default, and that ERDiagramParams fills the form for selected entities and builds the redirect
 * to the diagram. Every test deletes erDiagram.txt once it has read it.
 */
package com.solravio.erdiagram;

import static org.junit.Assert.*;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.ActionBase;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.UserContext;
import com.solravio.core.Web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ERDiagramServletTest {
    /** A request for the diagram of origin "system" and the given entities; the PNG bytes the servlet writes. */
    private static byte[] diagram(String depth, String... entities) throws Exception {
        // Collects every byte the servlet writes to the response stream, in order.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Web web = new Web() {
            public HttpServletResponse response() {
                ServletOutputStream out = new ServletOutputStream() {
                    public void write(int b) {
                        png.write(b);
                    }
                };
                // The response proxy answers only getOutputStream; every other call returns null.
                return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {HttpServletResponse.class}, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null);
            }
        };
        web.param("origin", "system").param("doenums", "true").param("depth", depth);
        // ent carries several values, so the array goes straight into params instead of through
        // the single-value param call.
        web.params.put("ent", entities);
        web.get(new ERDiagramServlet(), Collections.emptyMap());
        return png.toByteArray();
    }

    @Test
    public void drawsABoxPerTableAndTheLayoutNamesEveryTable() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(diagram("-0", "users", "user_roles", "columnSettings")));
        File layout = new File("erDiagram.txt");
        List<String> lines = Files.readAllLines(layout.toPath());
        // The file is deleted right after reading, so a later test cannot read this request's
        // layout.
        layout.delete();

        // a line "id x y width height" per table, a line "from -> to: points" per reference
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("user_roles -> users:")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("columnSettings -> users:")));
        // Bounding box of the three boxes: the smallest x and y, and the largest x plus width and
        // y plus height.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (String table : new String[] {"users", "user_roles", "columnSettings"}) {
            String[] node = lines.stream().filter(l -> l.startsWith(table + " ")).findFirst().get().split(" ");
            minX = Math.min(minX, Integer.parseInt(node[1]));
            minY = Math.min(minY, Integer.parseInt(node[2]));
            maxX = Math.max(maxX, Integer.parseInt(node[1]) + Integer.parseInt(node[3]));
            maxY = Math.max(maxY, Integer.parseInt(node[2]) + Integer.parseInt(node[4]));
        }
        // Exactly three box lines are expected, one per requested table; reference lines are told
        // apart by their "->".
        assertEquals(3, lines.stream().filter(l -> !l.contains("->")).count());
        // The image is the bounding box plus a margin on each side: boxes spanning x 10 to 310
        // with a margin of 20 would give a width of 340.
        assertEquals(maxX - minX + 2 * ERDiagramBuilder.MARGIN, image.getWidth());
        assertEquals(maxY - minY + 2 * ERDiagramBuilder.MARGIN, image.getHeight());
        // each box's corners are drawn, the margin around it is not
        int background = image.getRGB(0, 0);
        for (String line : lines) {
            String[] node = line.split(" ");
            if (!line.contains("->")) {
                // Layout coordinates are shifted so that the leftmost and topmost box edges land
                // at MARGIN in the image.
                int x = Integer.parseInt(node[1]) - minX + ERDiagramBuilder.MARGIN;
                int y = Integer.parseInt(node[2]) - minY + ERDiagramBuilder.MARGIN;
                assertNotEquals(node[0], background, image.getRGB(x, y));
                assertNotEquals(node[0], background, image.getRGB(x + Integer.parseInt(node[3]), y + Integer.parseInt(node[4])));
                // Two pixels above and left of a box corner lies outside every box and must stay
                // background.
                assertEquals(node[0], background, image.getRGB(x - 2, y - 2));
            }
        }
    }

    @Test
    public void aColumnOfEnumeratedValuesGetsABoxOfItsValuesAndTheDefaultComesWithTheColumn() throws Exception {
        JdbcConnector db = Db.open();
        // The table is created for this test only and dropped in the finally block, even when an
        // assertion fails.
        db.executeUpdate("CREATE TABLE erEnums (ID INT PRIMARY KEY, level ENUM('low','high') DEFAULT 'low')");
        try {
            // The entities row registers the table for the diagram; it is deleted before the table
            // is dropped.
            db.executeUpdate("INSERT INTO entities (name, type, primaryKeyColumn) VALUES ('erEnums', 'table', 'ID')");
            diagram("-0", "erEnums");
            File layout = new File("erDiagram.txt");
            List<String> lines = Files.readAllLines(layout.toPath());
            layout.delete();
            // The value list shows up as the target of a reference from erEnums.
            assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("erEnums -> ('low','high'):")));
            DynamicPropertySet columns = ActionBase.getTableProperties(db, "erEnums");
            // addProperties fills in column attributes such as defaultValue on the property set
            // read above.
            ActionBase.addProperties(db, "erEnums", "ID", columns, new HashMap(), false);
            assertEquals("low", columns.getProperty("level").getAttribute("defaultValue"));
        } finally {
            db.executeUpdate("DELETE FROM entities WHERE name = 'erEnums'");
            db.executeUpdate("DROP TABLE erEnums");
        }
    }

    @Test
    public void theFormOfTheSelectedEntitiesOffersTheirOriginsEntitiesAndLeadsToTheirDiagram() throws Exception {
        ERDiagramParams form = new ERDiagramParams();
        form.initialize("HTML", UserContext.DEFAULT, "entities", "name", new String[] {"users"}, null, null);
        // execute returns the form's property set; its values and attributes are read below.
        DynamicPropertySet set = (DynamicPropertySet) form.execute(new StringWriter(), Db.open(), new HashMap());

        assertArrayEquals(new String[] {"system"}, (Object[]) set.getValue("origin"));
        // tag-list-attr holds the entities offered for choice; user_roles must be among them for
        // users.
        assertTrue(Arrays.asList((String[]) set.getProperty("ent").getAttribute("tag-list-attr")).contains("user_roles"));
        assertArrayEquals(new String[] {"users"}, (Object[]) set.getValue("ent"));
        String url = form.getRedirectUrl();
        assertTrue(url, url.startsWith("erDiagram?"));
        // Only the presence of each parameter is checked, not their order in the URL.
        for (String param : new String[] {"origin=system", "ent=users", "doenums=true", "depth=1"}) {
            assertTrue(url, url.contains(param));
        }
    }
}
