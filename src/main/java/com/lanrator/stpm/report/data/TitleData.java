/*
 * Marks one place in an Excel template title to fill in: a name, the starting x and y coordinates,
 * and the replacement parameter string, read from a title element's name, x, y and reportFields
 * attributes.
 */
package com.lanrator.stpm.report.data;

/**
 * <p>Title: 主要用于设置Excel文件Title中需替换的地方</p>
 *
 * <p>Description: 包含起始行列坐标，替换区域名</p>
 */
public class TitleData {

    //标题名称
    private String name = "";
    //所需替换的起始行列坐标
    private int startX = 0;
    private int startY = 0;
    //标题替换的参数
    private String replaceFields = "";

    public String getName() {
        return name;
    }

    public String getReplaceFields() {
        return replaceFields;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setReplaceFields(String replaceFields) {
        this.replaceFields = replaceFields;
    }

    public void setName(String name) {
        this.name = name;
    }

}
