/*
 * Mutable holder for one workflow step: scalar settings, lists filled one item per call by the
 * set...List and add... methods, and a map of defaults keyed by field name. Every list and the map
 * are created with the object, so their getters never return null. Each getter returns the
 * collection itself, so edits made through it change the step. The flags haveDefValue and
 * haveMulInk are kept apart from the data they describe and must be set by the caller.
 */
package com.lanrator.stpm.workflow.data;

import com.lanrator.stpm.genericTable.data.DefaultFieldData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * wfInfo.xml 中流程的一步：更新字段、默认值、提示信息、处理语句(todo)及多方核签
 */
public class StepData {

	private String number;
	private String title;
	private String firstStatus;
	private String nextStatus;
	private String htmUrl;
	private String noteInfo = null;                       // 提示信息模板，无则为 null
	private String noteSql;
	private int paraNum;
	private String todoNum;
	private String cantodo;                               // 判断已处理过的 sql
	/**
	 * Each list keeps the order of its append calls, and duplicates are kept.
	 */
	private ArrayList updateFieldList = new ArrayList();
	private ArrayList attList = new ArrayList();
	private ArrayList stepTodoList = new ArrayList();     // TodoData
	/**
	 * addStepDefaulValueList never touches this flag, so a step with defaults still reads false
	 * until setHaveDefValue(true) is called.
	 */
	private boolean haveDefValue = false;
	/**
	 * A second default for the same field name replaces the first, since put overwrites an
	 * existing key.
	 */
	private HashMap stepDefaultValueMap = new HashMap();  // 字段名 -> DefaultFieldData
	private ArrayList mulSelectFields = new ArrayList();
	/**
	 * Independent of mdata: this can be true while mdata is null, or false while mdata is set.
	 */
	private boolean haveMulInk = false;
	private MulInkData mdata;

	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public void setFirstStatus(String firstStatus) { this.firstStatus = firstStatus; }

	public String getNextStatus() { return nextStatus; }
	public void setNextStatus(String nextStatus) { this.nextStatus = nextStatus; }

	public String getHtmUrl() { return htmUrl; }
	public void setHtmUrl(String htmUrl) { this.htmUrl = htmUrl; }

	public String getNoteInfo() { return noteInfo; }
	public void setNoteInfo(String noteInfo) { this.noteInfo = noteInfo; }

	public String getNoteSql() { return noteSql; }
	public void setNoteSql(String noteSql) { this.noteSql = noteSql; }

	public int getParaNum() { return paraNum; }
	public void setParaNum(int paraNum) { this.paraNum = paraNum; }

	public String getTodoNum() { return todoNum; }
	public void setTodoNum(String todoNum) { this.todoNum = todoNum; }

	public String getCantodo() { return cantodo; }
	public void setCantodo(String cantodo) { this.cantodo = cantodo; }

	// 追加更新字段
	public void setUpdateFieldList(String field) { updateFieldList.add(field); }
	public ArrayList getUpdateFieldList() { return updateFieldList; }

	// 追加附件字段
	public void setAttList(String field) { attList.add(field); }
	public ArrayList getAttList() { return attList; }

	// 追加处理语句
	public void setStepTodoList(TodoData todo) { stepTodoList.add(todo); }
	public ArrayList getStepTodoList() { return stepTodoList; }

	public boolean isHaveDefValue() { return haveDefValue; }
	public void setHaveDefValue(boolean haveDefValue) { this.haveDefValue = haveDefValue; }

	public void addStepDefaulValueList(String fieldName, DefaultFieldData defData) { stepDefaultValueMap.put(fieldName, defData); }
	public HashMap getStepDefaulValueList() { return stepDefaultValueMap; }

	public void addSelectField(String field) { mulSelectFields.add(field); }
	public ArrayList getMulSelectFields() { return mulSelectFields; }

	public boolean isHaveMulInk() { return haveMulInk; }
	public void setHaveMulInk(boolean haveMulInk) { this.haveMulInk = haveMulInk; }

	public MulInkData getMdata() { return mdata; }
	public void setMdata(MulInkData mdata) { this.mdata = mdata; }
}
