/*
 * Carries one assessment-item record: an integer id, identify and parent values, plus serial
 * number, item text, planned and direct scores, basis text and a flag for whether it is an inner
 * page. All score fields are strings, so nothing here checks or converts numbers. Int fields
 * default to 0 and string fields to null until set.
 */
package com.lanrator.base.Role;

public class DTExam_basisBean {

	private int examId;
	private int examIdentify;
	private int examIparent;
	private String serialNo; /**  序号     */
	private String examItem; /** 考核项目  */
	/**
	 * Kept as text, so callers must parse it before doing any arithmetic.
	 */
	private String planScore; /** 规划分数 */
	private String directScore;/** 直接分数  */
	private String examBasis; /** 考核依据  */
	private String neiyeType; /** 代表是否为内页  */
	
	public int getId() {
		return examId;
	}
	public void setId(int id) {
		this.examId = id;
	}
	
	public int getIdentify() {
		return examIdentify;
	}
	public void setIdentify(int identify) {
		this.examIdentify = identify;
	}
	public int getIparent() {
		return examIparent;
	}
	public void setIparent(int iparent) {
		this.examIparent = iparent;
	}
	/**
	 * @return the serialNo
	 */
	public String getSerialNo() {
		return serialNo;
	}
	/**
	 * @param serialNo the serialNo to set
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	public String getExamItem() {
		return examItem;
	}
	public void setExamItem(String examItem) {
		this.examItem = examItem;
	}
	public String getPlanScore() {
		return planScore;
	}
	public void setPlanScore(String planScore) {
		this.planScore = planScore;
	}
	public String getDirectScore() {
		return directScore;
	}
	public void setDirectScore(String directScore) {
		this.directScore = directScore;
	}
	public String getExamBasis() {
		return examBasis;
	}
	public void setExamBasis(String examBasis) {
		this.examBasis = examBasis;
	}
	public String getNeiyeType() {
		return neiyeType;
	}
	public void setNeiyeType(String neiyeType) {
		this.neiyeType = neiyeType;
	}
	

}
