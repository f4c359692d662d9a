/*
 * Carries the configuration behind one multi-select field on an edit page: the field name, the SQL
 * to execute, and two ordered lists of parameter templates, one for the main table and one for the
 * sub table. The lists start null; the add methods create them on first use, while the setters
 * replace them outright.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;

public class EditMoreSelectData {
    private String selectField; // 下拉框对应的字段名 
    private ArrayList mainParList; // 用于存放主表active=1的sql中用到的参数模板
    private ArrayList subParList;// 用于存放从表sql中用到的参数模板
    private String exeSql; // 用于存放执行sql
    
    //  Getters
    public String getExeSql() { return exeSql; }
    public ArrayList getMainParList() { return mainParList; }
    public String getSelectField() { return selectField; }
    public ArrayList getSubParList() { return subParList; }

    public void setSubParList(ArrayList subParList) { this.subParList = subParList; }
    
    // Setters
    public void setSelectField(String selectField) { this.selectField = selectField; }
    
    public void setMainParList(ArrayList mainParList) {
        this.mainParList = mainParList;
    }

    public void setExeSql(String exeSql) {
        this.exeSql = exeSql;
    }

    public void addMainParList(String para) {
        if (mainParList == null) {
            mainParList = new ArrayList ();
        }

        mainParList.add(para);
    }
    
    public void addSubParList(String para) {
        if (subParList == null) {
            subParList = new ArrayList ();
        }
        
        subParList.add(para);
    }
}
