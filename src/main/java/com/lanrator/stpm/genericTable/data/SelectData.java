/*
 * Holds the list-query settings read from recordList: SQL fragments for columns and for tables
 * with conditions, page size, paging key, sort field and direction, a distinct flag, a count
 * query, and an ordered list of display fields. Every string field starts as an empty string and
 * pageSize as 0, so an unset value never comes back as null.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;

/**
 * table.xml 中 recordList 的内容：列表 sql 各部分、分页及列表字段
 */
public class SelectData {

    public String getSqlClos() { return sqlClos; }
    public void setSqlClos(String sqlClos) { this.sqlClos = sqlClos; }

    public String getSqlTables() { return sqlTables; }
    public void setSqlTables(String sqlTables) { this.sqlTables = sqlTables; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public String getIKey() { return iKey; }
    public void setIKey(String iKey) { this.iKey = iKey; }

    public String getOKey() { return oKey; }
    public void setOKey(String oKey) { this.oKey = oKey; }

    public String getOType() { return oType; }
    public void setOType(String oType) { this.oType = oType; }

    public String getDistinct() { return distinct; }
    public void setDistinct(String distinct) { this.distinct = distinct; }

    public String getRecordCountSql() { return recordCountSql; }
    public void setRecordCountSql(String recordCountSql) { this.recordCountSql = recordCountSql; }

    // 追加列表字段
    public void SetSelectFieldList(String field) {
        // Fields keep their insertion order and duplicates are kept, so getSelectFieldById(i)
        // returns the i-th field appended.
        selectFieldList.add(field);
    }

    public ArrayList getSelectFieldList() { return selectFieldList; }

    /**
     * Throws IndexOutOfBoundsException for i outside 0 to size-1; getSelectFieldList returns the
     * live list, so items added through it also show up here.
     */
    public String getSelectFieldById(int i) { return (String) selectFieldList.get(i); }

    // 变量定义
    private String sqlClos = "";           // 查询字段
    private String sqlTables = "";         // 查询表及条件
    private int pageSize = 0;              // 每页行数
    private String iKey = "";              // 分页主键
    private String oKey = "";              // 排序字段
    private String oType = "";             // 排序方式
    private String distinct = "";          // 是否 distinct
    private String recordCountSql = "";    // 统计记录总数的 sql
    private ArrayList selectFieldList = new ArrayList(); // 列表字段
}
