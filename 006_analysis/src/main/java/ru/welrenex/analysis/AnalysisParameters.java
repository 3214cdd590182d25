/*
 * Holds the settings the analyses share as bound bean properties: each setter stores the value and
 * fires a change event with the old and new value. Collections and the table are given by name and
 * looked up at once, the collections under the root registered as "data" and the table inside the
 * chosen input collection, so the input collection must be set first. getLeftMatrix and
 * getRightMatrix read the chosen columns of the table, applying the threshold and the missing-data
 * code. The nested ColumnsGroup holds one chosen set of columns with its description;
 * CollectionEditor offers the root's collection names as choices.
 */
package ru.welrenex.analysis;

import com.solravio.beans.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;

import ru.welrenex.access.CollectionFactory;
import ru.welrenex.access.DataCollection;
import ru.welrenex.table.TableDataCollection;

/**
 * Parameters common to the analyses: input collection and table, column groups, output name and
 * collection, p-value, threshold, missing data code, FDR and output type. Collections are named
 * by their names in the root collection "data".
 */
public class AnalysisParameters extends Option implements PropertyChangeListener
{
    public static final String DATA = "data";

    private DataCollection inputDataCollection;
    private TableDataCollection table;
    private ColumnsGroup leftColumnsGroup;
    private ColumnsGroup rightColumnsGroup;
    private String outputName = "result";
    private DataCollection outputDataCollection;
    private double pValue = 0.05;
    /**
     * Negative infinity means no value is below the threshold, so by default nothing is raised.
     */
    private double threshold = Double.NEGATIVE_INFINITY;
    private double mdCode = Double.NaN;
    private boolean calculatingFDR;
    /**
     * Starts at 0, which by the rule at its getter selects both directions.
     */
    private int outputType;

    public AnalysisParameters()
    {
        // A null parent makes this the top option; the column groups take this bean as their
        // parent.
        super( null );
    }

    /**
     * Changes of the nested options (column groups) already reach this bean's listeners through
     * the parent chain of Option; subclasses may react to them.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    /** Names of the tables in the collection. */
    public static String[] getAvailableExperiments(DataCollection dc) throws Exception
    {
        List<String> names = new ArrayList<>();
        // Entries that are not tables are left out, so subcollections never appear.
        for( Object name : dc.getNameList() )
            if( dc.get( (String)name ) instanceof TableDataCollection )
                names.add( (String)name );
        return names.toArray( new String[names.size()] );
    }

    private static DataCollection getCollection(String name) throws Exception
    {
        // If getRoot returns null, as CollectionEditor allows for, this throws a
        // NullPointerException.
        return (DataCollection)CollectionFactory.getRoot( DATA ).get( name );
    }

    public DataCollection getInputDataCollection()
    {
        return inputDataCollection;
    }

    public String getInputDataCollectionByName()
    {
        return inputDataCollection == null ? null : inputDataCollection.getName();
    }

    public void setInputDataCollectionByName(String name) throws Exception
    {
        String oldVal = getInputDataCollectionByName();
        inputDataCollection = getCollection( name );
        // The old value is read before the change; the event carries names, not collections, and
        // its new value is the requested name.
        firePropertyChange( "inputDataCollection", oldVal, name );
    }

    public TableDataCollection getTable()
    {
        return table;
    }

    public String getTableByName()
    {
        return table == null ? null : table.getName();
    }

    public void setTableByName(String name) throws Exception
    {
        String oldVal = getTableByName();
        // Fails with a NullPointerException if no input collection is set yet, and with a
        // ClassCastException if the entry is not a table.
        table = (TableDataCollection)inputDataCollection.get( name );
        firePropertyChange( "table", oldVal, name );
    }

    public String getOutputName()
    {
        return outputName;
    }

    public void setOutputName(String outputName)
    {
        String oldVal = this.outputName;
        this.outputName = outputName;
        firePropertyChange( "outputName", oldVal, outputName );
    }

    public DataCollection getOutputDataCollection()
    {
        return outputDataCollection;
    }

    public String getOutputDataCollectionByName()
    {
        return outputDataCollection == null ? null : outputDataCollection.getName();
    }

    public void setOutputDataCollectionByName(String name) throws Exception
    {
        String oldVal = getOutputDataCollectionByName();
        outputDataCollection = getCollection( name );
        firePropertyChange( "outputDataCollection", oldVal, name );
    }

    public ColumnsGroup getLeftColumnsGroup()
    {
        return leftColumnsGroup;
    }

    public void setLeftColumnsGroup(ColumnsGroup group)
    {
        ColumnsGroup oldVal = leftColumnsGroup;
        leftColumnsGroup = group;
        firePropertyChange( "leftColumnsGroup", oldVal, group );
    }

    public ColumnsGroup getRightColumnsGroup()
    {
        return rightColumnsGroup;
    }

    public void setRightColumnsGroup(ColumnsGroup group)
    {
        ColumnsGroup oldVal = rightColumnsGroup;
        rightColumnsGroup = group;
        firePropertyChange( "rightColumnsGroup", oldVal, group );
    }

    public double[][] getLeftMatrix() throws Exception
    {
        // Needs both the table and the left group to be set; the group's names pick the columns in
        // the order given.
        return table.getMatrix( leftColumnsGroup.getNames(), threshold, mdCode );
    }

    public double[][] getRightMatrix() throws Exception
    {
        return table.getMatrix( rightColumnsGroup.getNames(), threshold, mdCode );
    }

    public double getPValue()
    {
        return pValue;
    }

    public void setPValue(double pValue)
    {
        double oldVal = this.pValue;
        this.pValue = pValue;
        // "PValue" matches the name the bean Introspector gives getPValue, because a name with two
        // leading capitals is kept as it is, so listeners keyed by descriptor name receive it.
        firePropertyChange( "PValue", oldVal, pValue );
    }

    /** Values below the threshold are raised to it. */
    public double getThreshold()
    {
        return threshold;
    }

    public void setThreshold(double threshold)
    {
        double oldVal = this.threshold;
        this.threshold = threshold;
        firePropertyChange( "threshold", oldVal, threshold );
    }

    /** The value that marks missing data. */
    public double getMdCode()
    {
        return mdCode;
    }

    public void setMdCode(double mdCode)
    {
        double oldVal = this.mdCode;
        this.mdCode = mdCode;
        firePropertyChange( "mdCode", oldVal, mdCode );
    }

    public boolean isCalculatingFDR()
    {
        return calculatingFDR;
    }

    public void setCalculatingFDR(boolean calculatingFDR)
    {
        boolean oldVal = this.calculatingFDR;
        this.calculatingFDR = calculatingFDR;
        firePropertyChange( "calculatingFDR", oldVal, calculatingFDR );
    }

    /** 1: up-regulated genes only, 2: down-regulated only, else both. */
    public int getOutputType()
    {
        return outputType;
    }

    public void setOutputType(int outputType)
    {
        int oldVal = this.outputType;
        this.outputType = outputType;
        firePropertyChange( "outputType", oldVal, outputType );
    }

    public String getOutputTypeAsString()
    {
        // Gives only the number as text, e.g. 2 becomes "2", not a label.
        return String.valueOf( outputType );
    }

    /**
     * Columns of the table chosen for an analysis; the description lists them (the column names
     * separated by commas).
     */
    public static class ColumnsGroup extends Option
    {
        private String[] names;
        private String description;

        public ColumnsGroup(Option parent, String[] names, String description)
        {
            super( parent );
            // The array is stored as passed, so later changes made by the caller show through
            // here.
            this.names = names;
            this.description = description;
        }

        public String[] getNames()
        {
            return names;
        }

        public String getDescription()
        {
            return description;
        }
    }

    /**
     * Chooses a collection among those of the root collection "data".
     */
    public static class CollectionEditor extends PropertyEditorSupport
    {
        @Override
        public String[] getTags()
        {
            DataCollection data = CollectionFactory.getRoot( DATA );
            // Offers every name in the root, table or not. When no root is registered it returns
            // null, which in PropertyEditorSupport means no fixed list of choices.
            return data == null ? null : (String[])data.getNameList().toArray( new String[0] );
        }
    }
}
