/*
 * Holds the logged-in user's ids, names and three pur strings as one serializable bean under the
 * userSession session attribute. Nothing here computes or checks values. ExcelDownloadServlet only
 * tests whether that attribute is present, so a session holding an empty UserSession passes that
 * check. Serializable lets a servlet container that saves or moves sessions write the object out.
 */
package com.lanrator.stpm.login;

import java.io.Serializable;

/**
 * 登录用户信息，存放在 session 的 userSession 属性中
 */
public class UserSession implements Serializable {

	/**
	 * The five int ids start at 0, and this class gives no way to tell a 0 set on purpose from one
	 * never set.
	 */
	private int userId;
	private int roleId;
	private int communityId;
	private int communityType;
	private int branchId;
	private String loginName;
	private String realName;
	private String roleName;
	private String branchName;
	private String communityName;
	private String communityShortName;
	private String tradeType;
	/**
	 * purOne, purTwo and purThr are kept as raw Strings; this class parses none of them and keeps
	 * no relation among them.
	 */
	private String purOne;
	private String purTwo;
	private String purThr;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getRoleId() { return roleId; }
	public void setRoleId(int roleId) { this.roleId = roleId; }
	public int getCommunityId() { return communityId; }
	public void setCommunityId(int communityId) { this.communityId = communityId; }
	public int getCommunityType() { return communityType; }
	public void setCommunityType(int communityType) { this.communityType = communityType; }
	public int getBranchId() { return branchId; }
	public void setBranchId(int branchId) { this.branchId = branchId; }
	public String getLoginName() { return loginName; }
	public void setLoginName(String loginName) { this.loginName = loginName; }
	public String getRealName() { return realName; }
	public void setRealName(String realName) { this.realName = realName; }
	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public String getBranchName() { return branchName; }
	public void setBranchName(String branchName) { this.branchName = branchName; }
	public String getCommunityName() { return communityName; }
	public void setCommunityName(String communityName) { this.communityName = communityName; }
	public String getCommunityShortName() { return communityShortName; }
	public void setCommunityShortName(String communityShortName) { this.communityShortName = communityShortName; }
	public String getTradeType() { return tradeType; }
	public void setTradeType(String tradeType) { this.tradeType = tradeType; }
	public String getPurOne() { return purOne; }
	public void setPurOne(String purOne) { this.purOne = purOne; }
	public String getPurTwo() { return purTwo; }
	public void setPurTwo(String purTwo) { this.purTwo = purTwo; }
	public String getPurThr() { return purThr; }
	public void setPurThr(String purThr) { this.purThr = purThr; }
}
