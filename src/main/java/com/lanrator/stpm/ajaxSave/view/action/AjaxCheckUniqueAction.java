/*
 * Answers an Ajax uniqueness check by counting rows of the requested table whose field equals the
 * submitted value within the user's community, optionally excluding the record being edited; doGet
 * delegates here. The body is empty when there is no duplicate or a name fails validation. On a
 * duplicate it is fieldName|m@o#r$e, except that a single field with a TXT insert default in the
 * generic table configuration gets fieldName|value from CheckUniqueDao.TXT_Value. Requests without
 * a UserSession get a script that alerts and sends the page to the login form.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.stpm.ajaxSave.dao.CheckUniqueDao;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.util.XMLTablePar;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AjaxCheckUniqueAction extends HttpServlet {
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";

	public void init() throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		this.doPost(request, response);
	}

	/***************************************************************************
	 * 重写父类的doPost方法
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		HttpSession session = request.getSession();
		UserSession info = (UserSession) session.getAttribute("userSession");
		if (info != null && !"".equals(info)) {
			String tableName = request.getParameter("tableName");
			String fieldName = request.getParameter("fieldName");
			String fieldValue = request.getParameter("fieldValue");
			// With parSendPost, the value's ISO-8859-1 bytes are decoded again as UTF-8;
			// fieldValue must then be present.
			if (request.getParameter("parSendPost") != null) {
				// 如果是用post方法提交 的参数值需要转码处理
				fieldValue = new String(request.getParameter("fieldValue")
						.getBytes("ISO8859-1"), "UTF-8");
			}
			String id = request.getParameter("id");
			// Names are inserted into the SQL unquoted, so anything other than letters, digits, _
			// and . ends the request with an empty response.
			if (!isIdentifier(tableName) || !isIdentifierList(fieldName)) {
				return;
			}
			System.out.println("tableName = " + tableName + " fieldName="
					+ fieldName);
			// Example: table t, field code, value A'1 and community 5 give select count(*) from t
			// where code='A''1' and communityId=5.
			String sql = "select count(*) from " + tableName + " where "
					+ fieldName + "='" + escapeSql(fieldValue)
					+ "' and communityId="+info.getCommunityId();

			// Excluding the edited row keeps a record from counting as a duplicate of itself.
			if (id != null) {
				sql = "select count(*) from " + tableName + " where "
						+ fieldName + "='" + escapeSql(fieldValue) + "' and  id!='" + escapeSql(id)
						+ "' and communityId="+info.getCommunityId();
			}
			// A comma after the first character means a combined key, split in parallel with the
			// values. Example: fieldName a,b with value 1,2 and no id gives where a='1' and b='2'
			// and  communityId=5.
			if (fieldName != null && fieldName.trim().indexOf(",") > 0) {
				String[] f = fieldName.split(",");
				String[] v = fieldValue.split(",");
				if (f.length != v.length) {
					System.out.println("组合唯一值校验：fieldName 和 fieldValue项长度不一样，请查证！" + f.length + "-----"
							+ v.length);
				} else {
					sql = "select count(*) from " + tableName + " where ";
					for (int i = 0; i < f.length; i++) {
						sql += f[i] + "='" + escapeSql(v[i]) + "' and ";
					}
					if (id != null) {
						sql += "id!='" + escapeSql(id) + "' and communityId="+info.getCommunityId();
					}else{
						sql += " communityId="+info.getCommunityId();
					}

				}
				// Combined keys only get the marker; no TXT default is looked up.
				if (new CheckUniqueDao(request).isHaveRecords(sql)) {
					response.getWriter().write(fieldName + "|m@o#r$e");
				} else {
					return;
				}

			} else {

				if (new CheckUniqueDao(request).isHaveRecords(sql)) { // 判断RECORD中是否已有重复值
					// 如果有重复值 再查找 TXT的统一值
					TableData tData = XMLTablePar
							.getXMLTableDataByTableName(getServletContext()
									.getRealPath("/"), tableName);

					if (tData != null) {
						HashMap hp = tData.getIdata()
								.getInsertFieldDefaulValueList();
						if (hp.size() > 0) {
							Set s = hp.keySet();
							Iterator i = s.iterator();
							boolean txtNotFound = true;
							while (i.hasNext()) {
								DefaultFieldData defData = (DefaultFieldData) hp
										.get(i.next());
								String fieldType = defData.getFieldType();
								// Only a default for this exact field whose type is TXT replaces
								// the marker, and the first one found is used.
								if (fieldName.equals(defData.getFieldName())
										&& fieldType.equals("TXT")) {
									response.getWriter().write(
											fieldName
													+ "|"
													+ new CheckUniqueDao(
															request)
															.TXT_Value(
																	defData
																			.getSql(),
																	info));
									txtNotFound = false;
									break;
								}

							}
							if (txtNotFound) {
								response.getWriter().write(
										fieldName + "|m@o#r$e");
							}

						} else {

							response.getWriter().write(
									fieldName + "|m@o#r$e");
							
						}
					} else {

						response.getWriter().write(
								fieldName + "|m@o#r$e");
						
					}
				}
			}
		} else {
			PrintWriter out = response.getWriter();

			out
					.println(
							"<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
			out.flush();
			out.close();
			out = null;
		}
	}

	// 将单引号转义，防止值截断SQL字符串
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 表名、字段名只能由字母、数字、下划线和点组成
	private static boolean isIdentifier(String name) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		String n = name.trim();
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
				return false;
			}
		}
		return true;
	}

	// 以逗号分隔的字段名列表
	private static boolean isIdentifierList(String names) {
		if (names == null) {
			return false;
		}
		String[] parts = names.split(",");
		if (parts.length == 0) {
			return false;
		}
		for (int i = 0; i < parts.length; i++) {
			if (!isIdentifier(parts[i])) {
				return false;
			}
		}
		return true;
	}

	public void destroy() {
	}
}
