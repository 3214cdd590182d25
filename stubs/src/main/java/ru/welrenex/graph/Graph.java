/* Stand-in for the workbench's graph layout library (ru.welrenex.graph): nodes by id and the edges between them. */
package ru.welrenex.graph;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph
{
    Map<String, Node> nodes = new LinkedHashMap<>();
    List<Edge> edges = new ArrayList<>();

    public Node getNode(String id)
    {
        return nodes.get(id);
    }

    public void addNode(Node node)
    {
        nodes.put(node.id, node);
    }

    public Edge getEdge(Node from, Node to)
    {
        for( Edge edge : edges )
            if( edge.from == from && edge.to == to )
                return edge;
        return null;
    }

    public void addEdge(Edge edge)
    {
        edges.add(edge);
    }

    public Iterator nodeIterator()
    {
        return nodes.values().iterator();
    }

    public Iterator edgeIterator()
    {
        return edges.iterator();
    }

    /** The union of the node boxes and the edge paths. */
    public Rectangle getBounds()
    {
        Rectangle bounds = null;
        for( Node node : nodes.values() )
            bounds = bounds == null ? new Rectangle(node.bounds) : bounds.union(node.bounds);
        for( Edge edge : edges )
            if( edge.path != null && edge.path.npoints > 0 )
                bounds = bounds == null ? edge.path.getBounds() : bounds.union(edge.path.getBounds());
        return bounds == null ? new Rectangle() : bounds;
    }

    /** One line per node (id x y width height) and per edge (from -> to: points). */
    public String generateText()
    {
        StringBuilder text = new StringBuilder();
        for( Node node : nodes.values() )
            text.append(node.id).append(' ').append(node.bounds.x).append(' ').append(node.bounds.y).append(' ')
                .append(node.bounds.width).append(' ').append(node.bounds.height).append('\n');
        for( Edge edge : edges )
        {
            text.append(edge.from.id).append(" -> ").append(edge.to.id).append(':');
            for( int i = 0; edge.path != null && i < edge.path.npoints; i++ )
                text.append(' ').append(edge.path.xpoints[i]).append(',').append(edge.path.ypoints[i]);
            text.append('\n');
        }
        return text.toString();
    }
}
