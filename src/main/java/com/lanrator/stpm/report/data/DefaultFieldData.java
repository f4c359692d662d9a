/*
 * Holds one default-value rule for adding a record through a generic form: the field name, field
 * type and run mode split from a pipe-separated attribute, plus SQL text and a flag.
 * ReportTablePar fills it while parsing, and ReportTableTemplateData keys it by field name.
 */
package com.lanrator.stpm.report.data;

/**
 * <p>Title:默认记录的相关属性 </p>
 *
 * <p>Description: 通用表单新增记录时自动记录类型和值的分类</p>
 */
public class DefaultFieldData {

    /**
     * Stays at its initial value when the parsed field attribute does not have exactly three
     * parts.
     */
    private String fieldName = "";
    private String fieldType = ""; //自动获取记录的类型
    private String opttype = ""; //运行方式
    private String sql = "";
    private boolean isUnit = false; //是否耗材

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getOpttype() {
        return opttype;
    }

    public String getSql() {
        return sql;
    }

    public boolean isIsUnit() {
        return isUnit;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setOpttype(String opttype) {
        this.opttype = opttype;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setIsUnit(boolean isUnit) {
        this.isUnit = isUnit;
    }
}
