/*
 * Holds the settings of the shifted regression: the input column group with its time points, a
 * separate table of regulator rows, the smoothing choice, and the starting shift that calculate
 * scans toward 0. The setters for the group, smoothing and regulator table fire property change
 * events, so an attached inspector can refresh. The nested SmoothType options carry a name and up
 * to two numbers, which ShiftedRegressionAnalysis.calculate reads by name. Their bean infos expose
 * the editable numbers.
 */
package ru.welrenex.analysis;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.Option;
import com.solravio.beans.PropertyDescriptorEx;

import java.beans.PropertyChangeEvent;

import ru.welrenex.table.TableDataCollection;

public class ShiftedRegressionAnalysisParameters extends AnalysisParameters
{
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange( evt );
    }
    
    private TableDataCollection regulatorTable;
    private ColumnsWithTimePoints columnsGroup;

    private SmoothType smoothingType;
    private double shift;


    public ShiftedRegressionAnalysisParameters()
    {
        super();
        // Default smoothing is Kernel, with 1.0 for the regulator and 2.0 for the gene.
        smoothingType = new KernelType( this, 1.0, 2.0 );
        try
        {
            // Defaults the regulator table to the first experiment listed in the input collection;
            // any failure, such as an empty list, leaves it null.
            regulatorTable = (TableDataCollection)super.getInputDataCollection().get(
                    AnalysisParameters.getAvailableExperiments( super.getInputDataCollection() )[0] );
        }
        catch( Exception ex )
        {
            regulatorTable = null;
        }
    }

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

    public SmoothType getSmoothingType()
    {
        return smoothingType;
    }

    public void setSmoothingType(SmoothType st)
    {
        Option oldVal = this.smoothingType;
        this.smoothingType = st;
        firePropertyChange( "smoothingType", oldVal, st );
    }

    public TableDataCollection getRegulatorTable()
    {
        return this.regulatorTable;
    }

    public String getRegulatorTableName()
    {
        return regulatorTable == null ? null : regulatorTable.getName();
    }

    public void setRegulatorTableName(String name) throws Exception
    {
        String oldVal = regulatorTable == null ? null : regulatorTable.getName();
        // The name is looked up in the input collection. The event uses regulatorList, the
        // property name the bean info registers, not regulatorTable.
        this.regulatorTable = (TableDataCollection)super.getInputDataCollection().get( name );
        firePropertyChange( "regulatorList", oldVal, name );
    }

    public void setRegulatorTable(TableDataCollection table) throws Exception
    {
        String oldVal = regulatorTable == null ? null : regulatorTable.getName();
        this.regulatorTable = table;
        firePropertyChange( "regulatorList", oldVal, table );
    }

    public String[] getColumnNames()
    {
        // Both array readers need columnsGroup set and return values in the group's column order,
        // so index i in names and time points refers to the same column.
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

    public double getShift()
    {
        return shift;
    }

    public void setShift(double s)
    {
        this.shift = s;
    }

    public double[][] getMatrix() throws Exception
    {
        // Rows of the input table restricted to the selected columns, in that order, with
        // getThreshold and getMdCode passed through; calculate indexes these rows by the table's
        // keys.
        return this.getTable().getMatrix( getColumnNames(), getThreshold(), getMdCode() );
    }

    /**
     * The private constructor means only the nested subclasses create options. name is the string
     * calculate switches on, and the meaning of parameter1 and parameter2 depends on the subclass.
     */
    public static class SmoothType extends Option
    {
        private double parameter1;
        private double parameter2;
        private String name;
        private SmoothType(Option parent, String name)
        {
            super( parent );
            this.name = name;
        }
        public String getName()
        {
            return name;
        }
        public double getParameter1()
        {
            return parameter1;
        }
        public void setParameter1(double parameter)
        {
            this.parameter1 = parameter;
        }
        public double getParameter2()
        {
            return parameter2;
        }
        public void setParameter2(double parameter)
        {
            this.parameter2 = parameter;
        }
    }
    /**
     * Spline stores its error value in parameter1; calculate uses it for both the regulator and
     * the gene splines.
     */
    public static class SplineType extends SmoothType
    {
        public SplineType(Option parent, double err)
        {
            super( parent, "Spline" );
            setParameter1(err);
        }
    }
    public static class SplineTypeBeanInfo extends BeanInfoEx
    {
        public SplineTypeBeanInfo()
        {
            super( SplineType.class, AnalysisParametersMessageBundle.class.getName() );
            beanDescriptor.setDisplayName( getResourceString( "PN_SPLINEPARS" ) );
            beanDescriptor.setShortDescription( getResourceString( "PD_SPLINEPARS" ) );
        }

        @Override
        public void initProperties() throws Exception
        {
            // Maps the single editable error property onto parameter1.
            PropertyDescriptorEx pde = new PropertyDescriptorEx("error", beanClass, "getParameter1",
                    "setParameter1");
            add( pde, getResourceString("PN_ERROR"), getResourceString("PD_ERROR"));
        }

    }
    /**
     * Kernel keeps the regulator's smoothing value in parameter1 and the gene's in parameter2.
     */
    public static class KernelType extends SmoothType
    {
        public KernelType(Option parent, double smoothingParameterX, double smoothingParameterY)
        {
            super( parent, "Kernel" );
            setParameter1(smoothingParameterX);
            setParameter2(smoothingParameterY);
        }
    }
    public static class KernelTypeBeanInfo extends BeanInfoEx
    {
        public KernelTypeBeanInfo()
        {
            super( KernelType.class, AnalysisParametersMessageBundle.class.getName() );
            beanDescriptor.setDisplayName( getResourceString( "PN_KERNELPARS" ) );
            beanDescriptor.setShortDescription( getResourceString( "PD_KERNELPARS" ) );
        }

        @Override
        public void initProperties() throws Exception
        {
            PropertyDescriptorEx pde;
            pde = new PropertyDescriptorEx("smoothingParameterX", beanClass, "getParameter1",
                    "setParameter1");
            add( pde, getResourceString("PN_SMOOTHING_PARAMETER_REGULATOR"), getResourceString("PD_SMOOTHING_PARAMETER_REGULATOR"));
            pde = new PropertyDescriptorEx("smoothingParameterY", beanClass, "getParameter2",
                    "setParameter2");
            add(pde, getResourceString("PN_SMOOTHING_PARAMETER"), getResourceString("PD_SMOOTHING_PARAMETER"));
        }
    }
    /**
     * Its name, Least Squares, is not one of the names calculate handles, so choosing it makes
     * calculate throw.
     */
    public static class LeastSquaresType extends SmoothType
    {
        public LeastSquaresType(Option parent, double smoothingParameterX, double smoothingParameterY)
        {
            super( parent, "Least Squares" );
            setParameter1(smoothingParameterX);
            setParameter2(smoothingParameterY);
        }

    }
}
