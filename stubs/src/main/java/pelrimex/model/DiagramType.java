package pelrimex.model;

/**
 * Stand-in for the workbench's DiagramType: the base of diagram notations (see XmlDiagramType).
 */
public class DiagramType
{
}
