/*
 * Lists the JUnit tests packaged in a web application's tests.jar as rows for a lazily loaded
 * query result, and records each test in the tests table under the current user. Construction
 * works out the jar path from the application name. The first hasNext call runs load, which scans
 * the jar for class entries, clears the user's old rows, and then turns each TestCase class's
 * suite into one row and one INSERT per test. Rows are numbered from zero across all classes in
 * jar order, and that number ties each row's checkbox to the stored testID.
 */
package com.solravio.request.wrap.adapter;

import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.query.LazyRowIterator;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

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

import javax.servlet.ServletContext;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public
class
TestsIterator	extends	LazyRowIterator	{
  private static	LoggingHandle		logHandle			= Logger.getHandle("com.solravio.enterprise.query.testframework.TestsIterator");//NOI18N
  private					List			rows				= null;
  /**
   * Maps short class name to full name; findTestClassNames fills it and load reads it. When two
   * classes share a short name, only the last full name stays here.
   */
  private					Map			classNames			= new HashMap();
  private					String			jarPath;
  private					Iterator		rowIterator;

  //-----------------------------------------------------------------------------

  public
  TestsIterator( UserContext userContext, SettingsStore properties, DatabaseSession database, long start, long end )	{
    // resolveJarPath reads the inherited database and properties fields, so it runs only after the
    // superclass is built.
    super( userContext, properties, database, start, end );

    resolveJarPath();
    }

  //-----------------------------------------------------------------------------

  private void resolveJarPath() {
    String appName = null;
    try {
      TestRegistry testRegistry;
      // Building the registry opens and scans a jar under the fixed context "it2me". Any exception
      // it throws lands in the catch below and leaves appName null, so the request's context path
      // is used instead.
      testRegistry = new TestRegistry( "tests.jar", "it2me" );
      testRegistry.getTestClasses();

      // The application name is lower-cased before it goes into the path; for example "Shop" gives
      // .../webapps/shop/...
      appName = SqlUtil.getAppInfo( (ServletContext)null, this.database, null ).getAppName().toLowerCase();
      }
    catch( Exception ex ) {
      Logger.error( logHandle, "Error getting app info", ex );
      }

    // This fallback casts properties to RequestParams, so any other SettingsStore type fails here
    // with ClassCastException.
    if( appName == null )
      appName = ((RequestParams)properties).getRequest().getContextPath();

    // Example: with catalina.home "/opt/tc" and app "shop" the jar is
    // "/opt/tc/webapps/shop/WEB-INF/lib/tests.jar". Without the property it is
    // "../webapps/shop/WEB-INF/lib/tests.jar", relative to the working directory.
    String pathSuffix =	"/webapps/" + appName + "/WEB-INF/lib/tests.jar";//NOI18N
    String appServerHome = System.getProperty( "catalina.home" );//NOI18N

    if( appServerHome != null )
      jarPath =	appServerHome + pathSuffix;
    else
      jarPath =	".." + pathSuffix;//NOI18N
    }

  //-----------------------------------------------------------------------------

  protected void	load() {
    try	{
      // rows is set first so that hasNext never calls load again, even when loading fails part way
      // through.
      rows = new ArrayList();
      // The jar is read before deleteTestRows runs, so when the jar cannot be opened the user's
      // earlier rows stay in the table.
      List testClassNames =	findTestClassNames();
      Iterator it =	testClassNames.iterator();
      int testIdx = 0;

      deleteTestRows();

      while( it.hasNext() ) {

        String shortName =	(String)it.next();
        // A short name that appears twice in the list resolves both times to the same last-stored
        // class, so that class's tests are listed twice.
        Class origCls =	Class.forName( ((String)classNames.get( shortName )) );

        if( isTestCase( origCls ) ) {

          TestSuite suite = null;
          try	{
            // A public static suite() is called reflectively with no arguments. Its result must be
            // a TestSuite, or the cast fails and load stops with the rows built so far.
            Method suiteMethod = origCls.getMethod( "suite", null );
            suite =	(TestSuite)suiteMethod.invoke( null, null );
            }

          catch( NoSuchMethodException ex ) {
            // if haven't suite() method, then create new TestSuite on origCls
            if( hasTestMethod( origCls ) )
              suite =	new TestSuite( origCls );
            else
              continue;
            }


          // testIdx carries over between classes: a first class with three tests uses 0, 1 and 2,
          // and the next class starts at 3.
          testIdx	= addSuiteTests( origCls, suite, testIdx );
          }
        }

      }	// end try
    catch( Throwable ex ) {
      // Any failure, such as ClassNotFoundException or a database error, ends loading here, and
      // rows keeps whatever was already built.
      Logger.error( logHandle, "can't initialize", ex );
      }
    // Set even after a failure, so hasNext then reports only the rows already built.
    rowIterator =	rows.iterator();
    }	// end load

  //-----------------------------------------------------------------------------

  private int
  addSuiteTests( Class origCls, TestSuite suite, int testIdx )	{
    Enumeration tests =	suite.tests();
    while( tests.hasMoreElements() )
      try	{
        Object obj = tests.nextElement();
        // A nested TestSuite fails this cast; the catch logs it and the index does not advance, so
        // the numbering has no gaps.
        TestCase test =	(TestCase)obj;
        rows.add( createRow( testIdx, origCls.getName(), test.getName() ) );
        recordTest( origCls.getName(), test.getName(), testIdx );
        testIdx++;
        }	// try	{
      catch( Exception ex ) {
        Logger.error( logHandle, "can't get TestCase", ex );
        }	// end catch
    return testIdx;
    }

  //-----------------------------------------------------------------------------

  private	boolean	hasTestMethod( Class cls ) {
    Method[] methods =	cls.getMethods();
    for( int indMeth =	0; indMeth	< methods.length; indMeth++ ) {
      Method method	= methods[ indMeth ];

      Class[] params =	method.getParameterTypes();
      String name =	method.getName();

      // Matches any public no-argument method, including inherited ones, whose name starts with
      // "test".
      if( params.length	== 0 && name.indexOf("test") == 0 )
	return true;
      }
    return false;
    }

  //-----------------------------------------------------------------------------

  private List	findTestClassNames() throws Exception {

    List classNames = new ArrayList();

    JarFile    jf;
    try	{
      jf = new JarFile(	jarPath	);
      }
    catch(	ZipException ex	) {
      throw new	Exception( "cannot to create JarFile for path(" + "'" +	jarPath	+ "'" +	")", ex	);
      }
    try	{
    Enumeration entries	= jf.entries();

    while( entries.hasMoreElements() ) {
      JarEntry e = (JarEntry)entries.nextElement();
      String name = e.getName();
      // AutoTest classes are left out by short name, whatever their package; inner classes such as
      // Foo$1 are kept.
      if( !e.isDirectory() && isClassFile( name ) && ! fileBaseName( name ).equals( "AutoTest" ) )	{

	String shortName = fileBaseName( name );
	String fullName	= toClassName( name );

	classNames.add( shortName );
	this.classNames.put( shortName,	fullName );
	}
      }
      }
    finally	{
      jf.close();
      }
    return classNames;
    }

  //-----------------------------------------------------------------------------

  private boolean isClassFile( String name ) {
    boolean	result;
    String className = name;
    String ext	= ".class";
    // A name counts only when its first ".class" is also its end: "com/foo/Bar.class" passes and
    // "Bar.class.bak" does not.
    int beginExt = className.indexOf( ext );
    if( beginExt ==	-1 ) {
      result = false;
      }

    else {
      String extName =	className.substring( beginExt );
      result = extName.equals( ext );
      }

    return result;
    }

  //-----------------------------------------------------------------------------

  private boolean isTestCase( final Class origCls )	{
    return TestCase.class.isAssignableFrom( origCls );
    }

  //-----------------------------------------------------------------------------

  private String fileBaseName( String name ) {
    String[] splitNames	= name.split( "/" );
    String baseName	= splitNames[ splitNames.length	- 1 ];
    // Takes the last path segment up to its first dot: "com/foo/Bar.class" gives "Bar" and
    // "Bar$1.class" gives "Bar$1".
    return baseName.substring( 0, baseName.indexOf( (int)'.') );
    }

  //-----------------------------------------------------------------------------

  private String
  toClassName( String name )	{
    name = name.replace( '/',	'.' );
    int	extIdx = name.indexOf( ".class" );
    // Example: "com/foo/Bar.class" becomes "com.foo.Bar".
    return name.substring( 0, extIdx );
    }


  //-----------------------------------------------------------------------------

  private void deleteTestRows() throws Exception {
    // Clears only the current user's rows, so numbering can restart at 0 without meeting testIDs
    // stored by an earlier load.
    String sqlDel =	"DELETE FROM tests WHERE user_name = '" + escapeSql( bean.getUserName() ) + "'";

    database.executeUpdate( sqlDel );
    }

  //-----------------------------------------------------------------------------

  private void recordTest( String className, String testName, int idx )	throws Exception{
    String sql = "INSERT INTO tests( user_name, testID, className, testName ) VALUES( '";

    // testID is written as a quoted string of the row index, the same number carried by the row's
    // checkbox id and name.
    sql	= sql +	escapeSql( bean.getUserName() ) + "', '" + idx + "', '" + escapeSql( className ) + "', '"	+ escapeSql( testName ) + "' )";

    database.executeInsert( sql );
    }

  //-----------------------------------------------------------------------------

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSql( Object value ) {
    // String.valueOf turns null into "null", and "O'Brien" becomes "O''Brien".
    return String.valueOf( value ).replace( "'", "''" );
    }

  //-----------------------------------------------------------------------------

  private DynamicPropertySet createRow( int idx, String className, String testName ) throws Exception {

    DynamicPropertySet	result		= new	DynamicPropertySetSupport();
    DynamicProperty		idProperty;
    DynamicProperty		classNameProperty;
    DynamicProperty		methodNameProperty;

    // For index 3 this gives id "rCheck3" and name "_rec_3", both carrying the same index that is
    // stored as testID.
    String checkboxHtml = "<input class=\"recordCheckbox\" " +
      "id=\"rCheck"	+ idx +	"\" " +
      "type=\"checkbox\" " +
      "name=\"_rec_" + idx + "\" " +
      "value=\"0\" " +
      "onClick=\"recordClick(this.form);\"/>";

    idProperty = new DynamicProperty( "id", String.class, checkboxHtml );

    classNameProperty = new DynamicProperty( "Class name",	String.class, className	);

    methodNameProperty = new DynamicProperty( "Method name", String.class, testName );

    result.add( idProperty );
    result.add( classNameProperty );
    result.add( methodNameProperty );
    return result;
    }

  //-----------------------------------------------------------------------------

  public Object	next() {
    // Returns the DynamicPropertySet rows built by createRow, in the order load added them.
    return rowIterator.next();
    }

  //-----------------------------------------------------------------------------

  public boolean hasNext() {
    // Callers must call hasNext() before next(), because rowIterator exists only after load().
    if( rows == null )
      load();
    return rowIterator.hasNext();
    }

}	// end class TestsIterator
