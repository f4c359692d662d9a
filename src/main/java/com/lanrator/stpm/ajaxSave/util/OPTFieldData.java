/*
 * Holds one optional field's name and type, as parsed from a name|type pair; both default to empty
 * strings.
 */
package com.lanrator.stpm.ajaxSave.util;

public class OPTFieldData {

	public OPTFieldData() {
	}

	public String getName() {
		return fieldName;
	}

	public String getType() {
		return fieldType;
	}

	public void setName(String name) {
		fieldName = name;
	}

	public void setType(String type) {
		fieldType = type;
	}

	private String fieldName = "";

	private String fieldType = "";
}
