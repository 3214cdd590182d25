package com.solravio.web.html;

import com.solravio.core.QueryContext;
import com.solravio.core.UiNames;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;
import com.solravio.model.Property;
import com.solravio.web.WebTabularPropertyInspector;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Uses an instance of <tt>com.solravio.web.html.TableRenderer</tt>
 * to format tabular HTML output of javabeans returned results into tabular
 * format. The formatted output is returned
 * as a string that can be displayed at will.
 */
public class HtmlTabularPropertyInspector extends WebTabularPropertyInspector implements UiNames {

    protected static LoggingHandle LOG = Logger.getHandle("com.solravio.web.html.HtmlTabularPropertyInspector");

    protected TableRenderer renderer;
    protected ArrayList rowProperties;
    protected FeatureDescriptor[] columnDescriptors;
    protected String currentGroup;
    private String groupValue;
    private int rowIndex = -1;
    private int propertyCount = -1;
    private int visibleColumnCount = -1;

    /**
     * Generate the <tt>HTML</tt>-formatted <tt>String</tt>
     * from an <tt>Iterator</tt> to a table row.
     *
     * @return The <tt>HTML</tt> <tt>String</tt> representation, nicely formatted in a table.
     */
    public String generate() throws Exception {
        StringWriter result = new StringWriter();
        generate(result);
        return (result.toString());
    }

    /**
     * Generate the <tt>HTML</tt>-formatted <tt>String</tt> from an <tt>Iterator</tt> to a table row.
     *
     * @param writer The <tt>java.io.Writer</tt> onto which to write the HTML data.
     * @return Whether any row was written.
     */
    public boolean generate(Writer writer) throws Exception {
        return generate(writer, new HtmlTableBeautifier());
    }

    /**
     * Generate the <tt>HTML</tt>-formatted <tt>String</tt> from an <tt>Iterator</tt> to a table row.
     *
     * @param renderer The custom <tt>com.solravio.web.html.TableRenderer</tt> instance.
     * @return The <tt>HTML</tt> <tt>String</tt> representation, nicely formatted in a table.
     */
    public String generate(TableRenderer renderer) throws Exception {
        StringWriter writer = new StringWriter();
        generate(writer, renderer);
        return (writer.toString());
    }

    /**
     * Generate the <tt>HTML</tt>-formatted <tt>String</tt> from an <tt>Iterator</tt> to a table row.
     *
     * @param writer   The <tt>java.io.Writer</tt> onto which to write the HTML data.
     * @param renderer The custom <tt>com.solravio.web.html.TableRenderer</tt> instance.
     * @return Whether any row was written.
     */
    public boolean generate(Writer writer, TableRenderer renderer) throws Exception {
        return generate(writer, renderer, null);
    }

    /**
     * Generate the <tt>HTML</tt>-formatted <tt>String</tt> from an <tt>Iterator</tt> to a table row.
     *
     * @param writer   The <tt>java.io.Writer</tt> onto which to write the HTML data.
     * @param renderer The custom <tt>com.solravio.web.html.TableRenderer</tt> instance.
     * @param context  The <tt>QueryContext</tt>.
     * @return Whether any row was written.
     */
    public boolean generate(Writer writer, TableRenderer renderer, QueryContext context) throws Exception {
        this.renderer = renderer;
        if (beanIterator != null) {
            rowIndex = -1;
            ComponentModel compModel = null;
            Object currentRow;
            propertyCount = -1;
            visibleColumnCount = -1;
            Property currentProperty;

            while (beanIterator != null && beanIterator.hasNext()) {
                currentRow = beanIterator.next();
                renderer.setRawValue(currentRow);
                rowIndex++;
                compModel = createComponentModel(currentRow);
                rowProperties = new ArrayList();
                propertyCount = propertyCount < 0 ? compModel.getPropertyCount(getPropertyShowMode()) : propertyCount;
                for (int j = 0; j < propertyCount; j++) {
                    currentProperty = compModel.getPropertyAt(j, getPropertyShowMode());

                    if (currentProperty != null &&
                        currentProperty.getName() != null &&
                        !currentProperty.getName().equals("class")) {
                        Map wholeMap = (Map) currentProperty.getDescriptor().getValue("property-info-list");
                        if (wholeMap != null && wholeMap.get("grouping") != null) {
                            currentProperty.getDescriptor().setValue("grouping", wholeMap.get("grouping"));
                        }

                        if (currentProperty.getDescriptor().getValue("grouping") != null) {
                            groupValue = null;
                            if (currentProperty.getValue() != null) {
                                groupValue = currentProperty.getValue() + "";
                            }
                        } else {
                            rowProperties.add(currentProperty);
                        }
                    }
                }
                if (visibleColumnCount < 0) {
                    visibleColumnCount = rowProperties.size();
                }
                writeRow(writer, rowProperties);
                renderer.setRawValue(null);
                rowProperties = null;
            }
            if (rowIndex >= 0) {
                String footer = renderer.generateRowEnd(true, visibleColumnCount);
                if (footer != null) {
                    writer.write(footer);
                }
                String afterward = renderer.generateAfterword(columnDescriptors, context);
                if (afterward != null) {
                    writer.write(afterward);
                }
            }
        }
        return rowIndex != -1;
    }

    protected ComponentModel createComponentModel(Object target) {
        return ComponentFactory.getModel(target, true);
    }


    protected void writeRow(Writer writer, ArrayList rowProperties) throws Exception {
        String value = null;
        Object renderedName;
        int propertyCount = rowProperties.size();
        Property currentProperty;
        if (rowIndex == 0) {
            writeForeword(writer, rowProperties);
        }

        if (currentGroup == null && groupValue != null || currentGroup != null && !currentGroup.equals(groupValue)) {
            currentGroup = groupValue;
            String groupHeader = renderer.generateGroupHeader(groupValue, columnDescriptors);
            if (groupHeader != null) {
                writer.write(groupHeader);
            }
        }

        //Output the row header.
        String rowHeader = renderer.generateRowHeader(rowIndex + 1);
        if (rowHeader != null) {
            writer.write(rowHeader);
        }

        //Output the row start.
        String rowStart = renderer.generateRowStart(rowIndex + 1);
        if (rowStart != null) {
            writer.write(rowStart);
        }

        //Output the cell values/names.
        for (int j = 0; j < propertyCount; j++) {
            currentProperty = (Property) rowProperties.get(j);
            renderedName = renderer.generateCellHeader(currentProperty.getLabel(), rowIndex + 1, j,
                currentProperty.getDescriptor());
            if (renderedName != null) {
                writer.write(renderedName.toString());
            }
            Object currentValue = currentProperty.getValue();
            renderedName = renderer.generateCellValue(currentValue, rowIndex + 1, j,
                currentProperty.getDescriptor());
            if (renderedName != null) {
                value = renderedName.toString();
                writer.write(value);
            }
        }
        //Output the row end.
        String rowEnd = renderer.generateRowFooter(rowIndex + 1);
        if (rowEnd != null) {
            writer.write(rowEnd);
        }
    }

    protected void writeForeword(Writer writer, ArrayList rowProperties) throws Exception {
        String value;
        int propertyCount = rowProperties.size();
        columnDescriptors = new FeatureDescriptor[propertyCount];
        Property currentProperty;

        for (int j = 0; j < propertyCount; j++) {
            currentProperty = (Property) rowProperties.get(j);
            columnDescriptors[j] = currentProperty.getDescriptor();
            columnDescriptors[j].setDisplayName(currentProperty.getLabel());
        }

        value = renderer.generateForeword(columnDescriptors);
        if (value != null) {
            writer.write(value);
        }

        value = renderer.generateHeader(columnDescriptors);
        if (value != null) {
            writer.write(value);
        }
    }
}
