/*
 * Executes SQL for ajax calls and returns the outcome as a boolean, text, a BaseResult or a JSON
 * array. Statements come from the caller, from an AutoInfoData template, or from the OptListSql
 * and sysJson tables, which are looked up by id with a prepared query. Templates are filled in a
 * fixed order: first the quoted '$KEYWORDn' placeholders from the pipe-separated $KEYWORD request
 * parameter, then session tokens, then $USERIP on some paths. getCheckoutInfoAddLog, doDealForAjax
 * and doProcForAjax record their outcome through PubFunction.noteLog on the still-open DBControl.
 * Each method opens its own DBControl and closes it in finally.
 */
package com.lanrator.stpm.ajaxSave.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.ajaxSave.Data.AutoInfoData;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CheckoutDao {
	private HttpServletRequest request = null;
	Logger logger = Logger.getLogger(CheckoutDao.class); 
	public CheckoutDao(HttpServletRequest req) {
		request = req;
	}

	/**
	 * True only when ExecuteDB reports success. An exception is printed and also yields false.
	 */
	public boolean getCheckoutInfo(String sql) {
		DBControl db = new DBControl(request);
		try { 
			if (db.ExecuteDB(sql)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
			db  = null;
		}
	}
	
	/**
	 * The outcome, including a thrown exception, is logged with the success or failure marker
	 * through the same db before finally closes it.
	 */
	public boolean getCheckoutInfoAddLog(String sql,String log,UserSession uSession) {
		DBControl db = new DBControl(request);
		PubFunction pf = new PubFunction();
		
		try { 
			if (db.ExecuteDB(sql)) {
				pf.noteLog(db, uSession.getRealName(), request, log , "成功", uSession.getUserId(), uSession.getCommunityShortName());
				return true;
			} else {
				pf.noteLog(db, uSession.getRealName(), request, log , "失败", uSession.getUserId(), uSession.getCommunityShortName());
				return false;
			}
		} catch (Exception e) {
			
			pf.noteLog(db, uSession.getRealName(), request, log , "失败", uSession.getUserId(), uSession.getCommunityShortName());
			e.printStackTrace();
			return false;
		} finally {
			db.close();
			db  = null;
		}
	}
	
	
	public BaseResult getOneRecordInfo(AutoInfoData gData,String keyWord, UserSession session) {
		BaseResult br = new BaseResult();
		String sql = gData.getGetInfoSql();
		// The -1 limit keeps trailing empty fields. For example, "a||" gives three values, so
		// '$KEYWORD2' and '$KEYWORD3' both become ''.
		String[] tvals = keyWord.split("\\|", -1);
		for (int t = 1; t <= tvals.length; t++) {
			sql = replaceKeyword(sql, t, tvals[t - 1]);
		}
		// Session text is quote-doubled here because the template places those tokens inside SQL
		// literals.
		sql = replaceSessionVars(sql, session, true);
		System.out.println("ajaxAutoGetInfo sql = " + sql);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		int i;
		String fieldValue;
		int fSize = gData.getSelectFieldList().size();
		try { // Execute the query
			rs = db.SelectDB(sql);
			// Only the first row is read. Each configured field is fetched by column name, so
			// every name in the select list must be a column of the query.
			if (rs.next()) {
				for (i = 0; i < fSize; i++) {
					String field = (String) gData.getSelectFieldList().get(i);
					fieldValue = rs.getString(field);
					br.putValue(field, formatValue(fieldValue));
				}
			} else {
				br.setMessage("no record !");
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
			return br;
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
		return br;
	}
	
  /**
   * Looks up a statement, a success message and a log text by id, then fills and executes the
   * statement. It returns the trimmed message on success, or the failure text when the id is
   * unknown, execution fails or anything throws.
   */
  public String doDealForAjax(String SqlNo,UserSession info) {
	  PubFunction pf = new PubFunction();
	  String sql = "select sql,noteInfo,logInfo from OptListSql where id=?";

	  ResultSet rs = null;
	  String logInfo="";
	  DBControl db = new DBControl(request);
	  try {
		  db.prepareDB(sql);
		  db.setString(1, SqlNo);
		  rs = db.preparedQuery();
		  if (rs.next()) {
			  String doSql = rs.getString(1);
			  String noteInfo = rs.getString(2);
			  logInfo = rs.getString(3);		  
			  String keyWord = trimValue(request.getParameter("$KEYWORD"));
			  // When parSendPost is present, the raw parameter is re-decoded from ISO8859-1 bytes
			  // as UTF-8 and replaces the trimmed value; this re-decoded value is not trimmed.
			  if (request.getParameter("parSendPost") != null) {
		    		keyWord = new String(request.getParameter("$KEYWORD").getBytes("ISO8859-1"), "UTF-8");
		      }	
		    System.out.println("doDealForAjax $KEYWORD="+keyWord); 		 
		      if (!"".equals(keyWord)) {
					// The statement gets the quote-doubled value inside its quotes, while the log
					// and message texts get the bare value. With keyword "O'Brien", '$KEYWORD1'
					// becomes 'O''Brien' in the SQL and O'Brien in the log.
					String[] tvals = keyWord.split("\\|", -1);
					for (int t = 1; t <= tvals.length; t++) {
						String tval = tvals[t - 1];
						doSql = replaceKeyword(doSql, t, tval);
						logInfo = replaceKeywordRaw(logInfo, t, tval);
						noteInfo = replaceKeywordRaw(noteInfo, t, tval);
					}
			  }else{
				  // An empty keyword still clears '$KEYWORD1': it becomes the empty literal '' in
				  // the SQL and is removed from the texts. Higher-numbered placeholders stay as
				  // written.
				  doSql = replaceKeyword(doSql, 1, "");
				  logInfo = replaceKeywordRaw(logInfo, 1, "");
				  noteInfo = replaceKeywordRaw(noteInfo, 1, "");
			  }
			  doSql = replaceSessionVars(doSql, info, true);
		    // $USERIP is substituted only when it is found after position 0, and the client
		    // address has its quotes doubled.
		    if (doSql.indexOf("$USERIP") > 0) {
		    	doSql = replaceText(doSql, "$USERIP", pf.getIpAddr(request).replace("'", "''"));
			 } 
		    // Log text is not SQL, so session values go in without quote doubling.
		    logInfo = replaceSessionVars(logInfo, info, false);
		    if (db.ExecuteDB(doSql)) {
		    	// The id is appended in brackets so that each log entry names the statement that
		    	// ran.
		    	pf.noteLog(db, info.getRealName(), request, logInfo + "["+SqlNo+"]", "成功", info.getUserId(), info.getCommunityShortName());
		    	return trimValue(noteInfo);
		    } else {
		    	pf.noteLog(db, info.getRealName(), request, logInfo + "["+SqlNo+"]", "失败", info.getUserId(), info.getCommunityShortName());
		    	return "操作失败！";
		    }
		  } else {
			  return "操作失败！";
		  }
	  } catch (Exception e) {
		pf.noteLog(db, info.getRealName(), request, logInfo + "["+SqlNo+"]", "失败", info.getUserId(), info.getCommunityShortName());
		e.printStackTrace();
	    return "操作失败！";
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
		db  = null;
	  }
  }
  
  /**
   * Works like doDealForAjax but runs the filled statement as a query and returns the first column
   * of every row joined with no separator, or "" when no rows come back. cdno is the token that
   * condition replaces, which happens only for a non-empty condition, and the condition has its
   * quotes doubled.
   */
  public String doProcForAjax(String SqlNo,UserSession info,String cdno,String condition) {
	  PubFunction pf = new PubFunction();
	  String sql = "select sql,logInfo from OptListSql where id=?";

	  ResultSet rs = null;
	  String logInfo="";
	  DBControl db = new DBControl(request);
	  StringBuffer str = new StringBuffer();
	  try {
		  db.prepareDB(sql);
		  db.setString(1, SqlNo);
		  rs = db.preparedQuery();
		  if (rs.next()) {
			  String doSql = rs.getString(1);
			  logInfo = rs.getString(2);		  
			  String keyWord = trimValue(request.getParameter("$KEYWORD"));
			  if (request.getParameter("parSendPost") != null) {
		    		keyWord = new String(request.getParameter("$KEYWORD").getBytes("ISO8859-1"), "UTF-8");
		      }			 
		      if (!"".equals(keyWord)) {
					String[] tvals = keyWord.split("\\|", -1);
					for (int t = 1; t <= tvals.length; t++) {
						String tval = tvals[t - 1];
						doSql = replaceKeyword(doSql, t, tval);
						logInfo = replaceKeywordRaw(logInfo, t, tval);
					}
			  }else{
				  doSql = replaceKeyword(doSql, 1, "");
				  logInfo = replaceKeywordRaw(logInfo, 1, "");
			  }
			  
			  if(condition!=null&&condition.length()!=0){
				  doSql = replaceText(doSql,cdno,condition.replaceAll("'","''"));
			  }
			  
			  String selectSql = replaceSessionVars(doSql, info, true);
		    if (selectSql.indexOf("$USERIP") > 0) {
		    	selectSql = replaceText(selectSql, "$USERIP", pf.getIpAddr(request).replace("'", "''"));
			 } 
		   
		    logInfo = replaceSessionVars(logInfo, info, false);
		    rs = db.SelectDB(selectSql);
		    while (rs != null && rs.next()) {
		    	str.append(rs.getString(1));
		    }
		    // Success is logged only after all rows are read; an error while reading is logged as
		    // a failure in the catch block instead.
		    pf.noteLog(db, info.getRealName(), request, logInfo + "["+SqlNo+"]", "成功", info.getUserId(), info.getCommunityShortName());
		    return str.toString();
		  } else {
			  return "操作失败！";
		  }
	  } catch (Exception e) {
		pf.noteLog(db, info.getRealName(), request, logInfo + "["+SqlNo+"]", "失败", info.getUserId(), info.getCommunityShortName());
		e.printStackTrace();
	    return "操作失败！";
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
		db  = null;
		str = null;
	  }
  }
  
  
	/**
	 * "<br>" becomes a newline before '<' is escaped, and '&' is escaped before the other entities
	 * are produced. Reversing either order would yield &lt;br&gt; or a double-escaped &amp;lt;.
	 */
	private String formatValue(String value) {
		if (value == null || value.equals("null")) {
			value = "";
		} else {
			value = replaceText(value, "<br>", "\n");
			value = replaceText(value, "&", "&amp;");
			value = replaceText(value, "\"", "&quot;");
			value = replaceText(value, "<", "&lt;");
			value = replaceText(value, ">", "&gt;");
			value = replaceText(value, "msup3", "m³");
			// Any value containing the literal checked here is blanked. A timestamp whose time
			// part is exactly midnight keeps only the text before its first space.
			if(value.indexOf("1900-01-01")>=0){
				value="";
			}
			if(value.indexOf(" 00:00:00.0")>0){
				value=value.substring(0, value.indexOf(" "));				
			}
		}
		return value;
	}
  
	 /**
	  * Builds a JSON array with one object per row, keyed by the comma-separated names in the
	  * fields column, with every value written as a string. It returns "" when the id is unknown,
	  * either column is null or anything throws, and "[]" when the query finds no rows.
	  */
	 public String getJsonDataForAjax(String jsonId,UserSession info) {
	  
	  String sql = "select fields,excuteSql from sysJson where id=?";

	  ResultSet rs = null;
	  DBControl db = new DBControl(request);
	  try{
	  db.prepareDB(sql);
	  db.setString(1,jsonId);
	  rs=db.preparedQuery();
	  
	  if (rs.next()) {
		  String fields = rs.getString(1);
		  String doSql = rs.getString(2);
		  
		  if (fields == null || doSql == null) {
			return "";
		  }
		  // Names are split on commas without trimming, so a space after a comma becomes part of
		  // both the key and the column that is looked up.
		  String[] fieldsArray = fields.split(",");
		  
		  String keyWord = trimValue(request.getParameter("$KEYWORD"));
		  if (request.getParameter("parSendPost") != null) {
	    		keyWord = new String(request.getParameter("$KEYWORD").getBytes("ISO8859-1"), "UTF-8");
	      }
		  if (!"".equals(keyWord)) {
				String[] tvals = keyWord.split("\\|", -1);
				for (int t = 1; t <= tvals.length; t++) {
					String tval = tvals[t - 1];
					doSql = replaceKeyword(doSql, t, tval);
				}
		  }else{
			  doSql = replaceKeyword(doSql, 1, "");
		  }
		    doSql = replaceSessionVars(doSql, info, true);
		    rs = db.SelectDB(doSql);
		    StringBuffer str = new StringBuffer();
		    int q=0;
		    str.append("[");
		    while (rs!=null && rs.next()) {
		    	if(q==0){
		    		str.append("{");
		    	}else{
		    		str.append(",{");	
		    	}
		    	for (int i=0;i<fieldsArray.length; i++) {
		    		if(i==0){
		    			// A SQL NULL passes through escapeQuotes unchanged and is concatenated as
		    			// the text null, which gives "col":"null".
		    			str.append("\""+fieldsArray[i]+"\":\""+escapeQuotes(rs.getString(fieldsArray[i]))+"\"");
		    		}else{
		    			str.append(",\""+fieldsArray[i]+"\":\""+escapeQuotes(rs.getString(fieldsArray[i]))+"\"");
		    		}
		    	 }
	    		str.append("}");
		    	q++;
		    }
		    str.append("]");
		    return str.toString();
		} else {
			return "";
		}
	  } catch (Exception e) {
			e.printStackTrace();
	    return "";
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
		db  = null;
	  }
  }
  
	
	// quoted: the text values go into quoted SQL literals, so their single quotes are doubled
	private String replaceSessionVars(String sql, UserSession session, boolean quoted) {
		sql = replaceText(sql, "$SHORTNAME", literal(session.getCommunityShortName(), quoted));
		sql = replaceText(sql, "$COMMUNITYID", String.valueOf(session
				.getCommunityId()));
		sql = replaceText(sql, "$COMMUNITYNAME", literal(session.getCommunityName(), quoted));
		sql = replaceText(sql, "$COMMUNITYTYPE", String.valueOf(session
				.getCommunityType()));
		// $WORKGROUPID must come before $WORKGROUP because the latter is a prefix of the former.
		// String.valueOf turns a null login or real name into the text "null".
		sql = replaceText(sql, "$WORKGROUPID", String
				.valueOf(session.getBranchId()));
		sql = replaceText(sql, "$WORKGROUP", literal(session.getBranchName(), quoted));
		sql = replaceText(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replaceText(sql, "$USERNAME", literal(String.valueOf(session
				.getLoginName()), quoted));
		sql = replaceText(sql, "$REALNAME", literal(String.valueOf(session
				.getRealName()), quoted));
		sql = replaceText(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replaceText(sql, "$ROLENAME", literal(session.getRoleName(), quoted));
		sql = replaceText(sql, "$COMMUNITYTRADETYPE", literal(session.getTradeType(), quoted));
		

		return sql;
	}

	/**
	 * When quoted is false or the value is null, the value is returned as is; a null then leaves
	 * its token in place.
	 */
	private String literal(String value, boolean quoted) {
		return quoted && value != null ? value.replace("'", "''") : value;
	}

	/**
	 * The search includes the surrounding quotes, so only '$KEYWORDn' written inside single quotes
	 * is replaced. The replacement keeps those quotes and doubles any quotes in the value.
	 */
	private String replaceKeyword(String sql, int index, String value) {
		sql = replaceText(sql, "'$KEYWORD" + index + "'", "'" + value.replace("'", "''") + "'");
		return sql;
	}

	/**
	 * Drops the quotes along with the placeholder and inserts the value untouched, for use in log
	 * and message text.
	 */
	private String replaceKeywordRaw(String sql, int index, String value) {
		sql = replaceText(sql, "'$KEYWORD" + index + "'", value);
		return sql;
	}

	/**
	 * For example, "x'$KEYWORD1'y" with search "'$KEYWORD1'" and replacement "'a'": i=1 matches
	 * eleven characters, "'a'" is appended, i jumps to the end of the match, and the tail adds
	 * 'y'.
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

		// The loop visits start indexes only up to strL-srcL, so the last characters are copied
		// here: from compareL when the final step was not a match, or from just past the match
		// when it was.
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
	



	/**
	 * Treats null and the literal text "null" as empty, so callers can compare against "" without
	 * a null check.
	 */
	private String trimValue(String value) {
		if (value == null || value.equals("null")) {
			value = "";
		} else {
			value = value.trim();
		}
		return value;
	}
	
	/**
	 * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
	 * not doubled again. For example, a"b becomes a\"b and a line break becomes \n.
	 */
	private String escapeQuotes(String text) {
		text = replaceText(text, "\\", "\\\\");
		text = replaceText(text, "\"", "\\\"");
		text = replaceText(text, "\n", "\\n");
		text = replaceText(text, "\r", "\\r");
		return text;
	}
}
