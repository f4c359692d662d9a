/*
 * Holds the view settings for one record: the SQL used to view it, the record id, and an ordered
 * list of fields to show, appended one at a time. Both strings default to empty.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;

/**
 * table.xml 中 viewRecord 的内容：查看字段及查看 sql
 */
public class ViewData {

    // 追加查看字段
    public void SetViewFieldList(String field) {
        viewFieldList.add(field);
    }

    /**
     * Returns the live list, so changes made through it affect this object.
     */
    public ArrayList getViewFieldList() { return viewFieldList; }

    public String getViewSql() { return viewSql; }
    public void setViewSql(String viewSql) { this.viewSql = viewSql; }

    public String getRecordId() { return recordId; }
    public void setRecordId(String recordId) { this.recordId = recordId; }

    // 变量定义
    private ArrayList viewFieldList = new ArrayList(); // 查看字段
    private String viewSql = "";                       // 查看 sql
    private String recordId = "";                      // 记录 id
}
