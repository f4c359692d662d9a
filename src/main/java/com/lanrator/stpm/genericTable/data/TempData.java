/*
 * Describes a value generated at save time: the target field name, the SQL to execute and an
 * ordered list of parameter definitions, which are either literal values or templates read from
 * the current user.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;

public class TempData {
	private String fieldName; // 针对有生成值的字段，需要有字段名标识
    private ArrayList parameterList;	// 参数列表中参数的定义，包含2种：1、配置具体的值 2、从当前用户中获取值 例；${sys.userword_control.user_id}
    private String exeSql; 		 // 执行sql

    // Getters
    public String getExeSql() { return exeSql; }
    public String getFieldName() { return fieldName; }
    public ArrayList getParameterList() { return parameterList; }
    
    // Setters
    public void setParameterList(ArrayList parameterList) {
    	this.parameterList = parameterList;
    }
    
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setExeSql(String exeSql) { this.exeSql = exeSql; }
    
    // Adders
    public void addParameterToList(String para) {
        // The list is created on the first add; setParameterList replaces it, discarding earlier
        // adds.
        if (parameterList == null) {
        	parameterList = new ArrayList();
        }

        parameterList.add(para);
    }
}
