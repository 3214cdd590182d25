/*
 * Adds up values given as text, each a number optionally followed by a unit, and labels the sum
 * with that unit. The first unit seen is kept, and a later, different one makes the label "?".
 */
package com.solravio.query;

import java.util.StringTokenizer;

public class NumberSumAggregate
extends AggregateFunction {

    String unit = null;


    /**
     * Never reset once set, so every later value is ignored and total stays 0.
     */
    boolean unitMismatch = false;


    private double total = 0.0;


    public void setTotal( Object newTotal ) {
        try {
            if( unitMismatch ) {
                return;
            }

            // Splits on whitespace: "12.5 kg" gives 12.5 and then "kg", while "12.5" alone adds no
            // unit.
            StringTokenizer tok = new StringTokenizer( newTotal.toString() );

            // A null value, an empty text or a non-number throws before the addition, so that
            // value is skipped and total is unchanged.
            total += Double.parseDouble( tok.nextToken() );

            // Only the token after the number counts as the unit, and any further tokens are
            // ignored.
            if( tok.countTokens() > 0 ) {
                String incUnit = tok.nextToken();

                if( unit == null ) {
                    unit = incUnit;
                }
                else if( ! unit.equalsIgnoreCase( incUnit )  ) {
                    unitMismatch = true;
                    total = 0;
                }
            }
        }
        catch( Exception e ) {}
    }


    public Object getTotal() {
        return new Double( total );
    }


    public String getLabel() {
        if( unitMismatch ){ 
            return "?";
        }

        return ( unit != null ) ?
            getFormat().format( getTotal() ) + " " + unit :
            getFormat().format( getTotal() );
    }
}
