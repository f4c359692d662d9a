/*
 * Describes a default value for one search field: its name, field type, operation type, an SQL
 * text and a unit flag. SearchData keys these by field name. The strings start empty and the flag
 * starts false.
 */
package com.lanrator.stpm.ajaxSave.Data;

public class DefaultFieldData {
    //field
	private String fieldName = "";
    //field type
	private String fieldType = "";
	//opt type
	private String opttype = "";
	//sql content
	private String sql = "";
	
	private boolean isUnit = false;
	
	
	public String getFieldName() {
		return fieldName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public String getOpttype() {
		return opttype;
	}
	public String getSql() {
		return sql;
	}
	
	
	
	/**
	 * The boolean getter is named isIsUnit, matching setIsUnit.
	 */
	public boolean isIsUnit() {
		return isUnit;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public void setOpttype(String opttype) {
		this.opttype = opttype;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public void setIsUnit(boolean isUnit) {
		this.isUnit = isUnit;
	}
	

}
