/*
 * Process-wide static store for the permission lookup data. Each accessor checks
 * MemcacheClientBean.isSaveCache at call time and then uses either the memcache client or a local
 * HashMap, so entries written under one setting are not visible after the flag changes. Table
 * names, buttons and combinations get "TAB", "BTN" and "COMB" infixes after the type. Role and
 * inner keys are passed in already composed. In local mode initHashData must have run first,
 * because the maps start null.
 */
package com.lanrator.stpm.SCListener.data;

import com.lanrator.stpm.SCListener.util.MemcacheClientBean;

import java.io.Serializable;
import java.util.HashMap;

public class ItnoDataHash implements Serializable {

    /**
     * Table names are keyed by ctype+"TAB"+identify, for example "aTAB12".
     */
    public static HashMap<String, String> tableNameList = null;

    /**
     * 按钮数据，key=ctype+"BTN"+identifyId+"-"+序号
     */
    public static HashMap<String, GeneralData> BtnListByType = null;
    /**
     * 组合数据，key=ctype+"COMB"+combId
     */
    public static HashMap<String, CombData> CombListByType = null;

    /**
     * 角色、权限数据，key=ctype+"-"+roleId+"-"+identify
     */
    public static HashMap<String, String> ItnoRoleHash = null;
    /**
     * 内部人员角色、权限数据，key=itno+"-"+ctype
     */
    public static HashMap<String, RoleJurisdictionData> InnerItnoRoleHash = null;

    /**
     * Printed by the load summary in RoleJurisdictionDao.
     */
    public static long item = 0;

    /**
     * The key is ctype-roleId-itno, and it returns the stored combId. An absent key gives null,
     * while a row whose combId was null gives "".
     */
    public static String getItnoRoleData(String ctype, String roleId, String itno) {
        if (MemcacheClientBean.isSaveCache)
            return (String) MemcacheClientBean.getClient().get(ctype + "-" + roleId + "-" + itno);
        else
            return ItnoRoleHash.get(ctype + "-" + roleId + "-" + itno);
    }

    /**
     * The key puts itno first and ctype second, which is the reverse of the parameter order.
     */
    public static RoleJurisdictionData getInnerItnoRoleData(String ctype, String itno) {
        if (MemcacheClientBean.isSaveCache)
            return (RoleJurisdictionData) MemcacheClientBean.getClient().get(itno + "-" + ctype);
        else
            return InnerItnoRoleHash.get(itno + "-" + ctype);
    }

    /**
     * Only missing maps are created, so calling this again keeps old entries. A reload overwrites
     * matching keys but leaves entries whose rows are gone.
     */
    public static void initHashData() {
        if (BtnListByType == null) {
            BtnListByType = new HashMap<String, GeneralData>();
        }
        if (CombListByType == null) {
            CombListByType = new HashMap<String, CombData>();
        }
        if (ItnoRoleHash == null) {
            ItnoRoleHash = new HashMap<String, String>();
        }
        if (InnerItnoRoleHash == null) {
            InnerItnoRoleHash = new HashMap<String, RoleJurisdictionData>();
        }
        if (tableNameList == null) {
            tableNameList = new HashMap<String, String>();
        }
    }

    // /按钮数据操作
    public static GeneralData getBtnData(String ctype, String key) {
        // The key is the type, then "BTN", then identifyId-sequence; for example, type "a" and key
        // "7-2" give "aBTN7-2".
        if (MemcacheClientBean.isSaveCache)
            return (GeneralData) MemcacheClientBean.getClient().get(ctype + "BTN" + key);
        else
            return BtnListByType.get(ctype + "BTN" + key);
    }

    public static String getTableName(String ctype, String key) {
        if (MemcacheClientBean.isSaveCache)
            return (String) MemcacheClientBean.getClient().get(ctype + "TAB" + key);
        else
            return tableNameList.get(ctype + "TAB" + key);
    }

    public static void deleteTableName(String ctype, String key) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().delete(ctype + "TAB" + key);
        else
            tableNameList.remove(ctype + "TAB" + key);
    }

    public static void setTableName(String ctype, String key, String tableName) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().set(ctype + "TAB" + key, tableName);
        else
            tableNameList.put(ctype + "TAB" + key, tableName);
    }

    public static void deleteBtnData(String ctype, String key) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().delete(ctype + "BTN" + key);
        else
            BtnListByType.remove(ctype + "BTN" + key);
    }

    public static void setBtnData(String ctype, String key, GeneralData gd) {
        if (MemcacheClientBean.isSaveCache) {
            MemcacheClientBean.getClient().set(ctype + "BTN" + key, gd);
        } else
            BtnListByType.put(ctype + "BTN" + key, gd);
    }

    // /组合数据操作
    public static CombData getCombData(String ctype, String combid) {
        if (MemcacheClientBean.isSaveCache)
            return (CombData) MemcacheClientBean.getClient().get(ctype + "COMB" + combid);
        else
            return CombListByType.get(ctype + "COMB" + combid);
    }

    public static void deleteCombData(String ctype, String combid) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().delete(ctype + "COMB" + combid);
        else
            CombListByType.remove(ctype + "COMB" + combid);
    }

    public static void setCombData(String ctype, String combId, CombData cd) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().set(ctype + "COMB" + combId, cd);
        else
            CombListByType.put(ctype + "COMB" + combId, cd);
    }

    // /角色权限数据操作
    public static void putRoleItnoData(String key, String data) {
        // A null combId is stored as "", so callers can tell an empty value from a missing key.
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().set(key, nullToEmpty(data));
        else
            ItnoRoleHash.put(key, nullToEmpty(data));
    }

    public static void putInnerRoleItnoData(String key, RoleJurisdictionData data) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().set(key, data);
        else
            InnerItnoRoleHash.put(key, data);
    }

    /**
     * In memcache mode, role and inner entries share one unprefixed key space, so this deletes
     * whichever entry holds that key.
     */
    public static void deleteRoleItnoData(String key) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().delete(key);
        else
            ItnoRoleHash.remove(key);
    }

    public static void deleteInnerRoleItnoData(String key) {
        if (MemcacheClientBean.isSaveCache)
            MemcacheClientBean.getClient().delete(key);
        else
            InnerItnoRoleHash.remove(key);
    }

    /**
     * Used only by putRoleItnoData.
     */
    private static String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }
}
