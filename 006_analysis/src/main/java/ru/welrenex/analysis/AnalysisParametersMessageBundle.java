/*
 * Gives the English texts of the analysis parameter sheets as a key to text table. CN_ and CD_
 * hold the class name and description, and each PN_ key holds a row name whose PD_ key of the same
 * suffix holds its description. The bean infos look these keys up by exact string, for example
 * PN_EXPERIMENT for the table row, so a renamed key here must be renamed there as well.
 */
package ru.welrenex.analysis;

import java.util.ListResourceBundle;

/**
 * Names and descriptions shown in the analysis parameter sheets.
 */
public class AnalysisParametersMessageBundle extends ListResourceBundle
{
    /**
     * ListResourceBundle builds its lookup from this array. The array is shared and static, so a
     * caller that changes it changes the texts for everyone.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys must be unique within the array, since ListResourceBundle keeps one text per key. The
     * second group labels the regulator table, the smoothing choice, the spline error and the two
     * kernel bandwidths.
     */
    private static final Object[][] contents = {
        { "CN_CLASS", "Microarray analysis"},
        { "CD_CLASS", "Parameters of the microarray analysis"},

        { "PN_INPUT_COLLECTION", "Input collection"},
        { "PD_INPUT_COLLECTION", "Collection that holds the experiment tables"},
        { "PN_EXPERIMENT", "Experiment"},
        { "PD_EXPERIMENT", "Table with the expression data"},
        { "PN_COLUMNS", "Columns"},
        { "PD_COLUMNS", "Columns of the table to analyse"},
        { "PN_OUTPUT_NAME", "Output name"},
        { "PD_OUTPUT_NAME", "Name of the result table"},
        { "PN_OUTPUT_COLLECTION", "Output collection"},
        { "PD_OUTPUT_COLLECTION", "Collection the result table is saved to"},

        { "PN_REGULATOR_ID", "Regulators"},
        { "PD_REGULATOR_ID", "Table with the time courses of the candidate regulators"},
        { "PN_SMOOTHING_TYPE", "Smoothing"},
        { "PD_SMOOTHING_TYPE", "Method that smooths the time courses"},
        { "PN_SPLINEPARS", "Spline smoothing"},
        { "PD_SPLINEPARS", "Parameters of the spline smoothing"},
        { "PN_ERROR", "Error"},
        { "PD_ERROR", "Expected measurement error (root mean squared residual)"},
        { "PN_KERNELPARS", "Kernel smoothing"},
        { "PD_KERNELPARS", "Parameters of the kernel smoothing"},
        { "PN_SMOOTHING_PARAMETER_REGULATOR", "Regulator bandwidth"},
        { "PD_SMOOTHING_PARAMETER_REGULATOR", "Kernel bandwidth for the regulator time course"},
        { "PN_SMOOTHING_PARAMETER", "Gene bandwidth"},
        { "PD_SMOOTHING_PARAMETER", "Kernel bandwidth for the gene time course"},
    };
}
