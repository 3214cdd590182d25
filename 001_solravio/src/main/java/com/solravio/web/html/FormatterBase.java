/*
 * Provides a TableRenderer whose generate methods mostly return null, with three that produce
 * text: attribute cells echo the name, row starts give a number or "#", and cell values pass
 * through. It also stores colors, a labels map, a raw value and a user context; none of these feed
 * the generated text, and only the two row colors are read, by getRowClass. Subclasses override
 * just the hooks they need.
 */
package com.solravio.web.html;

import com.solravio.core.DatabaseSession;
import com.solravio.core.LinkProcessor;
import com.solravio.core.QueryContext;
import com.solravio.core.UserContext;
import com.solravio.query.PageNavigator;
import com.solravio.query.UrlMangler;

import java.beans.FeatureDescriptor;
import java.util.Map;

public class FormatterBase implements TableRenderer {
	/**
	 * Held only for getRawValue and setRawValue; nothing else here reads it.
	 */
	private Object value;

	public Object getRawValue() { return value; }
	public void setRawValue(Object ivalue) { value = ivalue; }

    private String headerColor, borderColor, oddRowColor, evenRowColor;
    private UserContext context;

    public UserContext getUserContext() {return context; }
    public void setUserContext(UserContext theContext) { context = theContext; }

    public String getHeaderColor() {return headerColor; }
    public void setHeaderColor(String value) {  headerColor = value; }
    public String getTableBorderColor() {return borderColor; }
    public void setBorderColor(String value) { borderColor = value; };
    public String getOddRowColor() { return oddRowColor; };
    public void setOddRowColor(String value) {  oddRowColor = value; }
    public String getEvenRowColor() {return evenRowColor; }
    public void setEvenRowColor(String value) {  evenRowColor = value; }

    /**
     * Even rows, row 0 included, take evenRowColor and odd rows oddRowColor, e.g. row 3 gives
     * oddRowColor; a color never set gives null.
     */
    public String getRowClass(int row) { return row%2==0 ? evenRowColor : oddRowColor; };

    private Map attributes;
    public Map getLabelsMap() { return attributes; };
    public void setLabelsMap(Map value) { attributes = value; };

    /**
     * Reads the same field as getTableBorderColor.
     */
    public String getBorderColor() {
        return borderColor;
    }

    public String getHeading() {
        return null;
    }


	public LinkProcessor createPropertyRow(DatabaseSession theSubmitHandler, 
            QueryContext theContext, String nm, String nmAttr, 
            String attrValue, String attrType) {
		return null;
	}

	public PageNavigator createTableLayout(long rows, long pageSize, long displayedPages, 
            long displayedRows, UrlMangler um, 
			DatabaseSession theSubmitHandler, String fParams, 
            boolean whereClauseReadOnly 
            ) {
		return null;
	}

    public String generateForeword(FeatureDescriptor features[]) throws Exception {return null; }

    public String generateHeader(FeatureDescriptor features[]) throws Exception {return null; }

	//writes the header, if there is one
	public void outputMergedHeader(java.io.Writer out, FeatureDescriptor pds[], TableRenderer tf) throws Exception {
		// tf is ignored; because the call is virtual, a subclass that overrides generateHeader
		// decides what gets written, and the default null writes nothing.
		String hdr = generateHeader(pds);
		if (hdr != null) out.write(hdr);
	};

	public String generateAttributeCell(String nm, int col, FeatureDescriptor pd) throws Exception {
		return nm;
	}

	public String generateGroupHeader(String nm, FeatureDescriptor pds[]) throws Exception {return null;	}

	public String generateRowHeader(int row)  throws Exception { return null; };
	/**
	 * Row 0 yields "#" and any other row its number as text, e.g. 12 gives "12".
	 */
	public String generateRowStart(int row)  throws Exception { return  row == 0 ? "#" : row+""; };

	public String generateCellHeader(String nm, int row, int col, FeatureDescriptor pd ) throws Exception {return null; };

	/**
	 * Returns the value untouched; row, col and pd are not used here.
	 */
	public Object generateCellValue(Object value, int row, int col, FeatureDescriptor pd ) throws Exception {
        return value; 
    };

	public String generateRowFooter(int row)  throws Exception { return null; };

	public String generateRowEnd(boolean lastRow, int col)  throws Exception { return null; };

	public String generateAfterword(FeatureDescriptor features[], QueryContext theContext ) throws Exception {
		return null;
	}


}
