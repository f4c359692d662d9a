/*
 * Builds a SELECT from a ViewData's view SQL or Word SQL, fills its placeholders from request
 * parameters, the record id and the user session, runs it through DBControl and copies the view's
 * columns into a BaseResult. Each public method applies the same chain of text substitutions
 * before querying: list keywords, then table keywords, then the record id and session values,
 * whose order is swapped in the list methods. The single-record methods put only the first row
 * straight into the result. The list methods gather every row into a BaseData stored under the key
 * data. Values pass through formatValue for screen output or formatWordValue for Word output, and
 * every substitution goes through replaceString.
 */
package com.lanrator.stpm.workflow.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.workflow.data.ViewData;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class GetTableRecordInfoDao {

	/**
	 * Supplies the $KEYWORD, $TABLEKEYWORD and $specialKey parameters and is handed to every
	 * DBControl created here.
	 */
	private HttpServletRequest request = null;
	/**
	 * Passed unchanged to XMLTableKeyWordPar.getTableKeyWords when mapping the $TABLEKEYWORD
	 * parameter.
	 */
	private String rpath;

	public GetTableRecordInfoDao(HttpServletRequest request,String rpath) {
		this.request = request;
		this.rpath=rpath;
	}

	/**
	 * 查询单条记录的数据
	 * 
	 * @param vData
	 * @param br
	 * @param session
	 * @return
	 */
	public BaseResult getOneRecordInfo(ViewData vData, BaseResult br,
			UserSession session) {

		// 获取SQL语句
		String sql = vData.getViewSql();

		// 替换SQL语句中的关键字

		// +++++++++++++ 替换列表查询关键字的值 +++++++++++++++
		if (request.getParameter("$KEYWORD") != null) {
			
			String keyWord = request.getParameter("$KEYWORD");
			
			// StringTokenizer skips empty tokens, so both a|b and a||b fill only $KEYWORD1 and
			// $KEYWORD2, never $KEYWORD3.
			StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
			// q numbers tokens from 1 so that the first token replaces '$KEYWORD1'.
			int q = 0;
			while (tokenizer.hasMoreTokens()) {
				q++;
				String tval = tokenizer.nextToken();
				sql = this.replaceKeyword(sql, q, tval);
			}
		}

		// +++++++++++++ 替换表关键字的值 +++++++++++++++
		sql = replaceTableKeywords(sql);

		// +++++++++++++ 替换记录ID +++++++++++++++
		sql = replaceRecordId(sql, vData.getRecordId());

		// +++++++++++++ 替换SESSION中设置的值 +++++++++++++++
		sql = replaceSessionParams(sql, session);

		// 查询结果集
		ResultSet rs = null;

		// Field i of the view names both the result column that is read and the key it is stored
		// under in br.
		int fSize = vData.getViewFieldList().size();
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(sql);
			// Only the first row is read, and with no rows br comes back unchanged.
			if (rs.next()) {
				for (int i = 0; i < fSize; i++) {
					String field = vData.getViewFieldById(i);
					String fieldValue = this.formatValue(rs.getString(field));
					// The second formatValue call changes nothing, because the first one already
					// emptied or cut the value, leaving nothing for either rule to match.
					br.putValue(field, this.formatValue(fieldValue));
				}
			}
			// Closing and nulling rs here keeps the finally block from closing it a second time.
			rs.close();
			rs = null;
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller gets br with whatever fields were
			// put before the failure.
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

		return br;
	}

	/**
	 * 查询单条记录的数据（Word格式）
	 * 
	 * @param vData
	 * @param br
	 * @param session
	 * @return
	 */
	public BaseResult getOneRecordInfoWord(ViewData vData, BaseResult br,
			UserSession session) {

		// 获取SQL语句
		String sql = vData.getWordSql();

		// 替换SQL语句中的关键字

		// +++++++++++++ 替换列表查询关键字的值 +++++++++++++++
		if (request.getParameter("$KEYWORD") != null) {
			String keyWord = request.getParameter("$KEYWORD");
			StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
			int q = 0;
			while (tokenizer.hasMoreTokens()) {
				q++;
				String tval = tokenizer.nextToken();
				sql = this.replaceKeyword(sql, q, tval);
			}
		}

		// +++++++++++++ 替换表关键字的值 +++++++++++++++
		sql = replaceTableKeywords(sql);
		
		// +++++++++++++ 替换记录ID +++++++++++++++
		sql = replaceRecordId(sql, vData.getRecordId());

		// +++++++++++++ 替换SESSION中设置的值 +++++++++++++++
		sql = replaceSessionParams(sql, session);
		
		// None of the substitutions above touch the text {recordId}. If the Word SQL still holds
		// it past its first character, the query is skipped and br is returned unchanged.
		if (sql.indexOf("{recordId}") > 0) {
			return br;
		}

		// 查询结果集
		ResultSet rs = null;

		int fSize = vData.getViewFieldList().size();
		DBControl db = new DBControl(request);
		try {
			rs = db.SelectDB(sql);
			if (rs.next()) {
				for (int i = 0; i < fSize; i++) {
					String field = vData.getViewFieldById(i);
					String fieldValue = rs
							.getString(field);
					// Unlike the view path, formatWordValue turns <br> into newlines and strips
					// date sentinels instead of blanking the value.
					br.putValue(field, this.formatWordValue(fieldValue));
				}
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
				} catch (Exception ex) {
				}
			}
			db.close();
			db = null;
		}

		return br;
	}

	/**
	 * 得到符合条件的数据列表
	 * 
	 * @param vData
	 * @param session
	 * @param br
	 * @return
	 */
	public BaseResult getRecordListWord(ViewData vData, UserSession session,
			BaseResult br) {

		BaseData bd = new BaseData();
		// 获取SQL语句
		String sqlData = vData.getWordSql();

		// 替换SQL语句中的关键字

		// +++++++++++++ 替换列表查询关键字的值 +++++++++++++++
		if (request.getParameter("$KEYWORD") != null) {
			String keyWord = request.getParameter("$KEYWORD");
			StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
			int q = 0;
			while (tokenizer.hasMoreTokens()) {
				q++;
				String tval = tokenizer.nextToken();
				sqlData = this.replaceKeyword(sqlData, q, tval);
			}
		}

		// +++++++++++++ 替换表关键字的值 +++++++++++++++
		sqlData = replaceTableKeywords(sqlData);

		// +++++++++++++ 替换SESSION中设置的值 +++++++++++++++
		sqlData = replaceSessionParams(sqlData, session);

		// +++++++++++++ 替换记录ID +++++++++++++++
		sqlData = replaceRecordId(sqlData, vData.getRecordId());
		
		// Here session values are substituted before the record id, unlike getOneRecordInfoWord.
		// The same {recordId} guard then returns br without any data entry.
		if (sqlData.indexOf("{recordId}") > 0) {
			return br;
		}
		// Prints the final SQL to standard output on every call that gets past the guard.
		System.out.println("GetTableRecordInfoDao getRecordListWord sqlData = " + sqlData);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {

			rs = db.SelectDB(sqlData);

			// 读出当前记录的数据
			int i = 0;
			int fSize  = vData.getViewFieldList().size();			 
			while (rs.next()) {
				// addRow must come before setField so that row i exists; i counts the rows added
				// so far.
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = vData.getViewFieldById(t);
					String fieldValue = rs
							.getString(field);
					bd.setField(i, field, this.formatWordValue(fieldValue));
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

		// data is set even after a failure, holding the rows read before it, possibly none.
		br.putValue("data", bd);

		return br;
	}

	/**
	 * 得到符合条件的数据列表
	 * 
	 * @param vData
	 * @param session
	 * @param br
	 * @return
	 */
	public BaseResult getRecordList(ViewData vData, UserSession session,
			BaseResult br) {

		BaseData bd = new BaseData();
		// 获取SQL语句
		String sqlData = vData.getViewSql();

		// 替换SQL语句中的关键字

		// +++++++++++++ 替换列表查询关键字的值 +++++++++++++++
		if (request.getParameter("$KEYWORD") != null) {
			String keyWord = request.getParameter("$KEYWORD");
			StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
			int q = 0;
			while (tokenizer.hasMoreTokens()) {
				q++;
				String tval = tokenizer.nextToken();
				sqlData = this.replaceKeyword(sqlData, q, tval);
			}
		}

		// +++++++++++++ 替换表关键字的值 +++++++++++++++
		sqlData = replaceTableKeywords(sqlData);

		// +++++++++++++ 替换SESSION中设置的值 +++++++++++++++
		sqlData = replaceSessionParams(sqlData, session);

		// +++++++++++++ 替换记录ID +++++++++++++++
		sqlData = replaceRecordId(sqlData, vData.getRecordId());
		
		// 查询结果集
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {

			rs = db.SelectDB(sqlData);

			// 读出当前记录的数据
			int i = 0;
			int fSize  = vData.getViewFieldList().size();			 
			while (rs.next()) {
				bd.addRow();
				for (int t = 0; t < fSize; t++) {
					String field = vData.getViewFieldById(t);
					if (t == 0) {
						// The first view field is also stored raw, before formatValue, under the
						// key id, so a row keeps its key even when formatting would blank it.
						bd.setField(i, "id", rs.getString(field));
						bd.setField(i, field, this.formatValue(rs
								.getString(field)));
					} else {
						String fieldValue = this.formatValue(rs
								.getString(field));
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

		br.putValue("data", bd);

		return br;
	}

	/**
	 * 替换关键字
	 * 
	 * @param sql
	 * @param t
	 * @param tval
	 * @return
	 */
	private String replaceKeyword(String sql, int t, String tval) {
		// 单引号转义，防止SQL注入
		sql = replaceString(sql, "'$KEYWORD" + t + "'", "'" + tval.replace("'", "''") + "'");
		// With t=2 and tval it's, the text '$KEYWORD2' becomes 'it''s'. The surrounding quotes in
		// the pattern keep '$KEYWORD1' from matching inside '$KEYWORD10'.
		return sql;
	}

	/**
	 * 替换关键字
	 * 
	 * @param sql
	 * @param t
	 * @param tval
	 * @return
	 */
	private String replaceTableKeyword(String sql, int t, String tval) {
		// Uses the same quoted-placeholder form as replaceKeyword, but tval is inserted as given,
		// without doubling single quotes.
		sql = replaceString(sql, "'$TABLEKEYWORD" + t + "'", "'" + tval + "'");
		return sql;
	}

	/**
	 * 替换表关键字
	 * 
	 * @param sqlData
	 * @return
	 */
	private String replaceTableKeywords(String sqlData) {

		if (request.getParameter("$TABLEKEYWORD") != null) {
			String tableWd = request.getParameter("$TABLEKEYWORD");
			// The raw parameter is mapped through the keyword definitions under rpath, and a null
			// result leaves the SQL untouched.
			tableWd = XMLTableKeyWordPar.getTableKeyWords(rpath, tableWd);
			if (tableWd != null) {
				StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");
				int q = 0;
				while (tokenizer.hasMoreTokens()) {
					q++;
					String tval = tokenizer.nextToken();
					sqlData = this.replaceTableKeyword(sqlData, q, tval);
				}
			}
		}
		return sqlData;
	}

	/**
	 * 替换Session中的值
	 * 
	 * @param sql
	 * @param session
	 * @return
	 */
	private String replaceSessionParams(String sql, UserSession session) {
		// A null name makes the inner replaceString return null. The outer call then leaves the
		// placeholder in place, since its dest is null.
		sql = replaceString(sql, "$SHORTNAME", replaceString(session.getCommunityShortName(), "'", "''"));
		sql = replaceString(sql, "$COMMUNITYID", String.valueOf(session
				.getCommunityId()));
		sql = replaceString(sql, "$COMMUNITYNAME", replaceString(session.getCommunityName(), "'", "''"));
		sql = replaceString(sql, "$COMMUNITYTYPE", String.valueOf(session.getCommunityType()));
		// $WORKGROUPID must be replaced before $WORKGROUP. The shorter pattern is a prefix of the
		// longer one and would otherwise consume its start, leaving ID behind.
		sql = replaceString(sql, "$WORKGROUPID", String
				.valueOf(session.getBranchId()));
		sql = replaceString(sql, "$WORKGROUP", replaceString(session.getBranchName(), "'", "''"));
		sql = replaceString(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replaceString(sql, "$USERNAME", String.valueOf(session.getLoginName()).replace("'", "''"));
		sql = replaceString(sql, "$REALNAME", String.valueOf(session.getRealName()).replace("'", "''"));
		sql = replaceString(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replaceString(sql, "$ROLENAME", replaceString(session.getRoleName(), "'", "''"));

		sql = replaceString(sql, "$COMMUNITYTRADETYPE", replaceString(session.getTradeType(), "'", "''"));
		
		// $SPKEY stays in the SQL when the $specialKey parameter is absent.
		if (request.getParameter("$specialKey") != null) {
			sql = replaceString(sql, "$SPKEY",request.getParameter("$specialKey").replace("'", "''"));
		}
		return sql;
	}

	private String replaceRecordId(String sql, String rId) {		
		// rId is inserted as given, and a null rId leaves $RECORDID in place.
		sql = replaceString(sql, "$RECORDID", rId);
		return sql;
	}


	/**
	 * 替换字符串
	 * 
	 * @param str
	 *            原字符串
	 * @param src
	 *            源字符串(替换字符串)
	 * @param dest
	 *            目标字符串（替换成的字符串）
	 * @return 替换后的字符串
	 */
	private String replaceString(String str, String src, String dest) {
		// 效验参数
		if (str == null || str.length() == 0)
			return str;
		// A null dest, an empty src, or a src longer than str all return str unchanged.
		if (src == null || src.length() == 0 || dest == null
				|| str.length() < src.length())
			return str;

		StringBuffer sb = new StringBuffer();
		int strL = str.length();
		int srcL = src.length();
		int destL = dest.length();
		// compareL is the count of start positions where src still fits; for a 5-character str and
		// a 2-character src it is 4.
		int compareL = strL - srcL + 1;

		// 开始循环比较
		boolean equals = false;
		int position = 0;
		// Matches are found left to right without overlap, and dest is never rescanned: replacing
		// $X with 1 in a$X b gives a1 b.
		for (int i = 0; i < compareL; i++) {
			equals = false;
			if (str.charAt(i) == src.charAt(0)) {
				position = i + 1;
				if (srcL == 1) // 只有一个字符的情况
					equals = true;
				for (int j = 1; j < srcL; j++) {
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
					// Skips the rest of the match; the loop's own i++ then moves just past it.
					i = i + (srcL - 1);
				} else {
					sb.append(str.charAt(i));
				}
			} else {
				sb.append(str.charAt(i));
			}
		}
		// The tail is copied from compareL, or from position when the last check matched, because
		// position then already points past that match.
		if (equals == false) {
			for (int i = compareL; i < strL; i++)
				sb.append(str.charAt(i));
		} else {
			for (int i = position; i < strL; i++)
				sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 将表字段的值按照各种形式进行不同格式化
	 * 
	 */
	private String formatValue(String value) {
		if (value == null || value.equals("null"))
			return "";
		else {
			// Any value containing 1900-01-01 is emptied whole, whereas formatWordValue removes
			// only that text.
			if (value.indexOf("1900-01-01") >= 0) {
				value = "";
			}
			// A value with the midnight time suffix keeps only the text before its first space.
			// The test is > 0, so a value that starts with the suffix is kept.
			if (value.indexOf(" 00:00:00.0") > 0) {
				value = value.substring(0, value.indexOf(" "));
			} 
				
			return value;
		}
	}

	private String formatWordValue(String value) {
		if (value == null || value.equals("null"))
			return "";
		else {
			value = this.replaceString(value,"<br>","\n");
			if (value.indexOf("1900-01-01") >= 0) {
				value = this.replaceString(value,"1900-01-01","");
			}
			
			// Here every occurrence of the suffix is removed wherever it sits, including at index
			// 0.
			if (value.indexOf(" 00:00:00.0") >= 0) {
				value = this.replaceString(value,
						" 00:00:00.0","");
					}
			
			return value;
		}
	}

	/**
	 * Gives the same empty result as formatValue for null or the text null; otherwise it only
	 * trims surrounding whitespace.
	 */
	private String trimValue(String value) {
		if (value == null || value.equals("null"))
			return "";
		return value.trim();
	}

}
