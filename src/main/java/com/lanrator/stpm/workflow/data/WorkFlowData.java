/*
 * Holds one table's workflow settings: scalar strings, a list of attachment fields, a map from
 * step number to StepData, a list query and two lazily created lists. Steps are stored and fetched
 * by the same number string, and getStepList returns the map itself rather than a copy.
 */
package com.lanrator.stpm.workflow.data;

import com.lanrator.stpm.genericTable.data.CountData;
import com.lanrator.stpm.genericTable.data.SelectData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * wfInfo.xml 中一个 table 的流程配置：列表、附件字段、各步骤、统计及过滤
 */
public class WorkFlowData {

	private String tableName;
	private String viewTemplateId;
	private String listHtml;
	private ArrayList attList = new ArrayList();            // 附件字段
	private boolean excelTohtml = false;
	/**
	 * A repeated number replaces the earlier step, and getStepDataFromMap returns null for a
	 * number never stored.
	 */
	private HashMap stepMap = new HashMap();                // 步骤编号 -> StepData
	private SelectData sdata;                               // 列表查询
	/**
	 * Both lazy lists stay null until their first add, so getCountList and getFilterSql return
	 * null, not an empty list, for a table without counts or filters; callers must check for null.
	 */
	private ArrayList countList = null;                     // 统计，首次加入时创建
	private ArrayList filterSqlList = null;                 // 过滤，首次加入时创建

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }

	public String getViewTemplateId() { return viewTemplateId; }
	public void setViewTemplateId(String viewTemplateId) { this.viewTemplateId = viewTemplateId; }

	public String getListHtml() { return listHtml; }
	public void setListHtml(String listHtml) { this.listHtml = listHtml; }

	// 追加附件字段
	public void setAttList(String field) { attList.add(field); }
	public ArrayList getAttList() { return attList; }

	public boolean isExcelTohtml() { return excelTohtml; }
	public void setExcelTohtml(boolean excelTohtml) { this.excelTohtml = excelTohtml; }

	public void setStepDataToMap(String number, StepData data) { stepMap.put(number, data); }
	public StepData getStepDataFromMap(String number) { return (StepData) stepMap.get(number); }
	public HashMap getStepList() { return stepMap; }

	public SelectData getSdata() { return sdata; }
	public void setSdata(SelectData sdata) { this.sdata = sdata; }

	public void addCountList(CountData cd) {
		if (countList == null) {
			countList = new ArrayList();
		}
		countList.add(cd);
	}
	public ArrayList getCountList() { return countList; }

	public void addFilterSqlList(String sql) {
		if (filterSqlList == null) {
			filterSqlList = new ArrayList();
		}
		filterSqlList.add(sql);
	}
	public ArrayList getFilterSql() { return filterSqlList; }
}
