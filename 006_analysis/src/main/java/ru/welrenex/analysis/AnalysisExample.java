/*
 * Sets up the root collection data with three small tables, then for each of three analyses builds
 * the parameters, runs it and prints the result and the parameter sheet. makeData must run first,
 * because the parameter setters look collections up by name under the registered root. print lays
 * a table out by its keys and column names. printSheet reads each bean property and shows it
 * through its property editor when one is declared.
 */
package ru.welrenex.analysis;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;

import javax.swing.JComponent;

import ru.welrenex.access.CollectionFactory;
import ru.welrenex.access.VectorDataCollection;
import ru.welrenex.table.TableColumn;
import ru.welrenex.table.TableDataCollection;

/**
 * Does the workbench's part for the analyses: makes the collection "data/experiments" with small
 * tables, runs simple statistics, the Student test and the shifted regression on them (as the
 * parameter sheet would set them), prints the result tables, and builds each parameter sheet and
 * prints its rows.
 */
public class AnalysisExample
{
    /** Columns A1..A3 (group A) and B1..B3 (group B) of five genes. */
    static final double[][] EXPRESSION = {
        {10, 11, 12, 1, 2, 3},
        {1, 2, 3, 10, 11, 12},
        {5, 6, 7, 5, 7, 6},
        {3, 5, 4, 4, 6, 5},
        {2, 4, 9, 1, 2, 3}};
    /**
     * The groups split the six expression columns in half. In g1 and g2 every A value is nine away
     * from the matching B value (10..12 against 1..3, and the reverse). g3 has equal means (6 and
     * 6), so the test output holds both clear and unclear cases.
     */
    static final String[] GROUP_A = {"A1", "A2", "A3"}, GROUP_B = {"B1", "B2", "B3"};

    /** Time courses at the time points 0..5: genes and regulators. */
    static final double[][] GENES = {
        {1, 3, 5, 9, 15, 23},
        {8, 7, 7, 6, 5, 5}};
    /**
     * Regulator x1 rises by one per hour while gene y1 grows faster (steps 2, 2, 4, 6, 8); x2
     * falls from 5 to 1 while y2 falls from 8 to 5.
     */
    static final double[][] REGULATORS = {
        {0, 1, 2, 3, 4, 5},
        {5, 5, 4, 2, 1, 1}};
    /**
     * HOURS names the columns of both time-course tables; TIME_POINTS gives each of those columns
     * its time, in the same order.
     */
    static final String[] HOURS = {"h0", "h1", "h2", "h3", "h4", "h5"};
    static final double[] TIME_POINTS = {0, 1, 2, 3, 4, 5};

    public static void main(String[] args) throws Exception
    {
        makeData();

        SimpleStatisticsAnalysis simple = new SimpleStatisticsAnalysis( null, "simple" );
        print( run( simple, simpleParameters( GROUP_A ) ) );
        printSheet( simple );

        StudentAnalysis student = new StudentAnalysis( null, "student" );
        print( run( student, studentParameters( GROUP_A, GROUP_B, true ) ) );
        printSheet( student );

        ShiftedRegressionAnalysis shifted = new ShiftedRegressionAnalysis( null, "shifted" );
        ShiftedRegressionAnalysisParameters parameters = shiftedParameters( -1, true );
        // a spline within 0.1 of the time courses keeps their slopes, so the model can follow the gene
        parameters.setSmoothingType( new ShiftedRegressionAnalysisParameters.SplineType( parameters, 0.1 ) );
        print( run( shifted, parameters ) );
        printSheet( shifted );
    }

    /**
     * Registers the root "data" with the collections "experiments" (tables "expression", "timecourse"
     * and "regulators") and "results".
     */
    public static VectorDataCollection makeData()
    {
        // The parameter setters resolve collections under AnalysisParameters.DATA, so the root
        // must carry exactly that name.
        VectorDataCollection data = new VectorDataCollection( AnalysisParameters.DATA, null, null );
        VectorDataCollection experiments = new VectorDataCollection( "experiments", data, null );
        String[] expressionColumns = {"A1", "A2", "A3", "B1", "B2", "B3"};
        experiments.put( table( experiments, "expression", "g", expressionColumns, EXPRESSION ) );
        experiments.put( table( experiments, "timecourse", "y", HOURS, GENES ) );
        experiments.put( table( experiments, "regulators", "x", HOURS, REGULATORS ) );
        data.put( experiments );
        data.put( new VectorDataCollection( "results", data, null ) );
        // Without this registration the ByName setters used in setCommon cannot find the root.
        CollectionFactory.registerRoot( data );
        return data;
    }

    static TableDataCollection table(VectorDataCollection origin, String name, String keyPrefix, String[] columns, double[][] values)
    {
        // Every column is Float. Rows are keyed keyPrefix plus a 1-based index, so the expression
        // rows are g1..g5, the time courses y1, y2 and the regulators x1, x2.
        TableDataCollection table = new TableDataCollection( origin, name );
        for( String column : columns )
            table.addColumn( column, TableColumn.DataType.Float );
        for( int i = 0; i < values.length; i++ )
        {
            Object[] row = new Object[values[i].length];
            // Each double is boxed to a Double, because a row holds objects.
            for( int j = 0; j < row.length; j++ )
                row[j] = values[i][j];
            table.addRow( keyPrefix + ( i + 1 ), row );
        }
        return table;
    }

    /**
     * The order matters: the table is looked up inside the input collection, so setting the table
     * before the input collection would fail on a null collection.
     */
    static void setCommon(AnalysisParameters parameters, String table, String outputName) throws Exception
    {
        parameters.setInputDataCollectionByName( "experiments" );
        parameters.setTableByName( table );
        parameters.setOutputName( outputName );
        parameters.setOutputDataCollectionByName( "results" );
    }

    public static SimpleStatisticsAnalysisParameters simpleParameters(String[] columns) throws Exception
    {
        SimpleStatisticsAnalysisParameters parameters = new SimpleStatisticsAnalysisParameters();
        setCommon( parameters, "expression", "statistics" );
        // The description is the names joined by commas, e.g. "A1,A2,A3", the same form
        // AddSampleGroupDialog.getMessage gives for that choice.
        parameters.setLeftColumnsGroup( new AnalysisParameters.ColumnsGroup( parameters, columns, String.join( ",", columns ) ) );
        return parameters;
    }

    public static StudentAnalysisParameters studentParameters(String[] left, String[] right, boolean fdr) throws Exception
    {
        StudentAnalysisParameters parameters = new StudentAnalysisParameters();
        setCommon( parameters, "expression", "student" );
        parameters.setLeftColumnsGroup( new AnalysisParameters.ColumnsGroup( parameters, left, String.join( ",", left ) ) );
        parameters.setRightColumnsGroup( new AnalysisParameters.ColumnsGroup( parameters, right, String.join( ",", right ) ) );
        parameters.setCalculatingFDR( fdr );
        return parameters;
    }

    public static ShiftedRegressionAnalysisParameters shiftedParameters(double shift, boolean fdr) throws Exception
    {
        ShiftedRegressionAnalysisParameters parameters = new ShiftedRegressionAnalysisParameters();
        setCommon( parameters, "timecourse", "regression" );
        parameters.setRegulatorTableName( "regulators" );
        // This analysis takes one time-point group instead of left and right groups, pairing each
        // hour column with its time.
        parameters.setColumnsGroup( new ColumnsWithTimePoints( parameters, HOURS, TIME_POINTS ) );
        parameters.setShift( shift );
        parameters.setCalculatingFDR( fdr );
        return parameters;
    }

    /** What the workbench does on "Run": set the parameters (they are checked) and analyse. */
    public static TableDataCollection run(MicroarrayAnalysis analysis, AnalysisParameters parameters) throws Exception
    {
        analysis.setParameters( parameters );
        return analysis.analyze();
    }

    static void print(TableDataCollection table)
    {
        System.out.println( "Table " + table.getName() + ( table.getDescription() == null ? "" : " (" + table.getDescription().trim() + ")" ) );
        // The key column is padded to 10 characters and each value column is right-aligned in 12.
        StringBuilder line = new StringBuilder( String.format( "%-10s", "" ) );
        for( int j = 0; j < table.getColumnCount(); j++ )
            line.append( String.format( "%12s", table.getColumnInfo( j ).getName() ) );
        System.out.println( line );
        for( String key : table.getKeys() )
        {
            line = new StringBuilder( String.format( "%-10s", key ) );
            for( Object value : ( (TableDataCollection.Row)table.get( key ) ).getValues() )
                line.append( value instanceof Double ? String.format( "%12.4g", value ) : String.format( "%12s", value ) );
            System.out.println( line );
        }
        System.out.println();
    }

    static void printSheet(MicroarrayAnalysis analysis) throws Exception
    {
        // The pane is used here only for its class name.
        JComponent pane = analysis.getParametersPane();
        Object bean = analysis.getParameters();
        BeanInfo info = Introspector.getBeanInfo( bean.getClass() );
        System.out.println( "Parameter sheet (" + pane.getClass().getSimpleName() + "): " + info.getBeanDescriptor().getDisplayName() );
        for( PropertyDescriptor pd : info.getPropertyDescriptors() )
        {
            // Skips properties without a getter and the class property every bean has.
            if( pd.getReadMethod() == null || pd.getName().equals( "class" ) )
                continue;
            Object value = pd.getReadMethod().invoke( bean );
            // The editor is made by its no-argument constructor. A property without an editor
            // prints through String.valueOf, so null shows as "null".
            PropertyEditor editor = pd.getPropertyEditorClass() == null ? null : (PropertyEditor)pd.getPropertyEditorClass().getDeclaredConstructor().newInstance();
            String text = String.valueOf( value );
            if( editor != null )
            {
                editor.setValue( value );
                text = editor.getAsText();
            }
            System.out.println( String.format( "  %-22s = %s", pd.getDisplayName(), text ) );
        }
        System.out.println();
    }
}
