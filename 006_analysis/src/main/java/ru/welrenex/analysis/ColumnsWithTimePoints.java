/*
 * Pairs each column name of a time course with its time point and keeps the given order. The
 * parent group gets the names and their comma-joined description. getTimePointsDescription gives
 * the times joined by commas in the same order.
 */
package ru.welrenex.analysis;

/**
 * A columns group of a time course: each column with its time point.
 */
public class ColumnsWithTimePoints extends AnalysisParameters.ColumnsGroup
{
    private Column[] columns;

    /**
     * names and timePoints are paired by index. A shorter timePoints throws
     * ArrayIndexOutOfBoundsException, and extra time points are ignored.
     */
    public ColumnsWithTimePoints(AnalysisParameters parent, String[] names, double[] timePoints)
    {
        super( parent, names, String.join( ",", names ) );
        columns = new Column[names.length];
        for( int i = 0; i < names.length; i++ )
            columns[i] = new Column( names[i], timePoints[i] );
    }

    public Column[] getColumns()
    {
        return columns;
    }

    /** The time points separated by commas, in column order. */
    public String getTimePointsDescription()
    {
        StringBuilder result = new StringBuilder();
        // Doubles are appended in their default text form, e.g. times 0, 1.5 and 3 give
        // "0.0,1.5,3.0".
        for( Column column : columns )
            result.append( result.length() > 0 ? "," : "" ).append( column.getTimePoint() );
        return result.toString();
    }

    public static class Column
    {
        private String name;
        private double timePoint;

        public Column(String name, double timePoint)
        {
            this.name = name;
            this.timePoint = timePoint;
        }

        public String getName()
        {
            return name;
        }

        public double getTimePoint()
        {
            return timePoint;
        }
    }
}
