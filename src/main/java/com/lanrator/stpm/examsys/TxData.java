package com.lanrator.stpm.examsys;

/**
 * txId and txDefScore default to "0" and the other strings default to "". sNo has no default, so
 * getSNo returns null until setSNo is called.
 */
public class TxData {
	
	/**
	 *  get the baseType
	 */
	public String getBaseType() {
		return baseType;
	}
	/**
	 *  get the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 *  get the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 *  get the requestNum
	 */
	public String getRequestNum() {
		return requestNum;
	}
	/**
	 *  get the sNo
	 */
	public String getSNo() {
		return sNo;
	}
	/**
	 *  get the txDefScore
	 */

	public String getTxDefScore() {
		return txDefScore;
	}
	
	public String getTxId() {
		return txId;
	}
	public void setTxId(String txId) {
		this.txId = txId;
	}
	/**
	 *  set the txDefScore
	 */
	public void setTxDefScore(String txDefScore) {
		this.txDefScore = txDefScore;
	}
	/**
	 *  set the sNo
	 */
	public void setSNo(String sNo) {
		this.sNo = sNo;
	}
	/**
	 *  set the requestNum
	 */
	public void setRequestNum(String requestNum) {
		this.requestNum = requestNum;
	}
	/**
	 *  set the remark
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 *  set the displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 *  set the baseType
	 */
	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}
	
	String txId="0";
	String txDefScore="0";
	String displayName="";
	String remark="";
	String baseType="";
	/**
	 * Defaults to "" here, while requestNum in TkData starts at "0".
	 */
	String requestNum="";
	private String sNo;
}
