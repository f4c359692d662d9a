/*
 * Describes the body area of an Excel export: the starting x and y coordinates, the ordered field
 * names for each row, and the raw excelNumberFields string. ReportTablePar copies all of these
 * from the excelFields element.
 */
package com.lanrator.stpm.report.data;

import java.util.ArrayList;

/**
 * <p>Title: 主要用于设置excel文件导出部分的循环数据</p>
 */
public class ExcelFieldsData {

    private int startX = 0;
    private int startY = 0;
    //内容区所包括参数及顺序: x,y,z
    private ArrayList excelFieldsList = new ArrayList();
    //内容区对应模板的**行导入一行数据
    private String numberFields = "";

    public ExcelFieldsData() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
    }

    public ArrayList getExcelFieldsList() {
        return excelFieldsList;
    }

    /**
     * Appends one field name; ReportTablePar calls it once per comma-separated token, which builds
     * the ordered list that getExcelFieldsListById reads by position.
     */
    public void setExcelFieldsList(String field) {
        this.excelFieldsList.add(field);
    }

    public String getExcelFieldsListById(int i) {
        return (String) this.excelFieldsList.get(i);
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public String getNumberFields() {
        return numberFields;
    }

    public void setNumberFields(String nf) {
        this.numberFields = nf;
    }

}
