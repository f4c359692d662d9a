/*
 * Collects what an insert needs: the SQL text, the ordered list of inserted fields, per-field
 * default-value definitions, the fields checked for uniqueness, a pipe-delimited record of
 * multi-select fields, and an optional return URL and parameter. The list and map are created with
 * the object, so the add methods never meet null.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;
import java.util.HashMap;

public class InsertData {
    
    //insert 字段列表
    public ArrayList getInsertFieldList() { return insertFieldList; }

    //insert 语句
    public String getInsertSql() { return insertSql; }
    
    //insert 语句
    public void setInsertSql(String InsertSql) { 
        insertSql = InsertSql;
    }
    
    //设置insertFieldList 
    public void SetInsertFieldList(String field) {
        // Despite the Set prefix this appends and does not replace; fields accumulate in call
        // order.
        insertFieldList.add(field);
    }
    
    public void addInsertFieldDefaulValueList(String fieldName, DefaultFieldData defData) {
        // A later call with the same key overwrites the earlier definition.
        insertFieldDefaulValueList.put(fieldName, defData);
    }

    public DefaultFieldData getInsertFieldDefaulValueListBykey(String key) {
        return (DefaultFieldData) insertFieldDefaulValueList.get(key);
    }

    public HashMap getInsertFieldDefaulValueList() {
        return insertFieldDefaulValueList;
    }
    
    // 获取唯一性判断
    public String getUniques() { return uniques; }
    
    //设置唯一性判断的字段
    public void setUniques(String Uniques) { 
        uniques = Uniques;
    }
    
    // 多选字段
    public String getMulSelectFields() { return mulSelectFields; }
    
    // 获取返回参数 Getter
    public String getReturnPar() { return returnPar; }

    // 获取返回url Getter
    public String getReturnUrl() { return returnUrl; }

    public void setMulSelectFields(String mulSelectFields) { this.mulSelectFields = mulSelectFields; }
    
    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setReturnPar(String returnPar) {
        this.returnPar = returnPar;
    }

    public void addSelectField(String field) {
        // Builds a pipe-delimited string that starts from "|": adding "a" then "b" gives "|a|b|",
        // so each name sits between pipes unless setMulSelectFields has replaced the string with
        // another form.
        mulSelectFields = mulSelectFields + field + "|";
    }

    private String insertSql = "";			//  insert 语句
    private ArrayList insertFieldList = new ArrayList(); //插入字段列表
    private String mulSelectFields = "|"; 	// 对多选字段处理
    private String uniques = "";			// 唯一性判断的字段
    private HashMap insertFieldDefaulValueList = new HashMap(); // 默认值定义 key值为表名_字段名
    
    // 返回参数 用于配置 针对xml属性中的err=“h”进行配置 用于返回到的html中的参数增加
    private String returnPar = null;

    // 返回处理URL 用于配置 针对xml属性中的err=“h”进行配置用于需要跳转到其他页面的时候
    private String returnUrl = null;
}
