/*
 * Holds everything parsed for one report template: its id, title, the list, create and view HTML
 * strings, the parameter and field lists, the ViewData tables, the default-value rules and the
 * Excel export settings. ReportTablePar creates one per reportTemplate element, fills it through
 * the setters and caches it by report id, and callers then read it through the getters. The list
 * and map getters return the fields themselves, so a change made by one caller is seen by every
 * later reader of the cached object.
 */
package com.lanrator.stpm.report.data;

import com.lanrator.stpm.workflow.data.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: 采用聚合方法管理数据结构，聚合体为 ViewData 与 DefaultFieldData </p>
 *
 * <p>Description: 通用报告表单对应单个表单的模板所有数据</p>
 */
public class ReportTableTemplateData {

    /**
     * ViewData entries in the order their table elements appear, appended by
     * setTableListByViewData.
     */
    private ArrayList tableList = new ArrayList();
    private ArrayList parameterList = new ArrayList();
    private ArrayList reportFields = new ArrayList();
    private String reportId = "";
    private String reportListHtml = "";
    private String reportCreateHtml = "";
    private String reportViewHtml = "";
    private String reportTitle = "";
    /**
     * Maps field name to DefaultFieldData; a second rule with the same field name replaces the
     * first.
     */
    private HashMap reportDefaultValueMap = new HashMap();
    /**
     * Set to true only when the DefValueList element has at least one defaultValue child.
     */
    private boolean haveDefValue = false;
    /**
     * Raw comma-separated reportFields attribute, kept alongside the split reportFields list; for
     * reportFields="a,b" this holds "a,b" and the list holds a and b.
     */
    private String reportInsertFields = "";
    private ExcelData excelData = new ExcelData();

    public String getReportId() {
        return reportId;
    }

    public ArrayList getTableList() {
        return tableList;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public void setTableListByViewData(ViewData vdata) {
        this.tableList.add(vdata);
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setHaveDefValue(boolean haveDefValue) {
        this.haveDefValue = haveDefValue;
    }

    public void setReportInsertFields(String reportInsertFields) {
        this.reportInsertFields = reportInsertFields;
    }

    public void setReportCreateHtml(String reportCreateHtml) {
        this.reportCreateHtml = reportCreateHtml;
    }

    public void setReportListHtml(String reportListHtml) {
        this.reportListHtml = reportListHtml;
    }

    public void setReportViewHtml(String reportViewHtml) {
        this.reportViewHtml = reportViewHtml;
    }

    public void setExcelData(ExcelData excelData) {
        this.excelData = excelData;
    }

    public void addReportDefaulValueList(String fieldName, DefaultFieldData defData) {
        this.reportDefaultValueMap.put(fieldName, defData);
    }

    public DefaultFieldData getReportDefaulValueListBykey(String key) {
        return (DefaultFieldData) this.reportDefaultValueMap.get(key);
    }

    public HashMap getReportDefaulValueList() {
        return reportDefaultValueMap;
    }

    public ArrayList getParameterList() {
        return parameterList;
    }

    public boolean isHaveDefValue() {
        return haveDefValue;
    }

    public void setReportField(String field) {
        this.reportFields.add(field);
    }

    public ArrayList getReportFields() {
        return reportFields;
    }

    public String getReportInsertFields() {
        return reportInsertFields;
    }

    public String getReportCreateHtml() {
        return reportCreateHtml;
    }

    public String getReportListHtml() {
        return reportListHtml;
    }

    public String getReportViewHtml() {
        return reportViewHtml;
    }

    public ExcelData getExcelData() {
        return excelData;
    }

    public void setParameter(String parameter) {
        this.parameterList.add(parameter);
    }

}
