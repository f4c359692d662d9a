/*
 * Wraps a result for a caller: an arbitrary object plus an error number, an error message and an
 * attachment page type, with error number 0, an empty message and a null object until set.
 */
package com.lanrator.stpm.genericTable.data;

public class ObjData {

    //  Getters
    public int getErrorNum() { return errorNum; }
    public Object getObj() { return obj; }
    public String getErrorInfo() { return errorInfo; }
    public int getAttPageType() { return attPageType; }
    
  //  Setters
    public void setErrorNum(int errorNum) { this.errorNum = errorNum; }
    public void setObj(Object obj) { this.obj = obj; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
    public void setAttPageType(int attPageType) { this.attPageType = attPageType; }

    // 变量定义
    private int errorNum = 0;    // 错误码；错误码对照表见ErrorData.java文件
    private String errorInfo = "";	// 错误信息
    private Object obj = null;		// 对象
    private int attPageType = 0;  // 事务附件页面类型：0=自由流转；1=审核；2=会签；3=审批；4=批转；5=留言；6=办结；7=重新办理
}
