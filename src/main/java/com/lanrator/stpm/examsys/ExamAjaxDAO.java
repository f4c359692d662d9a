/*
 * Serves an exam system's AJAX requests by running SQL Server queries and updates for item banks
 * and exam papers. Each public method opens its own DBControl bound to the stored request, runs
 * SQL built by string concatenation, and closes the result set and connection in finally. Write
 * methods record success or failure through PubFunction.noteLog using the stored session user.
 * Private helpers double single quotes, strip line breaks and do literal substring replacement on
 * values placed into SQL or generated JavaScript.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class ExamAjaxDAO {

	/**
	 * Both fields stay null with the no-argument constructor, but getUpdateInfo, insertExamPaper
	 * and insertDTExampaperWord dereference user, so those need the two-argument constructor.
	 */
	HttpServletRequest request = null;
	UserSession user = null;

	public ExamAjaxDAO() {
	}
	
	public ExamAjaxDAO(HttpServletRequest request, UserSession user) {
		this.request = request;
		this.user=user;
	}

	public static void main(String[] args) {

	}

	/**
	 * Returns true only when ExecuteDB reports success; a false result or an exception yields
	 * false, and each outcome is written to the operation log.
	 */
	public boolean getUpdateInfo(String sql) {
		boolean updated=false;
		PubFunction pf = new PubFunction();
		DBControl db = new DBControl(request);
		try {
			if(db.ExecuteDB(sql)){
				updated=true;
				pf.noteLog(db, user.getRealName(), request, "修改试卷:", "成功", user.getUserId(),user.getCommunityShortName());
			}else{
				pf.noteLog(db, user.getRealName(), request, "修改试卷:", "失败", user.getUserId(),user.getCommunityShortName());
			}
		} catch (Exception e) {
			pf.noteLog(db, user.getRealName(), request, "修改试卷:", "失败：请查日志。", user.getUserId(),user.getCommunityShortName());
			e.printStackTrace();
		} finally {
			db.close();
			db = null;
		}
		return updated;
	}
	
	/**
	 * 统计有效试题量
	 * @param subjectTypeId
	 * @param condition
	 * @return
	 */
	public long getItemCount(int subjectTypeId, String condition) {

		long count = 0;
		
		// condition is appended verbatim, so it must be empty or start with a connector, e.g.
		// subjectTypeId 3 and " and state=1" give "...where subjectTypeId=3 and state=1".
		String sql = "select count(*) from dtitembank where subjectTypeId="
				+ subjectTypeId + condition;

		ResultSet rs = null;
	    DBControl db = new DBControl(request);
		
		try {
			System.out.println("getItemCount sql:"+sql);
			rs = db.SelectDB(sql);
			// count(*) returns one row even when nothing matches; an exception also leaves 0, so
			// callers cannot tell a failure from an empty bank.
			if (rs.next()) {
				count = rs.getLong(1);
			}else{
				count = 0;
			}
		} catch (Exception e) {
			count = 0;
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
		return count;
	}

	/**
	 * 生成试卷
	 * @param sql
	 * @param idSql
	 * @param rName
	 * @return
	 */
	public String insertExamPaper(String sql, String idSql, String rName) {
		DBControl db = new DBControl(request);
		PubFunction pf = new PubFunction();
		
		ResultSet rs = null;
		// Stays "0" when the insert fails, idSql returns no row, or an exception is thrown, so "0"
		// marks failure to the caller.
		String id="0";
		
		try {
			if(db.ExecuteDB(sql)){
				// idSql runs on the same DBControl only after the insert reports success, and its
				// first column becomes the returned id.
				rs = db.SelectDB(idSql);
				if (rs.next()) {
					id=rs.getString(1);
				}				
				pf.noteLog(db, rName, request, "创建考试试卷ID为："+id, "成功", user.getUserId(),user.getCommunityShortName());				
			}else{
				pf.noteLog(db, rName, request, "创建考试试卷", "失败",user.getUserId(),user.getCommunityShortName());
			}
		} catch (Exception e) {
			pf.noteLog(db, rName, request, "创建考试试卷", "失败：请查日志。",user.getUserId(),user.getCommunityShortName());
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
		return id;
	}
	
	
	/**
	 * 生成题库
	 * @param sList
	 * @param sb
	 * @return
	 */
	public StringBuffer getItemBankList(ArrayList sList,StringBuffer sb){
		String sql="";
		
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		TkData td=null;
		// t counts rows across every TkData entry so tm_arr indices stay contiguous, e.g. 5 rows
		// from the first type and 3 from the second fill indices 0 to 7.
		int t=0;
		
		// sb must be non-null; the array declaration is appended before any entries.
		sb.append("var tm_arr = new Array();\n");
		
		try {
			for(int i=0;i<sList.size();i++){			
				td=(TkData)sList.get(i);
								
				// "top N ... order by newid()" picks N random rows of one question type; the
				// requested number and the extra condition are concatenated as given.
				sql="select top "+td.getRequestNum()+" id,subjectTypeId,subjectTitle,subjectScore,subjectOption,subjectRemark,subjectAnswer,subjectAtt from dtitembank where subjectTypeId="+td.getTxId()+td.getTkCondition()+" order by newid()";
				
				System.out.println("getItemBankList sql:"+sql);
				
				rs = db.SelectDB(sql);
				while(rs.next()){
					String option=stripBreaks(rs.getString(5));
					// Each entry has 13 elements: id, type, title, score, option count, options,
					// then remark, answer and attachment among empty placeholders and a '0'. The
					// count is the number of ';'-separated parts, so "A;B;C;D" gives 4 and an
					// empty option string gives 1.
					sb.append("tm_arr["+t+"]=['"+rs.getString(1)+"','"+rs.getString(2)+"','"+StringEscapeUtils.escapeJavaScript(stripBreaks(rs.getString(3)))+"','"+rs.getString(4)+"','"+option.split(";").length+"','"+StringEscapeUtils.escapeJavaScript(option)+"','','0','','"+StringEscapeUtils.escapeJavaScript(stripBreaks(rs.getString(6)))+"','"+StringEscapeUtils.escapeJavaScript(stripBreaks(rs.getString(7)))+"','"+StringEscapeUtils.escapeJavaScript(rs.getString(8))+"',''];\n");
					t++;
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, leaving the entries appended so far in sb.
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
		return sb;
	}
	
	
	/**
	 * 根据ID获得试卷
	 * @param rid
	 * @return
	 */
	public String[] getExamPaperById(UserSession info,String rid){
		// Passes the user id, branch, community, real name and rid to the stored procedure, with
		// quotes doubled in every text value.
		String sql="exec proc_comm_exam_info '"+info.getUserId()+"','"+quoteLiteral(info.getBranchName())+"','"+quoteLiteral(info.getCommunityName())+"','"+quoteLiteral(info.getRealName())+"','"+quoteLiteral(rid)+"'";
		
		ResultSet rs = null;
		// Columns 1 to 18 are copied in order; with no row or an exception before the copy, every
		// slot stays null.
		String[] f=new String[18];
		DBControl db = new DBControl(request);
		
		try {
			rs = db.SelectDB(sql);
			if (rs.next()) {
				for(int i=0;i<f.length;i++){
					f[i]=rs.getString(i+1);
				}
			}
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
		return f;
	}
	
	public String[] getExamPaperWordById(UserSession info,String rid){
		// Returns the same 18-slot shape as getExamPaperById: the session's branch, community and
		// real name fill indices 10 to 12 and workType fills both index 1 and index 17.
		String sql="select id,workType as ExamName,ExamTime,ExamTypeDes,subjectList,totalAccount,totalScore,passFs,'','','"+quoteLiteral(info.getBranchName())+"' wName,'"+quoteLiteral(info.getCommunityName())+"' cName,'"+quoteLiteral(info.getRealName())+"' uName,'','','','',workType from DTWrokTypeExam where id='"+quoteLiteral(rid)+"'";
		
		ResultSet rs = null;
		String[] f=new String[18];
		DBControl db = new DBControl(request);
		
		try {
			rs = db.SelectDB(sql);
			if (rs.next()) {
				for(int i=0;i<f.length;i++){
					f[i]=rs.getString(i+1);
				}
			}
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
		return f;
	}
	
	/**
	 * 新增考试试卷记录
	 * @param rid
	 * @param sjId
	 * @param eName
	 */
	public void insertDTExampaperWord(String rid,String sjId,String eName){
		// The Timestamp's string form is inserted as a quoted literal for DATE_CREATED.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		String sql = "insert into DTExampaperWord (epId,sjId,examPaperName,CREATED_BY,DATE_CREATED,WORKGROUPNAME,WORKGROUPID,COMMUNITYID,COMMUNITYNAME) values('"+quoteLiteral(rid)+"','"+quoteLiteral(sjId)+"','"+quoteLiteral(eName)+"','"+user.getUserId()+"','"+time+"','"+quoteLiteral(user.getBranchName())+"','"+user.getBranchId()+"','"+user.getCommunityId()+"','"+quoteLiteral(user.getCommunityShortName())+"')";
		
		PubFunction pf = new PubFunction();
		DBControl db = new DBControl(request);
		try {
			// The boolean from ExecuteDB is not checked, so success is logged whenever no
			// exception is thrown.
			db.ExecuteDB(sql);				
				pf.noteLog(db, user.getRealName(), request, "创建word试卷记录", "成功", user.getUserId(),user.getCommunityShortName());				
		
		} catch (Exception e) {
			pf.noteLog(db, user.getRealName(), request, "创建word试卷记录", "失败",user.getUserId(),user.getCommunityShortName());
			e.printStackTrace();
		} finally {			
			db.close();
			db = null;
		}
	}

	/**
	 * Null or the text "null" becomes empty. Otherwise <br> becomes a newline, double quotes
	 * become &#34;, any value containing 1900-01-01 is blanked, and a value with " 00:00:00.0"
	 * after its first character is cut at its first space.
	 */
	private String formatField(String value) {
		if (value != null && !value.equals("null")) {
			value=replaceText(value, "<br>", "\n");
			value=replaceText(value, "\"", "&#34;");
			if (value.indexOf("1900-01-01") >= 0) {
				value = "";
			}
			if (value.indexOf(" 00:00:00.0") > 0) {
				value = value.substring(0, value.indexOf(" "));
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Doubles single quotes for a SQL string literal, e.g. it's becomes it''s; null passes
	 * through.
	 */
	static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Removes \n, \r and <br>; null or "null" becomes empty.
	 */
	private String stripBreaks(String value) {
		if (value != null && !value.equals("null")) {
			value=value.replaceAll("\n", "").replaceAll("\r", "");
			value=replaceText(value, "<br>", "");		
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Text values are quote-doubled and numeric ones converted with String.valueOf. $WORKGROUPID
	 * must be replaced before $WORKGROUP, since the latter is its prefix and would otherwise leave
	 * "<branch name>ID".
	 */
	private String replaceVariables(String sql, UserSession session) {

		// 集团基本信息
		sql = this.replaceText(sql, "$SHORTNAME", quoteLiteral(session
				.getCommunityShortName()));
		sql = this.replaceText(sql, "$COMMUNITYID", String.valueOf(session.getCommunityId()));
		sql = this.replaceText(sql, "$COMMUNITYNAME", quoteLiteral(session
				.getCommunityName()));
		sql = this.replaceText(sql, "$COMMUNITYTYPE", String.valueOf(session.getCommunityType()));
		sql = this.replaceText(sql, "$WORKGROUPID", String.valueOf(session
				.getBranchId()));
		sql = this.replaceText(sql, "$WORKGROUP", quoteLiteral(session.getBranchName()));

		// 登录用户基本信息
		sql = this.replaceText(sql, "$USERID", String.valueOf(session
				.getUserId()));
		sql = this.replaceText(sql, "$USERNAME", quoteLiteral(String.valueOf(session
				.getLoginName())));
		sql = this.replaceText(sql, "$REALNAME", quoteLiteral(String.valueOf(session
				.getRealName())));
		sql = this.replaceText(sql, "$ROLEID", String.valueOf(session
				.getRoleId()));
		sql = this.replaceText(sql, "$ROLENAME", quoteLiteral(session.getRoleName()));
		sql = this.replaceText(sql, "$COMMUNITYTRADETYPE", quoteLiteral(session
				.getTradeType()));

		return sql;
	}

	/**
	 * Replaces the quoted token '$KEYWORD' plus t, e.g. t 2 matches '$KEYWORD2', with rId in
	 * quotes.
	 */
	private String replaceKeyword(String sql, int t, String rId) {
		sql = this.replaceText(sql, "'$KEYWORD" + t + "'", "'" + rId + "'");
		return sql;
	}

	
	/**
	 * 替换字符串
	 * @param str
	 * @param src
	 * @param dest
	 * @return
	 */
	private String replaceText(String str, String src, String dest) {
		// Empty or null inputs, or a src longer than str, return str unchanged.
		if (str == null || str.length() == 0 || src == null
				|| src.length() == 0 || dest == null
				|| str.length() < src.length()) {
			return str;
		}
		StringBuffer sb = new StringBuffer();
		int strL = str.length();
		int srcL = src.length();
		int destL = dest.length();
		// compareL is one past the last index where src can start, e.g. "a<br>b" (6) and "<br>"
		// (4) give 3.
		int compareL = strL - srcL + 1;
		boolean equals = false;
		int position = 0;
		for (int i = 0; i < compareL; i++) {
			equals = false;
			if (str.charAt(i) == src.charAt(0)) {
				position = i + 1;
				if (srcL == 1) {
					equals = true;
				}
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
					// Skips the rest of the match; the loop's i++ then moves past it.
					i += srcL - 1;
				} else {
					sb.append(str.charAt(i));
				}
			} else {
				sb.append(str.charAt(i));
			}
		}
		// equals reflects only the last start checked. If it failed, the tail from compareL is
		// appended; if it matched, the tail from position is. For "a<br>b" the match at 1 sets
		// position 5, so "b" is appended, giving "a\nb".
		if (!equals) {
			for (int i = compareL; i < strL; i++) {
				sb.append(str.charAt(i));
			}
		} else {
			for (int i = position; i < strL; i++) {
				sb.append(str.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Null or "null" becomes empty; other values are trimmed.
	 */
	private String trimValue(String value) {
		if (value != null && !value.equals("null")) {
			value = value.trim();
		} else {
			value = "";
		}
		return value;
	}
}
