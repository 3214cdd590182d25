/*
 * Holds the inputs of a model analysis as bean properties: a group of table columns, each tied to
 * a time point, and a regression power that starts at 2. Both setters fire property change events
 * with the old and new values, so listeners can follow edits. Column names and time points are
 * read out of the group as two arrays in the same column order, and getMatrix pulls exactly those
 * columns from the input table.
 */
package ru.welrenex.analysis;

import java.beans.PropertyChangeEvent;

public class SDEModelAnalysisParameters extends AnalysisParameters
{
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange( evt );
    }
    
    private ColumnsWithTimePoints columnsGroup;

    private int regressionPower = 2;

    public ColumnsWithTimePoints getColumnsGroup()
    {
        return columnsGroup;
    }

    public void setColumnsGroup(ColumnsWithTimePoints columns)
    {
        ColumnsWithTimePoints oldVal = this.columnsGroup;
        this.columnsGroup = columns;
        firePropertyChange( "columnsGroup", oldVal, columns );
    }

    public int getRegressionPower()
    {
        return regressionPower;
    }

    public void setRegressionPower(int regressionPower)
    {
        int oldVal = this.regressionPower;
        this.regressionPower = regressionPower;
        firePropertyChange( "regressionPower", oldVal, regressionPower );
    }

    public String[] getColumnNames()
    {
        // Requires columnsGroup to be set; a null group throws NullPointerException here and in
        // getTimePoints.
        String[] columnNames = new String[columnsGroup.getColumns().length];
        for( int i = 0; i < columnNames.length; i++ )
        {
            columnNames[i] = columnsGroup.getColumns()[i].getName();
        }
        return columnNames;
    }

    public double[] getTimePoints()
    {
        double[] timePoints = new double[columnsGroup.getColumns().length];
        for( int i = 0; i < timePoints.length; i++ )
        {
            timePoints[i] = columnsGroup.getColumns()[i].getTimePoint();
        }
        return timePoints;
    }

    public double[][] getMatrix() throws Exception
    {
       return this.getTable().getMatrix( this.getColumnNames(), this.getThreshold(), this.getMdCode() );
    }

    public void setTimePoints(double[] points)
    {
        // The group is rebuilt from the current names and the new points, so the change goes
        // through setColumnsGroup and fires its event.
        this.setColumnsGroup( new ColumnsWithTimePoints( this, this.getColumnNames(), points ) );
    }

    public void setNames(String[] columnNames)
    {
        this.setColumnsGroup( new ColumnsWithTimePoints( this, columnNames, this.getTimePoints() ) );
    }
}
