package com.solravio.request.wrap.adapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
  Implement	TestSuite entries listing imported by supplied Jar file
  */
public class TestRegistry {
    //=============== private fields	=================================================
    private	String		jarPath;
    /**
     * Keyed by fully qualified class name. It is created by readJarEntries, empty if the jar
     * has no class entries.
     */
    private	Map	entries;
    // indicates top-level TestSuite entry
    private	List	testClasses;

    //=============== public methods	=================================================

    //---------------------------------------------------------------------------------

    public TestRegistry( String testJarName, String contextName	) throws Exception {
	    // Example: "tests.jar", context "shop" and catalina.home "/opt/tomcat" on a "/" separator
	    // give "/opt/tomcat/webapps/shop/WEB-INF/lib/tests.jar".
	    char	sep	= File.separatorChar;
	    String	relPath = "" + sep;
	    relPath	+= "webapps" + sep;
	    relPath	+= contextName + sep;
	    relPath	+= "WEB-INF" + sep;
	    relPath	+= "lib" + sep;
	    relPath	+= testJarName;

	    String appServerHome = System.getProperty("catalina.home");//NOI18N
	    if (appServerHome != null)
	      this.jarPath = appServerHome + relPath;
	    else
	      this.jarPath = ".." + relPath;//NOI18N

        // Construction scans the jar and loads every listed class, so a missing jar or an
        // unloadable class makes the constructor throw.
        scanJar();
        }

    //---------------------------------------------------------------------------------

    /**	List	base all test classes (test root)
    */
    public List getTestClasses() {
        return listTestClasses( false );
        }

    //---------------------------------------------------------------------------------

    /**	List	top-level test classes, only <tt>AutoTest</tt> classes if <tt>isAutotest</tt>
    */
    public List listTestClasses( boolean isAutotest )	{
        // The full list is built once and cached; the AutoTest list is built on each call.
        List classes = isAutotest ? null : this.testClasses;
        if( classes	== null ) {
            classes = new ArrayList();
            Iterator it	= this.entries.values().iterator();
            while( it.hasNext())	{
                TestClassEntry tEntry =	(TestClassEntry)it.next();
                // Top-level means no other entry's suite named this class as a subsuite.
                if( ! tEntry.hasParent() ) {
                    boolean autotest = tEntry.simpleName.equals( "AutoTest" );
                    if( isAutotest && ! autotest )
                        continue;
                    classes.add( tEntry );
                    }
                }
            if( ! isAutotest )
                this.testClasses = classes;
            }
        return classes;
        }

    //=============== privates	============================================

    //---------------------------------------------------------------------------------

    /**	Scan Jar file	and	create hierarchical structure of test classes
    */
    private void scanJar() throws Exception {
        readJarEntries();
        Iterator it	= this.entries.values().iterator();
        while( it.hasNext()	) {
            TestClassEntry	tEntry = (TestClassEntry)it.next();
            // Class.forName initialises the class, which runs its static initialisers.
            Class testClass = Class.forName( tEntry.className );

            // indicates which class is TestCase
            if( TestCase.class.isAssignableFrom( testClass )	) {
				TestSuite suite	= null;
				try	{
                        Method suiteMethod = testClass.getMethod( "suite",	null );
                        suite =	(TestSuite)suiteMethod.invoke( null, null );
                    }

				catch( NoSuchMethodException ex	) {
			    if(	this.hasTestMethod( testClass )	)
                            	suite =	new TestSuite( testClass	);
				else
			{
				continue;
			}
			}

                	try	{
                    		this.collectTests( tEntry, suite );
			}

                	catch( Exception ex )	{
                    		String className = tEntry.className;
                    		System.out.println( "error: when " +	className +	"\n"	+ ex );
                		}

            	}
			}
		}

    //---------------------------------------------------------------------------------

    /**	Scan TestExemplar (TestSuite) and fill hierarchical names array 
    */
    private void collectTests( TestClassEntry	tEntry,	TestSuite suite	) throws Exception	{
        Enumeration tests =	suite.tests();

        while( tests.hasMoreElements() )	{
            Object obj = tests.nextElement();
            // This is an exact class-name match, so objects of TestSuite subclasses go to the
            // TestCase branch.
            if( obj.getClass().getName().equals("junit.framework.TestSuite"))	{

                TestSuite subSuite = (TestSuite)obj;
                String subSuiteName = subSuite.getName();
                if( subSuiteName ==	null )
                    throw new Exception( "TestElement(" +	"'"	+ tEntry.className + "'"
                      + " ) have noname subsuite" );

                // A subsuite not named by the full class name of an entry in this jar is skipped.
                TestClassEntry entry = (TestClassEntry)this.entries.get( subSuiteName );
                if( entry == null )
                    continue;
                tEntry.addChild( entry );
                entry.setParent( tEntry	);
                }	// end if

            else	{
                TestCase test =	(TestCase)obj;

                tEntry.addChild( test.getName()	);
			}
		}
    }

    //---------------------------------------------------------------------------------

    /**	Scan Jar file	to	read <tt>TestClassEntry</tt>s
    */
    private void readJarEntries()	throws Exception {

        JarFile    jf;
        try	{
            jf = new JarFile(	this.jarPath );
            }
        catch(	ZipException ex	) {
            throw new	Exception( "cannot to create JarFile for path("
              + "'" +	this.jarPath + "'" +
              ")", ex );
            }
        Enumeration entries	= jf.entries();

        // The map is created even when the jar has no entries.
        this.entries = new HashMap();

        try {
        while( entries.hasMoreElements() ) {
            JarEntry e = (JarEntry)entries.nextElement();
            String name	= e.getName();

            // explore only class entries
            if( !e.isDirectory() && isClassFile( name ) ) {
                String baseName = fileBaseName( name );
                String endName = "Base";//NOI18N
                // ignore classes ending to "Base" and	sub	classes	(ex.superClass$0)
                if( baseName.endsWith( endName ) ||
                  baseName.indexOf( (int)'$' ) !=	-1 )
                    continue;

                String className =	toClassName( name );
                TestClassEntry tEntry =	new TestClassEntry( className, baseName );
                this.entries.put( className, tEntry	);
                }
            }
        }
        finally {
            jf.close();
            }
    }

    //---------------------------------------------------------------------------------

    /**	Indicate if entry name	is class entry
     * 	@return <tt>true</tt> if file	is class
    */
    private boolean isClassFile( String name ) {
        boolean	result;
        String className = name;
        String ext	= ".class";
        int beginExt = className.indexOf( ext );
        if( beginExt ==	-1 ) {
            result = false;
            }

        else {
            // The text from the first ".class" must be exactly ".class".
            String extName =	className.substring( beginExt );
            result = extName.equals( ext );
            }

        return result;
        }

    //---------------------------------------------------------------------------------

    /**	Obtain <tt>baseName</tt> from name
     * 	Example: com/foo/Bar.class	will	be Bar
	*/
    private String fileBaseName(	String name	) {
        String[] splitNames	= name.split( "/" );//NOI18N
        String baseName	= splitNames[splitNames.length - 1 ];

        return baseName.substring( 0, baseName.indexOf( (int)'.' ) );
        }

    //---------------------------------------------------------------------------------

    /**	Convert class	<tt>name</tt> to	string <tt>className</tt>
	*/
    private String toClassName( String name	) {
        name = name.replace( '/', '.' );

        int	extIdx = name.indexOf( ".class"	);//NOI18N
        return name.substring( 0, extIdx );
        }

    //---------------------------------------------------------------------------------

    /**	Indicate class using method <tt>test</tt>
    */
    private	boolean	hasTestMethod( Class cls ) {
        Method[] methods =	cls.getMethods();
        for( int indMeth =	0; indMeth	< methods.length; indMeth++ ) {
            Method method	= methods[indMeth];

            Class[] params =	method.getParameterTypes();
            String name =	method.getName();

            // Only public methods count, inherited ones included.
            if( params.length	== 0 && name.indexOf("test") == 0 ) {
                return true;
		}
        }
        return false;
	}

}	//	end class	TestRegistry

//----------------------------------	end	TestRegistry.java------------------------
