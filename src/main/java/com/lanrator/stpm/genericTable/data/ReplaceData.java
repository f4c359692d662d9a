/*
 * Describes one placeholder replacement: a key and the value to put in its place, plus a row id, a
 * display flag and a client node number. The strings start empty and the client node starts at 0;
 * the fields have package access, so classes in this package can read them without the getters.
 */
package com.lanrator.stpm.genericTable.data;

public class ReplaceData {
    String key = "";
    String value = "";
    String trId = "";//记录展示标签行id
    String isDisplay = "";//是否需要动态展示

    int clientNode = 0;//表示哪些客户端是不替换的便于传不同客户端公用一个$key而value不同的值


    //set
    public void setKey(String k){
        key = k;
    }
    public void setValue(String v){
        value = v;
    }

    //get
    public String getKey(){
        return key;
    }
    public String getValue(){
        return value;
    }
    public void setTrId(String tid){
        trId = tid;
    }
    public void setIsDisplay(String display){
    	isDisplay = display;
    }
    public String getTrId(){
        return trId;
    }
    public String getIsDisplay(){
    	return isDisplay;
    }
    public void setClientNode(int c){
        clientNode = c;
    }
    public int getClientNode(){
        return clientNode;
    }
}
