/*
 * Holds one named count query for a multi-header table: a result name paired with the SQL that
 * produces it, both null until set.
 */
package com.lanrator.stpm.genericTable.data;

/**
 * 用此类存放多表头统计的值
 */
public class CountData {
    
    //统计返回名字
    public String getCountName() { return countName; }
    
    //统计sql
    public String getCountSql() { return countSql; }
    
   
    //统计返回名字
    public void setCountName(String countName) {
        this.countName = countName;
    }
    
    //统计sql
    public void setCountSql(String countSql) {
        this.countSql = countSql;
    }
    
    private String countName = null;
    private String countSql = null;
}
