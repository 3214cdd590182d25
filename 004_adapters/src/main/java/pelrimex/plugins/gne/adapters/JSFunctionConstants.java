/*
 * Routes a function string to where an XML diagram type keeps it. The three semantic-controller
 * kinds (can accept, is resizable, move) replace the controller's own function. Every other kind,
 * VIEW_FUNCTION included, is added to the view builder under the given name. Diagram types that
 * are not XmlDiagramType are ignored.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.model.DiagramType;
import pelrimex.model.xml.XmlDiagramSemanticController;
import pelrimex.model.xml.XmlDiagramType;

public class JSFunctionConstants
{
	public static final String VIEW_FUNCTION = "View function";
	public static final String SEMANTIC_CONTROLLER = "Semantic controller";
	public static final String CAN_ACCEPT = "Can accept";
	public static final String IS_RESIZABLE = "Is resizable";
	public static final String MOVE = "Move";

	public static void putFunction(DiagramType diagramType, String name, String functionType, String function)
	{
		if( diagramType instanceof XmlDiagramType )
		{
			XmlDiagramType xdt = ( XmlDiagramType ) diagramType;
			// name is used only by the view builder branch; functionType must be non-null because
			// equals is called on it.
			if( functionType.equals( CAN_ACCEPT ) )
			{
				((XmlDiagramSemanticController) xdt.getSemanticController()).setCanAcceptFunction( function );
			}
			else if( functionType.equals( IS_RESIZABLE ) )
			{
				((XmlDiagramSemanticController) xdt.getSemanticController()).setIsResizableFunction( function );
			}
			else if( functionType.equals( MOVE ) )
			{
				((XmlDiagramSemanticController) xdt.getSemanticController()).setMoveFunction( function );
			}
			else
			{
				xdt.getDiagramViewBuilder().addFunction( name, function );
			}
		}
	}
}
