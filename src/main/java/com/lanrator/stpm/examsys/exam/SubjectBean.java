/*
 * Carries one subject's values, all kept as strings: id, name, basic type and its description,
 * default score, remark, timushu and order, each with its own setter and getter. SubjectUtil fills
 * every field except the basic type description from one delimited record, and later reads timushu
 * and order back by id.
 */
package com.lanrator.stpm.examsys.exam;

public class SubjectBean{
	private String id;
	private String subjectName;
	private String basicType;
	private String basicTypeDes;
	/**
	 * The score stays text and is never parsed here, so any string from the record is accepted,
	 * including an empty one.
	 */
	private String defaultScore;
	private String subjectRemark;
	private String timushu;
	private String order;
	
	public static void main(String[] args){
		new SubjectBean();
	}

	public void setId(String id){
		this.id=id;
	}
	
	public void setSubjectName(String subjectName){
		this.subjectName=subjectName;
	}
	
	public void setBasicType(String basicType){
		this.basicType=basicType;
	}
	
	public void setBasicTypeDes(String basicTypeDes){
		this.basicTypeDes=basicTypeDes;
	}
	
	public void setDefaultScore(String defaultScore){
		this.defaultScore=defaultScore;
	}
	
	public void setSubjectRemark(String subjectRemark){
		this.subjectRemark=subjectRemark;
	}
	
	public void setOrder(String order){
		this.order=order;
	}
	
	public void setTimushu(String timushu){
		this.timushu=timushu;
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getSubjectName(){
		return this.subjectName;
	}

	public String getBasicType(){
		return this.basicType;
	}

	public String getBasicTypeDes(){
		return this.basicTypeDes;
	}

	public String getDefaultScore(){
		return this.defaultScore;
	}


	
	public String getSubjectRemark(){
		return this.subjectRemark;
	}

	
	public String getOrder(){
		return this.order;
	}
	
	public String getTimushu(){
		return this.timushu;
	}
}
