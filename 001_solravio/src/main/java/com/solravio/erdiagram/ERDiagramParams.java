/*
 * Prepares the parameter form for the ER diagram. execute reads the current request values,
 * queries entity origins and names for the choice lists, and returns a property set whose values
 * feed the template that getRedirectUrl renders. execute must run first, because getRedirectUrl
 * reads the propertySet it creates. Entity choices appear only once at least one origin is known,
 * either submitted or derived from keys, so the form is filled in across successive submits.
 */
package com.solravio.erdiagram;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ERDiagramParams extends AbstractAction
{
    DynamicPropertySetSupport propertySet;

    public Object execute( Writer out, DatabaseSession session, Map parameters ) throws Exception
    {
        propertySet = new DynamicPropertySetSupport();

        //save parameters
        this.params = parameters;

        DynamicProperty originProperty = new DynamicProperty( "origin", "Origin", "Origins, or modules, to display entities from", String.class );
        String select = "SELECT DISTINCT origin FROM entities e ORDER BY origin";
        String[] originProposals = (String[]) SqlUtil.queryStrings( session, select, new String[0] );
        originProperty.setAttribute( "tag-list-attr", originProposals );
        originProperty.setAttribute( "multiple-selection-list", Boolean.TRUE );
        HashMap additionalAttributes = new HashMap();
        additionalAttributes.put( "onChange", "this.form.submit()" );
        // The list box shows at most ten rows: 25 origins give "10" and 4 give "4".
        additionalAttributes.put( "size", originProposals.length > 10 ? "10" : Integer.toString( originProposals.length ) );
        originProperty.setAttribute( "extra-attrs-attr", additionalAttributes );
        originProperty.setCanBeNull( true );
        String[] origins = SqlUtil.toStringArray(parameters.get( ERDiagramServlet.ORIGIN_PARAM ));

        // With no origin submitted, origins are taken from the entities named in keys, so the form
        // opens on their modules.
        if( origins == null && keys.length > 0 )
            origins = (String[]) SqlUtil.queryStrings(session,
                "SELECT DISTINCT origin FROM entities e WHERE name IN " +
                SqlUtil.toSqlList( keys ), new String[0]);

        originProperty.setValue( origins );
        propertySet.add( originProperty );

        DynamicProperty doEnumsProperty = new DynamicProperty
            ( "doenums", "Attach Enum Values", "Boxes with possible values of enums will be attached to entities", Boolean.class, Boolean.TRUE );
        propertySet.add( doEnumsProperty );

        DynamicProperty entitiesProperty = new DynamicProperty("ent", "Entities (optional)",
        "The diagram will contain selected entities rather than entire origin(s)", String.class);
        entitiesProperty.setAttribute("multiple-selection-list", Boolean.TRUE);
        entitiesProperty.setAttribute("dynamic-tag-list-attr", Boolean.TRUE);
        entitiesProperty.setAttribute("input-size-attr", "20");
        entitiesProperty.setCanBeNull(true);

        String[] entities = SqlUtil.toStringArray(parameters.get( ERDiagramServlet.ENT_PARAM ));

        // Entity proposals are limited to the chosen origins. Without any origin, the list holds
        // only a prompt entry.
        if( origins != null && origins.length > 0 )
        {
            String entSelect = "SELECT name FROM entities WHERE origin IN " +
                SqlUtil.toSqlList( origins ) + " ORDER BY origin, name";
            String[] entProposals = (String[]) SqlUtil.queryStrings(session, entSelect, new String[0]);

            entitiesProperty.setAttribute("tag-list-attr", entProposals );
            // keys preselect the entities only when none were submitted.
            if( entities == null && keys.length > 0 ) entitiesProperty.setValue( keys );
            else entitiesProperty.setValue(entities);
        }
        else entitiesProperty.setAttribute( "tag-list-attr", new String[]{"Please choose origin..."});

        propertySet.add(entitiesProperty);

        DynamicProperty depthProperty = new DynamicProperty(ERDiagramServlet.DEPTH_PARAM, "Depth",
        "Set -0 to show _only_ selected entities and their relations", String.class);
        // "-0" reaches ERDiagramServlet as the depth, where Integer.parseInt turns it into 0, the
        // mode that keeps only references among the selected entities.
        depthProperty.setAttribute("tag-list-attr", new String[]{"-0", "1"});
        String depthString = (String) parameters.get( ERDiagramServlet.DEPTH_PARAM );
        // Depth defaults to "1", showing references that lead outside the selection.
        if( depthString == null ) depthString = "1";
        depthProperty.setValue(depthString);
        propertySet.add(depthProperty);

        return propertySet;
    }

    public String getRedirectUrl()
    {
         return renderTemplate( "erDiagram", this, propertySet.asMap() );
    }
}
