/*
 * Runs each analysis end to end on the example data, which is prepared before every test, and
 * checks its result table against values worked out here. The simple statistics are checked by
 * hand, the Student p-value by its closed form for four degrees of freedom, and the shifted
 * regression by its own kernel smoothing and least squares. Other tests check the FDR fields and
 * the result description after permuted passes, and the refusal of a table that lacks the chosen
 * columns. They also check the modelling mode and that both bean infos build their descriptors.
 */
package ru.welrenex.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import ru.welrenex.table.TableDataCollection;

public class AnalysisExampleTest
{
    @Before
    public void makeData()
    {
        AnalysisExample.makeData();
    }

    static double[] column(int j)
    {
        double[] column = new double[AnalysisExample.EXPRESSION.length];
        for( int i = 0; i < column.length; i++ )
            column[i] = AnalysisExample.EXPRESSION[i][j];
        return column;
    }

    /**
     * Values of a result row in column order; the cast needs the key to name a Row.
     */
    static Object[] row(TableDataCollection table, String key)
    {
        return ( (TableDataCollection.Row)table.get( key ) ).getValues();
    }

    @Test
    public void simpleStatistics() throws Exception
    {
        SimpleStatisticsAnalysisParameters parameters = AnalysisExample.simpleParameters( AnalysisExample.GROUP_A );
        TableDataCollection result = AnalysisExample.run( new SimpleStatisticsAnalysis( null, "s" ), parameters );

        // The result is the same object that is stored in the output collection under
        // "statistics".
        assertSame( result, parameters.getOutputDataCollection().get( "statistics" ) );
        assertEquals( Arrays.asList( "A1", "A2", "A3", "Mean", "Variance" ), result.getKeys() );
        // A1 = 10,1,5,3,2 and A2 = 11,2,6,5,4: sxy = 47.4, sxx = 50.8, syy = 45.2
        assertEquals( 47.4 / Math.sqrt( 50.8 * 45.2 ), (Double)row( result, "A1" )[1], 1e-12 );
        // Column 1 of row A2 correlates A2 with itself, hence exactly 1.
        assertEquals( 1.0, (Double)row( result, "A2" )[1], 1e-12 );
        // A3 = 12,3,7,4,9: mean 7, sample variance 54 / 4
        assertEquals( 7.0, (Double)row( result, "Mean" )[2], 1e-12 );
        assertEquals( 13.5, (Double)row( result, "Variance" )[2], 1e-12 );
    }

    @Test
    public void studentTest() throws Exception
    {
        TableDataCollection result = AnalysisExample.run( new StudentAnalysis( null, "t" ),
                AnalysisExample.studentParameters( AnalysisExample.GROUP_A, AnalysisExample.GROUP_B, false ) );

        // g3, g4 and g5 have p > 0.05
        assertEquals( Arrays.asList( "g1", "g2" ), result.getKeys() );
        // g1: means 11 and 2, both variances 1: t = 9 / sqrt(2/3) with 4 degrees of freedom,
        // P(T > t) = 1/2 - (3/8) u (1 - u^2 / 12) with u = t / sqrt(1 + t^2 / 4)
        double t = 9 / Math.sqrt( 2.0 / 3 ), u = t / Math.sqrt( 1 + t * t / 4 );
        double p = 0.5 - 3.0 / 8 * u * ( 1 - u * u / 12 );
        // g1's first group is higher, so its score is -log10 p. g2 has the same p with the groups
        // the other way round, so its score is +log10 p.
        assertEquals( -Math.log10( p ), (Double)row( result, "g1" )[0], 1e-6 );
        assertEquals( Math.log10( p ), (Double)row( result, "g2" )[0], 1e-6 );
        assertEquals( ru.welrenex.table.TableColumn.DataType.Float, result.getColumnInfo( "Score" ).getType() );
    }

    @Test
    public void falseDiscoveryRateFromPermutations() throws Exception
    {
        StudentAnalysis analysis = new StudentAnalysis( null, "t" );
        TableDataCollection result = AnalysisExample.run( analysis,
                AnalysisExample.studentParameters( AnalysisExample.GROUP_A, AnalysisExample.GROUP_B, true ) );

        // without permuting, every pass finds g1 again and the FDR is 1
        assertTrue( analysis.upFDR < 1 );
        // The description quotes the FDR in full double form, matching the field exactly.
        assertTrue( result.getDescription().contains( "FDR Up = " + analysis.upFDR ) );
    }

    @Test
    public void tableWithoutTheChosenColumnsIsRefused() throws Exception
    {
        try
        {
            AnalysisExample.run( new StudentAnalysis( null, "t" ),
                    AnalysisExample.studentParameters( AnalysisExample.GROUP_A, new String[] {"B1", "B2", "C3"}, false ) );
            // fail throws AssertionError, which the catch of Exception does not take, so a run
            // without an exception fails the test.
            fail();
        }
        catch( Exception e )
        {
            // The message must match exactly, with its spelling as it is.
            assertEquals( "Problems during getting data from TablExperiment", e.getMessage() );
        }
    }

    /**
     * The kernel estimate written out on its own over the example time points, with the same
     * Gaussian weight as KernelSmoothing.
     */
    static double smooth(double[] values, double bandwidth, double x)
    {
        double sw = 0, swy = 0;
        for( int i = 0; i < values.length; i++ )
        {
            double w = Math.exp( -Math.pow( ( x - AnalysisExample.TIME_POINTS[i] ) / bandwidth, 2 ) / 2 );
            sw += w;
            swy += w * values[i];
        }
        return swy / sw;
    }

    @Test
    public void shiftedRegression() throws Exception
    {
        TableDataCollection result = AnalysisExample.run( new ShiftedRegressionAnalysis( null, "r" ), AnalysisExample.shiftedParameters( 0, false ) );

        // with shift 0: least squares of the gene's kernel-smoothed derivative (bandwidth 2) on the
        // regulator's smoothed values (bandwidth 1) at all six time points; the better fit wins
        double[] gene = AnalysisExample.GENES[0];
        double best = Double.NEGATIVE_INFINITY, a = 0, b = 0;
        int regulator = -1;
        for( int s = 0; s < AnalysisExample.REGULATORS.length; s++ )
        {
            int n = gene.length;
            double[] x = new double[n], y = new double[n];
            for( int i = 0; i < n; i++ )
            {
                double t = AnalysisExample.TIME_POINTS[i];
                x[i] = smooth( AnalysisExample.REGULATORS[s], 1, t );
                // The derivative is approximated by a central difference with step 1e-5.
                y[i] = ( smooth( gene, 2, t + 1e-5 ) - smooth( gene, 2, t - 1e-5 ) ) / 2e-5;
            }
            double mx = Stat.mean( x ), my = Stat.mean( y ), sxy = 0, sxx = 0, syy = 0;
            for( int i = 0; i < n; i++ )
            {
                sxy += ( x[i] - mx ) * ( y[i] - my );
                sxx += ( x[i] - mx ) * ( x[i] - mx );
                syy += ( y[i] - my ) * ( y[i] - my );
            }
            // For a straight-line fit R^2 equals sxy^2 / (sxx syy). The strict > keeps the earlier
            // regulator on a tie.
            if( sxy * sxy / ( sxx * syy ) > best )
            {
                best = sxy * sxy / ( sxx * syy );
                // Least squares slope sxy / sxx, with the line passing through the means.
                b = sxy / sxx;
                a = my - b * mx;
                regulator = s;
            }
        }
        Object[] values = row( result, "y1" );
        assertEquals( best, (Double)values[0], 1e-6 );
        // Regulators are named x1, x2, ... by their 1-based index.
        assertEquals( "x" + ( regulator + 1 ), values[4] );
        assertEquals( a, (Double)values[5], 1e-6 );
        assertEquals( b, (Double)values[6], 1e-6 );
        // Column 7 holds the text "derivative:".
        assertEquals( "derivative:", values[7] );
        // The row has one value per column of the table.
        assertEquals( result.getColumnCount(), values.length );
    }

    @Test
    public void shiftedRegressionFalseDiscoveryRateFromPermutations() throws Exception
    {
        ShiftedRegressionAnalysis analysis = new ShiftedRegressionAnalysis( null, "r" );
        ShiftedRegressionAnalysisParameters parameters = AnalysisExample.shiftedParameters( -1, true );
        // Spline smoothing with error 0.1 replaces the kernel default.
        parameters.setSmoothingType( new ShiftedRegressionAnalysisParameters.SplineType( parameters, 0.1 ) );
        TableDataCollection result = AnalysisExample.run( analysis, parameters );

        // every gene is found, up or down by the sign of b: y1 down and y2 up, so the 50 permuted
        // passes find 100 genes by mistake over one found each way
        assertEquals( 2, analysis.upFDR + analysis.downFDR, 1e-12 );
        assertTrue( result.getDescription().contains( "FDR Up = " + analysis.upFDR + " FDR Down = " + analysis.downFDR ) );
    }

    @Test
    public void shiftedRegressionModelsTheGeneAndChoosesByItsError() throws Exception
    {
        double[] gene = AnalysisExample.GENES[0], sse = new double[2];
        for( int m = 0; m < 2; m++ )
        {
            ShiftedRegressionAnalysis analysis = new ShiftedRegressionAnalysis( null, "r" );
            // The first pass runs without modelling, and the second with it, as setT(true).
            analysis.setT( m == 1 );
            ShiftedRegressionAnalysisParameters parameters = AnalysisExample.shiftedParameters( -1, false );
            parameters.setSmoothingType( new ShiftedRegressionAnalysisParameters.SplineType( parameters, 0.1 ) );
            Object[] model = row( AnalysisExample.run( analysis, parameters ), "y1_Model" );
            // modelled from t = 1 (the shift leaves out t = 0), it follows the gene; XSSE is its error
            for( int i = 1; i < gene.length; i++ )
            {
                // The last gene.length values of the model row hold the modelled gene, one per
                // time point.
                double x = (Double)model[model.length - gene.length + i];
                assertEquals( gene[i], x, 0.5 );
                sse[m] += ( x - gene[i] ) * ( x - gene[i] );
            }
            // Index 2 of the model row is XSSE.
            assertEquals( sse[m], (Double)model[2], 1e-9 );
        }
        // with modelling the candidate of least error wins, not the best fit of the derivative
        assertTrue( sse[1] < sse[0] );
    }

    @Test
    public void shiftedRegressionWithModellingKeepsAGeneOfLargeError() throws Exception
    {
        // genes ten times larger: y1's best model still misses it by more than 100
        for( double[] gene : AnalysisExample.GENES )
            for( int i = 0; i < gene.length; i++ )
                gene[i] *= 10;
        // The finally undoes the scaling whether the run passes or fails, so the data of other
        // tests is unchanged.
        try
        {
            // Rebuilt because the @Before call ran on the unscaled genes.
            AnalysisExample.makeData();
            ShiftedRegressionAnalysis analysis = new ShiftedRegressionAnalysis( null, "r" );
            analysis.setT( true );
            ShiftedRegressionAnalysisParameters parameters = AnalysisExample.shiftedParameters( -1, false );
            // A larger spline error of 3.0 suits the tenfold values.
            parameters.setSmoothingType( new ShiftedRegressionAnalysisParameters.SplineType( parameters, 3.0 ) );
            assertTrue( AnalysisExample.run( analysis, parameters ).getKeys().contains( "y1" ) );
        }
        finally
        {
            for( double[] gene : AnalysisExample.GENES )
                for( int i = 0; i < gene.length; i++ )
                    gene[i] /= 10;
        }
    }

    @Test
    public void parameterSheetsHaveTheirRows() throws Exception
    {
        // Checks only that building each bean info and its descriptors gives a non-null result
        // without an exception.
        assertNotNull( new SimpleStatisticsAnalysisParametersBeanInfo().getPropertyDescriptors() );
        assertNotNull( new ShiftedRegressionAnalysisParametersBeanInfo().getPropertyDescriptors() );
    }
}
