/*
 * Runs the full load of permission lookup data. When memcache mode is on, the "RoleItnoInfoCache"
 * marker decides whether loading happens at all. For each distinct community type with del=0, it
 * then loads that type's buttons and combinations and runs RoleDataThreadDao for its table names
 * and role rows. After all types are done it loads the inner-staff rows, and every write goes
 * through ItnoDataHash. The remaining helpers read, write or delete memcache entries directly.
 */
package com.lanrator.stpm.SCListener.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.GeneralData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.SCListener.util.MemcacheClientBean;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletContextEvent;

public class RoleJurisdictionDao {

    /**
     * Both return statements give false, so callers cannot tell a skipped load from a completed
     * one.
     */
    public synchronized boolean getCheckoutInfo(ServletContextEvent event) {
        if (MemcacheClientBean.isSaveCache) {
            // If the marker is already present, the method returns without loading anything.
            if (MemcacheClientBean.getClient().get("RoleItnoInfoCache") != null) {
                return false;
            }
            // When the marker cannot be set, memcache mode is switched off process-wide. This load
            // and every later ItnoDataHash call then use the local maps.
            if (!MemcacheClientBean.getClient().set("RoleItnoInfoCache", "OK"))
                MemcacheClientBean.isSaveCache = false;
        }
        String sql = "select distinct cType from community where del=0";
        ResultSet rs = null;
        DBControl db = new DBControl(event);
        int typeCount;
        ArrayList<String> cTypes = new ArrayList<String>();
        // The local maps must exist before any local-mode write; existing maps are kept.
        ItnoDataHash.initHashData();
        try {
            rs = db.SelectDB(sql);
            typeCount = 0;
            while (rs != null && rs.next()) {
                cTypes.add(rs.getString(1));
                typeCount++;
            }

            // If SelectDB returned null, this call throws. The catch logs it, and no type is
            // loaded, though the inner data is skipped too.
            rs.close();
            rs = null;
            // The order for each type is buttons, then combinations, then role data.
            // RoleDataThreadDao opens its own connection instead of reusing db.
            for (int i = 0; i < typeCount; i++) {
                loadBtnData(db, cTypes.get(i));
                loadCombData(db, cTypes.get(i));
                new RoleDataThreadDao(event, cTypes.get(i));
            }
            // Inner-staff data is loaded once, after every type, and it opens a separate
            // connection.
            loadInnerRoleData(event);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            cTypes = null;
            rs = null;
            db.close();
            db = null;

            System.out.println("加载完成！！！！！！ " + ItnoDataHash.item);
        }
        return false;
    }

    private void loadInnerRoleData(ServletContextEvent event) {
        ResultSet rs = null;
        DBControl db = new DBControl(event);
        String sql = null;
        try {
            // Column 5 is the type, so the key is itno-ctype, which matches getInnerItnoRoleData.
            sql = "select DT_itno,DT_tablename,DT_listUrl,DT_cdno,DT_ctype from setInnerInfo";
            rs = db.SelectDB(sql);
            RoleJurisdictionData rd = null;
            while (rs != null && rs.next()) {
                rd = new RoleJurisdictionData();
                rd.setTableName(rs.getString(2));
                rd.setInnerlistUrl(rs.getString(3));
                rd.setInnerCdno(rs.getString(4));
                ItnoDataHash.putInnerRoleItnoData(rs.getString(1) + "-" + rs.getString(5), rd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
                rs = null;
            }
            db.close();
        }

    }

    /**
     * 加载按钮信息
     */
    private void loadBtnData(DBControl db, String type) {
        GeneralData d = null;
        HashMap<String, GeneralData> btnList = new HashMap<String, GeneralData>();
        ResultSet rs = null;
        try {
            // Sorting by identify_id and then seqNo keeps each identify's buttons contiguous,
            // which the sequence counter below depends on.
            rs = db.SelectDB("select id,identify_id,btnName,btnValue,btnStr,isCommon from admin_purview_sub_btn_" + type + " order by identify_id,seqNo");
            int q = 0;
            String tempI = "";
            while (rs != null && rs.next()) {
                d = new GeneralData();
                d.setAdminPurviewSubId(rs.getString(1));
                d.setIdentifyId(rs.getString(2));
                // The counter restarts at 1 whenever identify_id changes. For example, identify_id
                // values 7, 7, 9 give "7-1", "7-2", "9-1", stored as type+"BTN"+"7-1" and so on. A
                // null identify_id never equals tempI, so each such row gets 1.
                if (!tempI.equals(d.getIdentifyId()))
                    q = 1;
                else
                    q++;
                tempI = d.getIdentifyId();
                d.setOperateDes(rs.getString(3));
                d.setOperateName(rs.getString(4));
                d.setOperateValue(rs.getString(5));
                // JDBC getInt returns 0 for SQL NULL, so a missing flag reads as not common.
                d.setIsCommon(rs.getInt(6));
                btnList.put(tempI + "-" + q, d);
                ItnoDataHash.setBtnData(type, tempI + "-" + q, d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception ex) {
            }
            rs = null;
        }
    }

    /**
     * 加载组合信息
     */
    private void loadCombData(DBControl db, String type) {
        ResultSet rs = null;
        CombData d = null;
        HashMap<String, CombData> CombList = new HashMap<String, CombData>();
        try {
            rs = db.SelectDB("select id,identify_id,combName,cdnoValue,listUrlValue,isCommon,btnIds from admin_purview_sub_comb_" + type
                    + " order by identify_id,seqNo");
            while (rs != null && rs.next()) {
                d = new CombData();
                d.setCombId(rs.getString(1));
                d.setIdentifyId(rs.getString(2));
                d.setCombName(rs.getString(3));
                d.setCdno(rs.getString(4));
                d.setListUrl(rs.getString(5));
                d.setIsCommon(rs.getInt(6));
                d.setBtnIds(rs.getString(7));
                CombList.put(d.getCombId(), d);
                // Stored under type+"COMB"+combId; a repeated combId keeps only the last row.
                ItnoDataHash.setCombData(type, d.getCombId(), d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception ex) {
            }
            rs = null;
        }
    }

    private void saveRoleInfoCache(HashMap<String, RoleJurisdictionData> ItnoRoleHash) {
        // The Date is 36,000,000 ms after the epoch, which is 10 hours, and it is passed to the
        // client as the expiry argument.
        Date date = new java.util.Date(36000000);
        System.out.println("****saveRoleInfoCache****" + MemcacheClientBean.getClient().set("ItnoRoleHash", ItnoRoleHash, date));
    }

    private HashMap<String, RoleJurisdictionData> loadRoleInfoCache() {
        // This reads back what saveRoleInfoCache stored under "ItnoRoleHash", using an unchecked
        // cast.
        return (HashMap<String, RoleJurisdictionData>) MemcacheClientBean.getClient().get("ItnoRoleHash");
    }

    public boolean removeRoleInfoCache() {
        // Deleting the marker lets the next getCheckoutInfo in memcache mode do a full load
        // instead of returning early.
        return MemcacheClientBean.getClient().delete("RoleItnoInfoCache");
    }

}
