/*
 * Builds the JavaScript node data for two menu trees from the admin_purview table chosen by the
 * session's community type, walking from root rows (iparent 0) down to their descendants. iniZTree
 * first loads every button and combination row into a map keyed by node id and position, then
 * queries the nodes. It emits one object literal per node, plus an HTML fragment of add, edit and
 * delete links for each node whose url contains a slash. addZTree emits a leaner node list with
 * checkbox flags. Each entry point opens its own DBControl from the stored request and closes it
 * before returning.
 */
package com.lanrator.base.Role;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseResult;
import com.lanrator.stpm.login.PurviewBean;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class RoleZTreeDao {
	private HttpServletRequest httpRequest = null;
	private UserSession userSession = null;

	public RoleZTreeDao(HttpServletRequest request, UserSession session) {
		httpRequest = request;
		userSession = session;
	}

	/**
	 * Leaves the request and session null; every tree-building path dereferences them, so callers
	 * need the two-argument constructor.
	 */
	public RoleZTreeDao() {
	}

	/**
	 * Returns a BaseResult holding "html" (comma-separated node literals) and "treeAppendHashMap"
	 * (node id to link markup); if building throws, the trace is printed and the empty result
	 * created up front is returned instead.
	 */
	public BaseResult iniZTree() {
		BaseResult br = new BaseResult();
		DBControl db = new DBControl(httpRequest);
		try {
			br = buildTree(db, userSession.getCommunityId(), userSession
					.getCommunityType());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closing in finally releases the connection whether building succeeded or failed.
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * Returns the node list for the add pages, or an empty string when building throws.
	 */
	public String addZTree() {
		DBControl db = new DBControl(httpRequest);
		try {
			return buildAddTree(db, userSession.getCommunityId(), userSession
					.getCommunityType());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.close();
			db = null;
		}
		return "";
	}

	/**
	 * 设置树节点
	 * 
	 * @param sHtml
	 * @param purviews
	 * @param bcHp
	 * @param treeAppendHashMap
	 */
	private void buildNodes(StringBuffer sHtml, ArrayList<PurviewBean> purviews,
			HashMap<String, BtnCdnoData> bcHp, HashMap<String, String> treeAppendHashMap) {
		// Each node becomes one object literal followed by a comma. Text fields go through
		// escapeJavaScript so quotes and backslashes are escaped inside the single-quoted values,
		// and the name is HTML-escaped first because it is also shown as markup.
		for (int i = 0; i < purviews.size(); i++) {
			PurviewBean temp = purviews.get(i);
			sHtml
					.append("{id:'" + StringEscapeUtils.escapeJavaScript(temp.getIdentify()) + "',pId:'"
							+ temp.getIparent() + "', name:'"
							+ StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(temp.getPurName())) + "',childOuter:false,url:'"
							+ StringEscapeUtils.escapeJavaScript(temp.getUrl()) + "',tableName:'"
							+ StringEscapeUtils.escapeJavaScript(temp.getTableName()) + "',sequence:'"
							+ temp.getSequence() + "',image:'"
							+ StringEscapeUtils.escapeJavaScript(temp.getImage()) + "',remark:'"
							+ StringEscapeUtils.escapeJavaScript(temp.getRemark()) + "',hotkey:'"
							+ temp.getHotKey() + "'},");
			// Only nodes whose url contains a slash get an action fragment, stored under the
			// node's identify value.
			if(temp.getUrl().indexOf("/") >=0) {
				treeAppendHashMap.put(temp.getIdentify(), buildAppendHtml(temp.getIdentify(), bcHp));
			}
		}

		// 取掉多余的,号
		if (sHtml.length() > 0) {
			// deleteCharAt edits the caller's buffer in place, so buildTree sees the trailing
			// comma removed even though the local reference is reassigned; with no nodes the
			// buffer stays empty and nothing is removed.
			sHtml = sHtml.deleteCharAt(sHtml.length() - 1);
		}
	}

	private BaseResult buildTree(DBControl db, int cID, int cType) {
		StringBuffer sHtml = new StringBuffer();
		HashMap<String, String> treeAppendHashMap = new HashMap<String, String>();
		BaseResult br = new BaseResult();
		HashMap<String, BtnCdnoData> bcHp = new HashMap<String, BtnCdnoData>();
		// The button/combination map must be filled before buildNodes, which looks entries up by
		// node id while building each fragment.
		loadBtnCdno(db, bcHp);

		// 获取所有的节点
		ArrayList<PurviewBean> purviews = queryPurviews(db, cID, cType);

		// 设置菜单树结点显示的内容
		buildNodes(sHtml, purviews, bcHp, treeAppendHashMap);

		br.putValue("treeAppendHashMap", treeAppendHashMap);
		br.putValue("html", sHtml.toString());
		sHtml = null;
		// Only the working map and list are cleared; treeAppendHashMap is handed over inside the
		// result and left intact.
		bcHp.clear();
		bcHp = null;
		purviews.clear();
		purviews = null;
		return br;
	}

	private String buildAddTree(DBControl db, int cID, int cType) {
		StringBuffer sHtml = new StringBuffer();
		ArrayList<PurviewBean> list = queryPurviewsSimple(db, cID, cType);
		// 设置菜单树结点显示的内容
		appendAddNodes(sHtml, 0, list);
		String nodes = sHtml.toString();
		// 删除掉最后一个逗号
		return nodes.substring(0, nodes.length() - 1);
	}

	/**
	 * 设置树节点
	 * 
	 * @param sHtml
	 * @param depth
	 * @param list
	 */

	private void appendAddNodes(StringBuffer sHtml, int depth,
			ArrayList<PurviewBean> list) {

		// Nodes whose url contains a slash are written as plain checkable entries; the rest get
		// open:true and nocheck:true, which zTree reads as expanded with no checkbox. Here id and
		// pId are written unquoted, unlike in buildNodes.
		for (int i = 0; i < list.size(); i++) {
			PurviewBean temp = list.get(i);
			if(temp.getUrl().indexOf("/") >=0) {
				sHtml.append("{id:" + temp.getIdentify() + ", pId:"
						+ temp.getIparent() + ", name:'"
						+ StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(temp.getPurName())) + "'},");
			} else {
				sHtml.append("{id:" + temp.getIdentify() + ", pId:"
						+ temp.getIparent() + ", name:'"
						+ StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(temp.getPurName()))
						+ "', open:true, nocheck:true},");
			}
			
		}
	}

	/**
	 * 获取所有的节点
	 * 
	 * @param cID
	 * @param cType
	 * @return
	 */
	private ArrayList<PurviewBean> queryPurviews(DBControl db, int cID, int cType) {
		ArrayList<PurviewBean> list = new ArrayList<PurviewBean>();
		PurviewBean bean = null;
		ResultSet rs = null;
		// The recursive CTE starts from rows with iparent 0 and keeps adding rows whose iparent
		// matches an already-found purview_ad_id, so only rows reachable from a root come back.
		// Rows for this community or community 0 are kept, ordered by parent then sequence, so
		// siblings arrive together in display order.
		String sql = "with cte1 as(select * from admin_purview_" + cType
				+ " where iparent = 0 union all select t.* from admin_purview_"
				+ cType
				+ " as t , cte1 as c where t.iparent = c.purview_ad_id ) "
				+ "select purview_ad_id,pur_name,url,tableName,sequence,identify,iparent,image,remark,hotkey from cte1 where (community_id="
				+ cID
				+ " or community_id=0) order by iparent,sequence";
		rs = db.SelectDB(sql);
		try {
			int q = 0;// 同一级节点序号
			String tempI = "";
			// A null result set is treated like an empty one and yields an empty list.
			while (rs != null && rs.next()) {
				bean = new PurviewBean();
				bean.setPurid(rs.getInt("purview_ad_id"));
				bean.setPurName(rs.getString("pur_name"));
				bean.setUrl(rs.getString("url"));
				bean.setTableName(rs.getString("tableName"));
				bean.setSequence(rs.getInt("sequence"));
				bean.setIdentify(rs.getString("identify"));
				bean.setIparent(rs.getString("iparent"));
				if (!tempI.equals(bean.getIparent())) {
					q = 1;
				} else {
					q++;
				}
				tempI = bean.getIparent();
				bean.setImage(rs.getString("image"));
				bean.setRemark(rs.getString("remark"));
				bean.setHotKey(rs.getInt("hotkey"));

				list.add(bean);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
			rs = null;
		}
		return list;
	}
	
	/**
	 * 获取所有的节点(简化)
	 * 
	 * @param cID
	 * @param cType
	 * @return
	 */
	private ArrayList queryPurviewsSimple(DBControl db, int cID, int cType) {
		ArrayList<PurviewBean> list = new ArrayList<PurviewBean>();
		PurviewBean bean = null;
		ResultSet rs = null;
		// Same root-to-descendant walk and community filter as queryPurviews, but only the columns
		// the add tree uses.
		String sql = "with cte1 as(select * from admin_purview_" + cType
				+ " where iparent = 0 union all select t.* from admin_purview_"
				+ cType
				+ " as t , cte1 as c where t.iparent = c.purview_ad_id ) "
				+ "select purview_ad_id,pur_name,url,identify,iparent,tableName,remark from cte1 where (community_id="
				+ cID + " or community_id=0) order by iparent,sequence";
		rs = db.SelectDB(sql);
		try {
			while (rs != null && rs.next()) {
				bean = new PurviewBean();
				bean.setPurid(rs.getInt("purview_ad_id"));
				bean.setPurName(rs.getString("pur_name"));
				bean.setUrl(rs.getString("url"));
				bean.setIdentify(rs.getString("identify"));
				bean.setIparent(rs.getString("iparent"));
				bean.setTableName(rs.getString("tableName"));
				bean.setRemark(rs.getString("remark"));
				list.add(bean);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
			rs = null;
		}
		return list;
	}
	
	/**
	 * Fragment layout: an add-button link and an add-combination link, each passing the node id to
	 * a page function, then this node's button entries, then the "组合：" label followed by its
	 * combination entries.
	 */
	private String buildAppendHtml(String identify, HashMap<String, BtnCdnoData> bcHp) {
		StringBuffer treeAppendStr = new StringBuffer();
		treeAppendStr.append("<a href='#' style='cursor:hand' onclick='javascript:addSelfBtn("+ identify+ ")'>"
				+ "<img src='images/zTree/treeAdd.gif'  alt='添加Btn' width='16px' height='16px' />Btn</a>&nbsp;" +
				"<a href='#' style='cursor:hand' onclick='javascript:addSelfComb("+ identify+ ")'>"
				+ "<img src='images/zTree/treeAdd.gif' width='16px' height='16px' alt='组合' />组合</a>&nbsp;&nbsp;&nbsp;&nbsp;"
				);
		appendBtnHtml(treeAppendStr, bcHp, identify);
		treeAppendStr.append("&nbsp;&nbsp;&nbsp;&nbsp;");
		treeAppendStr.append("<b>组合：</b>");
		appendCombHtml(treeAppendStr, bcHp, identify);
		return treeAppendStr.toString();
	}
	
	private void appendBtnHtml(StringBuffer treeAppendStr, HashMap<String, BtnCdnoData> bcHp, String identify) {
		BtnCdnoData bcd;
		// Walks keys identify-1, identify-2, … up to 99 and stops at the first missing key,
		// relying on loadBtnCdno numbering each node's rows contiguously from 1. Buttons and
		// combinations share these positions, so non-'btn' entries are skipped without ending the
		// walk. Example: node 12 with rows comb, btn, btn has keys 12-1 to 12-3; this loop prints
		// 12-2 and 12-3 and stops at 12-4.
		for(int i=1;i<100;i++) {
			bcd = bcHp.get(identify+"-"+i);
			if(bcd == null)
				break;
			else {
				if("btn".equals(bcd.getDataType())) {
					treeAppendStr.append(StringEscapeUtils.escapeHtml(bcd.getBtnName()) + 
							"<a href='#' style='cursor:hand' onclick='javascript:updateSelfBtn("+ identify+","+bcd.getId()+")'>" +
							"<img src='images/zTree/treeEdit.gif'  alt='修改' width='16px' height='16px' /></a>"+
							"<a href='#' style='cursor:hand' onclick='javascript:delSelfBtn("+ identify+","+bcd.getId()+")'>" +
							"<img src='images/zTree/treeDel.gif' width='16px' height='16px' alt='删除' /></a>&nbsp;&nbsp;");
				}
			}
		}
	}
	
	private void appendCdnoHtml(StringBuffer treeAppendStr, HashMap<String, BtnCdnoData> bcHp, String identify) {
		BtnCdnoData bcd;
		for(int i=1;i<100;i++) {
			bcd = bcHp.get(identify+"-"+i);
			if(bcd == null)
				break;
			else {
				if("cdno".equals(bcd.getDataType())){
					if(identify.equals("0")) 
						treeAppendStr.append(StringEscapeUtils.escapeHtml(bcd.getBtnName())+"&nbsp;&nbsp;&nbsp;&nbsp;");
					else 
						treeAppendStr.append(StringEscapeUtils.escapeHtml(bcd.getBtnName()) + 
								"<a href='#' style='cursor:hand' onclick='javascript:updateSelfCDNO("+ identify+","+bcd.getId()+")'>" +
								"<img src='images/zTree/treeEdit.gif'  alt='修改' width='16px' height='16px' /></a>"+
							"<a href='#' style='cursor:hand' onclick='javascript:delSelfCDNO("+ identify+","+bcd.getId()+")'>" +
							"<img src='images/zTree/treeDel.gif' width='16px' height='16px' alt='删除' /></a>&nbsp;&nbsp;");
				}
			}
		}
	}
	
	/**
	 * Same walk as appendBtnHtml but keeps 'comb' entries; for node "0" only the names are
	 * written, with no edit or delete links.
	 */
	private void appendCombHtml(StringBuffer treeAppendStr, HashMap<String, BtnCdnoData> bcHp, String identify) {
		BtnCdnoData bcd;
		for(int i=1;i<100;i++) {
			bcd = bcHp.get(identify+"-"+i);
			if(bcd == null)
				break;
			else {
				if("comb".equals(bcd.getDataType())) {
					if(identify.equals("0")) 
						treeAppendStr.append(StringEscapeUtils.escapeHtml(bcd.getBtnName())+"&nbsp;&nbsp;&nbsp;&nbsp;");
					else 
						treeAppendStr.append(StringEscapeUtils.escapeHtml(bcd.getBtnName()) + 
								"<a href='#' style='cursor:hand' onclick='javascript:updateSelfComb("+ identify+","+bcd.getId()+")'>" +
								"<img src='images/zTree/treeEdit.gif'  alt='修改' width='16px' height='16px' /></a>"+
							"<a href='#' style='cursor:hand' onclick='javascript:delSelfComb("+ identify+","+bcd.getId()+")'>" +
							"<img src='images/zTree/treeDel.gif' width='16px' height='16px' alt='删除' /></a>&nbsp;&nbsp;");
				}
			}
		}
	}
	
	/**
	 * 加载所有的按扭和组合，键为“节点Id-同级序号”
	 * @param db
	 * @param bcHp
	 */
	private void loadBtnCdno(DBControl db, HashMap<String, BtnCdnoData> bcHp) {
		BtnCdnoData bcd;
		ResultSet rs = null;
		// Both sub tables are unioned into one list tagged 'btn' or 'comb' and ordered by node id
		// then seqno, so a node's buttons and combinations share one position sequence.
		String sql = "select id,identify_id,btnName,btnValue,btnStr,seqno,dataType from "
				+"(select id,identify_id,btnName,btnValue,btnStr,seqno,'btn' as dataType from admin_purview_sub_btn_" + userSession.getCommunityType() + 
				" union ALL select id,identify_id,combName,cdnoValue,listUrlValue,seqno,'comb' as dataType from admin_purview_sub_comb_" +userSession.getCommunityType() + ") a "+
				"order by identify_id,seqno";
		rs = db.SelectDB(sql);
		try {
			int q=0;//同一级节点序号
			String tempI="";
			while (rs!=null && rs.next()){
				bcd = new BtnCdnoData();
				bcd.setId(rs.getString(1));
				bcd.setItno(rs.getString(2));
				// The counter restarts at 1 whenever the node id changes and otherwise increments.
				// Rows with node ids 5, 5, 7 get keys "5-1", "5-2", "7-1". The seqno value itself
				// is never stored; only the order it gives is used.
				if (!tempI.equals(bcd.getItno())){
					q=1;
				}
				else {
					q++;
				}
				tempI = bcd.getItno();
				bcd.setBtnName(rs.getString(3));
				bcd.setBtnValue(rs.getString(4));
				bcd.setBtnStr(rs.getString(5));
				bcd.setDataType(rs.getString(7));
				bcHp.put(tempI+"-"+q,bcd);

			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if (rs !=null)
				try {rs.close();} catch (SQLException e) {}
			rs = null;
		}
	}

    /**
	 * 加载扩展按扭列表
	 * @param extendBtnList
	 */
    private void loadExtendBtns(HashMap<String,String> extendBtnList) {
		String sql = "select identify_id,extendBtnId from admin_purview_sub_btn_"+userSession.getCommunityType()+" "+
			"where isnull(extendBtnId,0)!=0";
		ResultSet rs = null;
		DBControl db = new DBControl(httpRequest);
		try {
			rs = db.SelectDB(sql);
			while (rs!=null && rs.next()){
				extendBtnList.put(rs.getString(1)+"-"+rs.getString(2),"");
			}
		} catch(SQLException ex){
			ex.printStackTrace();
		} finally {
			if (rs !=null) {
				try {rs.close();} catch (SQLException e) {}
				rs = null;
			}
		}
		
	}

	/**
	 * 处理标题长度，标题过长时显示“…”
	 */
	private String shortenTitle(String title, int length) {
		String result = "";
		if (title.length() > length) {
			result = title.substring(0, length - 1) + "…";
		} else {
			result = title;
		}
		return result;
	}
}
