/*
 * Loads the table names and role-to-combination rows for one community type into ItnoDataHash. All
 * the work happens inside the constructor, so creating the object is the whole operation. In
 * local-map mode, ItnoDataHash.initHashData must already have run, because the setters write into
 * its static maps.
 */
package com.lanrator.stpm.SCListener.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;

import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletContextEvent;

public class RoleDataThreadDao {

    ServletContextEvent event = null;
    String cType = "";

    public RoleDataThreadDao(ServletContextEvent event, String type) {
        this.event = event;
        this.cType = type;
        init();
    }

    public void init() {
        // This connection is private to one type's load, and the finally block always closes it.
        DBControl db = new DBControl(event);
        ArrayList<String> itnoList = new ArrayList<String>();
        try {
            // Each helper catches its own exceptions, so a failed table-name query still lets the
            // role rows load.
            loadTableNames(db);
            loadRoleItnoData(db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            itnoList.clear();
            itnoList = null;
            db.close();
            db = null;
        }
    }

    private void loadTableNames(DBControl db) {
        ResultSet rs = null;
        try {
            // The type string is spliced into the table name. Only rows with iparent below 1000
            // are read, and each one is stored under cType+"TAB"+identify, with a null table name
            // stored as "".
            rs = db.SelectDB("select identify,tablename from admin_purview_" + cType + " where iparent<1000");
            while (rs != null && rs.next())
                ItnoDataHash.setTableName(cType, rs.getString(1), nullToEmpty(rs.getString(2)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If SelectDB returned null, rs is null here; the resulting exception is caught
                // and ignored.
                rs.close();
            } catch (Exception ex) {
            }
            rs = null;
        }
    }

    /**
     * 加载组合和权限信息
     */
    private void loadRoleItnoData(DBControl db) {
        ResultSet rs = null;
        try {
            // Each row becomes key cType-role-identify mapped to combId. For example, type "a",
            // role "5" and identify "12" give "a-5-12", which is the same key getItnoRoleData
            // builds for a lookup.
            rs = db.SelectDB("select role_ad_id,identify,combId from adrole_purview_" + cType);
            while (rs != null && rs.next())
                ItnoDataHash.putRoleItnoData(cType + "-" + rs.getString(1) + "-" + rs.getString(2), rs.getString(3));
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

    private String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

}
