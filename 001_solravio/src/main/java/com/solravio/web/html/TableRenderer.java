/*
 * Declares a pluggable renderer for data tables. It holds the user context, a raw value, border,
 * header and row colours, and a labels map. It turns each part of the table into an HTML fragment:
 * foreword, header, merged and group headers, row start, row header, cells, row footer, row end
 * and afterword. It also creates helpers for property-modifier links and page navigation.
 */
package com.solravio.web.html;

import com.solravio.core.DatabaseSession;
import com.solravio.core.LinkProcessor;
import com.solravio.core.QueryContext;
import com.solravio.core.UserContext;
import com.solravio.query.PageNavigator;
import com.solravio.query.UrlMangler;

import java.beans.FeatureDescriptor;
import java.io.Writer;
import java.util.Map;

/**
 * Custom renderer of data table.
 */

public interface TableRenderer
{
	public UserContext getUserContext();
	public void setUserContext( UserContext context );
	
	/**
	 * Stores and returns an arbitrary Object whose type the interface does not constrain.
	 */
	public Object getRawValue();
	public void setRawValue( Object rawValue );
	
	public String getTableBorderColor();
	public void setBorderColor( String borderColor );
	public String getHeaderColor();
	
	public void setHeaderColor( String headerColor );
	public String getOddRowColor();
	
	public void setOddRowColor( String oddRowColor );
	public String getEvenRowColor();
	
	public void setEvenRowColor( String evenRowColor );
	
	/**
	 * Takes the row index, so an implementation can vary the class from row to row.
	 */
	public String getRowClass( int row );
	public Map getLabelsMap();
	
	public void setLabelsMap( Map labelsMap );
	public String getBorderColor();
	public String getHeading();
	
	/*
     * helper method to create property modifiers link
     */    
    public LinkProcessor createPropertyRow( DatabaseSession ds,
            QueryContext qc, 
            String propName, String value, String propType, String value2 );
	
    /**
     * Builds a PageNavigator from the offset, limit, total object count and a forced limit. It
     * also gets a URL mangler, a session, SQL for counting rows and a flag saying whether to draw
     * paging.
     */
    public PageNavigator createTableLayout( long offset, long limit, long objectCount, 
            long forcedLimit, 
            UrlMangler urlMangler, DatabaseSession ds, String countSql,
            boolean drawPaging );
    public String generateForeword(FeatureDescriptor[] descriptors)
            throws Exception;

    public String generateHeader(FeatureDescriptor[] descriptors)
            throws Exception;

    public String generateAttributeCell(
        String caption, int index, FeatureDescriptor descriptor )
      throws Exception;

    /**
     * Unlike the generate methods, this writes straight to the writer and takes a second
     * TableRenderer alongside the implementing one.
     */
    public void outputMergedHeader( Writer writer, FeatureDescriptor[] descriptors, TableRenderer renderer )
            throws Exception;

    public String generateGroupHeader(String group,
            FeatureDescriptor[] descriptors) throws Exception;

    public String generateRowHeader(int rowIndex) throws Exception;

    public String generateRowStart(int rowIndex) throws Exception;

    public String generateCellHeader(String label, int rowIndex,
            int columnIndex, FeatureDescriptor descriptor) throws Exception;

    /**
     * Returns an Object instead of a String, so the cell content need not be text.
     */
    public Object generateCellValue(Object value, int rowIndex,
            int columnIndex, FeatureDescriptor descriptor) throws Exception;

    public String generateRowFooter(int rowIndex) throws Exception;

    /**
     * Receives whether the row has details and how many columns it has.
     */
    public String generateRowEnd(boolean hasDetails, int columnCount)
            throws Exception;

    public String generateAfterword(FeatureDescriptor[] descriptors,
            QueryContext context) throws Exception;

    /**
     * Interface fields are implicitly public static final, so implementations and callers share
     * this line separator.
     */
    public final static String NEWLINE = "\n"; 
}
