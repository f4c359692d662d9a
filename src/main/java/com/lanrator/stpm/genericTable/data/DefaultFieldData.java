/*
 * Describes a default value for one field: its name, its type, an operation type, an SQL text and
 * a unit flag, kept as plain get and set properties.
 */
package com.lanrator.stpm.genericTable.data;

public class DefaultFieldData {
        
    // Getters
    public String getFieldName() { return fieldName; }
    public String getFieldType() { return fieldType; }
    public String getOpttype() { return opttype; }
    public String getSql() { return sql; }
    public boolean isIsUnit() { return isUnit; }
    
    // Setters
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public void setOpttype(String opttype) { this.opttype = opttype; }
    public void setSql(String sql) { this.sql = sql; }
    public void setIsUnit(boolean isUnit) { this.isUnit = isUnit; }

    
    // 变量声明
    private String fieldName = "";
    private String fieldType = "";
    private String opttype = "";
    private String sql = "";
    private boolean isUnit = false;
}
