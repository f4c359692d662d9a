/*
 * Holds one row of admin_purview_sub_btn_<type>. loadBtnData builds it and stores it under
 * ctype+"BTN"+identifyId+"-"+sequence. The loader's column-to-field mapping is not name for name,
 * as the setter notes show, and it never sets roleId, so roleId keeps its "" default.
 */
package com.lanrator.stpm.SCListener.data;

import java.io.Serializable;

public class GeneralData implements Serializable {

    public String getOperateName() {
        return operateName;
    }

    public String getOperateValue() {
        return operateValue;
    }

    public String getAdminPurviewSubId() {
        return adminPurviewSubId;
    }

    public String getIdentifyId() {
        return identifyId;
    }

    public String getOperateDes() {
        return operateDes;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getIsCommon() {
        return isCommon;
    }

    /**
     * loadBtnData fills this from the btnValue column.
     */
    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /**
     * loadBtnData fills this from the btnStr column.
     */
    public void setOperateValue(String operateValue) {
        this.operateValue = operateValue;
    }

    public void setAdminPurviewSubId(String adminPurviewSubId) {
        this.adminPurviewSubId = adminPurviewSubId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * loadBtnData fills this from the btnName column.
     */
    public void setOperateDes(String operateDes) {
        this.operateDes = operateDes;
    }

    public void setIdentifyId(String identifyId) {
        this.identifyId = identifyId;
    }

    /**
     * The loader reads this with getInt, so a SQL NULL arrives as 0.
     */
    public void setIsCommon(int isCommon) {
        this.isCommon = isCommon;
    }

    /**
     * 按钮名称
     */
    private String operateName = "";
    /**
     * 按钮操作路径
     */
    private String operateValue = "";
    /**
     * 数据库唯一ID
     */
    private String adminPurviewSubId = "";
    /**
     * 角色id
     */
    private String roleId = "";
    /**
     * 唯一性
     */
    private String identifyId = "";
    /**
     * 描述
     */
    private String operateDes = "";
    /**
     * 是否公共按钮
     */
    private int isCommon = 0;
}
