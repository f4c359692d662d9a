/*
 * Manages administrator roles and their permissions for one servlet request and user session. It
 * renders HTML permission trees for adding, editing and viewing a role, and writes role rows and
 * per-role permission rows to tables whose names end in the session's community type. A form built
 * by createPurviewFormNew or buildRolePurviewForm names its checkboxes s<i>, s<i>_<j> and
 * s<i>_<j>_<k> and returns those names as values, values1 and values2. On submit,
 * collectPurviewParams reads those names back to find the checked identifiers, and savePurviews
 * inserts them. The permission tree comes from loadPurviewTree, and the combination radios come
 * from CombList, which is loaded once per instance.
 */
package com.lanrator.stpm.purview;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.ajaxSave.dao.UpdateInfoDao;
import com.lanrator.stpm.login.PurviewBean;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PurviewManager {
	/**
	 * Both fields stay null when the no-argument constructor is used, and every public method
	 * reads the request, so the two-argument constructor must be used before calling them.
	 */
	private HttpServletRequest request = null;
	private UserSession session = null;
	
	/**
	 * Cache of combination rows keyed "identify-n", with n counting from 1 in seqNo order.
	 * buildCombRadios fills it through loadCombList on first use, and it then lives as long as
	 * this instance.
	 */
	HashMap<String, CombData> CombList = null;

	public PurviewManager() {
		
	}
	public PurviewManager(HttpServletRequest request, UserSession session) {
		this.request = request;
		this.session = session;
	}

	/**
	 * Loads one sysAdmin row for the user_id parameter and copies its display fields into the
	 * result, plus the role's permission view HTML. When no row matches, the result comes back
	 * without any of these keys.
	 */
	public BaseResult lookUserInfo() {
		BaseResult br = new BaseResult();
		String user_id = request.getParameter("user_id");
		PubFunction pf = new PubFunction();
		user_id = pf.sqlStr(user_id);
		// only numeric ids are put into the statement
		String sql = "select admin_name,role_name,admrole_id,address,realname,mobile,email,about,branch_name,cShortName,business_name,commId from sysAdmin where admin_id="+(user_id != null && user_id.matches("-?\\d+") ? user_id : "-1");
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(sql);
			if (rs != null && rs.next()) {
				br.putValue("admin_name", rs.getString("admin_name"));
				br.putValue("role_name", rs.getString("role_name"));
				br.putValue("address",rs.getString("address"));
				br.putValue("realname", rs.getString("realname"));
				br.putValue("mobile", rs.getString("mobile"));
				br.putValue("email", rs.getString("email"));
				br.putValue("about", rs.getString("about"));
				br.putValue("branch_name", rs.getString("branch_name"));
				br.putValue("cShortName", rs.getString("cShortName"));
				br.putValue("business_name", rs.getString("business_name"));
				// The role's permission map is read over this same connection while rs is still
				// open, and the tree itself is loaded over a new connection. admrole_id is later
				// parsed as an int by buildViewPurviewHtml.
				br.putValue("purview", buildViewPurviewHtml(db, rs.getString("admrole_id"), rs.getInt("commId")));
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This close only runs when an exception skipped the normal close above, because that
			// close sets rs to null.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
				}
			}
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * Maps each permission identifier of the role to its range and adds a "purlist" entry of the
	 * identifiers joined by commas. For example, rows with identifiers 12 and 15 give purlist
	 * "12,15". With no rows, purlist is "".
	 */
	private HashMap getRolePurviewMap(DBControl db, String role_id) {
		HashMap map = new HashMap();
		String sql = "select identify,range from adrole_purview_"+session.getCommunityType()+" where role_ad_id="+ role_id;
		ResultSet rs = null;
		String purList = "";
		try {
			rs = db.SelectDB(sql);
				while (rs.next()) {
					map.put(rs.getString("identify"), rs.getString("range"));
					purList += rs.getString("identify")+",";
				}
			} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
			} catch (Exception e) {
			}
		}
		// Drops the trailing comma left by the loop.
		if (purList.length() > 0) {
			purList = purList.substring(0, purList.length()-1);
		}
		map.put("purlist", purList);
		return map;
	}

	/**
	 * Soft-deletes the submitted roles. It flags admin_role rows with del=1, clears each role's
	 * cached data, deletes their permission rows, flags the admins holding those roles with del=1,
	 * and then writes a success or failure log entry.
	 */
	public BaseResult delRole() {
		/* 获取要删除的   角色id */
		BaseResult br = new BaseResult();
		String[] role_id = request.getParameterValues("id");
		// Names are read before the update because getRoleName only selects rows with del=0. After
		// the update they could no longer be found for the log text.
		String roleName = getRoleName(role_id);
		String id = "";
		// Only numeric ids join the IN list. For example, ["3","x","7"] becomes "3,7" once the
		// trailing comma is dropped.
		for (int i = 0; i < role_id.length; i++) {
			if (role_id[i].matches("-?\\d+")) {
				id += role_id[i] + ",";
			}
		}
		if(id.length()>0){
		id = id.substring(0, id.length() - 1);
		}
		String sql = "update admin_role set del=1 where role_ad_id  in(" + id + ")";
		
		PubFunction pf = new PubFunction();

		DBControl db = new DBControl(request);
		try {			
			/* 更新    admin_role  表是否删除标识 */
			db.ExecuteDB(sql);
			// Cache cleanup is called once per submitted id, using the raw parameter values.
			for(int i=0;i<role_id.length;i++){
				UpdateInfoDao  uid= new UpdateInfoDao(request);
				uid.deleteItnoRoleDataByRoleId(session.getCommunityType()+"", role_id[i]);
			}
			// Permission rows are removed before the admins of these roles are flagged deleted.
			// Both statements reuse the same numeric IN list.
			sql = "delete from adrole_purview_"+session.getCommunityType()+" where role_ad_id in(" + id + ")";
			db.ExecuteDB(sql);
			sql = "update admin set del=1 where admrole_id in ("+id+")";
			db.ExecuteDB(sql);
			// Reached only when all three statements ran without throwing. Any exception goes to
			// the catch, which logs the failure with the exception message.
			pf.noteLog(db, session.getRealName(), request, "删除角色:" + roleName, "成功", session.getUserId(),session.getCommunityShortName());
			br.setMessage("角色已成功删除");
		} catch (Exception e) {			
			pf.noteLog(db, session.getRealName(), request, "删除角色:" + roleName, "失败："+e.getMessage(), session.getUserId(),session.getCommunityShortName());
			br.setMessage("系统出错");
			e.printStackTrace();
		} finally {
			db.close();
			db = null;
		}
		return br;

	}

	/**
	 * Creates a role in a community and then saves its permissions. The community must be numeric
	 * and the escaped role_name non-empty, otherwise a parameter-error message is returned. A name
	 * already used by a non-deleted role in the same community is rejected before anything is
	 * written.
	 */
	public BaseResult addRole() {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		String role_name = pf.sqlStr(request.getParameter("role_name"));
		String cID = request.getParameter("community");
		if (cID != null && cID.matches("-?\\d+") && !"".equals(role_name)) {
			String sql = "select count(*) from admin_role where role_name = '" + role_name + "' and community_id="+cID+" and del=0";
			DBControl db = new DBControl(request);
			ResultSet rs = null;
			try {
				int iCount = db.countRow(sql);
				if (iCount > 0) {
					br.setMessage("角色名称：" + role_name + " 已存在");
					// Returning here still runs the finally block, so the connection is closed.
					return br;
				}
				else {
					String about = pf.sqlStr(request.getParameter("about"));
					// DATE_CREATED is filled with the database server's current time as a
					// 20-character string. The creator and work group come from the session.
					sql = "insert into admin_role(role_name,about,DATE_CREATED,CREATED_BY,workGroupName,community_id) values('" + role_name + "','" + about + "',(convert(char(20),getdate(),20))"
							+ ",'" + session.getRealName() + "','" + session.getBranchName() + "',"+cID+")";
					db.ExecuteDB(sql);
					// 获取 插入 的角色 id role_id
					sql = "select role_ad_id from admin_role where role_name = '" + role_name+"' and community_id="+cID+" and del=0";
					rs = db.SelectDB(sql);
					int role_id = -1;
					if (rs.next()) {
						role_id = rs.getInt("role_ad_id");
					}
					rs.close();
					rs = null;
					/* 添加角色权限（角色id为role_Id） */
					BaseResult purBr = collectPurviewParams();
					savePurviews(purBr, role_id, db);
					if(purBr != null){
						purBr.clear();
					}
					purBr = null;
					UpdateInfoDao uid= new UpdateInfoDao(request);
					// Refreshes the cached role data after the permission rows are stored, so the
					// cache reflects what was just inserted.
					uid.updateItnoRoleDataByRoleId(session.getCommunityType()+"", role_id+"");
					pf.noteLog(db, session.getRealName(), request, "增加角色：" + role_name, "成功", session.getUserId(),session.getCommunityShortName());
					br.setMessage("增加角色成功");
				}
			} catch (Exception e) {				
				pf.noteLog(db, session.getRealName(), request, "增加角色：" + role_name, "出错：" + e.getMessage(), session.getUserId(),session.getCommunityShortName());
				br.setMessage("增加角色出错");
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
				}
				db.close();
				db = null;
			}
		}else{
			br.setMessage("添加角色失败,参数错误，请刷新页面重试，谢谢！");
		}

		return br;
	}

	/**
	 * Batch-inserts one permission row per identifier in purList, with range 0 and combId taken
	 * from the combRadio<identify> parameter, or -1 when that radio was not submitted. For
	 * example, "12,15,0" with combRadio12=4 gives rows (r,12,0,4), (r,15,0,-1) and (r,0,0,-1).
	 */
	private void savePurviews( BaseResult purBr, int role_id ,  DBControl db ){
		String sql = "insert into adrole_purview_"+session.getCommunityType()+"(role_ad_id,identify,range,combId) values(?,?,?,?)";
		/* 获取各个权限checkbox 的值 */		
		String[] purList = String.valueOf(purBr.getValue("purList")).split(",");
		db.prepareDB(sql);
		for (int i = 0; i < purList.length; i++) {
			try {
				db.setInt(1, role_id);
				// A non-numeric identifier throws here before preparedAddBatch. That entry is then
				// skipped while the loop goes on.
				db.setInt(2, Integer.parseInt(purList[i]));
				db.setInt(3, 0);
				if(request.getParameter("combRadio"+purList[i]) == null){
					db.setInt(4, -1);
				}else{
					db.setInt(4, Integer.parseInt(request.getParameter("combRadio"+purList[i])));
				}
				db.preparedAddBatch();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		// The whole batch runs once, after every identifier has been added.
		db.PreparedExeBatch();
	}
	
	/**
	 * Builds a comma-separated list of checked permission identifiers. It takes the checkbox names
	 * listed in the values, values1 and values2 parameters and reads each name's submitted value.
	 * Unchecked boxes are not submitted, so their names read as null and are skipped, as is the
	 * literal text "null".
	 */
	private BaseResult collectPurviewParams(){
		BaseResult br = new BaseResult();
		// Carriage-return/line-feed pairs are removed before splitting, so names do not carry line
		// breaks from the posted field.
		String[] values = request.getParameter("values").replaceAll("\r\n", "").split(",");		
		String[] values1 = request.getParameter("values1").replaceAll("\r\n", "").split(",");			
		String[] values2 = request.getParameter("values2").replaceAll("\r\n", "").split(","); 
		String purList="";
		for (int i = 0; i < values.length; i++) {
			String name = values[i];
			if(request.getParameter(name) != null && !"null".equals(request.getParameter(name)) ){
			   purList +=  request.getParameter(name)+ ",";
			}
		}
		for (int i = 0; i < values1.length; i++) {
			String name = values1[i];			
			if(request.getParameter(name) != null && !"null".equals(request.getParameter(name)) ){
			    purList += request.getParameter(name) + ",";
			}
		}
		for (int i = 0; i < values2.length; i++) {
			String name = values2[i];
			if(request.getParameter(name) != null && !"null".equals(request.getParameter(name)) ){
				purList += request.getParameter(name) + ",";
			}
		}
		// The trailing "0" closes off the last comma and keeps the list non-empty. For example,
		// only s0 checked with identifier 12 gives "12,0", so savePurviews always inserts an
		// identifier-0 row.
		purList += "0";
		br.putValue("purList", purList);
		return br;
	}
	
	/**
	 * Builds the add-role permission form for the community parameter, or for the session's
	 * community when it is missing or "null". It walks the tree three levels deep, writes one
	 * checkbox per node, and records each checkbox name in the list for its level, so
	 * collectPurviewParams can find the boxes after submit.
	 */
	public BaseResult createPurviewFormNew(){
		StringBuffer sHtml = new StringBuffer();
		BaseResult br = new BaseResult();

		String community = request.getParameter("community");
		if (community == null || community.equals("null")) {
			community = String.valueOf(session.getCommunityId());
		}
		// A non-numeric community makes parseInt throw here. addRolePage catches it and returns
		// its own empty result.
		int cID = Integer.parseInt(community);
		HashMap<String, PurviewBean> list = loadPurviewTree(cID,session.getCommunityType(),session.getRoleId());
		
		String values = "", values1 = "", values2 = "";
		PurviewBean friBean = null, secBean = null, thirBean = null;
		sHtml.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#7B8F52\" class=\"font1\">\n");
		// Roots have iparent 0, so "0-size" holds the number of top-level nodes and "0-i" the i-th
		// one.
		int m = list.get("0-size").getRange();
		for (int i = 0; i < m; i++) {//循环输出一级菜单
			friBean = list.get("0-" + i);			
			int n = 0;
			// Nodes without children get no "-size" entry, so their loop count stays 0.
			if (list.get(friBean.getPurid() + "-size") != null) {
				n = list.get(friBean.getPurid() + "-size").getRange();
			}
			sHtml.append("<tr>\n");
			// The onClick handler gets the top-level checkbox name and its child count n, which
			// lines up with the s<i>_<j> names written below.
			sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#979BF0\" colspan=\"2\"><input type=\"checkbox\" name=\""+ "s"+ i + "\" value=\"" +friBean.getIdentify()+ "\" onClick=\"selectAllSubRole(this,'s"+ i +"',"+ n +");\"><strong>" + friBean.getPurName() + "</strong></td>\n");
			sHtml.append("</tr>\n");
			String friName = "s" + i;
			values += friName + ",";
			for (int j = 0; j < n; j++) {//循环输出二级菜单
				secBean = list.get(friBean.getPurid() + "-" + j);
				int o = 0;
				if (list.get(secBean.getPurid() + "-size") != null) {
					o = list.get(secBean.getPurid() + "-size").getRange();
				}
				sHtml.append("<tr>\n");
				// Second-level nodes whose url is "#" get only the checkbox, with no operation
				// link or combination radios.
				if(secBean.getUrl().equals("#")){
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+friName+"_" + j + "\" value=\"" +secBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+friName+"_" + j + "');\">" + secBean.getPurName() + "</td>\n");
				}
				else{
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+friName+"_" + j + "\" value=\"" +secBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+friName+"_" + j + "');\">" + secBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j,"add",secBean.getIdentify(),String.valueOf(session.getRoleId()))+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("add",secBean.getIdentify(),String.valueOf(session.getRoleId()))+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
				}
				sHtml.append("</tr>\n");	
				String secName = friName+"_"+j;
				values1 += secName + ",";
				for (int k = 0; k < o; k++) {//循环输出三级菜单
					thirBean = list.get(secBean.getPurid() + "-" + k);					
					sHtml.append("<tr>\n");
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+secName+"_" + k + "\" value=\"" +thirBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+secName+"_" + k + "');\">" + thirBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j+"_"+k,"add",thirBean.getIdentify(),String.valueOf(session.getRoleId()))+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("add",thirBean.getIdentify(),String.valueOf(session.getRoleId()))+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
					sHtml.append("</tr>\n");
					// Third-level names extend the second-level name. For example, i=1, j=0, k=2
					// gives "s1_0_2".
					values2 += secName+"_"+ k + ",";
				}
				
			}
		}
		sHtml.append("</table>\n");
		
		// values and values2 lose their trailing comma here. values1 keeps it, and String.split
		// drops the empty last piece when collectPurviewParams reads it back.
		if (values.length() > 0)
			values = values.substring(0, values.length() - 1);
		
		if (values2.length() > 0)
			values2 = values2.substring(0, values2.length() - 1);
		
		br.putValue("values",values);
		br.putValue("values1",values1);
		br.putValue("values2",values2);
		br.putValue("html", sHtml.toString());			

		return br;
	}
	
	/**
	 * Loads every permission node reachable from the iparent 0 roots through a recursive CTE,
	 * keeping community cID and community 0 rows. Because rows come ordered by iparent, each
	 * parent's children arrive together and are numbered 0,1,2... under the key "parent-q". Each
	 * group's count is stored under "parent-size", in the range field of a bare PurviewBean. For
	 * example, iparent values 0,0,5,5,5 give 0-0, 0-1, 0-size=2, 5-0, 5-1, 5-2 and 5-size=3.
	 */
	private HashMap<String, PurviewBean> loadPurviewTree(int cID,int cType,int roleId){
		HashMap<String, PurviewBean> list = new HashMap<String, PurviewBean>();
		ResultSet rs = null;		
		PurviewBean bean = null, beanSize = null;
		int q = 0;
		String tempI = "";
		String sql = "with cte1 as"+
						"(select * from admin_purview_"+cType+" where iparent = 0 "+
						"union all "+
						"select t.* from admin_purview_"+cType+" as t , cte1 as c "+
						"where t.iparent = c.purview_ad_id ) "+
						"select purview_ad_id,pur_name,url,tableName,sequence,identify,iparent,image,remark,hotkey "+
						"from cte1 where (community_id="+cID+" or community_id=0) order by iparent,sequence";
		DBControl db = new DBControl(request);
		rs = db.SelectDB(sql);
		try{
			while (rs != null && rs.next()) {
				bean = new PurviewBean();
				bean.setPurid(rs.getInt("purview_ad_id"));
				bean.setPurName(rs.getString("pur_name"));
				bean.setUrl(rs.getString("url"));
				bean.setTableName(rs.getString("tableName"));
				bean.setSequence(rs.getInt("sequence"));
				bean.setIdentify(rs.getString("identify"));
				bean.setIparent(rs.getString("iparent"));
				// A change of parent closes the previous group, whose size is its last index plus
				// one.
				if (!tempI.equals(bean.getIparent())) {
					// The first row has no previous group, since tempI starts empty.
					if (!"".equals(tempI)) {
						beanSize = new PurviewBean();
						beanSize.setRange(q + 1);
						list.put(tempI + "-size", beanSize);
					}
					q = 0;
				}
				else
				{
					q++;
				}

				tempI = bean.getIparent();
				bean.setImage(rs.getString("image"));
				bean.setRemark(rs.getString("remark"));
				bean.setHotKey(rs.getInt("hotkey"));
				list.put(tempI + "-" + q, bean);
			}

			// The last group is followed by no change of parent, so its size is written after the
			// loop.
			beanSize = new PurviewBean();
			beanSize.setRange(q + 1);
			list.put(tempI + "-size", beanSize);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			rs = null;
			db.close();
			db = null;
		}
		return list;
	}
	
	

	/**
	 * 显示新增角色页面
	 * @return
	 */
	public BaseResult addRolePage() {
		BaseResult br = new BaseResult();
		try {
				// The form is built first and the community option is added to that form's result.
				// If building throws, the empty result created above is returned.
				br = createPurviewFormNew();
				br.putValue("community_id", buildCommunityOption());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return br;
	}
	/**
	 * Offers only the session's own community as a single preselected option.
	 */
	private String buildCommunityOption() {
		StringBuffer html = new StringBuffer();
		html.append("<option value=\""+session.getCommunityId()+"\" selected>"+session.getCommunityShortName()+"</option>");
		return html.toString();
	}
	/**
	 * 显示修改角色页面
	 * @return
	 */
	public BaseResult modifyRoleForm() {
		BaseResult br = new BaseResult();		
		BaseResult purviewBr = new BaseResult();
		String role_id = request.getParameter("role_id");
		
		// only numeric ids are put into the statement
		String sql = "select role_name,about,community_id from admin_role where role_ad_id="+ (role_id != null && role_id.matches("-?\\d+") ? role_id : "-1")+" and del=0";

		ResultSet rs = null;
		DBControl db = new DBControl(request);		
		int cID=0;
		try {
			rs = db.SelectDB(sql);
			// rs.next() is called without a null check, so a null result set throws here and is
			// handled by the catch.
			if (rs.next()) {
				br.putValue("role_name", rs.getString("role_name"));
				br.putValue("about", rs.getString("about"));
				cID = rs.getInt("community_id");
				br.putValue("community", buildCommunityOption());
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			rs = null;
			db.close();
			db = null;
		}
		// Runs after this connection is closed, because the tree is loaded over its own
		// connection.
		purviewBr = buildRolePurviewForm(role_id,cID);
		// String.valueOf turns a missing value into the text "null" instead of null.
		br.putValue("purview", String.valueOf(purviewBr.getValue("html")));
		br.putValue("values", String.valueOf(purviewBr.getValue("values")));
		br.putValue("values1", String.valueOf(purviewBr.getValue("values1")));
		br.putValue("values2", String.valueOf(purviewBr.getValue("values2")));		
		br.putValue("role_id", role_id);
		purviewBr.clear();
		purviewBr = null;
		return br;
	}
	/**
	 * Same layout and checkbox names as createPurviewFormNew. Each box is checked when
	 * ItnoDataHash holds data for this role and that identifier, and links and radios are built in
	 * edit mode for the edited role rather than the session's role.
	 */
	private BaseResult buildRolePurviewForm(String role_id,int cID) {
		StringBuffer sHtml = new StringBuffer();
		BaseResult br = new BaseResult();
		
		HashMap<String, PurviewBean> list = loadPurviewTree(cID,session.getCommunityType(), session.getRoleId());
		String friName, secName,values = "", values1 = "", values2 = "";
		PurviewBean friBean = null, secBean = null, thirBean = null;
		String isChecked="";
		sHtml.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#7B8F52\" class=\"font1\">\n");

		int m = list.get("0-size").getRange();
		for (int i = 0; i < m; i++) {
			friBean = list.get("0-" + i);
			int n = 0;
			if (list.get(friBean.getPurid() + "-size") != null) {
				n = list.get(friBean.getPurid() + "-size").getRange();
			}
			if(ItnoDataHash.getItnoRoleData(session.getCommunityType()+"", role_id, friBean.getIdentify()) != null){
				isChecked = "checked";
			}else{
				isChecked = "";
			}
			sHtml.append("<tr>\n");
			
			sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#979BF0\" colspan=\"2\"><input type=\"checkbox\" name=\""+ "s"+ i + "\" value=\"" +friBean.getIdentify()+ "\" onClick=\"selectAllSubRole(this,'s"+ i +"',"+ n +");\" "+isChecked+"><strong>" + friBean.getPurName() + "</strong></td>\n");
			sHtml.append("</tr>\n");
			friName = "s" + i;
			values += friName + ",";
			for (int j = 0; j < n; j++) {
				secBean = list.get(friBean.getPurid() + "-" + j);
				int o = 0;
				if (list.get(secBean.getPurid() + "-size") != null) {
					o = list.get(secBean.getPurid() + "-size").getRange();
				}
				if(ItnoDataHash.getItnoRoleData(session.getCommunityType()+"", role_id,secBean.getIdentify()) != null){
					isChecked = "checked";
				}else{
					isChecked = "";
				}
				sHtml.append("<tr>\n");
				if(secBean.getUrl().equals("#")){
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+friName+"_" + j + "\" value=\"" +secBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+friName+"_" + j + "');\" "+ isChecked +">" + secBean.getPurName() + "</td>\n");
				}
				else{
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+friName+"_" + j + "\" value=\"" +secBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+friName+"_" + j + "');\" "+ isChecked +">" + secBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j,"edit",secBean.getIdentify(),role_id)+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("edit",secBean.getIdentify(),role_id+"")+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
				}
				sHtml.append("</tr>\n");	
				secName = friName+"_"+j;
				values1 += secName + ",";
				for (int k = 0; k < o; k++) {
					thirBean = list.get(secBean.getPurid() + "-" + k);
					if(ItnoDataHash.getItnoRoleData(session.getCommunityType()+"", role_id,thirBean.getIdentify()) != null){
						isChecked = "checked";
					}else{
						isChecked = "";
					}					
					sHtml.append("<tr>\n");
					sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;&nbsp;&nbsp;┗<input type=\"checkbox\" name=\""+secName+"_" + k + "\" value=\"" +thirBean.getIdentify()+ "\" onClick=\"selectAllRole(this,'"+secName+"_" + k + "');\""+ isChecked +">" + thirBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j+"_"+k,"edit",thirBean.getIdentify(),role_id)+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("edit",thirBean.getIdentify(),role_id+"")+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
					sHtml.append("</tr>\n");		
					values2 += secName+"_"+ k + ",";					
				}
				
			}
		}
		sHtml.append("</table>\n");
		
		if (values.length() > 0)
			values = values.substring(0, values.length() - 1);
		
		if (values2.length() > 0)
			values2 = values2.substring(0, values2.length() - 1);
		br.putValue("values",values);
		br.putValue("values1",values1);
		br.putValue("values2",values2);
		br.putValue("html", sHtml.toString());

		return br;
	}

	/**
	 * Read-only view of a role's permissions. Only nodes whose identifier is a key in the role's
	 * permission map get a row. Children are still visited under a parent that is not shown, so a
	 * granted child can appear without its parent. Radios are built in view mode, which disables
	 * them and keeps only the checked one.
	 */
	private String buildViewPurviewHtml(DBControl db, String role_id, int cID) {
		StringBuffer sHtml = new StringBuffer();
		HashMap map = getRolePurviewMap(db,role_id);
		// role_id must be numeric text here, because parseInt throws otherwise.
		HashMap<String, PurviewBean> list = loadPurviewTree(cID,session.getCommunityType(), Integer.parseInt(role_id));
		PurviewBean friBean = null, secBean = null, thirBean = null;
		sHtml.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#7B8F52\" class=\"font1\">\n");
		
		int m = list.get("0-size").getRange();
		for (int i = 0; i < m; i++) {
			friBean = list.get("0-" + i);
			int n = 0;
			if (list.get(friBean.getPurid() + "-size") != null) {
				n = list.get(friBean.getPurid() + "-size").getRange();
			}

			if (map.containsKey(friBean.getIdentify())) {
				sHtml.append("<tr>\n");
				sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#979BF0\" colspan=\"2\"><strong>" + friBean.getPurName() + "</strong></td>\n");
				sHtml.append("</tr>\n");
			}
			for (int j = 0; j < n; j++) {
				secBean = list.get(friBean.getPurid() + "-" + j);
				int o = 0;
				if (list.get(secBean.getPurid() + "-size") != null) {
					o = list.get(secBean.getPurid() + "-size").getRange();
				}
				if (map.containsKey(secBean.getIdentify())) {
					sHtml.append("<tr>\n");	
					if(secBean.getUrl().equals("#")){
						sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗" + secBean.getPurName() + "</td>\n");
					}
					else{
						sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;┗" + secBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j,"view",secBean.getIdentify(),role_id)+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("view",secBean.getIdentify(),role_id+"")+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
					}
					sHtml.append("</tr>\n");
				}

				for (int k = 0; k < o; k++) {//循环输出三级菜单
					thirBean = list.get(secBean.getPurid() + "-" + k);					
					if (map.containsKey(thirBean.getIdentify())) {
						sHtml.append("<tr>\n");
						sHtml.append("<td height=\"20\" align=\"left\" bgcolor=\"#E2EAFC\" colspan=\"2\">&nbsp;&nbsp;&nbsp;&nbsp;┗" + thirBean.getPurName() + "&nbsp;&nbsp;"+buildOperateLink(String.valueOf(i)+"_"+j+"_"+k,"view",thirBean.getIdentify(),role_id)+"&nbsp;&nbsp;&nbsp;&nbsp;"+buildCombRadios("view",thirBean.getIdentify(),role_id+"")+"&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
						sHtml.append("</tr>\n");
					}
				}
				
			}
		}
		sHtml.append("</table>\n");
		return sHtml.toString();
	}

	/**
	 * 修改系统角色
	 * @return
	 */
	public BaseResult modifyRole() {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		UpdateInfoDao  uid=null;
		String role_name = pf.sqlStr(request.getParameter("role_name"));
		int role_id = Integer.parseInt(request.getParameter("role_id"));
		String cID = request.getParameter("community");
		if (cID != null && cID.matches("-?\\d+") && !"".equals(role_name)) {
			String sql = "";
			boolean flag = false;
			DBControl db = new DBControl(request);
			ResultSet rs = null;
			int count = -1;
			int i = 0, j = 0;
			try {
					String about = pf.sqlStr(request.getParameter("about"));
					// 更新角色名称
					sql = "update admin_role set role_name='" + role_name + "',about='" + about
							+ "',DATE_CREATED=(convert(char(20),getdate(),20))"
							+ ",community_id="+cID+" where role_ad_id='" + role_id + "'";
					// The success flag from ExecuteDB decides whether the permissions are
					// rewritten.
					flag = db.ExecuteDB(sql); // 数据库执行
					
					ArrayList<String> tempList = null;
					if (!flag) // 修改角色是否成功
					{
						// j going below zero is the failure marker checked after this block.
						j--;
					} else {					
						/*  获取各个权限checkbox 的值 */
						BaseResult purBr = collectPurviewParams();
						uid= new UpdateInfoDao(request);
						// Cache entries for the role's old data are collected before the rows
						// change, and they are removed from ItnoDataHash only after the new rows
						// are saved.
						tempList =uid.deleteItnoRoleDataByEditRole(session.getCommunityType()+"", role_id+"");
						/* 先去除原先存在角色(role_id)的权限 在 adrole_purview 表，然后在添加 */
						deleteRolePurviews(role_id, db);
						/*  添加角色权限（角色id为role_Id） */						
						savePurviews(purBr, role_id, db);
						if(purBr != null){
							purBr.clear();
						}
						purBr = null;
					}
				if (j < 0) { // 更新 admin_role 表失败
					pf.noteLog(db, session.getRealName(), request, "修改角色：" + role_name, "失败", session.getUserId(),session.getCommunityShortName());
					br.setMessage("修改角色失败");
				} else {
					// Only entries from the list collected above are evicted, and then the role's
					// data is reloaded.
					if(tempList != null){
						for(int m= 0; m< tempList.size(); m++){
							ItnoDataHash.deleteRoleItnoData(tempList.get(m));
						}
					}
					// uid is always set here, because j stays at 0 only when the update succeeded
					// and the else branch created it.
					uid.updateItnoRoleDataByRoleId(session.getCommunityType()+"", role_id+"");
					pf.noteLog(db, session.getRealName(), request, "修改角色：" + role_name, "成功", session.getUserId(),session.getCommunityShortName());
					br.setMessage("修改角色成功");
				}
			} catch (Exception e) {
				pf.noteLog(db, session.getRealName(), request, "修改角色：" + role_name, "出错：" + e.getMessage(), session.getUserId(),session.getCommunityShortName());
				br.setMessage("修改角色出错");
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
				}
				db.close();
				db = null;
			}
		}else{
			br.setMessage("修改角色失败,参数错误，请刷新页面重试，谢谢！");
		}
		return br;
	}

	/**
	 * 去除原先 role_id 的权限
	 * 
	 * @param role_id
	 */
	private void deleteRolePurviews(int role_id, DBControl db) {
		// role_id is an int, so only a number is put into this statement.
		String sql = "delete from adrole_purview_"+session.getCommunityType()+" where role_ad_id = " + role_id;
		db.ExecuteDB(sql);
	}

	/**
	 * Returns the names of the non-deleted roles among the numeric ids, joined by commas. For
	 * example, ids 3 and 7 named A and B give "A,B".
	 */
	public String getRoleName(String[] role_id) {
		String RoleName = "";
		StringBuffer RoleName_sb = null;
		String id = "";
		for (int i = 0; i < role_id.length; i++) {
			if (role_id[i].matches("-?\\d+")) {
				id += role_id[i] + ",";
			}
		}
		if(id.length()>0){
			id = id.substring(0, id.length() - 1);
		}
		DBControl db = new DBControl(request);
		String sql = "select   role_name  from admin_role  where role_ad_id  in(" + id+") and del=0";
		ResultSet rs = null;

		try {
			rs = db.SelectDB(sql);
			RoleName_sb = new StringBuffer();
			while (rs.next()) {
				RoleName_sb.append(rs.getString("role_name")+",");
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
				}
			}
			db.close();
			db = null;
		}
		// The buffer is turned into a string and its trailing comma is removed when any name was
		// found.
		RoleName = new String(RoleName_sb);
		if(!"".equals(RoleName)){
			RoleName = RoleName.substring(0,RoleName.length()-1);
		}
		return RoleName;

	}
	
	private String buildOperateLink(String num, String operateType,String ITNO,String roleId){
		return "";
	}
	
	/**
	 * Builds the radio group of combinations for identifier ITNO. The role's current combination
	 * is found through the cached role data. Outside add mode, a radio is checked when its id
	 * equals that combination's id. View mode disables the radios and skips unchecked ones. When
	 * no radio is emitted, an empty string replaces the label and span.
	 */
	private String buildCombRadios(String operateType,String ITNO,String roleId){
		String disabled = "";
		String checked="";
		if(operateType.equals("view"))
			disabled = "disabled";
		
		String radioStr = "<font color=\"#6633ff\">操作／查看：</font><span style='display:inline' id='comb_span"+ITNO+"'>";
		boolean isExists = false;
		String isCommon = "";		
		CombData comb = ItnoDataHash.getCombData(String.valueOf(session.getCommunityType()), ItnoDataHash.getItnoRoleData(String.valueOf(session.getCommunityType()), roleId, ITNO));
		// The combination cache is loaded on the first call only and reused by later rows of the
		// same form.
		if(CombList == null)
			loadCombList();
		try{
			// Keys start at 1 because loadCombList numbers each identifier's combinations from 1.
			// The scan stops at the first missing key and never goes past 99.
			for(int i=1;i< 100; i++){
				CombData cd = CombList.get(ITNO+"-"+i);
				if(cd == null)
					break;
				if(!operateType.equals("add") && comb != null){
					// getCombId of the cached combination is compared as text, so the int id is
					// turned into a string first.
					if((cd.getCombId()+"").equals(comb.getCombId())){
						checked = "checked";
					}else{
						checked = "";
					}
				}
				if(operateType.equals("view") && !checked.equals("checked"))
					continue;
				isCommon = "inline";
				if(cd.getIsCommon()==1)
					isCommon = "none";			
				
				if(!isExists)
					isExists = true;
				// All radios for one identifier share the name combRadio<ITNO>, which is the
				// parameter savePurviews reads to get the combId.
				radioStr +="<input type='radio' name='combRadio"+ITNO+"' value='"+cd.getCombId()+"'"+checked+" "+disabled+">"+cd.getCombName()+"&nbsp;&nbsp;";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		comb = null;
		if(!isExists)
		  radioStr = "";
		
		return radioStr;
	}
	
	/**
	 * Reads every combination row for the session's community type, ordered by identify_id and
	 * seqNo, and numbers each identifier's rows from 1. For example, two rows for 12 followed by
	 * one for 15 give keys 12-1, 12-2 and 15-1. Ordering by identify_id keeps each identifier's
	 * rows together so the numbering restarts only on a change.
	 */
	private void loadCombList(){
		ResultSet rs = null;
		
		// The map is created before the query, so a failed query still leaves an empty, non-null
		// cache and buildCombRadios does not reload it.
		CombList = new HashMap<String,CombData>();
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB("select id,identify_id,combName,cdnoValue,listUrlValue,isCommon,btnIds from admin_purview_sub_comb_" + session.getCommunityType() + " order by identify_id,seqNo");
			int q = 0;
			String tempI = "";
			while(rs!=null && rs.next()){
				CombData d = new CombData();
				d.setCombId(rs.getString(1));
				d.setIdentifyId(rs.getString(2));
				if(!tempI.equals(d.getIdentifyId())){
					q = 1;
				}else{
					q ++;
				}
				tempI = d.getIdentifyId();
				d.setCombName(rs.getString(3));
				d.setCdno(rs.getString(4));
				d.setListUrl(rs.getString(5));
				d.setIsCommon(rs.getInt(6));
				d.setBtnIds(rs.getString(7));
				CombList.put(tempI+"-"+q, d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				rs.close();
			}catch(Exception e){				
			}
			rs = null;
			db.close();
			db = null;
		}
	}
}
