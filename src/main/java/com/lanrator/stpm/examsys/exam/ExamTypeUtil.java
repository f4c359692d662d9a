/*
 * Holds one exam type as a plain bean with a description, an fType string, a parent id, an untyped
 * list of child types and an id, each set and read through its own setter and getter; main only
 * constructs an instance and discards it.
 */
package com.lanrator.stpm.examsys.exam;

import java.util.ArrayList;

public class ExamTypeUtil{
	private String typeDes;
	private String fType;
	private int parentId;
	private ArrayList childType;
	private int id;
	
	public static void main(String[] args){
		new ExamTypeUtil();
	}

	public void setTypeDes(String typeDes){
		this.typeDes=typeDes;
	}
	
	public void setFType(String fType){
		this.fType=fType;
	}
	
	public void setParentId(int parentId){
		this.parentId=parentId;
	}
	
	public void setChildType(ArrayList childType){
		this.childType=childType;
	}
	
	public void setID(int ID){
		this.id=ID;
	}
	
	public String getTypeDes(){
		return this.typeDes;
	}
	
	public String getFType(){
		return this.fType;
	}

	public int getParentId(){
		return this.parentId;
	}
	
	public ArrayList getChildType(){
		return this.childType;
	}
	
	public int getID(){
		return this.id;
	}
	
}
