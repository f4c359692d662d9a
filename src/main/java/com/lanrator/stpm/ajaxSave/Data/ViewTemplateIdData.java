/*
 * Pairs a value with a template id; SearchData stores these by key in its view template id map.
 */
package com.lanrator.stpm.ajaxSave.Data;

public class ViewTemplateIdData {
	private String value="";
	private String tid="";
	
	public String getTid() {
		return tid;
	}
	
	
	public String getValue() {
		return value;
	}
	
	
	public void setTid(String tid) {
		this.tid = tid;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	

}
