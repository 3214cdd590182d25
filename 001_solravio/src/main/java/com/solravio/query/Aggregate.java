/*
 * Describes a column total that has a function, a label, a display format and a column index.
 */
package com.solravio.query;

import java.text.Format;

public interface Aggregate 
{
	/**
	 * Function names as used in SQL: SUM, COUNT and AVG.
	 */
	public final static String SUM_FUNCTION = "SUM";
	public final static String COUNT_FUNCTION = "COUNT";
	public final static String AVG_FUNCTION = "AVG";
		
	public String getFunction();

	public void setTotal(Object total);
	public String getLabel();
	public void setFormat(Format fmt);
	public Format getFormat();
	public void setColumnIndex(int columnIndex);
	public int getColumnIndex();
	public void setLabel(String label);
	public String getName();

}
