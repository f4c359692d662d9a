/*
 * Holds the settings for one table operation: table name, type and an SQL string. It also keeps a
 * list of selected field names and a list of OPTFieldData entries, both filled one item at a time
 * through the add methods.
 */
package com.lanrator.stpm.ajaxSave.Data;

import com.lanrator.stpm.ajaxSave.util.OPTFieldData;

import java.util.ArrayList;

public class AutoInfoData {
	
	private ArrayList selectFieldList = new ArrayList();
	
	private String tableName = "";
	
	private String type = "";
	
	private ArrayList optList = new ArrayList();
	
	private String getInfoSql = "";

	public String getGetInfoSql() {
		return getInfoSql;
	}

	/**
	 * Returns the live list, so changes made by a caller show up here and in later reads.
	 */
	public ArrayList getOptList() {
		return optList;
	}

	public ArrayList getSelectFieldList() {
		return selectFieldList;
	}

	public String getTableName() {
		return tableName;
	}

	public String getType() {
		return type;
	}

	public void setGetInfoSql(String getInfoSql) {
		this.getInfoSql = getInfoSql;
	}
  

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
	public void addSelectField(String field){
		selectFieldList.add(field);
	}
	
	public void addOptField(OPTFieldData field){
		optList.add(field);
	}
	
	

}
