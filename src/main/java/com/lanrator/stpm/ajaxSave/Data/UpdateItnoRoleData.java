/*
 * Carries one role update as three strings, a type, a role id and an itno, each defaulting to
 * empty, not null.
 */
package com.lanrator.stpm.ajaxSave.Data;

public class UpdateItnoRoleData {
	
	String type = "";
	String role_ad_id = "";
	String itno = "";
	public String getItno() {
		return itno;
	}
	public String getRole_ad_id() {
		return role_ad_id;
	}
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setRole_ad_id(String role_ad_id) {
		this.role_ad_id = role_ad_id;
	}
	
	public void setItno(String itno) {
		this.itno = itno;
	}
	
	
}
