/*
 * Plain holder for one check rule: an id, a name list, a type, the error text to show and an SQL
 * value. There are no defaults, so unset fields read as null.
 */
package com.lanrator.stpm.ajaxSave.Data;

public class CheckoutData {

	private String id;
	private String nameList;
	private String type;
	private String errorInfo;
	private String sqlValue;

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameList() {
		return nameList;
	}

	public void setNameList(String nameList) {
		this.nameList = nameList;
	}

	/**
	 * The getter and setter use the SQLValue spelling, not the field name sqlValue.
	 */
	public String getSQLValue() {
		return sqlValue;
	}

	public void setSQLValue(String value) {
		this.sqlValue = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
