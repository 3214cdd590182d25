/*
 * Holder of a name, a type label and a value, set once in a package-private constructor and read
 * through getters.
 */
package com.solravio.process;

public class NamedValue {
	
	private String name;
	private String type;
	private Object value;
	
	NamedValue (String name, String type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public Object getValue() {
		return value;
	}

}
