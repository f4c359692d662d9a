/*
 * Holds one filter's field name, SQL text and ordered string parameters. Name and SQL start empty,
 * and the parameter list stays null until it is set or first appended to.
 */
package com.lanrator.stpm.genericExcelImport.data;

import java.util.ArrayList;

public class FilterFieldData {
	private String fieldName="";
	private ArrayList<String> parameterList;
	private String sql="";
	
	public ArrayList getParameterList() {
		return parameterList;
	}
	public void setParameterList(ArrayList parameterList) {
		this.parameterList = parameterList;
	}
	/**
	 * Creates the list on first use. After setParameterList, this appends into the very list
	 * object the caller passed in.
	 */
	public void addParameterToList(String para){
		if(this.parameterList==null){
			this.parameterList = new ArrayList<String>();
		}
		this.parameterList.add(para);
	}
	public String getFieldName() {
		return fieldName;
	}
	public String getSql() {
		return sql;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	
}
