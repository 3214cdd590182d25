/*
 * Runs a two-sample Student t-test on each row, comparing a left and a right group of columns, and
 * keeps rows whose p-value meets the cutoff. getAnalyzedData computes the result once on the real
 * data. When FDR is requested, it runs calculate again on 50 shuffled copies and counts hits in
 * inherited counters to estimate false discovery rates. calculate scores each kept row as
 * -log10(p), signed by the direction of the statistic. generateJavaScript renders the same request
 * as a microarray.student script call.
 */
package ru.welrenex.analysis;

import Jama.Matrix;

import com.solravio.swing.PropertyInspector;

import javax.swing.JComponent;

import ru.welrenex.access.DataCollection;
import ru.welrenex.table.TableColumn;
import ru.welrenex.table.TableDataCollection;

/**
 * Student-test for identification of differentially expressed genes
 */
public class StudentAnalysis extends MicroarrayAnalysis
{
    private StudentAnalysisParameters parameters = new StudentAnalysisParameters();
    private PropertyInspector propertyInspector;
    
    public StudentAnalysis(DataCollection origin, String name) throws Exception
    {
        super(origin, name);
    }

    @Override
    public void setParameters(Object params) throws IllegalArgumentException
    {
        // The type is checked before the cast, and the table and both column groups must be
        // present.
        if( !(params instanceof StudentAnalysisParameters))
            throw new IllegalArgumentException("Wrong parameters");
        StudentAnalysisParameters newParameters = (StudentAnalysisParameters)params;
        if(newParameters.getTable() == null)
            throw new IllegalArgumentException("Table Data Collection not found");
        if(newParameters.getLeftColumnsGroup() == null)
            throw new IllegalArgumentException("Left columns are not set");
        if(newParameters.getRightColumnsGroup() == null)
            throw new IllegalArgumentException("Right columns are not set");
        // Each group needs at least three columns, so groups with two columns are rejected.
        if(newParameters.getLeftColumnsGroup().getNames().length < 3
                || newParameters.getRightColumnsGroup().getNames().length < 3)
            throw new IllegalArgumentException(
                "columns groups should have more then two columns");
        parameters = newParameters;
    }

    @Override
    public Object getParameters()
    {
        return parameters;
    }

    @Override
    public JComponent getParametersPane()
    {
        if(propertyInspector != null)
            parameters.removePropertyChangeListener(propertyInspector);
        propertyInspector = new PropertyInspector();
        parameters.addPropertyChangeListener(propertyInspector);
        propertyInspector.explore(parameters);
        return propertyInspector;
    }

    @Override
    public String generateJavaScript(Object params)
    {
        StudentAnalysisParameters parameters = (StudentAnalysisParameters)params;

        StringBuffer getTableScript = new StringBuffer("");
        
        String table = "";
        String leftColumns = "";
        String rightColumns = "";
        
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

            if( parameters.getRightColumnsGroup() != null )
                rightColumns = parameters.getRightColumnsGroup().getDescription();
        }
        
        StringBuffer putTableScript = new StringBuffer("data.save(result,'data/");
        putTableScript.append(parameters.getOutputDataCollectionByName());
        putTableScript.append( "/" );
        putTableScript.append("');");

        // Arguments are the table, output name, output type, left and right column descriptions,
        // p-value, threshold and FDR flag; only the name and the descriptions are quoted.
        StringBuffer analysisJavaScript = new StringBuffer("var result = microarray.student(");
        analysisJavaScript.append(table); analysisJavaScript.append(",");
        analysisJavaScript.append( "'" );
        analysisJavaScript.append( parameters.getOutputName());
        analysisJavaScript.append( "'" );
        analysisJavaScript.append(","); analysisJavaScript.append(parameters.getOutputTypeAsString());
        analysisJavaScript.append(",");
        analysisJavaScript.append( "'" );
        analysisJavaScript.append( leftColumns );
        analysisJavaScript.append( "'" );
        analysisJavaScript.append(",");
        analysisJavaScript.append( "'" );
        analysisJavaScript.append( rightColumns );
        analysisJavaScript.append( "'" );       
        analysisJavaScript.append(","); analysisJavaScript.append(parameters.getPValue());
        analysisJavaScript.append(","); analysisJavaScript.append(parameters.getThreshold());
        analysisJavaScript.append(","); analysisJavaScript.append(parameters.isCalculatingFDR());

        analysisJavaScript.append(");\n");
        
        return getTableScript.append(analysisJavaScript).append(putTableScript).toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Implementation
    //

    @Override
    protected TableDataCollection getAnalyzedData() throws Exception
    {
        double[][] matrix1, matrix2;
        int n, m1, m;
        try
        {
            matrix1 = parameters.getLeftMatrix();
            matrix2 = parameters.getRightMatrix();
            // n is the row count of the left matrix, m1 its column count and m the combined column
            // count of both groups.
            n = matrix1.length; m1 = matrix1[0].length; m = matrix1[0].length + matrix2[0].length;
        }
        catch( Exception e )
        {
            throw new Exception("Problems during getting data from TablExperiment");
        }
        
        // The real pass builds the table that is returned and adds to the counters of genuine up
        // and down hits.
        TableDataCollection result = calculate( matrix1, matrix2, false );

        if( parameters.isCalculatingFDR() )
        {
            // Both groups are joined side by side in one n-by-m matrix, left columns first, so a
            // single array goes to Stat.permutation.
            Matrix matrix = new Matrix(n, m);
            matrix.setMatrix(0, n - 1, 0, m1 - 1, new Matrix(matrix1));
            matrix.setMatrix(0, n - 1, m1, m - 1, new Matrix(matrix2));

            for( int niter = 0; niter < 50; niter++ )
            {
                // Jama's getArray returns the matrix's own backing array, so each permutation
                // stays in place for the next iteration and for the split below.
                Stat.permutation(matrix.getArray());
                // The permuted matrix is split again at column m1, which keeps the original group
                // sizes.
                matrix1 = matrix.getMatrix(0, n - 1, 0, m1 - 1).getArray();
                matrix2 = matrix.getMatrix(0, n - 1, m1, m - 1).getArray();
                // Permuted passes only raise the ByMistake counters; the tables they return are
                // discarded.
                calculate( matrix1, matrix2, true );
            }

            // Each rate divides the permuted hits by 50 times the real hits, so 25 permuted up
            // hits against 10 real ones give 25 / (50 * 10) = 0.05. With no real hits, the
            // floating-point division gives Infinity or NaN.
            upFDR = upRegulatedFoundByMistake / ( 50.0 * upRegulatedFound);
            downFDR = downRegulatedFoundByMistake / (50.0 * downRegulatedFound);
             

            // The estimates are reported only through the description of the result table.
            result.setDescription(" FDR Up = " + upFDR + " FDR Down = " + downFDR);   
        }
        
        return result;
    }

    TableDataCollection calculate(double[][] matrix1, double[][] matrix2, boolean isPermutated)
        throws Exception
    {
        TableDataCollection result = new TableDataCollection( parameters.getOutputDataCollection(), parameters.getOutputName() );
        result.addColumn("Score", TableColumn.DataType.Float);
        
        // Walks the inherited gene count and stops early once the inherited go flag is false.
        for( int i = 0; i < ngene && go; i++ )
        {
            // step keeps increasing from call to call, so progress covers the real pass and every
            // permuted pass.
            incPreparedness(step++);
            
            double statistic = Stat.studentTest( matrix1[i], matrix2[i] );
            
            // Output type 1 keeps only positive statistics and type 2 only negative ones; any
            // other value keeps both.
            if((parameters.getOutputType() == 1 && statistic < 0)
                    || (parameters.getOutputType() == 2 && statistic > 0))
                continue;

            // One-sided upper-tail probability of |t|, with n1 + n2 - 2 degrees of freedom; three
            // columns per group give 4.
            double pvalue = 1 - Stat.studentDistribution( Math.abs( statistic ), 
                    matrix1[i].length + matrix2[i].length - 2, 80L );
            
            // Rows above the p-value cutoff are dropped before counting, so the counters see only
            // significant rows.
            if( pvalue > parameters.getPValue() )
                continue;

            if( statistic > 0.0 )
            {
                if( isPermutated )
                    upRegulatedFoundByMistake++;
                else
                    upRegulatedFound++;
            }
            else
            {
                if( isPermutated )
                    downRegulatedFoundByMistake++;
                else
                    downRegulatedFound++;
            }
            
            // rows are added only for the original, non-permuted data
            if( isPermutated )
                continue;

            // The row takes the table's i-th key as its label, so key order must match the order
            // of the matrix rows.
            String[] keys = (String[])parameters.getTable().getKeys().toArray(new String[ngene]);
            // For p = 0.01 the score is 2 on an up-regulated row and -2 on a down-regulated one.
            double score = -1.0 * Math.log10(pvalue) * Math.signum( statistic );
            Object[] rowData = { score };

            result.addRow( keys[i], rowData );
        }

        return result;
    }
}
