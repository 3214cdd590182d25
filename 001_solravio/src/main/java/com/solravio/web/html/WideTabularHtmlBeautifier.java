/*
 * Builds the opening tag of a full-width HTML table with a fixed id, padding, spacing and border,
 * and blanks the row class and border color.
 */
package com.solravio.web.html;

import java.beans.FeatureDescriptor;

/**
 * Таблица на всю ширину страницы, без цвета рамки и строк.
 */
public class WideTabularHtmlBeautifier extends HtmlTableBeautifier {

    /**
     * The descriptors are not read, so the output is the same for any array, null included.
     */
    public String generateForeword(FeatureDescriptor[] descriptors) {
        return new StringBuffer()
            .append("<table width=\"100%\" id=\"tabularPropertyInspector\" cellpadding=3")
            .append(" cellspacing=0 border=1 ")
            .append("bordercolor=\"").append(getTableBorderColor()).append("\">")
            .append("\n").toString();
    }


    /**
     * The index is ignored, so every row gets the same empty class.
     */
    public String getRowClass(int index) {
        return "";
    }

    /**
     * This value is inserted as-is into the foreword, giving bordercolor="".
     */
    public String getTableBorderColor() {
        return "";
    }


}
