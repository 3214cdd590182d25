/*
 * Serializable key and value strings with public getters only; setting them needs package or
 * subclass access.
 */
package com.solravio.core;

import java.io.Serializable;

public class ValuePair implements Serializable {
	protected String key;
	protected String value;
	public String getKey() {
		return key;
		}
	public String getValue() {
		return value;
		}
	}
