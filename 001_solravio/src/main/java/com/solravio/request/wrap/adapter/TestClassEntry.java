package com.solravio.request.wrap.adapter;

import java.util.ArrayList;
import java.util.List;

/**
  Entry	in TestSuite included in Jar
 */
 
public class TestClassEntry {

    //================ fields		=========================================================
    /** Some TestClass may have not (is from superClassSuite)	*/	
    private TestClassEntry	tEntryParent	= null;
    /**
     * Fully qualified, as in "com.foo.BarTest", with simpleName "BarTest".
     */
    public	final	String		className;
    public	final	String		simpleName;
    /**
     * Holds String test names and TestClassEntry subsuites in suite order.
     */
    private	List				children		= new	ArrayList();
    //================ methods		=========================================================

    public TestClassEntry( final String className, final String simpleName ) {
	this.className	= className;
	this.simpleName	= simpleName;
    }

    //-----------------------------------------------------------------------------------

    /** Entry is	children bay current	entry
     */
    public boolean hasParent()	{
	return this.tEntryParent !=	null;
    }

    //-----------------------------------------------------------------------------------

    /** Add	<tt>String</tt> or	<tt>TestClassEntry</tt>
     */
    public void	addChild( Object child	)	{
	this.children.add( child );
    }

    //-----------------------------------------------------------------------------------

    /** Set	class is from super(structural delegated) entry
     */
    public void	setParent( TestClassEntry	tEntry )	{
	// Called when another entry's suite lists this one as a subsuite. hasParent() then excludes it
	// from top-level lists.
	this.tEntryParent =	tEntry;
    }

    //-----------------------------------------------------------------------------------

    /** @return list of <tt>String</tt> and	<tt>TestClassEntry</tt> 
     */
    public List	getChildren()	{
	// Returns the live list, not a copy.
	return children;
    }

}//------------------------------------------	End of TestClassEntry.java ------------------
