/*
 * Lazily creates one root collection of Service elements, registers it with CollectionFactory and
 * fills it from Eclipse extensions to the "ru.welrenex.workbench.service" point. For each
 * extension, the name attribute of its first configuration element is passed, with the root
 * collection, to Service's (String, DataCollection) constructor. Errors are logged rather than
 * thrown.
 */
package ru.welrenex.services;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

import ru.welrenex.access.CollectionFactory;
import ru.welrenex.access.DataCollection;
import ru.welrenex.access.VectorDataCollection;

/**
 * Repository containing data elements representing services.
 */
public class Services extends VectorDataCollection
{
    protected static Logger log = Logger.getLogger(Services.class);

    private static DataCollection services;

    public static DataCollection getServices()
    {
        if( services == null )
        {
            try
            {
                // If construction fails, services stays null and the next call tries again. Once
                // assigned, a later failure in registerRoot leaves it set, and there is no retry.
                services = Services.class.newInstance();
                ( (Services)services ).init();

                CollectionFactory.registerRoot( services );
            }
            catch( Throwable t )
            {
                log.error( "Can not initialise services", t );
            }
        }
        return services;
    }

    public static void init()
    {
        try
        {
            // getExtensionPoint returns null for an undeclared point, and the resulting
            // NullPointerException is logged by the catch below.
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint( "ru.welrenex.workbench.service" );

            IExtension[] extensions = point.getExtensions();
            Class[] argTypes = new Class[] {String.class, DataCollection.class};
            // The array is reused: only the name in slot 0 changes for each extension.
            Object[] args = new Object[] {"", services};

            Constructor constructor = Service.class.getConstructor( argTypes );

            for( int i = 0; i < extensions.length; i++ )
            {
                // An extension with no configuration elements throws here, and the outer catch
                // then skips every remaining extension.
                IConfigurationElement element = extensions[i].getConfigurationElements()[0];
                args[0] = element.getAttribute( "name" );
                services.put( (Service)constructor.newInstance( args ) );
            }
        }
        catch( Throwable t )
        {
            log.error( "Service loading error", t );
        }
    }

    private Services()
    {
        // Named "services", with null passed for both other arguments.
        super( "services", null, null );
    }

    @Override
    public Class getDataElementType()
    {
        return Service.class;
    }

    @Override
    public void close() throws Exception
    {
        super.close();
    }
}
