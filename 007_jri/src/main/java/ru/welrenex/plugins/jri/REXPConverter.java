package ru.welrenex.plugins.jri;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.RList;

/**
 * Renders an R value as console text: vectors as their values separated by spaces, lists as one
 * "$name" (or "[[i]]") line per element followed by the element; NULL gives an empty text.
 */
public class REXPConverter
{
    public String convert(REXP rexp)
    {
        if( rexp == null || rexp.isNull() )
            return "";
        try
        {
            StringBuilder sb = new StringBuilder();
            if( rexp.isList() )
            {
                RList list = rexp.asList();
                for( int i = 0; i < list.size(); i++ )
                {
                    String key = list.isNamed() ? list.keyAt(i) : null;
                    if( i > 0 )
                        sb.append("\n");
                    sb.append(key != null ? "$" + key : "[[" + ( i + 1 ) + "]]").append("\n").append(convert(list.at(i)));
                }
            }
            else if( rexp.isString() || rexp.isLogical() || rexp.isFactor() )
                sb.append(String.join(" ", rexp.asStrings()));
            else if( rexp.isInteger() )
                for( int value : rexp.asIntegers() )
                    sb.append(sb.length() > 0 ? " " : "").append(value);
            else if( rexp.isNumeric() )
                for( double value : rexp.asDoubles() )
                    sb.append(sb.length() > 0 ? " " : "").append(format(value));
            else
                sb.append(rexp.toString());
            return sb.toString();
        }
        catch( REXPMismatchException e )
        {
            return rexp.toString();
        }
    }

    /** Whole numbers without a fraction, as R prints them. */
    private static String format(double value)
    {
        if( value == Math.rint(value) && Math.abs(value) < 1e15 )
            return String.valueOf((long)value);
        return String.valueOf(value);
    }
}
