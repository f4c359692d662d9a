/*
 * Loads rows for select boxes, list screens and spreadsheet exports, and returns them as HTML
 * fragments, BaseResult maps or nested lists. The SQL comes from list definitions, the OptListSql
 * table or fixed report queries. Each public method opens its own DBControl on the stored request,
 * runs one or more queries, and closes the result set and connection in a finally block. Before a
 * query runs, its $-placeholders are filled from the UserSession by replaceSessionVars and, for
 * stored SQL, by the keyword replacers, all built on replacePlaceholder.
 */
package com.lanrator.stpm.ajaxSave.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.Paginate;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.ajaxSave.Data.SearchListData;
import com.lanrator.stpm.genericTable.dao.GenericTableDao;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class SearchDao {

	/**
	 * Shared by every method: each DBControl is built on it, and paging, sort and keyword values
	 * are read from its parameters.
	 */
	private HttpServletRequest request = null;
	/**
	 * Read by replaceSessionVars in every method that fills session placeholders; that method
	 * dereferences it, so those calls need a non-null session.
	 */
	private UserSession session = null;

	public SearchDao(HttpServletRequest request, UserSession session) {
		this.request = request;
		this.session = session;
	}

	/**
	 * Leaves request and session null, so it only suits callers that set neither and avoid the
	 * methods that read them.
	 */
	public SearchDao() {

	}

	/**
	 * Runs sql, with session placeholders filled, and renders each row's first column as the value
	 * and second as the label. type picks the markup: 0 or 1 gives options with at most the
	 * isSelected match, 2 gives multi-select options, 3 gives checkboxes, 4 gives radios, and any
	 * other type adds nothing. selected must be non-null whenever it is compared.
	 */
	public BaseResult select_Value(String sql, String fieldname, boolean isSelected, String selected, String type) {
		BaseResult br = new BaseResult();
		sql = this.replaceSessionVars(sql, this.session, true);
		ResultSet rs = null;
		DBControl db = new DBControl(this.request);
		StringBuffer buff = new StringBuffer();
		try {
			rs = db.SelectDB(sql);
			while (rs.next()) {
				String value = rs.getString(1);
				String text = rs.getString(2);
				if (type.equals("0") || type.equals("1")) {
					if (isSelected && selected.equals(value)) {
						buff.append("<option value=\"" + value + "\" selected>" + text + "</option>\n");
					} else {
						buff.append("<option value=\"" + value + "\">" + text + "</option>\n");
					}
				} else if (type.equals("2")) {
					// selected may hold several values, joined by commas; each one equal to value marks it as selected
					if (("," + selected + ",").indexOf("," + value + ",") >= 0) {
						// Wrapping both sides in commas makes matches whole items: with selected
						// "3,17", value "17" is selected but value "7" is not, because ",7," does
						// not occur in ",3,17,".
						buff.append("<option value=\"" + value + "\" selected>" + text + "</option>\n");
					} else {
						buff.append("<option value=\"" + value + "\">" + text + "</option>\n");
					}
				} else if (type.equals("3")) {
					// Unlike types 0, 1 and 4, the checkbox case ignores isSelected and checks
					// only whether selected equals value.
					if (selected.equals(value)) {
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>"
								+ text + "&nbsp;&nbsp");
					} else {
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
					}
				} else if (type.equals("4")) {
					if (isSelected && selected.equals(value)) {
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text
								+ "&nbsp;&nbsp");
					} else {
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null type, is only printed; the markup built before it is
			// still returned under "data".
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}
		br.putValue("data", buff.toString());// 列表数据
		return br;
	}

	/**
	 * Returns the first column of the first row under "data", or an empty string when the query
	 * has no rows or fails.
	 */
	public BaseResult TXT_Value(String sql) {
		BaseResult br = new BaseResult();
		sql = this.replaceSessionVars(sql, this.session, true);
		ResultSet rs = null;
		DBControl db = new DBControl(this.request);
		String buff = "";
		try {
			rs = db.SelectDB(sql);
			if (rs.next()) {
				buff = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}
		br.putValue("data", buff);
		return br;
	}

	// quoted: the text values go into quoted SQL literals, so their single quotes are doubled
	private String replaceSessionVars(String sql, UserSession session, boolean quoted) {
		// Order matters because replacePlaceholder matches plain substrings. $WORKGROUPID must be
		// replaced before $WORKGROUP, or the shorter name would eat the front of the longer one
		// and leave "ID" behind. Text values pass through literal, numbers go in as they are, and
		// a null text value leaves its placeholder untouched because replacePlaceholder skips a
		// null dest.
		sql = replacePlaceholder(sql, "$SHORTNAME", literal(session.getCommunityShortName(), quoted));
		sql = replacePlaceholder(sql, "$COMMUNITYID", String.valueOf(session.getCommunityId()));
		sql = replacePlaceholder(sql, "$COMMUNITYNAME", literal(session.getCommunityName(), quoted));
		sql = replacePlaceholder(sql, "$COMMUNITYTYPE", String.valueOf(session.getCommunityType()));
		sql = replacePlaceholder(sql, "$WORKGROUPID", String.valueOf(session.getBranchId()));// 机构
		sql = replacePlaceholder(sql, "$WORKGROUP", literal(session.getBranchName(), quoted));// 机构名称
		sql = replacePlaceholder(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replacePlaceholder(sql, "$USERNAME", literal(String.valueOf(session.getLoginName()), quoted));
		sql = replacePlaceholder(sql, "$REALNAME", literal(String.valueOf(session.getRealName()), quoted));
		sql = replacePlaceholder(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replacePlaceholder(sql, "$ROLENAME", literal(session.getRoleName(), quoted));
		sql = replacePlaceholder(sql, "$COMMUNITYTRADETYPE", literal(session.getTradeType(), quoted));
		return sql;
	}

	/**
	 * With quoted false, for example for log text, the value goes in without doubling its quotes.
	 */
	private String literal(String value, boolean quoted) {
		return quoted ? escapeSqlLiteral(value) : value;
	}

	/**
	 * Accepts only null-free asc or desc in any case, or the empty string, which lets a caller
	 * clear the direction.
	 */
	private boolean isOrderDirection(String dir) {
		return dir != null && (dir.length() == 0 || dir.equalsIgnoreCase("asc") || dir.equalsIgnoreCase("desc"));
	}

	private String replaceRecordId(String sql, String rId) {
		sql = replacePlaceholder(sql, "$RECORDID", rId);
		return sql;
	}

	/**
	 * Scans str left to right and replaces each non-overlapping occurrence of src with dest. Only
	 * positions up to compareL can start a match. After the loop, the tail is copied from compareL
	 * if the last step found no match, or from just past the match if it did. Trace for str
	 * "a$Xb", src "$X", dest "1": compareL is 3, i=1 matches and sets position to 3, i jumps to 2
	 * and the loop ends, then the tail copies "b", giving "a1b".
	 */
	private String replacePlaceholder(String str, String src, String dest) {
		if (str == null || str.length() == 0)
			return str;
		if (src == null || src.length() == 0)
			return str;
		// Also returns str unchanged when dest is null, which is how literal(null) leaves a
		// placeholder in place.
		if (dest == null || str.length() < src.length())
			return str;

		StringBuffer sb = new StringBuffer();
		int strL = str.length();
		int srcL = src.length();
		int compareL = strL - srcL + 1;
		int i, j;
		boolean equals = false;
		int position = 0;
		for (i = 0; i < compareL; i++) {
			equals = false;
			if (str.charAt(i) == src.charAt(0)) {
				position = i + 1;
				if (srcL == 1)
					equals = true;
				for (j = 1; j < srcL; j++) {
					if (str.charAt(position) == src.charAt(j)) {
						equals = true;
						position++;
					} else {
						equals = false;
						break;
					}
				}
				if (equals) {
					sb.append(dest);
					// Moves i to the last matched character so the loop's i++ resumes right after
					// the match.
					i = i + srcL - 1;
				} else {
					sb.append(str.charAt(i));
				}
			} else {
				sb.append(str.charAt(i));
			}
		}
		if (!equals) {
			for (i = compareL; i < strL; i++) {
				sb.append(str.charAt(i));
			}
		} else {
			for (i = position; i < strL; i++) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	// doubles single quotes so the value can sit inside a quoted SQL literal
	private String escapeSqlLiteral(String value) {
		// Only single quotes are doubled, so "O'Brien" becomes "O''Brien"; null stays null.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Treats the text "null" the same as a real null.
	 */
	private String nullToEmpty(String value) {
		if (value == null || value.equals("null"))
			return "";
		else
			return value;
	}

	/**
	 * Blanks any value containing the sentinel date. When the text contains " 00:00:00.0" after
	 * its first character, it keeps only what comes before the first space, so a midnight
	 * timestamp shows only its date part.
	 */
	private String formatValue(String value) {
		if (value == null || value.equals("null"))
			return "";
		// 对日期为1900-01-01 00:00:00为空字段的处理
		if (value.indexOf("1900-01-01") >= 0)
			value = "";
		if (value.indexOf(" 00:00:00.0") > 0)
			value = value.substring(0, value.indexOf(" "));
		return value;
	}

	/**
	 * Builds one page of a list. The total row count comes from the total parameter or a count
	 * query, the page number from the page parameter, and the sort comes from the request when it
	 * passes the checks, otherwise from sData. The page SQL is generated by getSql4SQL2K. The
	 * result holds the pager HTML under "page" and the rows under "data". okey must not be null,
	 * because it is used for the URL before any null check. pageSize falls back to 15 when sData
	 * gives 0.
	 */
	public BaseResult getAjaxRecordList(SearchListData sData, String tableName, String condition, String cdno, String okey, String otype, String ITNO) {
		BaseResult br = new BaseResult(); // 返回列表数据的 Collection 以及 翻页字符串
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		int pageSize = 15;
		if (sData.getPageSize() != 0)
			pageSize = sData.getPageSize();
		int curPage = 1;
		String checkbox = "";
		// perNum carries the current list state into paging links and excelExport into the export
		// link. Spaces in okey become %20, and the count is appended later so that later pages can
		// skip the count query.
		String perNum = "&action=ajaxRecordList&tableName=" + tableName + "&CDNO=" + cdno + "&okey=" + okey.replace(" ", "%20") + "&otype=" + otype + "&ITNO=" + ITNO;
		String excelExport = "action=excelExport&tableName=" + tableName + "&CDNO=" + cdno + "&okey=" + okey.replace(" ", "%20") + "&otype=" + otype+"&ITNO="+ITNO;
		if (request.getParameter("$TABLEKEYWORD") != null) {
			perNum = perNum + "&$TABLEKEYWORD=" + request.getParameter("$TABLEKEYWORD");
			excelExport = excelExport + "&$TABLEKEYWORD=" + request.getParameter("$TABLEKEYWORD");
		}
		if (request.getParameter("attTableName") != null) {
			perNum = perNum + "&attTableName=" + request.getParameter("attTableName");
			excelExport = excelExport + "&attTableName=" + request.getParameter("attTableName");
		}
		// 取记录总数
		String sqlTotal = sData.getRecordCountSql();
		sqlTotal = sqlTotal + " " + condition;

		sqlTotal = this.replaceSessionVars(sqlTotal, this.session, true);
		String sqlData = "";

		DBControl db = new DBControl(request);
		int totalRow = 0;
		String total = request.getParameter("total");
		// total and page are parsed outside the try, so a non-numeric value throws
		// NumberFormatException out of the method.
		if (!"".equals(total) && total != null) {
			totalRow = Integer.parseInt(total);
		} else {
			totalRow = db.countRow(sqlTotal);
		}
		perNum += "&total=" + totalRow;
		if (request.getParameter("page") != null && !"".equals(request.getParameter("page"))) {
			curPage = Integer.parseInt(request.getParameter("page"));
		} else {
			curPage = 1;
		}

		String sqlTables = sData.getSqlTables() + " " + condition;
		sqlTables = this.replaceSessionVars(sqlTables, this.session, true);
		String oKey = sData.getOKey(), oType = sData.getOType();
		// An okey of "n" means "keep the default"; any other value must also pass
		// GenericTableDao.isOrderColumn to override the default key.
		if (okey != null && !okey.equals("n") && GenericTableDao.isOrderColumn(okey)) {
			oKey = okey;
		}
		if (otype != null && !otype.equals("n") && isOrderDirection(otype)) {
			oType = otype;
		}
		
		//对于带Distinct的sql,如果select到的字段，没有包含order中的字段。sql将报错
		if(sData.getSqlClos().indexOf(oKey)<0){
			// The test is a plain substring search on the column list, so a sort key such as "id"
			// also counts as present if a column like "userid" appears.
			sData.setDistinct("");
		}else{
			sData.setDistinct("distinct");
		}		
		sqlData = pf.getSql4SQL2K(sData.getSqlClos(), sqlTables, sData.getIKey(), oKey, oType, curPage, pageSize,nullToEmpty(sData.getDistinct()));

		// 根据 记录总数以及当前页数构造分页类的实例
		Paginate p = new Paginate(totalRow, pageSize, curPage);
		p.setAjaxRoll(perNum, excelExport, request);

		ResultSet rs = null;
		try {
			rs = db.SelectDB(sqlData);
			int i = 0;
			int fSize = sData.getSelectFieldList().size();
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = sData.getSelectFieldById(t);
					if (t == 0) {
						// The first selected field becomes a checkbox holding the raw key in the
						// row's own field. The same key, passed through formatValue, is stored as
						// "recordId" for other code to use.
						checkbox = "<input type=\"checkbox\" name=\"" + field + "\" value=" + rs.getString(field) + ">";
						bd.setField(i, field, checkbox);
						bd.setField(i, "recordId", formatValue(rs.getString(field)));
					} else {
						String fieldValue = formatValue(rs.getString(field));
						bd.setField(i, field, fieldValue);
					}
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}

		br.putValue("page", p.getRoll());// 翻页信息
		br.putValue("data", bd);// 列表数据
		return br;
	}

	/**
	 * Same paging query as getAjaxRecordList, but it has no count query, pager or checkbox column,
	 * and it returns only "data". The first field is stored solely as "recordId".
	 */
	public BaseResult getAjaxRecordListByMouse(SelectData sData, String condition, String okey, String otype) {
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		int pageSize = 15;
		if (sData.getPageSize() != 0)
			pageSize = sData.getPageSize();
		int curPage = 1;
		String sqlData = "";

		DBControl db = new DBControl(request);

		if (request.getParameter("page") != null && !"".equals(request.getParameter("page"))) {
			curPage = Integer.parseInt(request.getParameter("page"));
		} else {
			curPage = 1;
		}

		String sqlTables = sData.getSqlTables() + " " + condition;
		sqlTables = this.replaceSessionVars(sqlTables, this.session, true);
		
		//对于带Distinct的sql,如果select到的字段，没有包含order中的字段。sql将报错
		if(sData.getSqlClos().indexOf(sData.getOKey())<0){
			// The distinct choice is made against sData's default key even when okey overrides the
			// sort below.
			sData.setDistinct("");
		}else{
			sData.setDistinct("distinct");
		}		
		sqlData = pf.getSql4SQL2K(sData.getSqlClos(), sqlTables, sData.getIKey(), "n".equals(okey) || !GenericTableDao.isOrderColumn(okey) ? sData.getOKey() : okey, "n".equals(otype) || !isOrderDirection(otype) ? sData.getOType() : otype, curPage, pageSize,nullToEmpty(sData.getDistinct()));

		ResultSet rs = null;
		try {
			rs = db.SelectDB(sqlData);
			int i = 0;
			int fSize = sData.getSelectFieldList().size();
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = sData.getSelectFieldById(t);
					if (t == 0) {
						bd.setField(i, "recordId", formatValue(rs.getString(field)));
					} else {
						String fieldValue = formatValue(rs.getString(field));
						bd.setField(i, field, fieldValue);
					}
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}

		br.putValue("data", bd);// 列表数据
		return br;
	}

	/**
	 * Loads every matching row with "select distinct" and no paging, sorted like
	 * getAjaxRecordList. With excelClos null, both the columns and the field list come from sData
	 * and the list argument is ignored. Otherwise excelClos supplies the columns and list must
	 * hold their labels as Strings.
	 */
	public BaseResult getAllRecordList(SearchListData sData, String excelClos, ArrayList list, String condition, String okey, String otype) {
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		DBControl db = new DBControl(request);

		String sqlTables = sData.getSqlTables() + " " + condition;
		sqlTables = this.replaceSessionVars(sqlTables, this.session, true);
		String oKey = sData.getOKey(), oType = sData.getOType();
		if (okey != null && !okey.equals("n") && GenericTableDao.isOrderColumn(okey)) {
			oKey = okey;
		}
		if (otype != null && !otype.equals("n") && isOrderDirection(otype)) {
			oType = otype;
		}

		String sqlData = "select distinct " + (excelClos == null ? sData.getSqlClos() : excelClos) + " from " + sqlTables + " order by " + oKey + " " + oType;

		ResultSet rs = null;
		try {
			rs = db.SelectDB(sqlData);
			int i = 0;
			if (excelClos == null) {
				list = sData.getSelectFieldList();
			}
			int fSize = list.size();
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = (String) list.get(t);
					if (t == 0) {
						bd.setField(i, "recordId", formatValue(rs.getString(field)));
					} else {
						String fieldValue = formatValue(rs.getString(field));
						bd.setField(i, field, fieldValue);
					}
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}
		br.putValue("data", bd);// 列表数据
		return br;
	}

	/**
	 * Runs the stored query whose id is SqlNo and returns its rows as lists of strings. The first
	 * row holds only its first two columns, and every later row holds all columns. Success or
	 * failure is written through noteLog with the stored logInfo. When no stored row matches, an
	 * empty list is returned and success is logged.
	 */
	public ArrayList getAllRecordListMoreSheet(String SqlNo, UserSession info) {
		PubFunction pf = new PubFunction();
		ArrayList alist = new ArrayList();
		String logInfo = "";
		String sql = "select sql,logInfo from OptListSql where id='" + escapeSqlLiteral(SqlNo) + "'";
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(sql);
			if (rs.next()) {
				String doSql = rs.getString(1);
				logInfo = rs.getString(2);
				// 传值过来的参数，以 | 分割
				String keyWord = nullToEmpty(request.getParameter("$KEYWORD"));
				// A limit of -1 keeps trailing empty values, so "a|b|" yields three values and
				// fills $KEYWORD1 to $KEYWORD3. A missing parameter yields one empty value.
				String[] tvals = keyWord.split("\\|", -1);
				for (int t = 1; t <= tvals.length; t++) {
					String tval = tvals[t - 1];
					// '$KEYWORDn' takes the n-th value
					doSql = this.replaceKeyword(doSql, t, tval);
					// The pattern includes both quotes, so '$KEYWORD1' never matches inside
					// '$KEYWORD10'. In the SQL the value is escaped and re-quoted, while in
					// logInfo the quotes are dropped and the raw value is inserted. Keywords are
					// filled before session placeholders.
					logInfo = this.replaceKeywordValue(logInfo, t, tval);
				}
				doSql = this.replaceSessionVars(doSql, info, true);
				logInfo = this.replaceSessionVars(logInfo, info, false);

				int i = 0;
				rs = db.SelectDB(doSql);
				int columnCount = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					ArrayList list = new ArrayList();
					if (i == 0) {
						list.add(nullToEmpty(rs.getString(1)));
						list.add(nullToEmpty(rs.getString(2)));
					} else {
						for (int a = 1; a <= columnCount; a++) {
							list.add(nullToEmpty(rs.getString(a)));
						}
					}
					alist.add(list);
					i++;
				}
			}
			pf.noteLog(db, info.getRealName(), request, logInfo + "[" + SqlNo + "]", "成功", info.getUserId(), info.getCommunityShortName());
			return alist;
		}

		catch (Exception e) {
			e.printStackTrace();
			pf.noteLog(db, info.getRealName(), request, logInfo + "[" + SqlNo + "]", "失败", info.getUserId(), info.getCommunityShortName());
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			// The try's return has already taken the list, so clearing alist here only changes
			// what the last line returns: null after an exception.
			alist = null;
			db.close();
			db = null;
		}
		return alist;
	}

	/**
	 * Builds the grid for the 到期发放明细表 export for one battime and the branches named in branch. Row
	 * 0 holds the title and the branch list, and row 1 holds the headers: four fixed columns, one
	 * per labor type in fid order, then two trailing columns. Then, per branch, comes a total row
	 * followed by one row per staffer. As in getAllRecordListMoreSheet, an exception is logged and
	 * null is returned.
	 */
	public ArrayList getLaborAllRecordListMoreSheet(String condition, UserSession info, String branch) {
		PubFunction pf = new PubFunction();
		ArrayList alist = new ArrayList();

		String laborname_sql = "select laborname from DTlaborInfo order by fid"; // 人力资源类别
		String litleTitle_sql = "select distinct branch from DTAttermPersonalityList where battime='" + escapeSqlLiteral(condition) + "' and charindex(Branch,'" + escapeSqlLiteral(branch) + "')>0 order by branch"; // 所选机构

		String sql = "select Branch,StafferId,Name,laborName,extendNum,fid from DTAttermPersonalityList where battime='" + escapeSqlLiteral(condition) + "' and charindex(Branch,'" + escapeSqlLiteral(branch) + "')>0 order by branch,StafferId";// 结果记录；

		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {

			ArrayList<String> titles = new ArrayList<String>(); // 明细表标题
			titles.add("到期发放明细表");
			rs = db.SelectDB(litleTitle_sql);
			// Each branch is followed by "|", for example "单位:|A|B|".
			String branchList = "单位:|";
			while (rs.next()) {
				branchList += rs.getString(1) + "|";
			}
			titles.add(branchList);
			alist.add(titles);

			rs = db.SelectDB(laborname_sql);
			ArrayList<String> filedDisplayNames = new ArrayList<String>();// 标题列表
			filedDisplayNames.add("单位");
			filedDisplayNames.add("序号");
			filedDisplayNames.add("工号");
			filedDisplayNames.add("姓名");
			while (rs.next()) {
				filedDisplayNames.add(rs.getString(1));
			}
			filedDisplayNames.add("签名");
			filedDisplayNames.add("备注");
			alist.add(filedDisplayNames);

			String name = "";
			ArrayList<String> fs = null;
			ArrayList<String> fsSum = null;
			int sno = 0;
			String bname = "";
			rs = db.SelectDB(sql);
			sno = 1;// 开始序号为1
			// The rows arrive ordered by branch and StafferId, so a change in Branch starts a new
			// group with its total row.
			while (rs.next()) {
				String record[] = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6) };
				// The total row is added to alist before it is summed, so later additions through
				// the shared reference still show in the output, and its serial number resets to
				// 1.
				if (!bname.equals(record[0])) {
					sno = 1;
					fsSum = new ArrayList(filedDisplayNames.size());
					fsSum.add(0, record[0]);
					fsSum.add(1, " ");
					fsSum.add(2, "");
					fsSum.add(3, "合计");
					for (int c = 4; c < filedDisplayNames.size() - 2; c++) {
						fsSum.add(c, "0");
					}
					fsSum.add(filedDisplayNames.size() - 2, "　");
					fsSum.add(filedDisplayNames.size() - 1, "　");
					alist.add(fsSum);
					bname = record[0];
					// The value column is fid+3, so fid 1 lands on index 4, the first labor
					// column. This lines up with the headers only when fids run 1, 2, … in the
					// order laborname is listed, and a non-integer fid or extendNum throws into
					// the catch.
					int f_id = Integer.parseInt(record[5]) + 3;// 向量数组中对应的值下标
					fsSum.set(f_id, String.valueOf(Integer.parseInt(fsSum.get(f_id)) + Integer.parseInt(record[4])));
				} else {
					int f_id = Integer.parseInt(record[5]) + 3;// 向量数组中对应的值下标
					fsSum.set(f_id, String.valueOf(Integer.parseInt(fsSum.get(f_id)) + Integer.parseInt(record[4])));
				}
				// Consecutive records with the same Name share one staffer row, which gets one
				// value per labor column. Within a staffer row a later value replaces an earlier
				// one, while the total row adds them up.
				if (!name.equals(record[2])) {
					fs = new ArrayList(filedDisplayNames.size());
					fs.add(0, record[0]);
					fs.add(1, String.valueOf(sno));
					fs.add(2, record[1]);
					fs.add(3, record[2]);
					for (int c = 4; c < filedDisplayNames.size() - 2; c++) {
						fs.add(c, "");
					}
					fs.add(filedDisplayNames.size() - 2, "　");
					fs.add(filedDisplayNames.size() - 1, "　");
					alist.add(fs);
					sno++;
					name = record[2];
					int f_id = Integer.parseInt(record[5]) + 3;// 向量数组中对应的值下标
					fs.set(f_id, record[4]);// ArrayList从下标0开始
				} else {
					int f_id = Integer.parseInt(record[5]) + 3;// 向量数组中对应的值下标
					fs.set(f_id, record[4]);
				}
			}
			pf.noteLog(db, info.getRealName(), request, "[到期发放明细表]导出", "成功", info.getUserId(), info.getCommunityShortName());
			return alist;
		}

		catch (Exception e) {
			e.printStackTrace();
			pf.noteLog(db, info.getRealName(), request, "[到期发放明细表]导出", "失败", info.getUserId(), info.getCommunityShortName());
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}
			alist = null;
			db.close();
			db = null;
		}
		return alist;
	}

	/**
	 * Replaces '$KEYWORDt', quotes included, with value as an escaped, quoted SQL literal.
	 */
	private String replaceKeyword(String sql, int t, String value) {
		sql = replacePlaceholder(sql, "'$KEYWORD" + t + "'", "'" + escapeSqlLiteral(value) + "'");
		return sql;
	}

	/**
	 * Replaces the same quoted pattern with the bare value, for log text rather than SQL.
	 */
	private String replaceKeywordValue(String sql, int t, String value) {
		sql = replacePlaceholder(sql, "'$KEYWORD" + t + "'", value);
		return sql;
	}

}
