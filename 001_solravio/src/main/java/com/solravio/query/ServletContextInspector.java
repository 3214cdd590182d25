/*
 * Lists a servlet context as rows of Name and Value properties for a lazily loaded row iterator.
 * The constructor reads the query id and an optional name from the settings store and reaches the
 * context through the session that store supplies; load then picks a mode. With no name it lists
 * the public no-argument methods of the context, minus a fixed exclusion list, with their results,
 * turning Enumeration-returning methods into links that reopen the same query with that method as
 * the name. With a name it runs that Enumeration method and lists each element, paired with an
 * attribute or an init parameter value.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class ServletContextInspector
extends LazyRowIterator {

    public static final String NAME_KEY = "name";


    protected ServletContext servletContext;


    /**
     * Value of the "_q_" setting, copied into each generated link so the follow-up request targets
     * the same query.
     */
    protected String queryParam;


    /**
     * Empty means list the context's methods; otherwise it names the Enumeration method whose
     * elements are listed.
     */
    protected String attributeName;


    public ServletContextInspector( UserContext userContext, 
                                    SettingsStore settingsStore, 
                                    DatabaseSession connection, 
                                    long start, 
                                    long end )
    throws NoSuchMethodException, 
           IllegalAccessException, 
           InvocationTargetException {

        super( userContext, settingsStore, connection, start, end );


        queryParam = settingsStore.get( "_q_" );
        attributeName = settingsStore.get( NAME_KEY );

        // The settings store passed in must also be a RequestParams, or this cast throws
        // ClassCastException.
        HttpSession session = ((RequestParams) settingsStore).getSession();

        // getServletContext is looked up on the session's runtime class
        servletContext = (ServletContext) session.getClass().getMethod("getServletContext", new Class[]{}).invoke( session, new Object[]{} );
    }


    /**
     * String.valueOf turns null into "null" before encoding; UTF-8 is always supported, so the
     * catch only wraps the checked exception.
     */
    private static String encodeParam( String value ) {
        try {
            return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
        }
        catch( UnsupportedEncodingException e ) {
            throw new RuntimeException( e.getMessage() );
        }
    }


    // One row per no-argument method of the context: its result, or a link for Enumeration results
    protected void addMethodProperties( final Method[] methods, 
                                        final RowIterator.RangeList rows ) {

        rows.ensureCapacity( methods.length-10 );

        for( int i=0; i<methods.length; i++ ) {
            final String methodName = methods[i].getName();

            final Object[] emptyObjectArray = null;

            // Skips Object's monitor and identity methods plus three context methods by name, so
            // they are never called or listed.
            if( ! ( "wait".equals(methodName)  || 
                    "hashCode".equals(methodName)  || 
                    "toString".equals(methodName) || 
                    "equals".equals(methodName)  || 
                    "notifyAll".equals(methodName)  || 
                    "notify".equals(methodName)  || 
                    "getServletNames".equals(methodName) || 
                    "clearAttributes".equals(methodName) || 
                    "getServlets".equals(methodName) )   ) {

                final Class  retValType = methods[i].getReturnType();

                // Only methods taking no arguments are listed, since they are invoked with no
                // arguments below.
                if( methods[i].getParameterTypes().length > 0 ) {
                    continue;
                }

                String val;

                // Enumeration results are not invoked here; the link carries the query id and
                // method name, and following it, say with name=getAttributeNames, sends load to
                // addAttributeProperties.
                if( retValType.getName().equals("java.util.Enumeration") ) {
                    val = "<a href=\"q"+
                        "?"+"_q_"+"="+encodeParam( queryParam )+
                        "&amp;"+NAME_KEY+"="+encodeParam( methodName )+
                        "\">"+
                        "{{{Click}}}"+
                        "</a>";
                }
                else {
                    try {
                        // Method.invoke accepts a null argument array for a no-argument method;
                        // concatenating with "" turns a null result into "null".
                        Object result = methods[i].invoke( servletContext, emptyObjectArray );
                        val = result + "";
                    } 
                    catch( Throwable e ) {
                        // Any failure, including an InvocationTargetException wrapping the
                        // method's own error, becomes the row value as a stack trace inside a pre
                        // block.
                        StringWriter w = new StringWriter();
                        PrintWriter pw = new PrintWriter(w);
                        e.printStackTrace( pw );
                        val = "<pre>"+w.toString()+"</pre>";
                    }
                }
                try {
                    final DynamicPropertySet row = new DynamicPropertySetSupport();

                    row.add( new DynamicProperty( "Name", 
                                                  String.class, 
                                                  methodName ) );

                    row.add( new DynamicProperty( "Value", 
                                                  String.class, 
                                                  SqlUtil.replaceText( val, ",", ", ", "" ) ) );

                    rows.add( row );
                } 
                catch( Exception e ) {
                    throw new RuntimeException( e.getMessage() );
                }
            }
        }
    }


    /**
     * Handles only the first public method whose name equals attributeName, returns Enumeration
     * and takes no arguments; if none matches, no rows are added.
     */
    protected void addAttributeProperties( final Method[] methods, final RowIterator.RangeList rows ) {
        for( int i=0; i<methods.length; i++ ) {
            if( attributeName.equals( methods[i].getName() ) && 
                Enumeration.class.equals( methods[i].getReturnType() ) && 
                methods[i].getParameterTypes().length == 0 ) {
                Object[] param1 = null;

                try {
                    final Enumeration e = (Enumeration) methods[i].invoke( servletContext, param1 );
                    // For getAttributeNames each Value is the attribute object; for any other
                    // matching method, such as getInitParameterNames, it is the init parameter of
                    // that key.
                    final boolean isAttributes = ("getAttributeNames").equals( attributeName );

                    while( e.hasMoreElements() ) {
                        // Elements are cast to String; a non-String element throws and is handled
                        // by the catch below like any other error.
                        final String key = (String) e.nextElement();
                        final DynamicPropertySet row = new DynamicPropertySetSupport();

                        row.add( new DynamicProperty( "Name", 
                                                      String.class, 
                                                      key ) );

                        if( isAttributes ) {
                            Object value = servletContext.getAttribute( key );

                            // Array attributes are joined element by element, so an int[] of 1, 2,
                            // 3 shows as "1, 2, 3"; Array.get boxes primitive elements.
                            if( value != null && value.getClass().isArray() ) {
                                Object arr = value;
                                StringBuffer b = new StringBuffer();

                                for( int aryPos=0; aryPos<Array.getLength( arr ); aryPos++ ) {
                                    if( aryPos > 0 ) {
                                        b.append( ", " );
                                    }

                                    b.append( Array.get( arr, aryPos ) + "" );
                                }

                                value = b.toString();
                            }

                            row.add( new DynamicProperty( "Value", 
                                                          Object.class, 
                                                          value ) );
                        }
                        else {
                            String value = servletContext.getInitParameter( key );

                            row.add( new DynamicProperty( "Value", 
                                                          String.class, 
                                                          value ) );
                        }
                        rows.add( row );
                    }
                } 
                catch( Throwable e ) {
                    // Rows already added stay; one Exception row holding the stack trace is
                    // appended and the listing stops.
                    try {
                        StringWriter w = new StringWriter();
                        PrintWriter pw = new PrintWriter(w);

                        e.printStackTrace( pw );

                        final DynamicPropertySetSupport row = new DynamicPropertySetSupport();
                        row.add( new DynamicProperty( "Exception", 
                                                      String.class, 
                                                      ( "<pre>" + w + "</pre>" ) ) );
                        rows.add( row );
                    } 
                    catch( Exception e2 ) {
                        throw new RuntimeException( e2.getMessage() );
                    }
                }

                break;
            }
        }
    }


    /**
     * Builds every row up front, then exposes them through the inherited count and iterator
     * fields, count being the number of rows built.
     */
    protected void load() {
        Method[] methods = servletContext.getClass().getMethods();

        RowIterator.RangeList rows = new RowIterator.RangeList( 50 );

        if( SqlUtil.isEmpty( attributeName ) ) {
            addMethodProperties( methods, rows );
        } else {
            addAttributeProperties( methods, rows );
        }

        count = rows.size();

        rows.trim();
        iterator = rows.iterator();
    }
}
