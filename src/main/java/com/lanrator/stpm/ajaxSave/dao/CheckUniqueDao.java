/*
 * Runs SQL checks for a request: one method reports whether a statement's row count is non-zero,
 * and another returns the first column of the first row after filling session tokens such as
 * $USERID into the SQL text. Each call opens its own DBControl from the stored request and closes
 * it in finally, so an instance holds no connection between calls.
 */
package com.lanrator.stpm.ajaxSave.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CheckUniqueDao {
	private HttpServletRequest request = null;
	Logger logger = Logger.getLogger(CheckUniqueDao.class); 
	public CheckUniqueDao(HttpServletRequest req) {
		request = req;
	}

	/**
	 * Returns false both when countRow reports zero rows and when it throws, so a caller cannot
	 * tell an empty result from a failed query.
	 */
	public boolean isHaveRecords(String sql) {
		DBControl db = new DBControl(request);
		try { 
			int count = db.countRow(sql);
			if(count==0){
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			db.close();
			db = null;
		}
	}
	
	
	// 读取单个结果集，通过传入的sql语句，获得字符串结果串
	
		public String TXT_Value(String sql,UserSession uSession) {
			// Yields the first column of the first row. It stays "" when there is no row or the
			// query fails, and it is null when that column holds SQL NULL.
			sql = replaceSessionVars(sql, uSession);
			ResultSet rs = null;
			DBControl db = new DBControl(request);
			String buff = "";
			try {
				rs = db.SelectDB(sql);
				if (rs.next()) {
					buff = rs.getString(1);
				}
			}catch (Exception e) {
				
				e.printStackTrace();
				return buff;
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (Exception ex) {
					}
				}
				db.close();
				db  = null;
			}
			return buff;
		}



	/**
	 * $WORKGROUPID is replaced before $WORKGROUP because the shorter token is a prefix of the
	 * longer one; reversing them would leave "ID" after the branch name. A null text value leaves
	 * its token in place, since replaceText returns its input unchanged for a null replacement.
	 */
	private String replaceSessionVars(String sql, UserSession session) {
		sql = replaceText(sql, "$SHORTNAME", escapeSql(session.getCommunityShortName()));
		sql = replaceText(sql, "$COMMUNITYID", String.valueOf(session
				.getCommunityId()));
		sql = replaceText(sql, "$COMMUNITYNAME", escapeSql(session.getCommunityName()));
		sql = replaceText(sql, "$COMMUNITYTYPE", String.valueOf(session
				.getCommunityType()));
		sql = replaceText(sql, "$WORKGROUPID", String
				.valueOf(session.getBranchId()));
		sql = replaceText(sql, "$WORKGROUP", escapeSql(session.getBranchName()));
		sql = replaceText(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replaceText(sql, "$USERNAME", escapeSql(String.valueOf(session
				.getLoginName())));
		sql = replaceText(sql, "$REALNAME", escapeSql(String.valueOf(session
				.getRealName())));
		sql = replaceText(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replaceText(sql, "$ROLENAME", escapeSql(session.getRoleName()));
		sql = replaceText(sql, "$COMMUNITYTRADETYPE", escapeSql(session.getTradeType()));

		return sql;
	}

	// the text values go into quoted SQL literals, so their single quotes are doubled
	private String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Replaces non-overlapping matches from left to right. For example, with text "a$Kb", search
	 * "$K" and replacement "R": i=0 copies 'a'; i=1 matches, so "R" is appended and i jumps past
	 * the match; the tail copy from position 3 then adds 'b', giving "aRb".
	 */
	private String replaceText(String text, String search, String replacement) {
		if (text == null || text.length() == 0 || search == null
				|| search.length() == 0 || replacement == null
				|| text.length() < search.length()) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int strL = text.length();
		int srcL = search.length();
		int socL = replacement.length();
		int compareL = strL - srcL + 1;
		boolean equal = false;
		int position = 0;
		for (int i = 0; i < compareL; i++) {
			equal = false;
			if (text.charAt(i) == search.charAt(0)) {
				position = i + 1;
				if (srcL == 1)
					equal = true;
				for (int j = 1; j < srcL; position++, j++) {
					if (text.charAt(position) == search.charAt(j)) {
						equal = true;
					} else {
						equal = false;
						break;
					}
				}

				if (equal) {
					sb.append(replacement);
					i += srcL - 1;
				} else {
					sb.append(text.charAt(i));
				}
			} else {
				sb.append(text.charAt(i));
			}
		}

		if (!equal) {
			for (int i = compareL; i < strL; i++) {
				sb.append(text.charAt(i));
			}
		} else {
			for (int i = position; i < strL; i++) {
				sb.append(text.charAt(i));
			}

		}
		return sb.toString();
	}
}
