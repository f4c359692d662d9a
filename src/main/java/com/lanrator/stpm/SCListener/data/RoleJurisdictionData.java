/*
 * Holds one setInnerInfo row's table name, list URL and cdno. loadInnerRoleData builds it and
 * stores it under itno-ctype. It is Serializable, and the "" defaults are replaced by the column
 * values, which may be null.
 */
package com.lanrator.stpm.SCListener.data;

import java.io.Serializable;

public class RoleJurisdictionData implements Serializable {

    public String getTableName() {
        return (tableName);
    }

    public String getInnerCdno() {
        return (innerCdno);
    }

    public String getInnerlistUrl() {
        return (innerlistUrl);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setInnerlistUrl(String innerlistUrl) {
        this.innerlistUrl = innerlistUrl;
    }

    public void setInnerCdno(String innerCdno) {
        this.innerCdno = innerCdno;
    }

    /**
     * This is filled from the DT_tablename column.
     */
    private String tableName = "";
    private String innerCdno = "";
    private String innerlistUrl = "";

}
