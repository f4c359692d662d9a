/*
 * Holds one entry parsed by ExamTypeDesUtil: the type id, the array of its child type ids and its
 * count string, all exposed through plain setters and getters.
 */
package com.lanrator.stpm.examsys.exam;

public class ExamTypeBean {
	private String examTypeId;
	private String[] examTypeList;
	private String timushu;

	public static void main(String[] args) {
		ExamTypeBean instance = new ExamTypeBean();
	}
	public void setExamTypeId(String examTypeId) {
		this.examTypeId = examTypeId;
	}
	public void setExamTypeList(String[] examTypeList) {
		this.examTypeList = examTypeList;
	}
	public void setTimushu(String timushu) {
		this.timushu = timushu;
	}
	public String getExamTypeId() {
		return examTypeId;
	}
	public String[] getExamTypeList() {
		return examTypeList;
	}
	public String getTimushu() {
		return timushu;
	}
}
