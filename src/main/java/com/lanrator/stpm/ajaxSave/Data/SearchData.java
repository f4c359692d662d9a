/*
 * Collects the settings of one search page: table name, default values per field, view template
 * ids per type value, list HTML and Excel import options. Most members are plain accessors. The
 * add methods build lists and maps one entry at a time, and setExcelClos also fills excelFieldList
 * from excelFields or, if that is null, from excelClos. Call order matters: setExcelFields must
 * come before setExcelClos, and setTypeField before any view template id lookup.
 */
package com.lanrator.stpm.ajaxSave.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SearchData {
	
	private String tableName = "";
	private String typeField = null;

	/**
	 * Stays null until setTypeField runs, so addViewTidData and getViewTemplateIdData throw
	 * NullPointerException before then.
	 */
	private HashMap viewTidData = null;
	private String viewTemplateId = "";
	private ArrayList attList = new ArrayList();

	private SearchListData sdata = new SearchListData();
	private HashMap searchDefaulValueList = new HashMap();

	private String searchPage = "";
	private String listHtml = "";
	
	private boolean haveDefValue = false;
	
	private boolean haveExcelValue = false;
	private  String  excelTitle = null;
	
	private  String  excelClos = null;	
	private  String  excelFields = null;
	/**
	 * Defaults to 2 unless setDataStart is called.
	 */
	private int dataStart = 2;
	private  ArrayList excelFieldList = new ArrayList();
	
	private boolean excelTohtml = false;
	


	
	
	public ArrayList getAttList() {
		return attList;
	}
	public SearchListData getSdata() {
		return sdata;
	}
	public String getTableName() {
		return tableName;
	}
	public String getListHtml() {
		return listHtml;
	}
	public String getViewTemplateId() {
		return viewTemplateId;
	}
	public String getSearchPage() {
		return searchPage;
	}
	
	
	public boolean isHaveDefValue() {
		return haveDefValue;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public void setSdata(SearchListData sdata) {
		this.sdata = sdata;
	}

	public void setListHtml(String listHtml) {
		this.listHtml = listHtml;
	}
	public void setViewTemplateId(String viewTemplateId) {
		this.viewTemplateId = viewTemplateId;
	}
	public void setSearchPage(String searchPage) {
		this.searchPage = searchPage;
	}
	
	
	public void setHaveDefValue(boolean haveDefValue) {
		this.haveDefValue = haveDefValue;
	}
	
	public void setTypeField(String typeField) {
		this.typeField = typeField;
		// Each call starts a new empty map and drops any ids added earlier.
		this.viewTidData = new HashMap();
	}
	
	public void setHaveExcelValue(boolean haveExcelValue) {
		this.haveExcelValue = haveExcelValue;
	}
	public void setExcelClos(String excelClos) {
		this.excelClos = excelClos;
		 // StringTokenizer skips empty tokens, so "A,,B" adds only A and B. Each call appends
		 // again, so calling it twice duplicates the list.
		 if(this.excelFields!=null){
			 StringTokenizer tokenizer = new StringTokenizer(this.excelFields,",");
			 while(tokenizer.hasMoreTokens()){
				 this.addExcelFieldList(tokenizer.nextToken());
			 }
		 }else{
			 StringTokenizer tokenizer = new StringTokenizer(this.excelClos,",");
			 while(tokenizer.hasMoreTokens()){
				 this.addExcelFieldList(tokenizer.nextToken());
			 }
		 }
		 
	}
	
	
	public void setExcelTohtml(boolean excelTohtml) {
		this.excelTohtml = excelTohtml;
	}
	
	
	
	
	
	
	public void setDataStart(int dataStart) {
		this.dataStart = dataStart;
	}
	public void setExcelFields(String excelFields) {
		this.excelFields = excelFields;
	}
	public void setExcelTitle(String ExcelTitle) {
		this.excelTitle = ExcelTitle;
	}
	/**
	 * Appends one field to attList on each call and does not replace the list.
	 */
	public void setAttList(String field){
		attList.add(field);
	}
	
	public void addSearchDefaulValueList(String fieldName,DefaultFieldData defData){
		// A second entry for the same field name replaces the first.
		searchDefaulValueList.put(fieldName, defData);
	}
	
	
	public DefaultFieldData getSearchDefaulValueListBykey(String key){
		
		// Returns null when no default is registered for the key.
		return (DefaultFieldData)searchDefaulValueList.get(key);
	}
	
	
	public HashMap getSearchDefaulValueList() {
		return searchDefaulValueList;
	}
	
	
	public String getTypeField() {
		return typeField;
	}
	
	
	public boolean isHaveExcelValue() {
		return haveExcelValue;
	}
	
	
	public String getExcelClos() {
		return excelClos;
	}
	
	
	public boolean isExcelTohtml() {
		return excelTohtml;
	}
	
	
	public String getExcelTitle() {
		return excelTitle;
	}
	
	
	public void addViewTidData(String key,ViewTemplateIdData data){
		viewTidData.put(key, data);
	}
	
	
	public ViewTemplateIdData getViewTemplateIdData(String key){		
		return (ViewTemplateIdData)viewTidData.get(key);
	}
	
	public void addExcelFieldList(String field){
		excelFieldList.add(field);
	}	
	
	public String getExcelFieldListById(int i){		
		// The index is zero-based, and an index past the end of the list throws
		// IndexOutOfBoundsException.
		return (String)excelFieldList.get(i);
	}
	public ArrayList getExcelFieldList() {
		return excelFieldList;
	}	
	public int getDataStart() {
		return dataStart;
	}
	public String getExcelFields() {
		return excelFields;
	}

}
