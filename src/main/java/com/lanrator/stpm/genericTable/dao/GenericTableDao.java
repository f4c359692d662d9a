/*
 * Runs the database side of the table.xml generic forms: paged and full lists, option HTML,
 * single-value lookups, insert, update, batch update, delete and view. It also extracts an
 * uploaded Word document into doc_content rows. Each database call opens a DBControl for its own
 * use and closes it at the end. SQL from configuration passes through replaceSessionVars, which
 * fills $-variables from the UserSession. Request values that reach SQL text here are first
 * checked by toNumericId or isOrderColumn; other request values go in as prepared parameters.
 * Results come back as BaseResult, with state 0 and a message on failure.
 */
package com.lanrator.stpm.genericTable.dao;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.Paginate;
import com.lanrator.base.share.PubFunction;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.data.InsertData;
import com.lanrator.stpm.genericTable.data.ObjData;
import com.lanrator.stpm.genericTable.data.ReplaceData;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.genericTable.data.UpdateData;
import com.lanrator.stpm.genericTable.data.ViewData;
import com.lanrator.stpm.genericTable.util.StandardFomatUtil;
import com.lanrator.stpm.genericTable.util.WordFomatUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 说明：通用表单（table.xml）的列表、查询、增、删、改、查看，以及按流水号合成文档的数据库操作
 */
public class GenericTableDao {

	private HttpServletRequest request = null;

	private UserSession session = null;

	public GenericTableDao(HttpServletRequest request, UserSession session) {
		this.request = request;
		this.session = session;
	}

	/**
	 * Leaves request and session null, so methods that read session fields or request parameters
	 * throw NullPointerException.
	 */
	public GenericTableDao() {
	}

	/**
	 * 功能：分页列表
	 * 
	 * @param sData table.xml 中 recordList 的内容
	 * @param condition 条件（tableCondition.xml 中 CDNO 对应的条件）
	 * @return BaseResult：data（第一个字段为选择框，recordId 为其值）、page、curPage
	 */
	public BaseResult getRecordList(SelectData sData, String tableName, String condition, String cdno, String listUrl, String ITNO) {
		// perNum is the query tail that each page link carries, so the next page repeats the same
		// action, table, condition number, list url and ITNO.
		String perNum = "&action=recordList" + "&tableName=" + tableName + "&CDNO=" + cdno + "&listUrl=" + listUrl + "&ITNO=" + ITNO;
		return getPageList(sData, condition, perNum, false);
	}

	/**
	 * 功能：按查询条件分页列表，可按 OrderKey/OrderBy 排序、按 PageSize 分页
	 */
	public BaseResult getSearchRecordList(SelectData sData, String tableName, String condition, String cdno, String listUrl, String ITNO) {
		String perNum = "&action=searchRecord" + "&tableName=" + tableName + "&CDNO=" + cdno + "&listUrl=" + listUrl + "&ITNO=" + ITNO;
		return getPageList(sData, condition, perNum, true);
	}

	/**
	 * Shared by both list entries; search enables the request's OrderKey, OrderBy and PageSize
	 * overrides. The row count is taken from the total parameter when present, which saves a count
	 * query on each page turn, and is written back into perNum.
	 */
	private BaseResult getPageList(SelectData sData, String condition, String perNum, boolean search) {
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		if (condition == null)
			condition = "";
		int pageSize = 15;
		if (sData.getPageSize() != 0)
			pageSize = sData.getPageSize();
		// The keyword is carried into the links so that paging keeps it.
		if (request.getParameter("$TABLEKEYWORD") != null)
			perNum += "&$TABLEKEYWORD=" + request.getParameter("$TABLEKEYWORD");
		String oKey = sData.getOKey(), oType = sData.getOType();
		if (search) {
			String orderKey = request.getParameter("OrderKey"), orderBy = request.getParameter("OrderBy");
			// OrderKey must look like a column name, and OrderBy must be asc, desc (any case) or
			// empty; otherwise the order from table.xml is kept without notice.
			if (isOrderColumn(orderKey) && orderBy != null && (orderBy.length() == 0 || orderBy.equalsIgnoreCase("asc") || orderBy.equalsIgnoreCase("desc"))) {
				oKey = orderKey;
				oType = orderBy;
				perNum += "&OrderKey=" + orderKey + "&OrderBy=" + orderBy;
			}
			String ps = request.getParameter("PageSize");
			// PageSize must parse as a positive long and contain no '}'. It then goes through
			// Integer.parseInt, so a number beyond int range throws NumberFormatException out of
			// this method.
			if (ps != null && ps.indexOf("}") < 0 && toNumericId(ps) != null && Integer.parseInt(toNumericId(ps)) > 0) {
				pageSize = Integer.parseInt(toNumericId(ps));
				perNum += "&PageSize=" + pageSize;
			}
		}
		//总记录数
		String sqlTotal = replaceSessionVars(sData.getRecordCountSql() + " " + condition, session);
		DBControl db = new DBControl(request);
		int totalRow = 0;
		String total = request.getParameter("total");
		// A numeric total from an earlier page link replaces the count query.
		if (total != null && toNumericId(total) != null)
			totalRow = Integer.parseInt(toNumericId(total));
		else
			totalRow = db.countRow(sqlTotal);
		perNum += "&total=" + totalRow;
		int curPage = 1;
		if (request.getParameter("page") != null && toNumericId(request.getParameter("page")) != null)
			curPage = Integer.parseInt(toNumericId(request.getParameter("page")));
		//删除最后一页的最后一条记录后，当前页已超出总页数，退回上一页
		if (totalRow % pageSize == 0 && totalRow < curPage * pageSize && curPage > 1)
			curPage--;
		// Stored after the step back, e.g. 30 rows at 15 per page with page 3 requested: 30 % 15
		// == 0 and 30 < 45, so page 2 is stored. Only one step back is taken.
		br.putValue("curPage", String.valueOf(curPage));

		String sqlTables = replaceSessionVars(sData.getSqlTables() + " " + condition, session);
		// The page query is built from the columns, the tables plus condition, the key column, the
		// order, the page number and size, and the distinct keyword or an empty string.
		String sqlData = pf.getSql4SQL2K(replaceSessionVars(sData.getSqlClos(), session), sqlTables, sData.getIKey(), oKey, oType, curPage, pageSize, nullToEmpty(sData.getDistinct()));
		System.out.println("GenericTableDao list sql = " + sqlData);
		// Paginate clamps the page into 1..totalPage for the links only, so curPage in the result
		// keeps the requested value, e.g. 9 when only 3 pages exist.
		Paginate p = new Paginate(totalRow, pageSize, curPage);
		p.setRoll(perNum, request);

		ResultSet rs = null;
		try {
			rs = db.SelectDB(sqlData);
			int i = 0;
			int fSize = sData.getSelectFieldList().size();
			// rs is null when the query failed; the NullPointerException is caught below and an
			// empty list is returned.
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = sData.getSelectFieldById(t);
					if (t == 0) {
						// Field 0 is the key. Its cell becomes a checkbox named after the field
						// and holding the raw value, while recordId holds the formatted value.
						bd.setField(i, field, "<input type=\"checkbox\" name=\"" + field + "\" value=\"" + rs.getString(field) + "\">");//主键的选择框
						bd.setField(i, "recordId", formatValue(rs.getString(field)));
					} else
						bd.setField(i, field, formatValue(rs.getString(field)));
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			// Closing db also closes the statement behind rs; rs is closed explicitly first.
			db.close();
			db = null;
		}
		br.putValue("page", p.getRoll());
		br.putValue("data", bd);
		return br;
	}

	/**
	 * 功能：按条件列出全部记录（不分页）
	 * 
	 * @return BaseResult：data、totalRow
	 */
	public BaseResult getSearchRecordList_all(SelectData sData, String condition) {
		return getAllList(sData, condition);
	}

	/**
	 * 功能：导出 Excel 用的全部记录
	 */
	public BaseResult getSearchRecordList_exportExcel(SelectData sData, String condition) {
		return getAllList(sData, condition);
	}

	private BaseResult getAllList(SelectData sData, String condition) {
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		// One unpaged query in the form: select [distinct] columns from tables condition order by
		// key type. Session variables are replaced after assembly, so they may appear in any part.
		String sql = "select " + nullToEmpty(sData.getDistinct()) + " " + sData.getSqlClos() + " from " + sData.getSqlTables() + " " + nullToEmpty(condition) + " order by " + sData.getOKey() + " " + sData.getOType();
		sql = replaceSessionVars(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		int i = 0;
		try {
			rs = db.SelectDB(sql);
			int fSize = sData.getSelectFieldList().size();
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = sData.getSelectFieldById(t);
					// Unlike the paged list, field 0 has no checkbox; its formatted value goes
					// into both recordId and its own name. totalRow is the number of rows read,
					// not a count query.
					if (t == 0)
						bd.setField(i, "recordId", formatValue(rs.getString(field)));
					bd.setField(i, field, formatValue(rs.getString(field)));
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		br.putValue("data", bd);
		br.putValue("totalRow", String.valueOf(i));
		return br;
	}

	/**
	 * 功能：过滤用下拉列表（sql 第一列）
	 */
	public String getFilterListOption(String sql, String selected) {
		sql = replaceSessionVars(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		StringBuffer buff = new StringBuffer();
		try {
			rs = db.SelectDB(sql);
			while (rs.next()) {
				// Matching is by exact string, and the first column serves as both value and text.
				if (selected != null && selected.equals(rs.getString(1)))
					buff.append("<option value=\"" + rs.getString(1) + "\" selected>" + rs.getString(1) + "</option>");
				else
					buff.append("<option value=\"" + rs.getString(1) + "\">" + rs.getString(1) + "</option>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return buff.toString();
	}

	/**
	 * 功能：统计值（sql 第一行第一列），出错返回 error
	 */
	public String getCount(String sql) {
		sql = replaceSessionVars(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(sql);
			// An empty result gives "error", the same as a failed query.
			if (rs.next())
				return formatValue(rs.getString(1));
			return "error";
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
	}

	/**
	 * 生成选项的HTML（sql 第一列为值，第二列为显示文字）
	 * Type=0:select下拉菜单,单选（编辑时只输出当前值）
	 * Type=1:select下拉菜单,单选
	 * Type=2:select下拉菜单,多选
	 * Type=3:checkBox复选框
	 * Type=4:Radio单选框
	 * Type=5:Radio单选框,新增时默认选中第一项
	 * 
	 * @return BaseResult：data
	 */
	public BaseResult select_Value(String sql, String fieldname, boolean isSelected, String selected, String type, boolean isEdit) {
		BaseResult br = new BaseResult();
		StringBuffer buff = new StringBuffer();
		if (selected == null)
			selected = "";
		// On edit, type 0 skips the query and outputs the current value as the only option.
		if (isEdit && type.equals("0")) {
			buff.append("<option value=" + selected + " selected>" + selected + "</option>");
			br.putValue("data", buff.toString());
			return br;
		}
		sql = replaceSessionVars(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		// i counts rows only for type 5, where the first row is checked when adding.
		int i = 1;
		try {
			rs = db.SelectDB(sql);
			while (rs.next()) {
				String value = rs.getString(1);
				String text = rs.getString(2);
				// type must not be null; a value other than "0" to "5" adds nothing for the row,
				// so data ends up empty.
				if (type.equals("0") || type.equals("1")) {
					if (isSelected && selected.equals(value))
						buff.append("<option value=\"" + value + "\" selected>" + text + "</option>");
					else
						buff.append("<option value=\"" + value + "\">" + text + "</option>");
				} else if (type.equals("2")) {
					// Wrapping both sides in commas makes each item match exactly, e.g. selected
					// "1,12" matches value 12 but not 2.
					if (("," + selected + ",").indexOf("," + value + ",") >= 0)
						buff.append("<option value=\"" + value + "\" selected>" + text + "</option>");
					else
						buff.append("<option value=\"" + value + "\">" + text + "</option>");
				} else if (type.equals("3")) {
					if (("," + selected + ",").indexOf("," + value + ",") >= 0)
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
					else
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
				} else if (type.equals("4")) {
					if (isSelected && selected.equals(value))
						buff.append("<input type=\"radio\" onFocus=\"checkRadioFocus(this)\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
					else
						buff.append("<input type=\"radio\" onFocus=\"checkRadioFocus(this)\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
				} else if (type.equals("5")) {
					// When adding, the first radio is checked; when editing, a radio is checked
					// only if isSelected is true and its value matches.
					if ((!isEdit && i == 1) || (isEdit && isSelected && selected.equals(value)))
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
					else
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
					i++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		br.putValue("data", buff.toString());
		return br;
	}

	/**
	 * TXT 文本：sql 第一行第一列的值
	 * 
	 * @return BaseResult：data
	 */
	public BaseResult TXT_Value(String sql) {
		BaseResult br = new BaseResult();
		// Unlike getRecordId, session variables are replaced before the query.
		br.putValue("data", getFirstValue(replaceSessionVars(sql, session)));
		return br;
	}

	/**
	 * 功能：按条件取记录编号，没有则返回空串
	 */
	public String getRecordId(String sql) {
		// sql runs as given, with no session variables replaced.
		return getFirstValue(sql);
	}

	private String getFirstValue(String sql) {
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		String val = "";
		try {
			rs = db.SelectDB(sql);
			if (rs.next())
				val = nullToEmpty(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return val;
	}

	/**
	 * 功能：列表前执行的特殊处理语句（如 exec 存储过程）
	 */
	public boolean initTempTable(String sql) {
		DBControl db = new DBControl(request);
		try {
			// Session variables are replaced before execution; false means the statement failed.
			return db.ExecuteDB(replaceSessionVars(sql, session));
		} finally {
			db.close();
			db = null;
		}
	}

	/**
	 * 功能：列表前执行的语句只收该ITNO菜单地址所带的init
	 */
	public boolean isMenuInit(String itno, String init) {
		DBControl db = new DBControl(request);
		try {
			// The menu table is chosen by the session's community type, and itno goes in as a
			// parameter.
			db.prepareDB("select url from admin_purview_" + session.getCommunityType() + " where identify=?");
			db.setString(1, itno);
			ResultSet rs = db.preparedQuery();
			boolean found = false;
			while (rs.next())
				found = found || ("&" + nullToEmpty(rs.getString(1)).replace('?', '&') + "&").indexOf("&init=" + init + "&") >= 0;
			rs.close();
			return found;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
			db = null;
		}
	}

	/**
	 * 功能：建立目录
	 */
	public boolean createFolder(String path) {
		File f = new File(path);
		// True if the folder already exists or was created together with any missing parents.
		return f.isDirectory() || f.mkdirs();
	}

	/**
	 * 功能：新增一条记录。先按 unique（以|分隔的字段）判断是否已存在，再插入 insert 字段及创建人、时间、部门、单位
	 * 
	 * @param iData table.xml 中 addRecord 的内容
	 * @param tableName 表名（附件目录）
	 * @param realTableName 实际表名
	 * @param attList 附件字段
	 * @param excelTohtml 是否将 Excel/Word 附件转成 html
	 * @param dealImage 图片字段特殊处理（此处无须处理）
	 * @param returnPar 返回参数（以|分隔），与 returnUrl 组成返回地址 tempUrl
	 * @return BaseResult：message、recordId、tempUrl
	 */
	public BaseResult addOneRecord(InsertData iData, String tableName, String realTableName, ArrayList attList, boolean excelTohtml, boolean dealImage, String ITNO, String returnPar) {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		ArrayList fieldList = iData.getInsertFieldList();
		// An empty insert field list is rejected before any connection is opened.
		if (fieldList == null || fieldList.size() < 1) {
			br.setState(0);
			br.setMessage("保存失败，请与系统管理员联系！（001）");
			return br;
		}
		DBControl db = new DBControl(request);
		try {
			//唯一性判断
			StringTokenizer tokenizer = new StringTokenizer(nullToEmpty(iData.getUniques()), "|");
			while (tokenizer.hasMoreTokens()) {
				String field = tokenizer.nextToken();
				db.prepareDB("select count(*) from " + realTableName + " where " + field + "=?");
				db.setString(1, request.getParameter(field));
				ResultSet rs = db.preparedQuery();
				int count = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				if (count != 0) {
					br.setState(0);
					br.setMessage("输入信息为：" + request.getParameter(field) + "该记录已存在！");
					return br;
				}
			}
			// One timestamp serves both as the inserted DATE_CREATED and as the key for finding
			// the row again.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			String fields = "", marks = "";
			for (int i = 0; i < fieldList.size(); i++) {
				fields += (String) fieldList.get(i) + ",";
				marks += "?,";
			}
			// The audit columns follow the form fields and n keeps counting, so with 3 fields
			// CREATED_BY is parameter 4 and COMMUNITYNAME is parameter 9.
			db.prepareDB("insert into " + realTableName + "(" + fields + "CREATED_BY,DATE_CREATED,WORKGROUPID,WORKGROUPNAME,COMMUNITYID,COMMUNITYNAME) values(" + marks + "?,?,?,?,?,?)");
			int n = 1;
			for (int i = 0; i < fieldList.size(); i++)
				db.setString(n++, blankToNull(fieldValue((String) fieldList.get(i), iData.getMulSelectFields())));
			db.setString(n++, String.valueOf(session.getUserId()));
			db.setString(n++, time.toString());
			db.setInt(n++, session.getBranchId());
			db.setString(n++, session.getBranchName());
			db.setInt(n++, session.getCommunityId());
			db.setString(n++, session.getCommunityName());
			db.preparedExeDB();
			// The new id is found by creation time and creator; if two rows match, the first
			// returned is used, and no match gives an empty recordId.
			db.prepareDB("select id from " + realTableName + " where DATE_CREATED=? and CREATED_BY=?");
			db.setString(1, time.toString());
			db.setString(2, String.valueOf(session.getUserId()));
			ResultSet rs = db.preparedQuery();
			String recordId = rs.next() ? rs.getString(1) : "";
			rs.close();
			br.putValue("recordId", recordId);
			if (returnPar != null && iData.getReturnUrl() != null)
				br.putValue("tempUrl", buildReturnUrl(iData.getReturnUrl(), returnPar));
			// Runs after recordId is known, because the output file names include it.
			if (excelTohtml)
				convertToHtml(tableName, attList, recordId);
			pf.noteLog(db, session.getRealName(), request, "新增" + realTableName + "数据" + recordId, "成功", session.getUserId(), session.getCommunityShortName());
			br.setMessage("记录保存成功！");
			// Only when the community short name equals this fixed value are the purview and the
			// new-record note updated, on the same connection.
			if (session.getCommunityShortName() != null && session.getCommunityShortName().equals("科技市场")) {
				pf.setPurview2UserSession(ITNO, session, request);
				pf.addNewRecord(db, session, realTableName + "-" + recordId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pf.noteLog(db, session.getRealName(), request, "新增" + realTableName + "数据错误！", "出错：请查日志。", session.getUserId(), session.getCommunityShortName());
			// An exception at any step after the unique check is logged on the same connection and
			// reported with state 0.
			br.setState(0);
			br.setMessage("数据库操作出现故障，表单提交失败！");
		} finally {
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * 功能：保存编辑的记录（request 中 recordId 为记录编号；只更新提交了的字段）
	 * 
	 * @param uData table.xml 中 editRecord 的内容
	 * @param mulSelectFields 多选字段（|a|b|），多个值以逗号连接
	 * @return BaseResult：message、recordId、tempUrl
	 */
	public BaseResult saveRecord(UpdateData uData, String tableName, String realTableName, ArrayList attList, boolean excelTohtml, boolean dealImage, String mulSelectFields, String returnPar) {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		// recordId must parse as a number because it is placed directly in the WHERE text.
		String recordId = toNumericId(request.getParameter("recordId"));
		if (recordId == null) {
			br.setState(0);
			br.setMessage("记录编号无效，保存失败！");
			return br;
		}
		ArrayList fieldList = uData.getUpdateFieldList();
		ArrayList values = new ArrayList();
		String sql = "";
		for (int i = 0; i < fieldList.size(); i++) {
			// A null value means the field was not submitted and is left out of the update; an
			// empty string becomes NULL.
			String value = fieldValue((String) fieldList.get(i), mulSelectFields);
			if (value != null) {
				sql += (String) fieldList.get(i) + "=?,";
				values.add(blankToNull(value));
			}
		}
		br.putValue("recordId", recordId);
		// recordId and tempUrl are set before the no-change return, so the caller can still
		// redirect.
		if (returnPar != null && uData.getReturnUrl() != null)
			br.putValue("tempUrl", buildReturnUrl(uData.getReturnUrl(), returnPar));
		if (values.size() == 0) {
			br.setMessage("没有修改的内容！");
			return br;
		}
		DBControl db = new DBControl(request);
		try {
			// The trailing comma is cut off, e.g. 'a=?,b=?,' becomes 'a=?,b=?'.
			db.prepareDB("update " + realTableName + " set " + sql.substring(0, sql.length() - 1) + " where id=" + recordId);
			for (int i = 0; i < values.size(); i++)
				db.setString(i + 1, (String) values.get(i));
			db.preparedExeDB();
			if (excelTohtml)
				convertToHtml(tableName, attList, recordId);
			pf.noteLog(db, session.getRealName(), request, "修改" + realTableName + "数据" + recordId, "成功", session.getUserId(), session.getCommunityShortName());
			br.setMessage("记录修改成功！");
		} catch (Exception e) {
			e.printStackTrace();
			pf.noteLog(db, session.getRealName(), request, "修改" + realTableName + "数据" + recordId, "出错：请查日志。", session.getUserId(), session.getCommunityShortName());
			br.setState(0);
			br.setMessage("数据库操作出现故障，表单修改失败！");
		} finally {
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * 功能：批量更新选中的记录（id 为选中的记录编号，updateFields 为以逗号分隔的字段，值取同名参数）
	 */
	public BaseResult batUpdateRecord(String tableName, String ct) {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		// null when no id was sent or when any id is not numeric.
		String ids = getIds();
		if (ids == null) {
			br.setState(0);
			br.setMessage("批量更新失败，记录编号无效！");
			return br;
		}
		ArrayList values = new ArrayList();
		String sql = "";
		StringTokenizer tokenizer = new StringTokenizer(nullToEmpty(request.getParameter("updateFields")), ",");
		while (tokenizer.hasMoreTokens()) {
			String field = tokenizer.nextToken().trim();
			// Field names come from the request, so each must pass the column-name check; the
			// values go in as parameters.
			if (!isOrderColumn(field)) {
				br.setState(0);
				br.setMessage("批量更新失败，字段名无效！");
				return br;
			}
			sql += field + "=?,";
			values.add(blankToNull(request.getParameter(field)));
		}
		if (values.size() == 0) {
			br.setState(0);
			br.setMessage("批量更新失败，没有要更新的字段！");
			return br;
		}
		DBControl db = new DBControl(request);
		try {
			// tableName and ct are joined as given to form the table name.
			db.prepareDB("update " + tableName + ct + " set " + sql.substring(0, sql.length() - 1) + " where id in (" + ids + ")");
			for (int i = 0; i < values.size(); i++)
				db.setString(i + 1, (String) values.get(i));
			db.preparedExeDB();
			pf.noteLog(db, session.getRealName(), request, "批量更新" + tableName + ct + "数据，记录编号" + ids, "成功", session.getUserId(), session.getCommunityShortName());
			br.setMessage("批量更新成功！");
		} catch (Exception e) {
			e.printStackTrace();
			br.setState(0);
			br.setMessage("批量更新失败，请与系统管理员联系！");
		} finally {
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * 功能：删除选中的记录（id 为选中的记录编号）
	 */
	public BaseResult delRecord(String tableName, String ct) {
		BaseResult br = new BaseResult();
		PubFunction pf = new PubFunction();
		// Missing id parameters get their own message before the numeric check.
		if (request.getParameterValues("id") == null) {
			br.setState(0);
			br.setMessage("删除记录操作失败，接收不到RecordId列表！！！");
			return br;
		}
		String ids = getIds();
		if (ids == null) {
			br.setState(0);
			br.setMessage("删除记录操作失败，记录编号无效！");
			return br;
		}
		DBControl db = new DBControl(request);
		// ExecuteDB reports failure as false rather than throwing.
		if (db.ExecuteDB("delete from " + tableName + ct + " where id in (" + ids + ")")) {
			pf.noteLog(db, session.getRealName(), request, "删除" + tableName + ct + "数据，记录编号" + ids, "成功", session.getUserId(), session.getCommunityShortName());
			br.setMessage("删除成功！");
		} else {
			br.setState(0);
			br.setMessage("删除记录操作失败，请与系统管理员联系！");
		}
		db.close();
		db = null;
		return br;
	}

	// 选中的记录编号（id），以逗号连接；有非数字编号时返回 null
	private String getIds() {
		String[] recordIds = request.getParameterValues("id");
		if (recordIds == null || recordIds.length == 0)
			return null;
		String ids = "";
		// toNumericId trims each id, so ids '12' and ' 7 ' give '12,7', while '3a' makes the whole
		// result null.
		for (int i = 0; i < recordIds.length; i++) {
			String id = toNumericId(recordIds[i]);
			if (id == null)
				return null;
			ids += (i == 0 ? "" : ",") + id;
		}
		return ids;
	}

	/**
	 * 功能：取一条记录编辑（sql 已含 where id=）
	 * 
	 * @return BaseResult：各字段的值（页面显示用）
	 */
	public BaseResult modifyOneRecord(String sql, ArrayList fieldList) {
		BaseResult br = new BaseResult();
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(replaceSessionVars(sql, session));
			// sql selects one record, so only the first row is read; double quotes become &#34; so
			// the values fit inside HTML attributes.
			if (rs.next())
				for (int i = 0; i < fieldList.size(); i++)
					br.putValue((String) fieldList.get(i), formatValue(rs.getString((String) fieldList.get(i))).replaceAll("\"", "&#34;"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * 功能：查看一条记录。viewRecord 的 sql 中 $RECORDID 为记录编号；未配置 sql 时查整条记录
	 * 
	 * @return BaseResult：查看字段的值
	 */
	public BaseResult lookOneRecordInfo(ViewData vData, String tableName) {
		BaseResult br = new BaseResult();
		// A non-numeric id returns an empty result without any query.
		String recordId = toNumericId(vData.getRecordId());
		if (recordId == null)
			return br;
		String sql = vData.getViewSql();
		// $RECORDID is replaced with the checked numeric id before the session variables.
		if (sql == null || sql.trim().length() == 0)
			sql = "select * from " + tableName + " where id=" + recordId;
		else
			sql = replaceText(sql, "$RECORDID", recordId);
		ArrayList fieldList = vData.getViewFieldList();
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(replaceSessionVars(sql, session));
			if (rs.next())
				for (int i = 0; i < fieldList.size(); i++)
					br.putValue((String) fieldList.get(i), formatValue(rs.getString((String) fieldList.get(i))));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return br;
	}

	/**
	 * 功能：取合成文档的内容（按保存顺序）
	 * 
	 * @param main_id 文档编号（official_doc.id）
	 * @param docSubName 标准格式文档的子名称，一般文档为空
	 */
	public ArrayList<ReplaceData> getDocRecordList(int main_id, String docSubName) {
		ArrayList<ReplaceData> list = new ArrayList<ReplaceData>();
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			db.prepareDB("select labelKey,labelValue,trId,isDisplay,clientNode from doc_content where main_id=? and docSubName=? order by id");
			db.setInt(1, main_id);
			// General documents are stored and read with an empty docSubName, matching what
			// collectDocsBySqlNo writes.
			db.setString(2, nullToEmpty(docSubName));
			rs = db.preparedQuery();
			while (rs.next()) {
				ReplaceData rd = new ReplaceData();
				rd.setKey(rs.getString(1));
				rd.setValue(nullToEmpty(rs.getString(2)));
				rd.setTrId(nullToEmpty(rs.getString(3)));
				rd.setIsDisplay(nullToEmpty(rs.getString(4)));
				rd.setClientNode(rs.getInt(5));
				list.add(rd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return list;
	}

	/**
	 * 功能：按流水号取上传的公文（Word 文档）名称，按上传先后排列
	 */
	public ArrayList<String> getOfficialDocumnetBySqlNo(String sNo) {
		return getFileNames(sNo, "and (fileName like '%.doc' or fileName like '%.docx')");
	}

	private ArrayList<String> getFileNames(String sNo, String cd) {
		ArrayList<String> list = new ArrayList<String>();
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			// cd is appended as SQL text after the sqlNo parameter, so it must begin with 'and'.
			db.prepareDB("select fileName from official_doc where sqlNo=? " + cd + " order by id");
			db.setString(1, sNo);
			rs = db.preparedQuery();
			while (rs.next())
				list.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			rs = null;
			db.close();
			db = null;
		}
		return list;
	}

	/**
	 * 功能：按流水号找到上传的公文（fileName 指定，否则为最后上传的一份），提取其内容（标题、各级条目、正文、附件说明）
	 * 存入 doc_content，并生成内容文档（A）、附件文档（B）和合成文档（C）
	 * 
	 * @param upPath 上传目录
	 * @param fileCollectType 为空时按一般公文格式提取，否则按标准格式提取，并作为文档子名称（$DOCSName）
	 * @return 文档编号（official_doc.id），失败返回 -1
	 */
	public int collectDocsBySqlNo(String sNo, String upPath, String fileName, String fileCollectType) {
		ArrayList<String> files = getOfficialDocumnetBySqlNo(sNo);
		// Without a name, the last file in the list is used, i.e. the Word file with the highest
		// id for this sqlNo.
		if (fileName == null || fileName.length() == 0)
			fileName = files.isEmpty() ? "" : files.get(files.size() - 1);
		// The name must be one of this sqlNo's Word files and have '_' after its first character,
		// because the part before it prefixes the output names.
		if (!files.contains(fileName) || fileName.indexOf("_") <= 0)
			return -1;
		String main_id = "";
		DBControl db = new DBControl(request);
		try {
			// max(id) picks the latest upload when the same file name was uploaded more than once.
			db.prepareDB("select max(id) from official_doc where sqlNo=? and fileName=?");
			db.setString(1, sNo);
			db.setString(2, fileName);
			ResultSet rs = db.preparedQuery();
			if (rs.next())
				main_id = rs.getString(1);
			rs.close();
			String path = upPath + "/";
			// For '123_report.doc', randomNum is '123' and realFname is '_report.doc', so the
			// outputs are 123A_report.doc, 123B_report.doc and 123C_report.doc.
			String randomNum = fileName.substring(0, fileName.indexOf("_"));
			String realFname = fileName.substring(fileName.indexOf("_"));
			boolean standard = fileCollectType != null && fileCollectType.length() > 0;
			ObjData obj;
			if (standard)
				obj = new StandardFomatUtil().getAllParagraphsLines(path + fileName, path + randomNum + "A" + realFname, path + randomNum + "B" + realFname, path + randomNum + "C" + realFname);
			else
				obj = new WordFomatUtil().getAllParagraphsLines(path + fileName, path + randomNum + "A" + realFname, path + randomNum + "B" + realFname, path + randomNum + "C" + realFname);
			// Extraction must report no error and return a list; otherwise doc_content is left
			// untouched.
			if (obj == null || obj.getErrorNum() != 0 || !(obj.getObj() instanceof ArrayList)) {
				System.out.println("collectDocsBySqlNo 提取失败：" + (obj == null ? "空文档" : obj.getErrorInfo()));
				return -1;
			}
			ArrayList list = (ArrayList) obj.getObj();
			// Earlier contents for the same document and sub name are deleted first, so a rerun
			// replaces them rather than adding duplicates.
			db.prepareDB("delete from doc_content where main_id=? and docSubName=?");
			db.setInt(1, Integer.parseInt(main_id));
			db.setString(2, standard ? fileCollectType : "");
			db.preparedExeDB();
			db.prepareDB("insert into doc_content(main_id,docSubName,labelKey,labelValue,trId,isDisplay,clientNode) values(?,?,?,?,?,?,?)");
			db.preparedClearBatch();
			for (int i = 0; i < list.size(); i++) {
				ReplaceData rd = (ReplaceData) list.get(i);
				db.setInt(1, Integer.parseInt(main_id));
				db.setString(2, standard ? fileCollectType : "");
				db.setString(3, rd.getKey());
				db.setString(4, rd.getValue());
				db.setString(5, rd.getTrId());
				db.setString(6, rd.getIsDisplay());
				db.setInt(7, rd.getClientNode());
				db.preparedAddBatch();
			}
			// A failed batch gives -1.
			if (db.PreparedExeBatch() == null)
				return -1;
			return Integer.parseInt(main_id);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			db.close();
			db = null;
		}
	}

	/**
	 * 功能：按一般公文格式提取流水号的公文内容（同 collectDocsBySqlNo），并列出该流水号上传的图片
	 * 
	 * @return 文档编号|图片1,图片2...
	 */
	public String collectDocsAndImgBySqlNo(String sNo, String upPath, String fileName) {
		// main_id is -1 when extraction failed, and the images are still listed, e.g.
		// '-1|a.jpg,b.png'.
		int main_id = collectDocsBySqlNo(sNo, upPath, fileName, null);
		ArrayList<String> images = getFileNames(sNo, "and (fileName like '%.jpg' or fileName like '%.jpeg' or fileName like '%.png' or fileName like '%.gif' or fileName like '%.bmp')");
		String imgs = "";
		for (int i = 0; i < images.size(); i++)
			imgs += (i == 0 ? "" : ",") + images.get(i);
		return main_id + "|" + imgs;
	}

	// 将上传的 Excel/Word 附件转换成 html（/htm/eToh/表名/字段名记录号.htm），供 excelTohtml 显示
	private void convertToHtml(String tableName, ArrayList attList, String recordId) {
		// The output goes under the web root so that pages can link to it.
		String realPath = request.getSession().getServletContext().getRealPath("/");
		for (int i = 0; i < attList.size(); i++) {
			String field = (String) attList.get(i);
			String value = request.getParameter(field);
			// Only values with '_' after the first character and containing .xls or .doc are
			// converted; .xlsx and .docx also pass these tests.
			if (value == null || value.indexOf("_") <= 0 || (value.indexOf(".xls") <= 0 && value.indexOf(".doc") <= 0))
				continue;
			boolean xls = value.indexOf(".xls") > 0;
			// Upload files that do not exist are skipped.
			File src = new File(PubUtil.getDataDir() + "upfile/upload/" + tableName + "/" + value);
			if (!src.isFile())
				continue;
			File dest = new File(realPath + "/htm/eToh/" + tableName + "/" + field + recordId + ".htm");
			dest.getParentFile().mkdirs();
			ActiveXComponent app = null;
			Dispatch file = null;
			try {
				// Starts the COM application named by the ProgID through JACOB, hidden from view.
				app = new ActiveXComponent(xls ? "Excel.Application" : "Word.Application");
				app.setProperty("Visible", new Variant(false));
				Dispatch files = app.getProperty(xls ? "Workbooks" : "Documents").toDispatch();
				// The third Open argument, passed as true, opens the source read-only.
				file = Dispatch.invoke(files, "Open", 1, new Object[] { src.getPath(), new Variant(false), new Variant(true) }, new int[1]).toDispatch();
				//另存为网页：Excel 格式 44，Word 格式 8
				Dispatch.invoke(file, "SaveAs", 1, new Object[] { dest.getPath(), new Variant(xls ? 44 : 8) }, new int[1]);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (file != null)
					Dispatch.call(file, "Close", new Variant(false));
				if (app != null)
					app.invoke("Quit", new Variant[] {});
				// Released after every file, whether or not the conversion succeeded.
				ComThread.Release();
			}
		}
	}

	// 字段提交的值；多选字段的多个值以逗号连接
	private String fieldValue(String field, String mulSelectFields) {
		// mulSelectFields is wrapped in '|', e.g. '|a|b|', so field 'a' matches and 'ab' does not.
		// When no values are submitted the result is an empty string, not null, so saveRecord
		// still sets the field to NULL.
		if (mulSelectFields != null && mulSelectFields.indexOf("|" + field + "|") >= 0) {
			String[] values = request.getParameterValues(field);
			String value = "";
			for (int i = 0; values != null && i < values.length; i++)
				value += (i == 0 ? "" : ",") + values[i];
			return value;
		}
		return request.getParameter(field);
	}

	// 返回地址：returnUrl 后接返回参数（以|分隔）及其提交的值
	private String buildReturnUrl(String returnUrl, String returnPar) {
		StringTokenizer tokenizer = new StringTokenizer(returnPar, "|");
		while (tokenizer.hasMoreTokens()) {
			String par = tokenizer.nextToken();
			// e.g. returnUrl 'list.jsp' with returnPar 'a|b' gives 'list.jsp?a=1&b=' when a is 1
			// and b was not submitted.
			returnUrl += (returnUrl.indexOf("?") < 0 ? "?" : "&") + par + "=" + nullToEmpty(request.getParameter(par));
		}
		return returnUrl;
	}

	/**
	 * 转换SQL语句中的系统变量（文本值放在SQL的单引号内，其中的单引号双写）
	 */
	private String replaceSessionVars(String sql, UserSession session) {
		// Text values have their single quotes doubled. A null name leaves its variable in the
		// SQL, because replaceText returns the text unchanged when dest is null.
		sql = replaceText(sql, "$SHORTNAME", replaceText(session.getCommunityShortName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYID", String.valueOf(session.getCommunityId()));
		sql = replaceText(sql, "$COMMUNITYNAME", replaceText(session.getCommunityName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYTYPE", String.valueOf(session.getCommunityType()));
		// $WORKGROUPID is replaced before $WORKGROUP; in the other order, '$WORKGROUP' inside
		// '$WORKGROUPID' would be replaced first, leaving the branch name followed by 'ID'.
		sql = replaceText(sql, "$WORKGROUPID", String.valueOf(session.getBranchId()));
		sql = replaceText(sql, "$WORKGROUP", replaceText(session.getBranchName(), "'", "''"));
		sql = replaceText(sql, "$USERID", String.valueOf(session.getUserId()));
		// These pass through String.valueOf, so a null name becomes the text null instead of
		// leaving the variable.
		sql = replaceText(sql, "$USERNAME", replaceText(String.valueOf(session.getLoginName()), "'", "''"));
		sql = replaceText(sql, "$REALNAME", replaceText(String.valueOf(session.getRealName()), "'", "''"));
		sql = replaceText(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replaceText(sql, "$ROLENAME", replaceText(session.getRoleName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYTRADETYPE", replaceText(session.getTradeType(), "'", "''"));
		return sql;
	}

	/**
	 * 功能：请求带来的排序键或字段名只能是列名（字母、数字、_ 和 .）
	 */
	public static boolean isOrderColumn(String key) {
		// e.g. 'a.name' and 'id_2' pass, while 'name desc' fails on the space; isLetterOrDigit
		// also accepts non-ASCII letters.
		if (key == null || key.length() == 0)
			return false;
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.'))
				return false;
		}
		return true;
	}

	/**
	 * 将记录编号解析为数字，无法解析时返回null
	 */
	public static String toNumericId(String value) {
		if (value == null)
			return null;
		try {
			// Trims and reparses, so ' 007 ' gives '7'. Signed values such as '-3' are accepted,
			// while values outside long range give null.
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// 页面显示值：去掉 null 及 1900-01-01，日期去掉多余的 00:00:00
	private String formatValue(String value) {
		// The string "null" is also treated as empty.
		if (value == null || value.equals("null"))
			return "";
		if (value.indexOf("1900-01-01") >= 0)
			value = "";
		// A value such as 'D 00:00:00.0' is cut at its first space to 'D'.
		if (value.indexOf(" 00:00:00") > 0)
			value = value.substring(0, value.indexOf(" "));
		return value;
	}

	private String blankToNull(String value) {
		// Whitespace-only values also become null.
		return value == null || value.trim().length() == 0 ? null : value;
	}

	private String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 将 text 中的 src 全部替换为 dest
	 */
	private String replaceText(String text, String src, String dest) {
		// Null or empty text, an empty search string or a null replacement returns text unchanged.
		if (text == null || text.length() == 0 || src == null || src.length() == 0 || dest == null)
			return text;
		StringBuffer sb = new StringBuffer();
		int from = 0, at;
		// The search resumes after each inserted dest, so a dest containing src is not replaced
		// again; ' becomes '' once per quote.
		while ((at = text.indexOf(src, from)) >= 0) {
			sb.append(text, from, at).append(dest);
			from = at + src.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}
}
