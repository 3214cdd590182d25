/*
 * Wraps another TableRenderer and forwards almost every call to it unchanged, so a subclass can
 * override only the calls it wants to change. Stored state such as colors, labels, raw value and
 * user context lives in the delegate, so wrappers sharing one delegate share that state. Only
 * createPropertyRow and createTableLayout check for a missing delegate; every other forwarding
 * method throws NullPointerException while delegate is null. getBorderColor and getHeading answer
 * null themselves instead of asking the delegate.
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

public class DelegatingFormatter implements TableRenderer {

    /**
     * Target of all forwarding; replacing it with setDelegate redirects every later call,
     * including reads of state that was stored in the old delegate.
     */
    protected TableRenderer delegate;

    public TableRenderer getDelegate() {return delegate; };

    public void setDelegate(TableRenderer delegate) { this.delegate = delegate; };

	public DelegatingFormatter(TableRenderer delegate) {
		this.delegate = delegate;
    }

    public UserContext getUserContext() {return delegate.getUserContext(); }
    public void setUserContext(UserContext context) { delegate.setUserContext(context); }

    /**
     * Unlike getTableBorderColor, this never reaches the delegate, so a color set through
     * setBorderColor is not seen here.
     */
    public String getBorderColor() {
        return null;
    }

    public String getHeading() {
        return null;
    }

	public LinkProcessor createPropertyRow(DatabaseSession submitter, 
                QueryContext theContext, String attr, String navigatorAttr, String attrValue, String attrType) {
        // A null delegate yields no property row instead of an exception.
        if (delegate == null) {
            return null;
        }
		return delegate.createPropertyRow(submitter, theContext, 
                attr, navigatorAttr, attrValue, attrType);
	}

	public PageNavigator createTableLayout(
                long currentPage, long pageSize, long displayedPages,
                long displayedRows, UrlMangler urlMangler, 
				DatabaseSession theSubmitter, String whereString, 
                boolean whereClauseReadOnly 
                ) {
        // Same null guard: no delegate means no page navigator.
        if (delegate == null) {
            return null;
        }
        return delegate.createTableLayout(
            currentPage, pageSize, displayedPages, displayedRows, 
            urlMangler, theSubmitter, whereString, whereClauseReadOnly);
	}


    public Object getRawValue() {return delegate.getRawValue(); };
    public void setRawValue(Object rawValue) { delegate.setRawValue(rawValue); };

    public String getHeaderColor() {return delegate.getHeaderColor(); };

    public void setHeaderColor(String value) { delegate.setHeaderColor(value);  }
    public String getTableBorderColor() {return delegate.getTableBorderColor(); };

    public void setBorderColor(String value) { delegate.setBorderColor(value); };
    public String getOddRowColor() { return delegate.getOddRowColor(); };

    public void setOddRowColor(String value) {delegate.setOddRowColor(value);  }
    public String getEvenRowColor() {return delegate.getEvenRowColor(); };

    public void setEvenRowColor(String value) {delegate.setEvenRowColor(value);  }

    public String getRowClass(int row) { return delegate.getRowClass(row); };

    public Map getLabelsMap() { return delegate.getLabelsMap(); };
    public void setLabelsMap(Map value) { delegate.setLabelsMap(value); };

    public String generateForeword(FeatureDescriptor features[]) throws Exception { return delegate.generateForeword(features); } ;
    public String generateHeader(FeatureDescriptor features[]) throws Exception { return delegate.generateHeader(features); } ;
	/**
	 * Runs on the delegate, so header text comes from the delegate's own generateHeader unless the
	 * delegate uses tf; tf is passed along as received, not replaced by this wrapper.
	 */
	public void outputMergedHeader(java.io.Writer out, FeatureDescriptor pds[], TableRenderer tf) throws Exception {
		delegate.outputMergedHeader(out, pds, tf);
	};

	public String generateAttributeCell(String nm, int col, FeatureDescriptor pd) throws Exception {
		return delegate.generateAttributeCell(nm, col, pd);
	}

	public String generateGroupHeader(String nm, FeatureDescriptor pds[]) throws Exception {
		return delegate.generateGroupHeader(nm, pds);
	}

	public String generateRowHeader(int row)  throws Exception { return delegate.generateRowHeader(row);  };
	public String generateRowStart(int row)  throws Exception { return delegate.generateRowStart(row);  };

	public String generateCellHeader(String nm, int row, int col, FeatureDescriptor pd ) throws Exception {
		return delegate.generateCellHeader(nm, row, col, pd);
	};

	/**
	 * Values are returned exactly as the delegate produces them, so any per-column change belongs
	 * in a subclass override of this method.
	 */
	public Object generateCellValue(Object value, int row, int col, FeatureDescriptor pd ) throws Exception {
		return delegate.generateCellValue(value, row, col, pd);
	};

	public String generateRowFooter(int row)  throws Exception {
        return delegate.generateRowFooter(row);
    };

	public String generateRowEnd(boolean lastRow, int col)  throws Exception {
        return delegate.generateRowEnd(lastRow, col); 
    };
	public String generateAfterword(FeatureDescriptor features[], QueryContext theContext ) throws Exception {
        return delegate.generateAfterword(features, theContext); 
    };
}
