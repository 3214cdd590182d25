/*
 * Provides curves fitted to time courses, plus an integrator for models given as dz/dt. Smoothing
 * is the common form: a value and a derivative at any time. KernelSmoothing works both out on
 * demand from the stored points. SplineSmoothing must first run calculate, which builds the spline
 * matrices, bisects for the smoothing level the error allows, and stores the fitted values and
 * second derivatives that getValue and getDerivative then interpolate. ODEAdapterforNLM leaves the
 * right-hand side to subclasses and integrates it with fixed Runge-Kutta steps between the
 * requested times.
 */
package ru.welrenex.analysis;

import Jama.Matrix;

/**
 * Smoothing of time courses (kernel and spline) and the solving of models, used by the shifted
 * regression.
 */
public class Util
{
    /**
     * A smoothed curve; this base curve is zero everywhere.
     */
    public static class Smoothing implements Cloneable
    {
        /**
         * The base curve gives 0 for both value and derivative at every t.
         */
        public double getValue(double t)
        {
            return 0;
        }

        public double getDerivative(double t)
        {
            return 0;
        }

        /**
         * The copy is shallow. Subclass arrays such as t and values are shared between copies, but
         * a field assigned later, such as g by calculate, is not.
         */
        @Override
        public Smoothing clone()
        {
            try
            {
                return (Smoothing)super.clone();
            }
            catch( CloneNotSupportedException e )
            {
                throw new InternalError( e );
            }
        }
    }

    /**
     * Nadaraya-Watson estimate with a Gaussian kernel of the given bandwidth.
     */
    public static class KernelSmoothing extends Smoothing
    {
        private double[] t, values;
        private double bandwidth;

        /**
         * The arrays are kept as given, not copied. t and values must have the same length.
         */
        public KernelSmoothing(double[] t, double[] values, double bandwidth)
        {
            this.t = t;
            this.values = values;
            this.bandwidth = bandwidth;
        }

        @Override
        public double getValue(double x)
        {
            double sw = 0, swy = 0;
            for( int i = 0; i < t.length; i++ )
            {
                double w = weight( x, i );
                sw += w;
                swy += w * values[i];
            }
            // A weighted mean of the values. E.g. t = {0, 1}, values {0, 2}, bandwidth 1 and x = 0
            // give weights 1 and 0.607, so 1.213 / 1.607 = 0.755. Far from every time point all
            // weights underflow to 0 and the result is NaN.
            return swy / sw;
        }

        @Override
        public double getDerivative(double x)
        {
            double sw = 0, swy = 0, sdw = 0, sdwy = 0;
            for( int i = 0; i < t.length; i++ )
            {
                // dw is the derivative in x of the Gaussian weight: -w (x - t_i) / bandwidth^2.
                double w = weight( x, i ), dw = -w * ( x - t[i] ) / ( bandwidth * bandwidth );
                sw += w;
                swy += w * values[i];
                sdw += dw;
                sdwy += dw * values[i];
            }
            // Applies the quotient rule to swy / sw.
            return ( sdwy * sw - swy * sdw ) / ( sw * sw );
        }

        /**
         * The Gaussian's normalising constant is left out because it cancels in every ratio of
         * weights.
         */
        private double weight(double x, int i)
        {
            double u = ( x - t[i] ) / bandwidth;
            return Math.exp( -u * u / 2 );
        }
    }

    /**
     * Natural cubic smoothing spline (Reinsch): the smoothest curve whose mean squared residual
     * does not exceed error^2; error 0 interpolates. Outside the time points it is linear.
     */
    public static class SplineSmoothing extends Smoothing
    {
        private double[] t, values, g, gamma;
        private double error;

        /**
         * calculate must run before getValue or getDerivative, because those read g and gamma.
         */
        public SplineSmoothing(double[] t, double[] values, double error)
        {
            this.t = t;
            this.values = values;
            this.error = error;
        }

        public void calculate()
        {
            int n = t.length;
            // q is the n x (n-2) second-difference matrix and r the tridiagonal matrix of interior
            // spacings. Equal neighbouring times divide by a zero spacing, so t must be strictly
            // increasing.
            Matrix q = new Matrix( n, n - 2 ), r = new Matrix( n - 2, n - 2 );
            for( int j = 1; j < n - 1; j++ )
            {
                double h0 = t[j] - t[j - 1], h1 = t[j + 1] - t[j];
                q.set( j - 1, j - 1, 1 / h0 );
                q.set( j, j - 1, -1 / h0 - 1 / h1 );
                q.set( j + 1, j - 1, 1 / h1 );
                r.set( j - 1, j - 1, ( h0 + h1 ) / 3 );
                // Off-diagonal entries join neighbouring interior points, so the last interior row
                // has nothing to its right.
                if( j < n - 2 )
                {
                    r.set( j - 1, j, h1 / 6 );
                    r.set( j, j - 1, h1 / 6 );
                }
            }
            // R^-1 Q^T turns the point values into the spline's second derivatives at the interior
            // points. penalty = Q R^-1 Q^T measures the roughness of a fit.
            Matrix secondDerivatives = r.inverse().times( q.transpose() );
            Matrix penalty = q.times( secondDerivatives );
            Matrix y = new Matrix( values, n );
            // bisection on log10 of the smoothing parameter: the residual grows with it
            double lo = -8, hi = 8;
            // 60 halvings shrink the range of 16 to 16 / 2^60. The loop keeps lo as the largest
            // tried value whose residual stayed within the bound.
            for( int i = 0; i < 60; i++ )
            {
                double mid = ( lo + hi ) / 2, sse = 0;
                double[] fit = fit( penalty, y, mid );
                for( int k = 0; k < n; k++ )
                    sse += ( values[k] - fit[k] ) * ( values[k] - fit[k] );
                // The bound n * error^2 makes error the root mean squared residual. Error 0 pushes
                // every step to hi, leaving lo at -8, a near interpolation.
                if( sse > n * error * error )
                    hi = mid;
                else
                    lo = mid;
            }
            // g holds the fitted values at the time points. gamma holds their second derivatives
            // and stays 0 at both ends, as a natural spline needs.
            g = fit( penalty, y, lo );
            gamma = new double[n];
            double[] inner = secondDerivatives.times( new Matrix( g, n ) ).getColumnPackedCopy();
            System.arraycopy( inner, 0, gamma, 1, n - 2 );
        }

        private double[] fit(Matrix penalty, Matrix y, double logAlpha)
        {
            // Solves (I + alpha * penalty) g = y with alpha = 10^logAlpha. A larger alpha gives a
            // smoother g with a larger residual.
            Matrix a = Matrix.identity( t.length, t.length ).plus( penalty.times( Math.pow( 10, logAlpha ) ) );
            return a.solve( y ).getColumnPackedCopy();
        }

        @Override
        public double getValue(double x)
        {
            int n = t.length;
            // Outside the time points the curve continues as a straight line with the slope at the
            // nearer end.
            if( x < t[0] || x > t[n - 1] )
            {
                int end = x < t[0] ? 0 : n - 1;
                return g[end] + getDerivative( t[end] ) * ( x - t[end] );
            }
            int i = interval( x );
            // a and b are the relative distances to the right and left points, with a + b = 1. The
            // cubic terms vanish at both points, so the curve passes through g[i] and g[i+1].
            double h = t[i + 1] - t[i], a = ( t[i + 1] - x ) / h, b = ( x - t[i] ) / h;
            return a * g[i] + b * g[i + 1] + ( ( a * a * a - a ) * gamma[i] + ( b * b * b - b ) * gamma[i + 1] ) * h * h / 6;
        }

        @Override
        public double getDerivative(double x)
        {
            // Clamping x makes the slope outside the points constant, which matches the linear
            // extension in getValue.
            x = Math.min( Math.max( x, t[0] ), t[t.length - 1] );
            int i = interval( x );
            double h = t[i + 1] - t[i], a = ( t[i + 1] - x ) / h, b = ( x - t[i] ) / h;
            return ( g[i + 1] - g[i] ) / h - ( 3 * a * a - 1 ) / 6 * h * gamma[i] + ( 3 * b * b - 1 ) / 6 * h * gamma[i + 1];
        }

        /**
         * Scans for the interval [t[i], t[i+1]] that holds x, capped at n-2 so that i+1 stays in
         * range. E.g. t = {0,1,2,3} with x = 1.5 gives 1, and x = 1 gives 0.
         */
        private int interval(double x)
        {
            int i = 0;
            while( i < t.length - 2 && x > t[i + 1] )
                i++;
            return i;
        }
    }

    /**
     * A model dz/dt = f(t, z) for the nonlinear modelling.
     */
    public static abstract class ODEAdapterforNLM
    {
        public abstract void init(double z0);

        /**
         * solve clones the first three results before calling again, so an implementation may
         * return the same array each time.
         */
        public abstract double[] dy_dt(double t, double[] z);

        /**
         * z at each of the times, from z0 at times[0]: classic Runge-Kutta with 10 equal steps
         * between two times.
         */
        public double[][] solve(double[] z0, double[] times)
        {
            double[][] z = new double[times.length][];
            // z0 is cloned, so the caller's array is left unchanged, and each row of the result is
            // its own array.
            z[0] = z0.clone();
            for( int i = 1; i < times.length; i++ )
            {
                double[] y = z[i - 1].clone();
                // E.g. times 0 and 2 give h = 0.2 and steps starting at 0, 0.2, ..., 1.8.
                double h = ( times[i] - times[i - 1] ) / 10;
                for( int s = 0; s < 10; s++ )
                {
                    double t = times[i - 1] + s * h;
                    double[] k1 = dy_dt( t, y ).clone();
                    double[] k2 = dy_dt( t + h / 2, plus( y, k1, h / 2 ) ).clone();
                    double[] k3 = dy_dt( t + h / 2, plus( y, k2, h / 2 ) ).clone();
                    double[] k4 = dy_dt( t + h, plus( y, k3, h ) );
                    for( int j = 0; j < y.length; j++ )
                        y[j] += h / 6 * ( k1[j] + 2 * k2[j] + 2 * k3[j] + k4[j] );
                }
                z[i] = y;
            }
            return z;
        }

        private static double[] plus(double[] y, double[] k, double h)
        {
            double[] result = new double[y.length];
            for( int j = 0; j < y.length; j++ )
                result[j] = y[j] + h * k[j];
            return result;
        }
    }
}
