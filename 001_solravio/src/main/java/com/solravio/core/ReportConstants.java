/*
 * Shared string constants for report output: the _u_ keys name user settings for paper, font,
 * border, orientation, barcode and download, and the rest are values such as orientations, a
 * barcode type and paper sizes.
 */
package com.solravio.core;

public interface ReportConstants {
	public static final String PAPER_KEY = "_u_paper";
	public static final String FONT_KEY = "_u_font";
	public static final String BORDER_KEY = "_u_border";
	public static final String ORIENTATION_KEY = "_u_orientation";
	public static final String BARCODE_KEY = "_u_barcode";
	public static final String DOWNLOAD_KEY = "_u_download";
	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";
	public static final String BARCODE39 = "Barcode39";
	public static final String LETTER = "LETTER";
	public static final String A4 = "A4";
	public static final String A3 = "A3";
	public static final String A2 = "A2";
	public static final String A1 = "A1";
	}
