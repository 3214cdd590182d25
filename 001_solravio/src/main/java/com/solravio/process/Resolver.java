/*
 * Contract that maps a code and an input to a Resolution, which pairs an int code with text; the
 * constants 0 to 3 name NONE, LOW, MEDIUM and HIGH.
 */
package com.solravio.process;

public interface Resolver {
	
	public static final int CODE_NONE = 0;
	public static final int CODE_LOW = 1;
	public static final int CODE_MEDIUM = 2;
	public static final int CODE_HIGH = 3;
	
	public class Resolution {
		public int code;
		public String text;
		public Resolution(int code, String text) {
			super();
			this.code = code;
			this.text = text;
		}
	}
	
	public Resolution resolve (String code, Object input);
	

}
