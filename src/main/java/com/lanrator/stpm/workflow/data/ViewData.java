/*
 * Describes one table of a view template: single String settings plus two lists, attachment fields
 * and view fields. Each list is created with the object and grows in call order, so its getter
 * never returns null.
 */
package com.lanrator.stpm.workflow.data;

import java.util.ArrayList;

/**
 * 查看模板中的一个表：查看字段、查看 sql、Word 用 sql、附件及图片字段；rowName 非空时为多条记录
 */
public class ViewData {

	private String tableName;
	private String imageList;
	private String rowName;
	private String viewSql;
	private String wordSql;
	private String recordId;
	private ArrayList attList = new ArrayList();
	private boolean excelTohtml = false;
	/**
	 * Starts at 0 and changes only through its setter; nothing in this class counts records.
	 */
	private int wordRecordCount = 0;
	/**
	 * A raw ArrayList, but SetViewFieldList accepts only Strings, which the cast in
	 * getViewFieldById relies on.
	 */
	private ArrayList viewFieldList = new ArrayList();

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }

	public String getImageList() { return imageList; }
	public void setImageList(String imageList) { this.imageList = imageList; }

	public String getRowName() { return rowName; }
	public void setRowName(String rowName) { this.rowName = rowName; }

	public String getViewSql() { return viewSql; }
	public void setViewSql(String viewSql) { this.viewSql = viewSql; }

	public String getWordSql() { return wordSql; }
	public void setWordSql(String wordSql) { this.wordSql = wordSql; }

	public String getRecordId() { return recordId; }
	public void setRecordId(String recordId) { this.recordId = recordId; }

	// 追加附件字段
	public void SetAttList(String field) { attList.add(field); }
	public ArrayList getAttList() { return attList; }

	public boolean isExcelTohtml() { return excelTohtml; }
	public void setExcelTohtml(boolean excelTohtml) { this.excelTohtml = excelTohtml; }

	public int getWordRecordCount() { return wordRecordCount; }
	public void setWordRecordCount(int wordRecordCount) { this.wordRecordCount = wordRecordCount; }

	// 追加查看字段
	public void SetViewFieldList(String field) { viewFieldList.add(field); }
	public ArrayList getViewFieldList() { return viewFieldList; }
	/**
	 * Reads by position in append order: after SetViewFieldList("a") and SetViewFieldList("b"),
	 * index 1 gives "b"; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public String getViewFieldById(int i) { return (String) viewFieldList.get(i); }
}
