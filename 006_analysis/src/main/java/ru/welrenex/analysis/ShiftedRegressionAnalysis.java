/*
 * Searches, for every gene row of the input table, the regulator row and time shift whose
 * smoothed, shifted values best explain the gene's derivative by a linear fit a + b·x.
 * getAnalyzedData runs calculate on the real matrix, writing two output rows per gene. When FDR is
 * requested, calculateFDR then reruns calculate 50 times on permuted data, only counting hits. The
 * up and down hit counters are shared by these passes, so the real pass must come first.
 * generateJavaScript emits an equivalent script call, and LinearModel integrates the fitted
 * equation to compare modeled and observed values.
 */
package ru.welrenex.analysis;

import com.solravio.swing.PropertyInspector;

import java.util.Vector;

import javax.swing.JComponent;

import ru.welrenex.access.DataCollection;
import ru.welrenex.table.TableColumn;
import ru.welrenex.table.TableDataCollection;

public class ShiftedRegressionAnalysis extends MicroarrayAnalysis
{
    /**
     * Replaced wholesale by setParameters; getParametersPane attaches its inspector to whichever
     * instance is current.
     */
    private ShiftedRegressionAnalysisParameters parameters;
    private PropertyInspector propertyInspector;
    /**
     * When true, calculate ranks candidate fits by the squared error of the integrated model
     * against the gene; when false, by Stat.Regression.isBetterThan.
     */
    boolean modeling; 


    public ShiftedRegressionAnalysis(DataCollection origin, String name) throws Exception
    {
        super( origin, name );
        parameters = new ShiftedRegressionAnalysisParameters();
    }

    public void setT(boolean modeling)
    {
        this.modeling = modeling;
    }

    @Override
    public void setParameters(Object params) throws IllegalArgumentException
    {
        ShiftedRegressionAnalysisParameters newParameters;
        try
        {
            // A cast to the wrong type is reported as IllegalArgumentException.
            newParameters = (ShiftedRegressionAnalysisParameters)params;
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException( "Wrong parameters" );
        }

        // Parameters without a column group are rejected because getTimePoints, getColumnNames and
        // getMatrix all read it.
        if( newParameters.getColumnsGroup() == null )
        {
            throw new IllegalArgumentException( "Columns are not set" );
        }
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
        // Detach the previous inspector first so a discarded pane stops receiving change events
        // from the parameters.
        if( propertyInspector != null )
            parameters.removePropertyChangeListener( propertyInspector );
        propertyInspector = new PropertyInspector();
        parameters.addPropertyChangeListener( propertyInspector );
        propertyInspector.explore( parameters );

        return propertyInspector;
    }

    @Override
    public String generateJavaScript(Object params)
    {
        ShiftedRegressionAnalysisParameters parameters = (ShiftedRegressionAnalysisParameters)params;
        StringBuffer getTableScript = new StringBuffer( "" );
        String table = "";
        String columns = "";
        String timePoints = "";
        String regulatorColumns = "";
        String regulatorTimePoints = "";
        // Without an input table no load line is written, and the table argument and both column
        // strings stay empty.
        if(parameters.getTable()!=null)
        {
            getTableScript = new StringBuffer( "var table = data.get('data/" ).append(
                    parameters.getInputDataCollectionByName() ).append( "/" ).append( parameters.getTableByName() ).append(
                    "');\n" );
            table = "table";
            if( parameters.getColumnsGroup() != null )
            {
                columns = parameters.getColumnsGroup().getDescription();
                timePoints = parameters.getColumnsGroup().getTimePointsDescription();
            }
        }
        StringBuffer putTableScript = new StringBuffer( "data.save(result,'data/" ).append(
                parameters.getOutputDataCollectionByName() ).append( "/');" );
        // Argument order: table, output name, column description, time point description, two
        // regulator strings and one more string, all empty here, then p-value, threshold and the
        // FDR flag.
        StringBuffer analysisJavaScript = new StringBuffer( "var result = microarray.shiftedRegress(" );
        analysisJavaScript.append( table ).append( "," );
        analysisJavaScript.append( "'" ).append( parameters.getOutputName() ).append( "'" ).append( "," );

        analysisJavaScript.append( "'" ).append( columns ).append( "'" ).append( "," );

        analysisJavaScript.append( "'" ).append( timePoints ).append( "'" ).append( "," );

        analysisJavaScript.append( "'" ).append( regulatorColumns ).append( "'" ).append( "," );
        analysisJavaScript.append( "'" ).append( regulatorTimePoints ).append( "'" ).append( "," );
        analysisJavaScript.append( "'" ).append( "'" ).append( "," );
        analysisJavaScript.append( parameters.getPValue() ).append( "," );
        analysisJavaScript.append( parameters.getThreshold() ).append( "," );
        analysisJavaScript.append( parameters.isCalculatingFDR() );

        analysisJavaScript.append( ");\n" );

        // Load line, analysis call and save line are joined in that order, since the call reads
        // table and the save reads result.
        return getTableScript.append( analysisJavaScript ).append( putTableScript ).toString();
    }

    @Override
    protected TableDataCollection getAnalyzedData() throws Exception
    {
        // The real pass; it also fills the up and down hit counters that calculateFDR divides by.
        TableDataCollection output = calculate( parameters.getMatrix(), false );

        if( parameters.isCalculatingFDR() )
        {
            calculateFDR();
            // The FDR values are reported only in the table description, not as columns.
            output.setDescription( " FDR Up = " + this.upFDR + " FDR Down = " + this.downFDR );
        }

        return output;
    }

    /**
     * Runs the search on the table with its time points permuted, 50 times: what is found there is
     * found by mistake. The FDR is the average of those hits per run over the hits of the table.
     */
    void calculateFDR() throws Exception
    {
        double[][] matrix = parameters.getMatrix();
        for( int niter = 0; niter < 50; niter++ )
        {
            Stat.permutation( matrix );
            calculate( matrix, true );
        }
        // Example: 20 up hits over the 50 permuted runs against 40 real up hits gives 20 / (50.0 ×
        // 40) = 0.01. With no real hits the double division yields Infinity or NaN instead of
        // throwing.
        upFDR = upRegulatedFoundByMistake / ( 50.0 * upRegulatedFound );
        downFDR = downRegulatedFoundByMistake / ( 50.0 * downRegulatedFound );
    }

    /** Finds the best regulator and shift of each gene; a permuted pass only counts the hits. */
    TableDataCollection calculate(double[][] matrix, boolean isPermutated) throws Exception
    {
        // Output layout: five summary columns, a and b, a text label column Y with n values, then
        // a label column X with n values; the rows written below must follow this order and count.
        TableDataCollection output = new TableDataCollection( parameters.getOutputDataCollection(),
                parameters.getOutputName() );
        double[] t = parameters.getTimePoints();
        int n = t.length;
        
        output.addColumn( "Qualty", TableColumn.DataType.Float );
        output.addColumn( "YSSE", TableColumn.DataType.Float );
        output.addColumn( "XSSE", TableColumn.DataType.Float );
        output.addColumn( "Shift", TableColumn.DataType.Float );
        output.addColumn( "Regulator", TableColumn.DataType.Text );
        output.addColumn( "a", TableColumn.DataType.Float );
        output.addColumn( "b", TableColumn.DataType.Float );
        output.addColumn( "Y", TableColumn.DataType.Text );
        for( int i = 0; i < n; i++ )
        {
            output.addColumn( "Y" + i, TableColumn.DataType.Float );
        }
        output.addColumn( "X", TableColumn.DataType.Text );
        for( int i = 0; i < n; i++ )
        {
            output.addColumn( "X" + i, TableColumn.DataType.Float );
        }
        String smoothingType = parameters.getSmoothingType().getName();
        double p1 = parameters.getSmoothingType().getParameter1();
        double p2 = parameters.getSmoothingType().getParameter2();

        // Candidate shifts run from the configured shift up to 0 in 100 equal steps, 101 values in
        // all; a shift of -5 tries -5, -4.95, ..., 0.
        double shiftMin = parameters.getShift();
        double shiftMax = 0;
        double stepCount = 100;

        double shift = shiftMin;

        // keys[i] names the row of matrix[i] and becomes the key of that gene's output rows.
        String[] keys = (String[])parameters.getTable().getKeys().toArray( new String[ngene] );
        int nregulators = parameters.getRegulatorTable().getSize();
        double[][] regulatorsMatrix = parameters.getRegulatorTable().getMatrix();
        String[] regulators = (String[]) parameters.getRegulatorTable().getKeys().toArray(new String[nregulators]);
        // The loops stop early once go turns false; genes not reached produce no rows.
        for( int i = 0; i < ngene && go; i++ )
        {
            double[] gene = matrix[i];
            String regulatorName = "";
            // Starting at Double.MAX_VALUE lets the first modeled SSE win in modeling mode.
            double currentSSE = Double.MAX_VALUE;
            double optimalShift = 0;
            Stat.Regression currentRegression = new Stat.Regression();
            Util.Smoothing currentSmoothingX = new Util.Smoothing();
            Util.Smoothing currentSmoothingY = new Util.Smoothing();
            this.incPreparedness( step++ );
            for( int s = 0; s < nregulators; s++ )
            {
                double[] regulator = regulatorsMatrix[s];
                Util.Smoothing newSmoothingX = null;
                Util.Smoothing newSmoothingY = null;
                // Kernel smooths the regulator with p1 and the gene with p2; Spline uses p1 for
                // both and must run calculate before use; any other name throws.
                if( smoothingType.equals( "Kernel" ) )
                {
                    newSmoothingX = new Util.KernelSmoothing( t, regulator, p1 );
                    newSmoothingY = new Util.KernelSmoothing( t, gene, p2 );
                }
                else if( smoothingType.equals( "Spline" ) )
                {
                    newSmoothingX = new Util.SplineSmoothing( t, regulator, p1 );
                    ( (Util.SplineSmoothing)newSmoothingX ).calculate();
                    newSmoothingY = new Util.SplineSmoothing( t, gene, p1 );
                    ( (Util.SplineSmoothing)newSmoothingY ).calculate();
                }
                else
                    throw new Exception( "Wrong smoothing method!" );
                // The inclusive bound gives j = 0..100; j = 50 with shiftMin -5 gives offset 5 ×
                // 0.5 = 2.5 and shift -2.5.
                for( int j = 0; j <= stepCount && go; j++ )
                {
                    double offset = ( shiftMax - shiftMin ) * ( j / stepCount );
                    shift = shiftMin + offset;
                    int k;
                    // skip the trailing time points that lie within the shift range
                    for( k = n - 1; k >= 0 && -shift <= t[k] - t[0]; k-- )
                    {
                    }
                    // After the scan only points with t[m] - t[0] >= -shift remain, so t[m] +
                    // shift never falls before the first time point. Example: t = 0,1,2,3,4 and
                    // shift -2 stop the scan at k = 1, keeping m = 2..4 with shifted times 0,1,2;
                    // shift 0 keeps all n.
                    double[] shiftedX = new double[n - k - 1];
                    double[] derivativeY = new double[n - k - 1];
                    for( int m = k + 1; m < n; m++ )
                    {
                        shiftedX[m - k - 1] = newSmoothingX.getValue( t[m] + shift );
                        derivativeY[m - k - 1] = newSmoothingY.getDerivative( t[m] );
                    }
                    // The fitted coefficients serve as the intercept a and slope b of dy/dt = a +
                    // b·x(t + shift) in LinearModel.
                    Stat.Regression newRegression = new Stat.Regression( derivativeY, shiftedX, 1 );
                  
                    if( modeling )
                    {
                        //modeling
                        int tp = newRegression.getY().length;
                        // Model only the tail of tp time points the fit used, starting from the
                        // gene's observed value at the first of them.
                        double[] newT = new double[tp];
                        for( int l = 0; l < tp; l++ )
                            newT[l] = t[l + n - tp];
                        double[] initialValue = new double[] { gene[n - tp] };
                        double[][] z = new LinearModel( shift, newRegression.getCoefficients(), newSmoothingX ).solve( initialValue, newT );
                        double newSSE = 0;
                        for( int l = 0; l < tp; l++ )
                            newSSE += ( z[l][0] - gene[l + n - tp] ) * ( z[l][0] - gene[l + n - tp] );
                        // A candidate is kept only when its squared error is strictly lower, so
                        // ties keep the earlier regulator and shift.
                        if(newSSE < currentSSE)
                        {
                            currentRegression = newRegression.clone();
                            currentSmoothingX = newSmoothingX.clone();
                            currentSmoothingY = newSmoothingY.clone();
                            optimalShift = shift;
                            currentSSE = newSSE;
                            regulatorName = regulators[s];
                        }
                    }
                    else if(newRegression.isBetterThan( currentRegression ))
                    {
                        // Outside modeling mode the choice rests on isBetterThan, and currentSSE
                        // stays at Double.MAX_VALUE until the output step recomputes it.
                        currentRegression = newRegression.clone();
                        currentSmoothingX = newSmoothingX.clone();
                        currentSmoothingY = newSmoothingY.clone();
                        optimalShift = shift;
                        regulatorName = regulators[s];
                    }
                }
            }
            // The sign of the slope b sorts each gene into the up or down count; permuted passes
            // fill the by-mistake counters used for the FDR.
            if(currentRegression.getCoefficients()[1]>0)
            {
                if( isPermutated ) upRegulatedFoundByMistake++;
                else upRegulatedFound++;
            }
            else if( isPermutated ) downRegulatedFoundByMistake++;
            else downRegulatedFound++;
            // Permuted passes stop here: they only count hits and write no rows.
            if( isPermutated )
                continue;
            //modeling
            int tp = currentRegression.getY().length;
            double[] newT = new double[tp];
            for( int l = 0; l < tp; l++ )
                newT[l] = t[l + n - tp];
            // No rows are written when no candidate was accepted, which leaves regulatorName
            // empty.
            if(!regulatorName.equals( "" ))
            {
                double[] initialValue = new double[] { gene[n - tp] };
                parameters.getRegulatorTable().getRowMatrix( regulatorName );
                double[][] z = new LinearModel( optimalShift, currentRegression.getCoefficients(), currentSmoothingX ).solve( initialValue, newT );
                // The arrays span all n time points; the first n - tp entries of the modeled
                // arrays hold empty strings because the model covers only the tail.
                Object[] modeledX = new Object[n];
                double[] derivative = new double[n];
                Object[] modeledDerivative = new Object[n];
                for( int l = 0; l < n - tp; l++ )
                {
                    modeledX[l] = "";
                    derivative[l] = currentSmoothingY.getDerivative( t[l] );
                    modeledDerivative[l] = "";
                }
                // currentSSE is recomputed over the modeled tail for the XSSE column, replacing
                // the selection value.
                currentSSE = 0;
                for( int l = n - tp; l < n; l++ )
                {
                    derivative[l] = currentSmoothingY.getDerivative( t[l] );
                    modeledDerivative[l] = currentRegression.getModelValues()[l-n+tp];
                    modeledX[l] = z[l - n + tp][0];
                    currentSSE += ( z[l - n + tp][0] - gene[l] ) * ( z[l - n + tp][0] - gene[l] );
                }
                double[] score = new double[2];
                for( int j = 0; j < 2; j++ )
                {
                    // The score is -log10 of the coefficient's p-value, signed like the
                    // coefficient; p = 0.001 with a negative slope gives -3.
                    score[j] = -Math.log10( currentRegression.getPvalue()[j] ) * Math.signum( currentRegression.getCoefficients()[j] );
                }
                // Two rows per gene: the first holds a, b, the smoothed derivative and the
                // observed values; the second, keyed with _Model, holds the scores, the
                // regression's modeled derivative and the integrated values.
                Vector<Object> rowBuffer1 = new Vector<Object>();
                Vector<Object> rowBuffer2 = new Vector<Object>();
                rowBuffer1.add( currentRegression.getQuality() );
                rowBuffer1.add( currentRegression.getSSE() );
                rowBuffer1.add( currentSSE );
                rowBuffer1.add( optimalShift );
                rowBuffer1.add( regulatorName );
                rowBuffer2.add( currentRegression.getQuality() );
                rowBuffer2.add( currentRegression.getSSE() );
                rowBuffer2.add( currentSSE );
                rowBuffer2.add( optimalShift );
                rowBuffer2.add( regulatorName );
                for( int j = 0; j < 2; j++ )
                {
                    rowBuffer1.add( currentRegression.getCoefficients()[j] );
                    rowBuffer2.add( score[j] );
                }
                rowBuffer1.add( "derivative:" );
                for( double val : derivative )
                {
                    rowBuffer1.add( val );
                }
                rowBuffer2.add( "modeledDerivative:" );
                for( Object val : modeledDerivative )
                {
                    rowBuffer2.add( val );
                }
                rowBuffer1.add( "X:" );
                for( double val : gene )
                {
                    rowBuffer1.add( val );
                }
                rowBuffer2.add( "modeledX:" );
                for( Object val : modeledX )
                {
                    rowBuffer2.add( val );
                }
                // Both rows match the column layout: five summary values, two coefficients or
                // scores, a label, n values, a label and n values.
                output.addRow( keys[i], rowBuffer1.toArray() );
                output.addRow( keys[i] + "_Model", rowBuffer2.toArray() );
            }
        }

        return output;
    }
    /**
     * One-state equation whose rate is b·x(t + shift) + a, with x the regulator's smoothing;
     * calculate integrates it through solve from an initial value over the tail time points.
     */
    public class LinearModel extends Util.ODEAdapterforNLM
{
    /**
     * Returned by dy_dt on every call, so each call overwrites the previous result.
     */
    double[] v = new double[1];
    double shift = 0;
    double a = 0;
    double b = 0;
    Util.Smoothing x;

    public LinearModel(double shift, double[] coeffs, Util.Smoothing x)
    {
        super();
        this.shift = shift;
        a = coeffs[0];
        b = coeffs[1];
        this.x = x;

    }
    public void init(double z0)
    {
    }
    /**
     * The rate ignores the state z and depends on time only through the shifted regulator.
     */
    public double[] dy_dt(double t, double[] z)
    {
        v[0] = x.getValue( t + shift ) * b + a;
        return v;
    }
}
}
