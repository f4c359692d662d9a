/*
 * Holds one row of admin_purview_sub_comb_<type>. loadCombData fills it, and it is stored in
 * ItnoDataHash under ctype+"COMB"+combId, either in a local map or through the memcache client's
 * set. It is Serializable, and every field starts as "" or 0 until the loader overwrites it with
 * column values, which may be null.
 */
package com.lanrator.stpm.SCListener.data;

import java.io.Serializable;

public class CombData implements Serializable {

    public String getCdno() {
        return (cdno);
    }

    public String getCombName() {
        return (combName);
    }

    public String getIdentifyId() {
        return (identifyId);
    }

    public int getIsCommon() {
        return (isCommon);
    }

    public String getListUrl() {
        return (listUrl);
    }

    public String getCombId() {
        return (combId);
    }

    public String getBtnIds() {
        return (btnIds);
    }

    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }

    public void setIsCommon(int isCommon) {
        this.isCommon = isCommon;
    }

    public void setIdentifyId(String identifyId) {
        this.identifyId = identifyId;
    }

    public void setCombName(String combName) {
        this.combName = combName;
    }

    public void setCdno(String cdno) {
        this.cdno = cdno;
    }

    public void setCombId(String combId) {
        this.combId = combId;
    }

    public void setBtnIds(String btnIds) {
        this.btnIds = btnIds;
    }

    /**
     * The combId is also the suffix of this object's ItnoDataHash key, and it is the value stored
     * for role keys.
     */
    private String combId = "";
    private String combName = "";
    private String listUrl = "";
    private String cdno = "";
    private int isCommon = 0;//组合默认都是0，公共有意义
    private String identifyId = "";
    /**
     * This is kept as the raw string from the btnIds column and is not parsed here.
     */
    private String btnIds = "";//按钮id
}
