/*
 * Turns off the attribute cell and row-start text of FormatterBase by returning null for both.
 */
package com.solravio.web.html;

import java.beans.FeatureDescriptor;

public class BlankFormatter extends FormatterBase {
	public String generateAttributeCell(String nm, int col, FeatureDescriptor pd) throws Exception {
		return null;
	}

	public String generateRowStart(int row)  throws Exception { return null; };
}
