/*
 * Builds an entity-relationship diagram image from the database session. generateImage queries
 * entities and their references, turns them into a graph whose nodes carry TableNode boxes and
 * whose edges carry EdgeStyle data, lays the graph out with GreedyLayouter and paints it onto a
 * BufferedImage. createTableNode and createEnumNode size each box from the shared font metrics
 * before layout runs, because the layouter needs node dimensions. The enumCounter and
 * attachEnumValues fields are per-call state: generateImage sets them and createTableNode reads
 * them, so concurrent calls on one builder would share them.
 */
package com.solravio.erdiagram;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.welrenex.graph.Edge;
import ru.welrenex.graph.Graph;
import ru.welrenex.graph.GreedyLayouter;
import ru.welrenex.graph.Node;
import ru.welrenex.graph.Path;

/**
 * Class for processing request and generating ER diagram.
 * Session should be acquired before.
 */
public class ERDiagramBuilder
{
    private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.erd.ERDiagramImageGenerator");

    /**
     * The width of the margin size in pixels
     */
    public static final int MARGIN = 20;

    /**
     * Size in pixels of the table's head separator
     */
    public static final int SEPARATOR_GAP = 3;

    /**
     * Size in pixels of the gap between text and the nearest image border
     */
    public static final int TEXT_PADDING = 3;

    /**
     * Size of the edge arrow.
     */
    public static final int ARROW_SIZE = 7;

    /**
     * Size of text gap in list head
     */
    public static final int HEADER_GAP = 3;

    /**
     * Font used for diagram text
     */
    public static final Font BOLD_FONT = new Font( "Courier", Font.BOLD, 12 );

    /**
     * Plain font used for diagram text
     */
    public static final Font PLAIN_FONT = new Font( "Courier", Font.PLAIN, 12 );

    /**
     * Metrics come from a throwaway 1x1 image, so box sizes can be computed before any real image
     * exists.
     */
    private static final FontMetrics BOLD_METRICS = new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_INDEXED ).createGraphics().getFontMetrics( BOLD_FONT );
    private static final FontMetrics PLAIN_METRICS = new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_INDEXED ).createGraphics().getFontMetrics( PLAIN_FONT );
    /**
     * Vertical step between text baselines: one plain line plus TEXT_PADDING. computeSize and
     * drawNode both use it, so the computed size and the drawing agree.
     */
    private static final int LINE_HEIGHT = PLAIN_METRICS.getHeight() + TEXT_PADDING;

    private DatabaseSession session;
    /**
     * Numbers enum boxes ENUM0, ENUM1 and so on within one generateImage call.
     */
    private int enumCounter;
    /**
     * Copied from the generateImage argument so that createTableNode can decide whether enum value
     * lists get their own boxes.
     */
    private boolean attachEnumValues;

    public ERDiagramBuilder(DatabaseSession session)
    {
        this.session = session;
    }

    /**
     * Always returns -1: the last modification time is unknown
     */
    protected long getLastModified(HttpServletRequest req)
    {
        return -1;
    }

    /**
     * Build image from given parameters using session passed in constructor.
     * @param depth Recursive depth, 0 shows only relations between the selected entities
     */
    public BufferedImage generateImage(String[] origins, String[] entities, boolean attachEnum, int depth)
    {
        attachEnumValues = attachEnum;
        // Each entity is outer-joined to the references it makes, so an entity with no references
        // still yields a row with null target columns. Oracle puts its (+) outer join in WHERE, so
        // the filters are appended with AND; otherwise the LEFT JOIN leaves no WHERE and the first
        // filter opens one. For example, a non-Oracle session given entities but no origins gets "
        // WHERE e.name IN ...".
        String queryText =
                "SELECT " +
                "  e.name AS \"name\", " +
                "  e.displayName AS \"displayName\", " +
                "  e.primaryKeyColumn AS \"primaryKeyColumn\", " +
                "  e.type AS \"type\", " +
                "  tr.columnsFrom AS \"columnsFrom\", " +
                "  tr.tableTo AS \"tableTo\", " +
                "  tr.columnsTo AS \"columnsTo\" " +
                "FROM entities e " +
                (session.isOracle()?", table_refs tr WHERE tr.tableFrom(+) = e.name ":"LEFT JOIN table_refs tr ON tr.tableFrom = e.name ") +
                (((origins != null) && (origins.length > 0)) ? (session.isOracle()?"AND e.origin ":"WHERE e.origin ") + "IN " + SqlUtil.toSqlList(origins) :"") +
                ((entities != null) && (entities.length > 0)?((!session.isOracle() && (origins == null || origins.length == 0))?" WHERE":" AND") + " e.name IN " + SqlUtil.toSqlList(entities):"") +
                " ORDER BY tr.tableFrom, tr.columnsFrom ";

        // Generic references use an inner join with the target column fixed to 'ID', so only
        // entities that have such references produce rows here.
        String queryTextGeneric =
                "SELECT " +
                "  e.name AS \"name\", " +
                "  e.displayName AS \"displayName\", " +
                "  e.primaryKeyColumn AS \"primaryKeyColumn\", " +
                "  e.type AS \"type\", " +
                "  gre.columnsFrom AS \"columnsFrom\", " +
                "  gre.tableTo AS \"tableTo\", " +
                "  'ID' AS \"columnsTo\" " +
                "FROM entities e, generic_ref_entities gre WHERE gre.tableFrom = e.name " +
                (((origins != null) && (origins.length > 0)) ? "AND e.origin IN " + SqlUtil.toSqlList(origins) :"") +
                ((entities != null) && (entities.length > 0)?" AND e.name IN " + SqlUtil.toSqlList(entities):"") +
                " ORDER BY gre.tableFrom, gre.columnsFrom ";

        // Row columns by index: 0 name, 2 primaryKeyColumn, 4 columnsFrom, 5 tableTo, 6 columnsTo.
        // If the first query throws, rows stays empty. If only the second throws, the first
        // query's rows are kept.
        List rows = new ArrayList();
        try
        {
            rows = SqlUtil.queryRows(session, queryText);
            rows.addAll(SqlUtil.queryRows(session, queryTextGeneric));
        }
        catch (SQLException e)
        {
            Logger.error(log, "Exception acquiring table references", e);
        }
        // Reset on each call, so enum titles restart at ENUM0 for each image.
        enumCounter = 0;
        Graph graph = new Graph();
        HashSet setLevel0 = null;
        // With depth 0, a reference is kept only when its target is itself one of the returned
        // entity names.
        if( depth == 0 )
        {
            //save "level 0" to separate set
            setLevel0 = new HashSet(rows.size());
            for( int i=0; i<rows.size(); i++ )
                setLevel0.add( (String) ((Object[])rows.get(i))[0] );
        }

        for (int i=0; i<rows.size(); i++)
        {
            Object[] row = (Object[])rows.get(i);
            String tableFrom = (String) row[0];
            String tableTo = (String) row[5];

            String key = (String) row[2];
            if(tableFrom == null)
            {
                continue;
            }
            try
            {
                // A source table refused by isTableAllowed, or whose check throws, is skipped for
                // this row. Targets are not checked here, so such a table can still enter through
                // another row's reference.
                if(!SqlUtil.isTableAllowed(session, tableFrom, key))
                {
                    continue;
                }
            }
            catch (SQLException e)
            {
                continue;
            }
            if( tableFrom.equals("eventParams") || (tableTo != null && tableTo.equals("eventParams")))
            {
                continue;
            }
            // Nodes are keyed by table name, so a table met again, as source or target, reuses its
            // existing box.
            Node nodeFrom = graph.getNode(tableFrom);
            if(nodeFrom == null)
            {
                nodeFrom = createTableNode(graph, tableFrom, key);
                graph.addNode(nodeFrom);
            }
            // setLevel0 is built only when depth is 0, and the || short-circuits for any other
            // depth, so it is never read while null.
            if(tableTo != null && (depth != 0 || setLevel0.contains(tableTo)))
            {
                Node nodeTo = graph.getNode(tableTo);
                if(nodeTo == null)
                {
                    nodeTo = createTableNode(graph, tableTo, key);
                    graph.addNode(nodeTo);
                }
                // Only the first row for a pair of tables creates an edge. table_refs rows precede
                // generic ones and are sorted by the ORDER BY, so that first row supplies
                // fromColumn and toColumn.
                if(graph.getEdge(nodeFrom, nodeTo) == null)
                {
                    Edge e = new Edge( nodeFrom, nodeTo );
                    EdgeStyle es = new EdgeStyle();
                    es.fromColumn = (String) row[4];
                    // drawEdge uses black when toColumn is set and blue otherwise; the enum edges
                    // made in createTableNode leave it null.
                    es.toColumn = (String) row[6];
                    e.applicationData = es;
                    graph.addEdge( e );
                }
            }
        }
        GreedyLayouter layouter = new GreedyLayouter();
        layouter.getSubgraphLayouter().layerDeltaX = 100;
        layouter.getSubgraphLayouter().layerDeltaY = 100;

        // Layout must run before the bounds and edge paths below are read.
        layouter.doLayout( graph );
        try
        {
            // Writes the graph's text form to erDiagram.txt, resolved against the process working
            // directory. Any failure is only logged, so the image is still produced.
            FileWriter fw = new FileWriter("erDiagram.txt");
            fw.write(graph.generateText());
            fw.flush();
            fw.close();
        }
        catch(Throwable t)
        {
            Logger.error(log, "", t);
        }

        Rectangle r = graph.getBounds();
        int x0 = (int) r.getMinX();
        int y0 = (int) r.getMinY();
        int xe = (int) r.getMaxX();
        int ye = (int) r.getMaxY();
        // The image covers the graph bounds plus MARGIN on every side. For example, bounds with x
        // from 50 to 350 give a width of 300 + 40 = 340.
        int wmax = xe-x0 + 2 * MARGIN;
        int hmax = ye-y0 + 2 * MARGIN;

        BufferedImage im = new BufferedImage( wmax, hmax, BufferedImage.TYPE_BYTE_INDEXED );
        Graphics2D g = im.createGraphics();
        g.setBackground(new Color(255,255,255,0));
        g.clearRect(0,0,wmax,hmax);
        // Shifts drawing so the graph's minimum corner lands at (MARGIN, MARGIN). With x0 = 50 the
        // shift is -30, so x = 50 is drawn at 20.
        g.translate(-x0 + MARGIN, -y0 + MARGIN);
        EdgeStyle.setBlackColor(g);
        // Each edge sets its own colour in drawEdge, so the black set above is only the starting
        // colour.
        for( Iterator it = graph.edgeIterator(); it.hasNext(); )
        {
            Edge e = (Edge) it.next();
            EdgeStyle es = (EdgeStyle) e.applicationData;
            es.drawEdge( g, e.getPath() );
        }

        // Edges may have left the colour black or blue, so blue is set again for every box outline
        // and its text.
        TableNode.setNodeColor(g);
        for( Iterator it = graph.nodeIterator(); it.hasNext(); )
        {
            Node n = (Node) it.next();
            ((TableNode) n.applicationData).drawNode( g, n.getBounds() );
        }
        return im;

    }

    /**
     * Builds a box for one table from its property set, one ColumnLabel per property. Enum columns
     * can add shared enum nodes and the edges linking them to this table. If reading the
     * properties throws, the error is logged and the box keeps the columns gathered so far.
     */
    private Node createTableNode(Graph graph, String tableName, String key)
    {
        TableNode tableNode = new TableNode();
        tableNode.title = tableName;
        tableNode.primaryKey = key;
        List enumLinks = new ArrayList();
        try
        {
            DynamicPropertySet dps = ActionBase.getTableProperties(session, tableName);
            ActionBase.addProperties(session, "HTML", UserContext.DEFAULT, tableName, key, dps, new HashMap(), true);
            ActionBase.addProperties(session, tableName, key, dps, new HashMap(), false);
            for (Iterator i = dps.propertyIterator(); i.hasNext();)
            {
                DynamicProperty dp = (DynamicProperty) i.next();
                // A non-null tag-list-attr marks a column with a fixed list of allowed values.
                String[] enumValues = (String[]) dp.getAttribute("tag-list-attr");
                String colType;
                if(enumValues != null)
                {
                    // A two-value list holding exactly "no" and "yes", in either order, is shown
                    // as a boolean rather than as an enum.
                    if(enumValues.length == 2 && (("no".equals(enumValues[0]) && "yes".equals(enumValues[1])) || ("no".equals(enumValues[1]) && "yes".equals(enumValues[0]))))
                    {
                        colType = "BOOL(no,yes)";
                    }
                    else if(attachEnumValues)
                    {
                        // The list's SQL text is used as the node id, so columns with identical
                        // value lists share one enum box. That box's title is then reused as their
                        // type.
                        String enumExpr = SqlUtil.toSqlList(enumValues);
                        Node node = graph.getNode(enumExpr);
                        if(node == null)
                        {
                            colType = "ENUM" + enumCounter++;
                            node = createEnumNode(enumExpr, colType, enumValues);
                            graph.addNode(node);
                        }
                        else
                        {
                            colType = ((TableNode) node.applicationData).title;
                        }
                        // Stored as flat pairs (column name, enum node); edges wait until this
                        // table's Node exists, after its size is known.
                        enumLinks.add(dp.getName());
                        enumLinks.add(node);
                    }
                    else
                    {
                        colType =  "ENUM...";
                    }
                }
                else
                {
                    String vendorColType = (String) dp.getAttribute("database-type-name");
                    // Gives a type such as VARCHAR(20).
                    colType = vendorColType + "(" + dp.getAttribute("column-size-attr") + ")";
                }
                Object defaultValue = dp.getAttribute("defaultValue");
                // A default is appended in brackets, for example "VARCHAR(20) [new]".
                if( defaultValue != null) colType += " [" + defaultValue + "]";

                tableNode.columns.add( new ColumnLabel(dp.getName(), colType) );
            }
        }
        catch(Exception e)
        {
            Logger.error(log, "Error at columns list acquire",e);
        }
        // The size depends on every column label, so the Node can only be created once all columns
        // are added.
        Dimension size = tableNode.computeSize();
        Node node = new Node(tableName, 0, 0, size.width, size.height);
        node.applicationData = tableNode;
        // Steps two at a time through the pairs: index i holds the column name and i+1 the enum
        // node.
        for( int i=0; i<enumLinks.size(); i+=2 )
        {
            Node enumNode = (Node) enumLinks.get(i+1);
            Edge edge = new Edge(node, enumNode);
            EdgeStyle style = new EdgeStyle();
            style.fromColumn = (String) enumLinks.get(i);
            edge.applicationData = style;
            graph.addEdge(edge);
        }
        return node;
    }

    /**
     * Builds an enum box whose rows are the bare values; a null type makes each label show the
     * value alone.
     */
    private Node createEnumNode(String nodeId, String title, String[] enumValues)
    {
        TableNode tableNode = new TableNode();
        tableNode.title = title;
        tableNode.primaryKey = "";
        for( int i=0; i<enumValues.length; i++ )
            tableNode.columns.add(new ColumnLabel(enumValues[i], null));
        Dimension size = tableNode.computeSize();
        Node enumNode = new Node(nodeId, 0, 0, size.width, size.height);
        enumNode.applicationData = tableNode;
        return enumNode;
    }

    /**
     * Box contents: a bold title row above a separator, then one plain row per column. The same
     * layout constants drive drawNode and computeSize.
     */
    static class TableNode
    {
        public ArrayList columns = new ArrayList();
        public String title;
        public String primaryKey;

        public void drawNode( Graphics g, Rectangle bounds )
        {
            g.drawRect((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());

            int x0 = (int)bounds.getX() + TEXT_PADDING;
            // The title baseline sits LINE_HEIGHT below the box top, and the text starts
            // TEXT_PADDING in from the left edge.
            int y0 = (int)bounds.getY() + LINE_HEIGHT;
            g.setFont(BOLD_FONT);
            g.drawString(title, x0, y0);
            // The separator runs across the full box width, SEPARATOR_GAP below the title
            // baseline.
            g.drawLine((int)bounds.getX(), y0 + SEPARATOR_GAP, (int)bounds.getMaxX(), y0 + SEPARATOR_GAP);
            g.setFont(PLAIN_FONT);
            y0 += SEPARATOR_GAP;
            for (Iterator i = columns.iterator(); i.hasNext();)
            {
                ColumnLabel label = (ColumnLabel) i.next();
                // Each column moves one LINE_HEIGHT further down before it is drawn.
                y0 += LINE_HEIGHT;
                g.drawString(label.toString(), x0, y0);
            }
        }

        /**
         * The width is the widest of the bold title and the plain column labels, plus TEXT_PADDING
         * on both sides. As an example, if both fonts were 15 pixels high, LINE_HEIGHT would be
         * 18, and two columns would give 15 + 3 + 6 + 36 + 3 = 63 pixels of height.
         */
        public Dimension computeSize()
        {
            int w = BOLD_METRICS.stringWidth(title);
            for (Iterator i = columns.iterator(); i.hasNext();)
                w = Math.max(w, PLAIN_METRICS.stringWidth( i.next().toString() ));
            return new Dimension(w + 2 * TEXT_PADDING, BOLD_METRICS.getHeight() + SEPARATOR_GAP + 2 * TEXT_PADDING + LINE_HEIGHT * columns.size() + SEPARATOR_GAP);
        }

        public static void setNodeColor( Graphics g )
        {
            g.setColor(Color.BLUE);
        }
    }

    static class ColumnLabel
    {
        public final String name;
        public final String type;
        public ColumnLabel(String name, String type)
        {
            this.name = name;
            this.type = type;
        }
        public String toString()
        {
            // Gives "name : type", for example "id : INT(10)", or just the name when the type is
            // null.
            return name + ((type != null)?" : "+type:"");
        }
    }

    /**
     * Edge data attached to each graph edge: the referencing column and, for table references, the
     * referenced one.
     */
    static class EdgeStyle
    {
        public String fromColumn;
        public String toColumn;

        public EdgeStyle(){}

        public static void setBlackColor( Graphics g )
        {
            g.setColor(Color.BLACK);
        }

        public void drawEdge(Graphics2D g, Path path)
        {
            // Fewer than two points give no segment, so there is nothing to draw and no angle for
            // the arrow.
            if( path == null || path.npoints < 2 ) return;
            g.setColor( (toColumn != null)?Color.BLACK:Color.BLUE );
            g.drawPolyline( path.xpoints, path.ypoints, path.npoints );
            Path arrow = new Path();
            // The arrowhead is a triangle with its tip at the origin, opening toward negative x;
            // ARROW_SIZE/2 is 3 by integer division.
            arrow.addPoint(-ARROW_SIZE, ARROW_SIZE/2);
            arrow.addPoint(0,0);
            arrow.addPoint(-ARROW_SIZE, -ARROW_SIZE/2);
            AffineTransform transform = new AffineTransform();
            // Moving the tip to the path's last point and turning it by the last segment's angle
            // makes it point along the final segment.
            transform.translate(path.xpoints[path.npoints-1], path.ypoints[path.npoints-1]);
            transform.rotate(path.getLastSegmentAngle());
            Shape shape = transform.createTransformedShape(arrow);
            g.draw(shape);
            g.fill(shape);
        }
    }
}
