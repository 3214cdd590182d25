package pelrimex.model.xml;

/**
 * Stand-in for the workbench's XmlDiagramSemanticController: holds the script functions of an XML
 * notation that decide what a node accepts, whether it resizes and how it moves.
 */
public class XmlDiagramSemanticController
{
    private String canAcceptFunction;
    private String isResizableFunction;
    private String moveFunction;

    public String getCanAcceptFunction()
    {
        return canAcceptFunction;
    }

    public void setCanAcceptFunction(String function)
    {
        canAcceptFunction = function;
    }

    public String getIsResizableFunction()
    {
        return isResizableFunction;
    }

    public void setIsResizableFunction(String function)
    {
        isResizableFunction = function;
    }

    public String getMoveFunction()
    {
        return moveFunction;
    }

    public void setMoveFunction(String function)
    {
        moveFunction = function;
    }
}
