/* Stand-in for the workbench's graph layout library (ru.welrenex.graph): places the nodes in layers
   (an edge's target one layer below its source, as far as cycles allow) and routes each edge as a
   straight line between the box borders. */
package ru.welrenex.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GreedyLayouter
{
    /** Space between two layers and between two boxes of a layer. */
    public int layerDeltaX = 50;
    public int layerDeltaY = 50;

    public GreedyLayouter getSubgraphLayouter()
    {
        return this;
    }

    public void doLayout(Graph graph)
    {
        Map<Node, Integer> layer = new HashMap<>();
        for( Node node : graph.nodes.values() )
            layer.put(node, 0);
        // longest path layering; the pass count bounds it on cycles
        for( int pass = 0; pass < graph.nodes.size(); pass++ )
        {
            boolean changed = false;
            for( Edge edge : graph.edges )
                if( edge.from != edge.to && layer.get(edge.to) <= layer.get(edge.from) )
                {
                    layer.put(edge.to, layer.get(edge.from) + 1);
                    changed = true;
                }
            if( !changed )
                break;
        }
        List<List<Node>> layers = new ArrayList<>();
        for( Node node : graph.nodes.values() )
        {
            int index = layer.get(node);
            while( layers.size() <= index )
                layers.add(new ArrayList<>());
            layers.get(index).add(node);
        }
        int y = 0;
        for( List<Node> row : layers )
        {
            int x = 0;
            int height = 0;
            for( Node node : row )
            {
                node.bounds.setLocation(x, y);
                x += node.bounds.width + layerDeltaX;
                height = Math.max(height, node.bounds.height);
            }
            y += height + layerDeltaY;
        }
        for( Edge edge : graph.edges )
            edge.path = route(edge.from, edge.to);
    }

    private static Path route(Node from, Node to)
    {
        Path path = new Path();
        int x1 = (int)from.bounds.getCenterX();
        int x2 = (int)to.bounds.getCenterX();
        if( from == to )
        {
            // a loop on the right side of the box
            int right = from.bounds.x + from.bounds.width;
            path.addPoint(right, from.bounds.y + from.bounds.height / 3);
            path.addPoint(right + 20, from.bounds.y + from.bounds.height / 3);
            path.addPoint(right + 20, from.bounds.y + 2 * from.bounds.height / 3);
            path.addPoint(right, from.bounds.y + 2 * from.bounds.height / 3);
        }
        else if( to.bounds.y > from.bounds.y )
        {
            path.addPoint(x1, from.bounds.y + from.bounds.height);
            path.addPoint(x2, to.bounds.y);
        }
        else if( to.bounds.y < from.bounds.y )
        {
            path.addPoint(x1, from.bounds.y);
            path.addPoint(x2, to.bounds.y + to.bounds.height);
        }
        else
        {
            // same layer: from the side facing the target
            int y = (int)from.bounds.getCenterY();
            boolean right = x2 > x1;
            path.addPoint(right ? from.bounds.x + from.bounds.width : from.bounds.x, y);
            path.addPoint(right ? to.bounds.x : to.bounds.x + to.bounds.width, (int)to.bounds.getCenterY());
        }
        return path;
    }
}
