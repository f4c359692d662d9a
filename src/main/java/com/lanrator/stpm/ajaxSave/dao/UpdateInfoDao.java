/*
 * Keeps the in-memory permission cache in ItnoDataHash in step with the database. Each public
 * method queries through a DBControl and then puts or deletes entries, mostly keyed as
 * type-roleId-identify. Table names are formed by appending a type suffix, such as adrole_purview_
 * plus the type, so one method serves every type's tables. Methods share only the request, and
 * each DBControl they open is closed in a finally block. Results come back as a boolean or as a
 * string code where "0" means success and "1" an error.
 */
package com.lanrator.stpm.ajaxSave.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.GeneralData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.ajaxSave.Data.UpdateItnoRoleData;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UpdateInfoDao {

	private HttpServletRequest request = null;

	Logger logger = Logger.getLogger(CheckoutDao.class);

	public UpdateInfoDao(HttpServletRequest req) {
		request = req;
	}

	/**
	 * For each entry, caches the admin_purview_ table name for the itno and then the combId the
	 * role holds for it, under keys such as "1-5-20" for type 1, role 5, itno 20. The first
	 * exception returns false, and entries cached for earlier items stay.
	 */
	public boolean updateItnoRoleData(ArrayList<UpdateItnoRoleData> list) {
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		try {
			for (UpdateItnoRoleData ud : list) {
				// At most one row comes back; nullToEmpty turns a null column into "", so a found
				// row always sets a table name.
				db.prepareDB("select top 1 tablename from admin_purview_"
						+ ud.getType() + " where identify=?");
				db.setString(1, String.valueOf(ud.getItno()));
				rs = db.preparedQuery();

				if (rs != null) {
					if (rs.next()) {
						ItnoDataHash.setTableName(ud.getType(), ud.getItno(),
								nullToEmpty(rs.getString(1)));
					}
				}
				rs.close();
				rs = null;
				db.prepareDB("select combId from adrole_purview_"
						+ ud.getType() + " where role_ad_id=? and identify=?");
				db.setString(1, String.valueOf(ud.getRole_ad_id()));
				db.setString(2, String.valueOf(ud.getItno()));
				rs = db.preparedQuery();

				if (rs != null) {
					if (rs.next()) {
						// Only the first combId row is used; with no row, any earlier entry under
						// the key is left as it was.
						ItnoDataHash.putRoleItnoData(ud.getType() + "-"
								+ ud.getRole_ad_id() + "-" + ud.getItno(), rs
								.getString(1));
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			list = null;
			db.closePrepared();
			db.close();
			db = null;
		}
		return true;
	}

	/**
	 * Caches the first setInnerInfo row for this ctype and itno as a RoleJurisdictionData keyed
	 * itno-cType, the reverse order of the role keys. A missing row leaves the cache unchanged,
	 * and errors are only printed.
	 */
	public void updateInnerInfo(int cType, String itno) {
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			String sql = "select DT_tablename,DT_listUrl,DT_cdno from setInnerInfo where DT_ctype='"
					+ cType + "' and DT_itno=?";
			db.prepareDB(sql);
			db.setString(1, itno);
			rs = db.preparedQuery();
			if (rs != null) {
				if (rs.next()) {
					RoleJurisdictionData rd = new RoleJurisdictionData();
					rd.setTableName(rs.getString(1));
					rd.setInnerlistUrl(rs.getString(2));
					rd.setInnerCdno(rs.getString(3));
					ItnoDataHash.putInnerRoleItnoData(itno + "-" + cType, rd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception ex) {
				}
			rs = null;
			db.closePrepared();
			db.close();
			db = null;
		}

	}

	// 获取指定列表配的菜单内容，并更新到内存中
	public String deleteReloadRoleItno(String ctype, String itno) {
		// Drops the entry ctype-roleId-itno for every role that has a row for itno in
		// adrole_purview_ plus ctype; nothing is put back. Returns "1" after an exception, when
		// some entries may already be gone.
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		try {
			db.prepareDB("select role_ad_id from adrole_purview_" + ctype
					+ " where identify=?");
			db.setString(1, itno);
			rs = db.preparedQuery();
			while (rs != null) {
				if (rs.next()) {
					ItnoDataHash.deleteRoleItnoData(ctype + "-" + rs.getString(1) + "-"
							+ itno);
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.closePrepared();
			db.close();
			db = null;
		}
		return "0";
	}

	// 根据分组ID添加到内存
	public String updateItnoRoleDataByCId(String cType, String cId) {
		// Returns "4" when cType or cId is null or cId is empty (an empty cType passes), "1" when
		// the load reports false or throws, else "0".
		if (cType == null || cId == null || "".equals(cId)) {
			return "4";
		}
		try {
			if (!addNewCtyUpdateItnoRoleDataByCId(cType, cId)) {
				return "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		}

		return "0";

	}

	// 增加子分组将权限配额放入到内存中
	public boolean addNewCtyUpdateItnoRoleDataByCId(String cType, String CId) {
		// Caches the identify and combId pairs of roles whose admin_role.community_id equals CId
		// and whose del is 0. Only that exact community is read, not its children, unlike
		// deleteItnoRoleDataByCId.
		ResultSet rs = null;
		DBControl db = new DBControl(request);

		try {
			db.prepareDB("select role_ad_id,identify,combId from adrole_purview_"
					+ cType
					+ " where role_ad_id in "
					+ "(select id from admin_role where community_id ="
					+ "? and del=0)");
			db.setString(1, CId);
			rs = db.preparedQuery();
			while (rs != null) {
				if (rs.next()){
					ItnoDataHash.putRoleItnoData(cType + "-" + rs.getString(1)
							+ "-" + rs.getString(2), rs.getString(3));
				}
				else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.closeResultSet(rs);
			db.closePrepared();
			db.close();
			db = null;
		}
		return true;
	}

	// 删除内存中该分组及其子分组下角色的权限配置
	public String deleteItnoRoleDataByCId(String cId) {
		// Returns "2" for a null or empty cId. Otherwise it lists the type and role id of every
		// role in the communities that GET_CHILD_community returns for cId, then deletes the key
		// for each identify in that role's own type table.
		if (cId == null || "".equals(cId)) {
			return "2";
		}
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		ResultSet identifyRs = null;
		try {
			db.prepareDB("select cm.cType,r.role_ad_id from admin_role r,"
					+ "(select community_id,cType from dbo.GET_CHILD_community("
					+ "?"
					+ ")) cm "
					+ "where r.community_id=cm.community_id");
			db.setString(1, cId);
			rs = db.preparedQuery();
			// All role pairs are read and rs closed first, because db is prepared again for each
			// role's query.
			ArrayList<String[]> roles = new ArrayList<String[]>();
			while (rs != null) {
				if (rs.next()) {
					roles.add(new String[] { rs.getString(1), rs.getString(2) });
				} else
					break;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			for (String[] role : roles) {
				db.prepareDB("select identify from adrole_purview_"
						+ role[0] + " where role_ad_id=?");
				db.setString(1, role[1]);
				identifyRs = db.preparedQuery();
				while (identifyRs != null) {
					if (identifyRs.next()) {
						ItnoDataHash.deleteRoleItnoData(role[0]
								+ "-" + role[1] + "-"
								+ identifyRs.getString(1));
					} else {
						break;
					}
				}
				if (identifyRs != null) {
					identifyRs.close();
					identifyRs = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			if (identifyRs != null) {
				try {
					identifyRs.close();
					identifyRs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db.closePrepared();
			db = null;
		}
		return "0";
	}

	// 添加指定角色的缓存菜单
	public boolean updateItnoRoleDataByRoleId(String cType, String roleId) {
		// Puts an entry for every identify the role has, overwriting matching keys. Stale keys
		// stay; deleteItnoRoleDataByRoleId removes them, but only while the rows still exist,
		// since it reads its keys from the same table.
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			db.prepareDB("select identify,combId from adrole_purview_"
					+ cType + " where role_ad_id=?");
			db.setString(1, roleId);
			rs = db.preparedQuery();
			while (rs != null) {
				if (rs.next()) {
					ItnoDataHash.putRoleItnoData(cType + "-" + roleId + "-"
							+ rs.getString(1), rs.getString(2));
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.closeResultSet(rs);
			db.closePrepared();
			db.close();
			db = null;
		}
		return true;
	}

	// 将内存中该角色权限相应的缓存菜单都删除
	public boolean deleteItnoRoleDataByRoleId(String cType, String roleId) {
		// Keys come from the role's current rows, so once those rows are deleted from the database
		// this finds nothing to remove.
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		try {
			db.prepareDB("select identify from adrole_purview_" + cType
					+ " where role_ad_id=?");
			db.setString(1, roleId);
			rs = db.preparedQuery();
			while (rs != null) {
				if (rs.next()) {
					ItnoDataHash.deleteRoleItnoData(cType + "-" + roleId + "-"
							+ rs.getString(1));
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.closeResultSet(rs);
			db.closePrepared();
			db.close();
			db = null;
		}
		return true;
	}

	//返回改变的角色以及区片
	public ArrayList deleteItnoRoleDataByEditRole(String cType, String roleId) {
		// Only collects the keys cType-roleId-identify, leaving the cache untouched; after an
		// exception the keys read so far are returned.
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		ArrayList tempList = new ArrayList();
		try {
			db.prepareDB("select identify from adrole_purview_" + cType
					+ " where role_ad_id=?");
			db.setString(1, roleId);
			rs = db.preparedQuery();
			while (rs != null) {
				if (rs.next()) {
					tempList.add(cType + "-" + roleId + "-" + rs.getString(1));
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return tempList;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.closePrepared();
			db.close();
			db = null;
		}
		return tempList;
	}

	// 对btn和comb的数据进行初始化
	public boolean initBtnCombInfo(String cType) {
		// Loads buttons, then combs, through one DBControl; if the button load throws, combs are
		// skipped and false is returned.
		DBControl db = new DBControl(request);
		try {
			loadBtnData(db, cType);
			loadCombData(db, cType);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
			db = null;
		}
	}

	/**
	 * Rows are ordered by identify_id and seqNo, so each group's rows are together and q numbers
	 * them from 1. For identify_ids A, A, B the keys are A-1, A-2, B-1.
	 */
	private void loadBtnData(DBControl db, String type) throws Exception {
		HashMap<String, GeneralData> btnList = new HashMap<String, GeneralData>();
		GeneralData d;
		ResultSet rs = null;
		rs = db.SelectDB("select id,identify_id,btnName,btnValue,btnStr,isCommon from admin_purview_sub_btn_"
				+ type + " order by identify_id,seqNo");
		int q = 0;
		String groupId = "";
		while (rs != null && rs.next()) {
			d = new GeneralData();
			d.setAdminPurviewSubId(rs.getString(1));
			d.setIdentifyId(rs.getString(2));
			// 按identify_id分组编号，每组从1开始
			if (!groupId.equals(d.getIdentifyId())) {
				q = 1;
			} else
				q++;
			groupId = d.getIdentifyId();
			d.setOperateDes(rs.getString(3));
			d.setOperateName(rs.getString(4));
			d.setOperateValue(rs.getString(5));
			d.setIsCommon(rs.getInt(6));
			btnList.put(groupId + "-" + q, d);
			ItnoDataHash.setBtnData(type, groupId + "-" + q, d);
		}
		db.closeResultSet(rs);
	}

	/**
	 * Caches each comb under its own id for the type; btnIds stays the raw string, and a later row
	 * with the same id replaces an earlier one.
	 */
	private void loadCombData(DBControl db, String type) throws Exception {
		ResultSet rs = null;
		HashMap<String, CombData> CombList = new HashMap<String, CombData>();
		CombData d;
		rs = db.SelectDB("select id,identify_id,combName,cdnoValue,listUrlValue,isCommon,btnIds from admin_purview_sub_comb_"
				+ type + " order by identify_id,seqNo");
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
			ItnoDataHash.setCombData(type, d.getCombId(), d);
		}
		db.closeResultSet(rs);

	}

	private String nullToEmpty(String value) {
		if (value == null) {
			return "";
		} else
			return value;
	}
}
