/*
 * Holds what an update needs: the SQL text, the ordered list of updated fields, an optional return
 * URL and parameter for error handling, and a condition for returning to the edit page.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;

public class UpdateData {
    
    // Getters
    public ArrayList getUpdateFieldList() { return updateFieldList; }
    public String getUpdateSql() { return updateSql; }
    public String getReturnPar() { return returnPar; }
    public String getReturnUrl() { return returnUrl; }
    public String getReturnEditCondition() { return returnEditCondition; }
    
    //Setters
    public void setUpdateSql(String updateSql) { 
        this.updateSql = updateSql; 
    }
    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }
    public void setReturnPar(String returnPar) {
        this.returnPar = returnPar;
    }
    public void setReturnEditCondition(String returnEditCondition) {
        this.returnEditCondition = returnEditCondition;
    }
    
    //Adders
    public void SetUpdateFieldList(String field) {
        // Appends despite the Set prefix; the list exists from construction, so no null check is
        // needed, and a field added twice appears twice.
        updateFieldList.add(field);
    }

    // 聲明變量 
    private String updateSql = "";  						//  Update语句；包含Update部分到Where之前，Where的内容，先添过滤条件，后添修改条件
    private ArrayList updateFieldList = new ArrayList(); 	// 增加 update字段列表 ，按字段顺序添加
    private String returnPar = null;     					// 返回参数 用于配置 针对xml属性中的err=“h”进行配置 用于返回到的html中的参数增加
    private String returnUrl = null; 						// 返回处理URL 用于配置 针对xml属性中的err=“h”进行配置用于需要跳转到其他页面的时候
    private String returnEditCondition = null;      // 返回编辑页面的限定条件
}
