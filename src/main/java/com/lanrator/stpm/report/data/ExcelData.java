/*
 * Collects the Excel export settings of one report template: sheet name, template path, an ordered
 * list of TitleData cells to replace, and one ExcelFieldsData for the repeating body rows.
 * ReportTablePar builds it from an excelExport element and stores it on ReportTableTemplateData.
 */
package com.lanrator.stpm.report.data;

import java.util.ArrayList;

/**
 * <p>Title: 采用聚合方法管理数据结构，聚合体为 TitleData</p>
 *
 * <p>Description: 主要用于通用表单配置文件中excel导出的相关数据获取</p>
 */
public class ExcelData {

    //模板名称
    private String sheetName = "";
    //模板地址
    private String excelTamplate = "";
    //excel标题行
    private ArrayList excelTitleDataList = new ArrayList();
    //模板内容区数据集合
    private ExcelFieldsData excelFieldsData = new ExcelFieldsData();

    public ArrayList getExcelTitleDataList() {
        return excelTitleDataList;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getExcelTamplate() {
        return excelTamplate;
    }

    public ExcelFieldsData getExcelFieldsData() {
        return excelFieldsData;
    }

    /**
     * Appends rather than replaces, despite the name, so titles keep their document order, and
     * getExcelTitleDataListById indexes them by that order.
     */
    public void setExcelTitleDataList(TitleData field) {
        this.excelTitleDataList.add(field);
    }

    public TitleData getExcelTitleDataListById(int i) {
        return (TitleData) this.excelTitleDataList.get(i);
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setExcelFieldsData(ExcelFieldsData excelFieldsData) {
        this.excelFieldsData = excelFieldsData;
    }

    public void setExcelTamplate(String excelTamplate) {
        this.excelTamplate = excelTamplate;
    }

}
