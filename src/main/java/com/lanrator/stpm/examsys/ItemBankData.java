/*
 * Carries one question's data as strings, with ids defaulting to "0" and text fields to empty. It
 * has plain accessors, except setAnswerInfo, which also derives the option count from the answer
 * text.
 */
package com.lanrator.stpm.examsys;

public class ItemBankData {

	public String getAnswerImp() {
		return this.answerImp;
	}

	public String getAnswerInfo() {
		return this.answerInfo;
	}


	public String getAnswerOpt() {
		return this.answerOpt;
	}

	public String getAtt() {
		return this.att;
	}

	public String getBeiyong() {
		return this.beiyong;
	}

	public String getIsBr() {
		return this.isBr;
	}

	public String getIszuhe() {
		return this.iszuhe;
	}

	public String getTmDefScore() {
		return this.tmDefScore;
	}

	public String getTmDisplayName() {
		return this.tmDisplayName;
	}

	public String getTmId() {
		return this.tmId;
	}

	public String getTmOptNum() {
		return this.tmOptNum;
	}

	public String getTxId() {
		return this.txId;
	}

	public String getUserAnswer() {
		return this.userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

	public void setTxId(String txId) {
		this.txId = txId;
	}

	public void setTmOptNum(String tmOptNum) {
		this.tmOptNum = tmOptNum;
	}

	public void setTmId(String tmId) {
		this.tmId = tmId;
	}

	public void setTmDisplayName(String tmDisplayName) {
		this.tmDisplayName = tmDisplayName;
	}

	public void setTmDefScore(String tmDefScore) {
		this.tmDefScore = tmDefScore;
	}

	public void setIsBr(String isBr) {
		this.isBr = isBr;
	}

	public void setBeiyong(String beiyong) {
		this.beiyong = beiyong;
	}

	public void setAtt(String att) {
		this.att = att;
	}

	public void setAnswerOpt(String answerOpt) {
		this.answerOpt = answerOpt;
	}

	public void setAnswerInfo(String answerInfo) {
		this.answerInfo = answerInfo;
		// Counts semicolon-separated parts only when a semicolon appears after the first
		// character. For example, "A;B;C" gives tmOptNum "3", and "A;B;" gives "2" because split
		// drops trailing empty strings. Text with no semicolon, or one only at index 0, leaves
		// tmOptNum unchanged. A later setTmOptNum call overwrites the derived value.
		if(this.answerInfo!=null&&this.answerInfo.indexOf(";")>0){
			this.tmOptNum=String.valueOf(this.answerInfo.split(";").length);
		}
	}

	public void setAnswerImp(String answerImp) {
		this.answerImp = answerImp;
	}

	String tmId = "0";

	String txId = "0";

	String tmDisplayName = "";

	String tmDefScore = "";

	String tmOptNum = "";

	String answerOpt = "";

	String isBr = "1";

	String iszuhe = "0";

	String beiyong = "0";

	String answerImp = "";

	String answerInfo = "";

	String att = "0";
	String userAnswer = "";
}
