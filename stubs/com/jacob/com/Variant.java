/*
 * Stand-in for com.jacob.com.Variant (JACOB, the Java-COM bridge; Windows only, not served by a
 * registry). A plain holder of one value, with the members the project calls.
 */
package com.jacob.com;

public class Variant {

	private final Object value;

	public Variant(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public Variant(int value) {
		this.value = Integer.valueOf(value);
	}

	public Variant(Object value) {
		this.value = value;
	}

	public Dispatch toDispatch() {
		return (Dispatch) value;
	}

	public boolean getBoolean() {
		return Boolean.TRUE.equals(value);
	}

	public int getInt() {
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public String getString() {
		return value == null ? null : String.valueOf(value);
	}

	Object value() {
		return value;
	}
}
