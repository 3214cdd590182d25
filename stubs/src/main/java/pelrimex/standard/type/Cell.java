package pelrimex.standard.type;

/**
 * Stand-in for the workbench's Cell kernel type (only its class name is used, as a node kernel type).
 */
public class Cell
{
}
