package ru.welrenex.analysis;

import Jama.Matrix;

import java.util.Random;

/**
 * Statistics used by the analyses: column statistics, the Student test and distribution, the
 * permutation for FDR estimates and a least squares polynomial regression.
 */
public class Stat
{
    private static Random random = new Random();

    public static double mean(double[] values)
    {
        double sum = 0;
        for( double v : values )
            sum += v;
        return sum / values.length;
    }

    /**
     * Divides the sum of squared deviations by n for a population, else by n - 1 (sample variance).
     */
    public static double variance(double[] values, boolean isPopulation)
    {
        double mean = mean( values ), sum = 0;
        for( double v : values )
            sum += ( v - mean ) * ( v - mean );
        return sum / ( isPopulation ? values.length : values.length - 1 );
    }

    public static double pirsonCorrelation(double[] x, double[] y)
    {
        double mx = mean( x ), my = mean( y ), sxy = 0, sxx = 0, syy = 0;
        for( int i = 0; i < x.length; i++ )
        {
            sxy += ( x[i] - mx ) * ( y[i] - my );
            sxx += ( x[i] - mx ) * ( x[i] - mx );
            syy += ( y[i] - my ) * ( y[i] - my );
        }
        return sxy / Math.sqrt( sxx * syy );
    }

    /**
     * Two-sample Student statistic with pooled variance (n1 + n2 - 2 degrees of freedom), positive
     * when the mean of x is greater.
     */
    public static double studentTest(double[] x, double[] y)
    {
        int n1 = x.length, n2 = y.length;
        double pooled = ( ( n1 - 1 ) * variance( x, false ) + ( n2 - 1 ) * variance( y, false ) ) / ( n1 + n2 - 2 );
        return ( mean( x ) - mean( y ) ) / Math.sqrt( pooled * ( 1.0 / n1 + 1.0 / n2 ) );
    }

    /**
     * Distribution function P(T <= t) of Student's t with df degrees of freedom, from the finite
     * series in cos^2 of atan(t / sqrt(df)), using at most the given number of terms.
     */
    public static double studentDistribution(double t, int df, long terms)
    {
        double theta = Math.atan( t / Math.sqrt( df ) );
        double c2 = Math.cos( theta ) * Math.cos( theta );
        double sum = 1, term = 1, a;
        if( df % 2 == 1 )
        {
            for( int k = 1; k <= ( df - 3 ) / 2 && k <= terms; k++ )
                sum += ( term *= 2.0 * k / ( 2 * k + 1 ) * c2 );
            a = 2 / Math.PI * ( theta + ( df > 1 ? Math.sin( theta ) * Math.cos( theta ) * sum : 0 ) );
        }
        else
        {
            for( int k = 1; k <= ( df - 2 ) / 2 && k <= terms; k++ )
                sum += ( term *= ( 2.0 * k - 1 ) / ( 2 * k ) * c2 );
            a = Math.sin( theta ) * sum;
        }
        return ( 1 + a ) / 2;
    }

    /**
     * Shuffles the columns of the matrix in place (the same permutation for every row).
     */
    public static void permutation(double[][] matrix)
    {
        for( int j = matrix[0].length - 1; j > 0; j-- )
        {
            int k = random.nextInt( j + 1 );
            for( double[] row : matrix )
            {
                double v = row[j];
                row[j] = row[k];
                row[k] = v;
            }
        }
    }

    /**
     * Least squares fit y = c0 + c1 x + ... + c_power x^power. The no-argument form is an empty
     * fit that any real fit is better than.
     */
    public static class Regression implements Cloneable
    {
        private double[] y = new double[0];
        private double[] coefficients = new double[2];
        private double[] modelValues = new double[0];
        private double[] pvalue = {1, 1};
        private double quality = Double.NEGATIVE_INFINITY;
        private double sse;

        public Regression()
        {
        }

        public Regression(double[] y, double[] x, int power)
        {
            int n = y.length, p = power + 1;
            Matrix design = new Matrix( n, p );
            for( int i = 0; i < n; i++ )
                for( int j = 0; j < p; j++ )
                    design.set( i, j, Math.pow( x[i], j ) );
            Matrix beta = design.solve( new Matrix( y, n ) );
            this.y = y;
            coefficients = beta.getColumnPackedCopy();
            modelValues = design.times( beta ).getColumnPackedCopy();
            double mean = mean( y ), sst = 0;
            for( int i = 0; i < n; i++ )
            {
                sse += ( y[i] - modelValues[i] ) * ( y[i] - modelValues[i] );
                sst += ( y[i] - mean ) * ( y[i] - mean );
            }
            quality = 1 - sse / sst;
            // two-sided p-value of each coefficient from its standard error
            Matrix covariance = design.transpose().times( design ).inverse().times( sse / ( n - p ) );
            pvalue = new double[p];
            for( int j = 0; j < p; j++ )
            {
                double t = coefficients[j] / Math.sqrt( covariance.get( j, j ) );
                pvalue[j] = 2 * ( 1 - studentDistribution( Math.abs( t ), n - p, 80L ) );
            }
        }

        /** Higher coefficient of determination (R^2) is better. */
        public boolean isBetterThan(Regression other)
        {
            return quality > other.quality;
        }

        @Override
        public Regression clone()
        {
            try
            {
                return (Regression)super.clone();
            }
            catch( CloneNotSupportedException e )
            {
                throw new InternalError( e );
            }
        }

        public double[] getCoefficients()
        {
            return coefficients;
        }

        public double[] getModelValues()
        {
            return modelValues;
        }

        public double[] getPvalue()
        {
            return pvalue;
        }

        public double getQuality()
        {
            return quality;
        }

        public double getSSE()
        {
            return sse;
        }

        public double[] getY()
        {
            return y;
        }
    }
}
