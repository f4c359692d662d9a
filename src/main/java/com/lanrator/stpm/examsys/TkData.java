package com.lanrator.stpm.examsys;

/**
 * txId and requestNum default to "0", and tkCondition and tkFolderId default to "". The setters
 * store values as given, null included.
 */
public class TkData {

	/**
	 *  get the requestNum
	 */
	public String getRequestNum() {
		return requestNum;
	}
	/**
	 *  get the tkCondition
	 */
	public String getTkCondition() {
		return tkCondition;
	}
	/**
	 *  get the txId
	 */
	public String getTxId() {
		return txId;
	}

	public String getTkFolderId() {
		return tkFolderId;
	}
	/**
	 *  set the requestNum
	 */
	public void setRequestNum(String requestNum) {
		this.requestNum = requestNum;
	}
	/**
	 *  set the tkCondition
	 */
	public void setTkCondition(String tkCondition) {
		this.tkCondition = tkCondition;
	}
	/**
	 *  set the txId
	 */
	public void setTxId(String txId) {
		this.txId = txId;
	}

	public void setTkFolderId(String tkFolderId) {
		this.tkFolderId = tkFolderId;
	}

	String txId = "0";

	String requestNum = "0";

	String tkCondition = "";
	
	String tkFolderId="";

}
