/* Stand-in for the workbench's graph layout library (ru.welrenex.graph): a node, a box at a position. */
package ru.welrenex.graph;

import java.awt.Rectangle;

public class Node
{
    public Object applicationData;

    String id;
    Rectangle bounds;

    public Node(String id, int x, int y, int width, int height)
    {
        this.id = id;
        this.bounds = new Rectangle(x, y, width, height);
    }

    public Rectangle getBounds()
    {
        return bounds;
    }
}
