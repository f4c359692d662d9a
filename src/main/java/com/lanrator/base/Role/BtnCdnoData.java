/*
 * Holds one button or combination row attached to a tree node: its row id, the owning node id,
 * display name, value, event function string and a type tag. Every field starts as an empty
 * string, so getters return "" until a setter runs.
 */
package com.lanrator.base.Role;

public class BtnCdnoData {
	public BtnCdnoData() {
	}
	public String getBtnName() {
		return this.btnNameText;
	}
	public String getBtnValue() {
		return this.btnValueText;
	}
	public String getBtnStr() {
		return this.btnStrText;
	}
	public String getItno() {
		return this.identifyId;
	}
	public String getId() {
		return this.rowId;
	}
	public void setItno(String itno) {
		this.identifyId = itno;

	}
	public void setBtnValue(String btnValue) {
		this.btnValueText = btnValue;
	}
	public void setBtnStr(String btnStr) {
		this.btnStrText = btnStr;
	}
	public void setBtnName(String btnName) {
		this.btnNameText = btnName;

	}
	public void setId(String id) {
		this.rowId = id;

	}
	
	public String getDataType() {
		return dataTypeValue;
	}
	public void setDataType(String dataType) {
		this.dataTypeValue = dataType;
	}
	
	private String rowId = "";/**主键*/
	private String identifyId = "";/**所在节点Id*/
	private String btnNameText = "";/** 按扭名称*/
	private String btnValueText = "";/** 按扭Value*/
    private String btnStrText = "";/**事件函数*/
    /**
     * Filled by the loader with 'btn' or 'comb', and the HTML builders pick entries by comparing
     * against these exact strings.
     */
    private String dataTypeValue = "";/**类型是btn还是Combo*/
}
