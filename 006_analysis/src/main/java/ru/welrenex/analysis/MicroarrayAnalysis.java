package ru.welrenex.analysis;

import javax.swing.JComponent;

import ru.welrenex.access.DataCollection;
import ru.welrenex.table.TableDataCollection;

/**
 * Base of the microarray analyses: holds the run state the analyses update (gene count, progress,
 * found and falsely found genes, FDR) and runs an analysis on the table of its parameters.
 */
public abstract class MicroarrayAnalysis
{
    protected DataCollection origin;
    protected String name;

    protected int ngene;
    protected boolean go;
    protected int step;
    protected int preparedness;
    protected int upRegulatedFound;
    protected int downRegulatedFound;
    protected int upRegulatedFoundByMistake;
    protected int downRegulatedFoundByMistake;
    protected double upFDR;
    protected double downFDR;

    public MicroarrayAnalysis(DataCollection origin, String name) throws Exception
    {
        this.origin = origin;
        this.name = name;
    }

    public abstract void setParameters(Object params) throws IllegalArgumentException;

    public abstract Object getParameters();

    public abstract JComponent getParametersPane();

    public abstract String generateJavaScript(Object params);

    protected abstract TableDataCollection getAnalyzedData() throws Exception;

    /**
     * Runs the analysis with the parameters set before and puts the result table into the output
     * collection, when one is set.
     */
    public TableDataCollection analyze() throws Exception
    {
        AnalysisParameters parameters = (AnalysisParameters)getParameters();
        ngene = parameters.getTable().getSize();
        step = 0;
        upRegulatedFound = downRegulatedFound = upRegulatedFoundByMistake = downRegulatedFoundByMistake = 0;
        go = true;
        TableDataCollection result = getAnalyzedData();
        if( parameters.getOutputDataCollection() != null )
            parameters.getOutputDataCollection().put( result );
        return result;
    }

    /** Progress: the number of rows processed so far. */
    protected void incPreparedness(int step)
    {
        preparedness = step;
    }
}
