/*
 * Computes column-wise statistics for the selected columns of a table: a Pearson correlation for
 * every ordered pair of columns, plus each column's mean and variance. Parameters arrive through
 * setParameters or the inspector pane, which edits the same bean in place. getAnalyzedData reads
 * the left-column matrix from that bean and hands it to calculate, which builds the output table.
 * generateJavaScript separately renders the same request as a script that loads the table, calls
 * microarray.simple and saves the result.
 */
package ru.welrenex.analysis;

import Jama.Matrix;

import com.solravio.swing.PropertyInspector;

import javax.swing.JComponent;

import ru.welrenex.access.DataCollection;
import ru.welrenex.table.TableDataCollection;

/**
 * Calculates elementary statistics - mean, variance and 
 * correlations between each pair of selected columns.
 * Statistics are calculated column-wise.
 */
public class SimpleStatisticsAnalysis extends MicroarrayAnalysis
{
    /**
     * Current parameter bean: setParameters replaces it, the inspector from getParametersPane
     * edits it, and getAnalyzedData and calculate read it.
     */
    private SimpleStatisticsAnalysisParameters parameters = new SimpleStatisticsAnalysisParameters();
    private PropertyInspector propertyInspector;

    public SimpleStatisticsAnalysis(DataCollection origin, String name) throws Exception
    {
        super(origin, name);
    }

    @Override
    public void setParameters(Object params) throws IllegalArgumentException
    {
        SimpleStatisticsAnalysisParameters newParameters;
        try
        {
            // A bean of another type fails this cast and is reported as IllegalArgumentException
            // instead of ClassCastException.
            newParameters = (SimpleStatisticsAnalysisParameters)params;
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException("Wrong parameters");
        }

        // Only the left column group is checked, and the previous bean is kept when it is missing.
        if(newParameters.getLeftColumnsGroup() == null)
            throw new IllegalArgumentException("Left columns are not set");
        parameters = newParameters;
     }
 
    @Override
    public Object getParameters()
    {
        return parameters;
    }

    /**
     * Each call creates a new inspector and registers it as a listener in place of the previous
     * one, so later changes to the bean are shown in it.
     */
    @Override
    public JComponent getParametersPane()
    {
        if( propertyInspector != null )
            parameters.removePropertyChangeListener(propertyInspector);
        propertyInspector = new PropertyInspector();
        parameters.addPropertyChangeListener(propertyInspector);
        propertyInspector.explore(parameters);
        return propertyInspector;
    }

    @Override
    public String generateJavaScript(Object params)
    {
        // The script is built from the argument, not from the field, so it can describe parameters
        // that were never applied.
        SimpleStatisticsAnalysisParameters parameters = (SimpleStatisticsAnalysisParameters)params;

        StringBuffer getTableScript = new StringBuffer("");
        
        String table = "";
        String leftColumns = "";
        
        // Without a table, the load line is left out and both the table argument and the columns
        // argument stay empty strings.
        if(parameters.getTable() != null)
        {
            getTableScript = new StringBuffer("var table = data.get('data/");
            getTableScript.append(parameters.getInputDataCollectionByName());
            getTableScript.append( "/" );
            getTableScript.append(parameters.getTableByName());
            getTableScript.append("');\n");
            
            table = "table";
            
            if( parameters.getLeftColumnsGroup() != null )
                leftColumns = parameters.getLeftColumnsGroup().getDescription();
        }
        
        // The save path ends with the output collection name and a slash, for example
        // data.save(result,'data/out/'); for collection out.
        StringBuffer putTableScript = new StringBuffer("data.save(result,'data/");
        putTableScript.append(parameters.getOutputDataCollectionByName());
        putTableScript.append( "/" );
        putTableScript.append("');");

        // With collection in, table T, output name R and column description D, the script is var
        // table = data.get('data/in/T'); followed by var result =
        // microarray.simple(table,'R','D');.
        StringBuffer analysisJavaScript = new StringBuffer("var result = microarray.simple(");
        analysisJavaScript.append(table); analysisJavaScript.append(",");
        analysisJavaScript.append( "'" );
        analysisJavaScript.append( parameters.getOutputName());
        analysisJavaScript.append( "'" );
        analysisJavaScript.append(",");
        analysisJavaScript.append( "'" );
        analysisJavaScript.append( leftColumns );
        analysisJavaScript.append( "'" );
        analysisJavaScript.append(");\n");
        
        return getTableScript.append(analysisJavaScript).append(putTableScript).toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Implementation
    //

    @Override
    protected TableDataCollection getAnalyzedData() throws Exception
    {
        double[][] matrix;        
        try
        {
            matrix = parameters.getLeftMatrix();
        }
        catch( Exception e )
        {
            // Any failure while reading the matrix is rethrown with a fixed message, and the
            // original cause is dropped.
            throw new Exception("Problems during getting data from TableDataCollection");
        }
        
        return calculate( matrix );
    }

    TableDataCollection calculate(double[][] matrix)
        throws Exception
    {
        TableDataCollection tdc = new TableDataCollection(
                parameters.getOutputDataCollection(),
                parameters.getOutputName());
        
        // n is the row count and m the number of selected columns; the matrix needs at least one
        // row, or matrix[0] throws.
        int n = matrix.length;
        int m = matrix[0].length;
        Matrix matr = new Matrix(matrix);

        // Output columns reuse the names and types of the selected source columns, in group order.
        for( String columnName: parameters.getLeftColumnsGroup().getNames() )
            tdc.addColumn( columnName, parameters.getTable().getColumnInfo( columnName ).getType() );
        
        Object[][] correlations = new Object[m][m];
        Object[] mean = new Object[m];
        Object[] variance = new Object[m];
        
        for( int i = 0; i < m; i++ )
        {
            // Extracts column i as an n-element array; the inner loop extracts every column j
            // again for each i, so all m*m pairs, including i = j, are computed.
            double[] column1 = matr.getMatrix( 0, n-1, i, i ).getRowPackedCopy();
            
            for( int j = 0; j < m; j++ )
            {
                double[] column2 = matr.getMatrix( 0, n-1, j, j ).getRowPackedCopy();
                correlations[i][j] = Stat.pirsonCorrelation( column1, column2 );
            }
            
            mean[i] = Stat.mean( column1 );
            variance[i] = Stat.variance( column1, false );
            // Row i is labelled with the name of the i-th output column and holds its
            // correlations, which gives a square table; with columns A, B and C the rows are A, B
            // and C.
            tdc.addRow( tdc.getColumnInfo( i ).getName(), correlations[i] );
        }
        
        // Mean and Variance follow the correlation rows, so three columns give five rows in total.
        tdc.addRow( "Mean", mean );
        tdc.addRow( "Variance", variance );
        
        return tdc;
    }
}
