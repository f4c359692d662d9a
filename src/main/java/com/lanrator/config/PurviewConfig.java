/*
 * Loads every row of the menu table for the user's community type into a map of PurviewBean keyed
 * by identify. It opens and closes its own DBControl for the query.
 */
package com.lanrator.config;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.login.PurviewBean;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户所在社区类型的菜单节点，按 identify 取
 */
public class PurviewConfig {

	private HashMap<String, PurviewBean> purMap = new HashMap<String, PurviewBean>();

	public static PurviewConfig getInstance(HttpServletRequest request, UserSession info) {
		PurviewConfig config = new PurviewConfig();
		DBControl db = new DBControl(request);
		// The table name is built from the community type, e.g. type 2 reads admin_purview_2.
		ResultSet rs = db.SelectDB("select identify,iparent,pur_name from admin_purview_" + info.getCommunityType());
		try {
			// rs is null when the query failed, and the map then stays empty.
			while (rs != null && rs.next()) {
				PurviewBean bean = new PurviewBean();
				bean.setIdentify(rs.getString("identify"));
				bean.setIparent(rs.getString("iparent"));
				bean.setPurName(rs.getString("pur_name"));
				// When identify values repeat, the last row read wins.
				config.purMap.put(bean.getIdentify(), bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeResultSet(rs);
			db.close();
		}
		return config;
	}

	public HashMap getPurMap() {
		return purMap;
	}
}
