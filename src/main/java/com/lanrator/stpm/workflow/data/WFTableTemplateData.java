/*
 * Groups one view template's title strings with its ViewData tables. Tables are appended by
 * setTableListByViewData, and getTableList returns that same list, created with the object, so it
 * is empty but never null before any table is added.
 */
package com.lanrator.stpm.workflow.data;

import java.util.ArrayList;

/**
 * viewTableRecord.xml 中的一个查看模板：页面、Word 模板名、下载文件名及其各表(ViewData)
 */
public class WFTableTemplateData {

	private String tId;
	private String projectTitle;
	private String downFileTitle;
	private String singleness;
	private ArrayList tableList = new ArrayList();

	public String getTId() { return tId; }
	public void setTId(String tId) { this.tId = tId; }

	public String getProjectTitle() { return projectTitle; }
	public void setProjectTitle(String projectTitle) { this.projectTitle = projectTitle; }

	public String getDownFileTitle() { return downFileTitle; }
	public void setDownFileTitle(String downFileTitle) { this.downFileTitle = downFileTitle; }

	public String getSingleness() { return singleness; }
	public void setSingleness(String singleness) { this.singleness = singleness; }

	// 追加表，保持文档顺序
	public void setTableListByViewData(ViewData vdata) { tableList.add(vdata); }
	public ArrayList getTableList() { return tableList; }
}
