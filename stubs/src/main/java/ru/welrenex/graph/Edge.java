/* Stand-in for the workbench's graph layout library (ru.welrenex.graph): a directed edge and its routed path. */
package ru.welrenex.graph;

public class Edge
{
    public Object applicationData;

    Node from;
    Node to;
    Path path;

    public Edge(Node from, Node to)
    {
        this.from = from;
        this.to = to;
    }

    public Path getPath()
    {
        return path;
    }
}
