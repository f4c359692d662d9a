/*
 * Collects helper methods for servlet and JSP code: pagination setup and SQL paging clauses for
 * several databases, date strings built from Calendar and SimpleDateFormat, string escaping and
 * HTML conversion, HTML option lists, operation-log inserts, permission checks, keyword masking
 * and file download. The class has no fields, so an instance holds no state between calls. Some
 * database helpers work on a DBControl passed in by the caller and others open one from the
 * request and close it themselves, and isAllowedText closes the one it is given. The permission
 * check that takes a request reads the shared ItnoDataHash cache; on a miss it logs through
 * noteLogAll, asks UpdateInfoDao to refresh the data and then reads the cache again. Errors are
 * mostly caught and printed or swallowed, so many methods return empty or default results instead
 * of throwing.
 */
package com.lanrator.base.share;

import com.lanrator.base.DB.DBControl;
import com.lanrator.config.PurviewConfig;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.ajaxSave.Data.UpdateItnoRoleData;
import com.lanrator.stpm.ajaxSave.dao.UpdateInfoDao;
import com.lanrator.stpm.login.PurviewBean;
import com.lanrator.stpm.login.UserSession;
import com.oreilly.servlet.ServletUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import liboys.jsp.Template;

public class PubFunction {
	//分页
	public Paginate getPaginate(HttpServletRequest request,String sqltotal,String perNum){
		// Opens its own DBControl from the request only for the row count and closes it in
		// finally, so the caller supplies just the count SQL. A failed count is printed and leaves
		// totalRow at 0, which still yields a Paginate.
		DBControl db = new DBControl(request);
		int totalRow = 0;
		// Page size is fixed at 20 rows whatever perNum holds; perNum is only handed to setRoll
		// below.
		int pageSize = 20;
		int curPage =1;
		// A missing, empty or non-numeric page parameter falls back to page 1, e.g. page=abc gives
		// 1. A numeric value such as 0 or -3 is passed on unchanged.
		if(request.getParameter("page")!=null && !request.getParameter("page").equals("")){
			try{
				curPage = Integer.parseInt(request.getParameter("page"));	
			}catch(NumberFormatException e){
				curPage = 1;
			}		
		}else{
			curPage = 1;		
		}		
		try{
			totalRow = db.countRow(sqltotal);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.close();
			db = null;
		}
		Paginate p = new Paginate(totalRow, pageSize, curPage);
		p.setRoll(perNum, request); 
		return p;
		
	}
	/**
	 * 建立下载目录，建立目录返回空，如果出错则返回错误信息
	 * 
	 * @param path String
	 * @return String
	 */
	public static String Mkdir(String path) {
		// Returns null only when the directory did not exist and mkdirs created it. An existing
		// file, an existing directory or a failed mkdirs each return an HTML error message
		// containing the absolute path, so callers test the result for null to detect success.
		String msg = null ; // 错误信息
		File dir = new File(path);
		if (dir == null) {
			msg = "错误原因:<BR>对不起，不能创建空目录！" ;
			return msg ;
		}

		if (dir.isFile()) {
			msg = "错误原因:<BR>已有同名文件<B>" + dir.getAbsolutePath() + "</B>存在。" ;
			return msg ;
		}

		// mkdirs also creates any missing parent directories. A path that already exists as a
		// directory is reported as an error rather than accepted.
		if (!dir.exists()) {
			boolean result = dir.mkdirs() ;

			if (!result) {
				msg = "错误原因:<BR>目录<b>" + dir.getAbsolutePath() + "</B>创建失败，原因不明！" ;
				return msg ;
			}

		} else {
			msg = "错误原因:<BR>目录<b>" + dir.getAbsolutePath() + "</b>已存在。" ;
			return msg ;
		}

		return msg ;
	}
	
	/**
	 *
	 * @param sPath String
	 * @param sFileName String
	 * @param res HttpServletResponse
	 */
	public static void downloadFile(String sPath,String sFileName,HttpServletResponse res) {
		// Streams the file found by joining sPath and sFileName with File.separator as an
		// attachment. Any failure, including a missing file, is only printed, and the output
		// stream is closed in finally once it has been obtained.
		ServletOutputStream out = null;
		try{
	        res.setContentType("application/octet-stream");

	        //解决中文文件名乱码的问题
	        res.setHeader("Content-Disposition","attachment; filename=\"" + new String(sFileName.getBytes("gb2312"),"iso8859-1")+"\"");

	        out = res.getOutputStream();
	        ServletUtils.returnFile(sPath+File.separator+sFileName,out);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				out = null;
			}
		}
	}
	/** 获得当前日期格式为：2003-05-05
	 *  @return String 返回yyyy-mm-dd
	 */
	public String getDate() {
		Calendar ca = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1. Month and day below 10 get a leading zero,
		// e.g. month index 4 becomes 5 and is written 05.
		String addDate = ca.get(Calendar.YEAR)+"-"+((ca.get(Calendar.MONTH) + 1)>=10?(""+(ca.get(Calendar.MONTH) + 1)):("0"+(ca.get(Calendar.MONTH) + 1)))+"-"+(ca.get(Calendar.DAY_OF_MONTH)>=10?(""+(ca.get(Calendar.DAY_OF_MONTH))):("0"+(ca.get(Calendar.DAY_OF_MONTH))));
		return addDate;
	}

	/** 获得当前日期格式为：2003年5月5日  星期一
	 *  @return String 返回yyyy年mm月dd日 xx
	 */
	public String getDate2() {
		Calendar ca = Calendar.getInstance();
		// Unlike getDate, month and day are not padded. The weekday name comes from getDayOfWeek
		// fed with Calendar.DAY_OF_WEEK, where 1 is Sunday.
		String addDate = ca.get(Calendar.YEAR)+"年"+(ca.get(Calendar.MONTH) + 1)+"月"+ca.get(Calendar.DAY_OF_MONTH)+"日  "+getDayOfWeek(ca.get(Calendar.DAY_OF_WEEK));
		return addDate;
	}


	/**
	 * 根据输入的数字返回星期
	 * 1-星期日
	 * 2-星期一
	 * 3-星期二
	 * 4-星期三
	 * 5-星期四
	 * 6-星期五
	 * 7-星期六
	 *  @param int day  返回星期X
	 */
	public String getDayOfWeek(int day){
		String dayOfWeek = "";
		// Values outside 1 to 7 match no case and return the empty string.
		switch(day){
			case 1:dayOfWeek = "星期日";break;
			case 2:dayOfWeek = "星期一";break;
			case 3:dayOfWeek = "星期二";break;
			case 4:dayOfWeek = "星期三";break;
			case 5:dayOfWeek = "星期四";break;
			case 6:dayOfWeek = "星期五";break;
			case 7:dayOfWeek = "星期六";break;
		}

		return dayOfWeek;
	}

	 /**获得当前日期格式为：2003-05-05 00:00:00
     * @return String 返回yyyy-mm-dd HH:mi:ss
     */
    public String getDateTime() {
		Timestamp time = new Timestamp(System.currentTimeMillis());
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by a dot and fractional seconds,
		// so cutting at the first dot drops the fraction. The time is taken in the JVM's default
		// time zone.
		String addDate = time.toString().substring(0,time.toString().indexOf("."));
        return addDate;
    }

     /**返回正整形小时:分钟:秒
     * @param date yyyy-mm-dd HH:mi:ss format
     * @return String 返回正整形小时:分钟:秒
     */
    public String getDateTime(String date) {
		 Calendar ca = Calendar.getInstance();
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     Date d = null;
	     try{
	    	 // Parse errors are swallowed silently here. Hour, minute and second are then read
	    	 // back from the Calendar without padding, e.g. 08:05:09 becomes 8:5:9.
	    	 d= formatter.parse(date);
	     }catch(ParseException ex){
	     }
	     ca.setTime(d);
	     return ca.get(ca.HOUR_OF_DAY)+":"+ca.get(ca.MINUTE)+":"+ca.get(ca.SECOND);
	}

     /**获得当前日期+正整形日数，例如：今天是2003-5-5，getDateTime(1)返回2003-5-6
     * @param addDay
     * @return String 返回yyyy-mm-dd
     */
    public String getDateTime(int addDay) {
	     Calendar ca = Calendar.getInstance();
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	     // add on DAY_OF_YEAR carries over month and year boundaries, and a negative addDay moves
	     // backwards, which getBeforeDate relies on.
	     ca.add(ca.DAY_OF_YEAR, addDay);
	     return formatter.format(ca.getTime());
    }
    /**获得指定日期+正整形日数，例如：date=2003-6-6，getDateTime(date,1)返回2003-6-7
     * @param addDay
     * @return String 返回yyyy-mm-dd
     */
    public String getDateTime(String date,int addDay) {
    	Calendar ca = Calendar.getInstance();
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Date tmpDate = null;
	    try{
	    	// SimpleDateFormat is lenient by default, so trailing text after the day is ignored
	    	// and out-of-range parts roll over, e.g. month 13 is read as January of the following
	    	// year before addDay is applied.
	    	tmpDate = formatter.parse(date);
	    }catch(ParseException ex){
	    }
	    ca.setTime(tmpDate);
	    ca.add(ca.DAY_OF_YEAR, addDay);
	    return formatter.format(ca.getTime());
   }


    /**
     * 比较日期
     * @param date1 yyyy-mm-dd
     * @param date2 yyyy-mm-dd
     * @return boolean 如果date1<date2返回true,否则返回false
     */
    public boolean compareTwoDate(String date1,String date2) {
    	// Only the yyyy-MM-dd part of each string is read. Equal dates return false because before
    	// is strict.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Date d1 = null;
	    Date d2 = null;
	    try{
	    	d1= formatter.parse(date1);
	    	d2= formatter.parse(date2);
	    }
	    catch(ParseException ex){
	    }
	    return d1.before(d2);
   }


   /**
    * 获得当前日期+addDay的下一天
    * @param addDay
    * @return String 返回yyyy-mm-dd
    */
   public String getNextDate(int addDay){
	 // Shifts by addDay+1 days from today, e.g. getNextDate(0) is tomorrow and getNextDate(2) is
	 // three days ahead.
	 return getDateTime(addDay+1);
   }

   /**
    * 获得当前日期+addDay的前一天
    * @param addDay
    * @return String 返回yyyy-mm-dd
    */
   public String getBeforeDate(int addDay){
	 // Shifts by addDay-1 days, e.g. getBeforeDate(0) is yesterday and getBeforeDate(1) is today.
	 return getDateTime(addDay-1);
   }


    /**返回yyyy-m-d h:m:s
     * @param date yyyy-mm-dd HH:mi:ss format
     * @return String 返回yyyy-m-d h:m:s
     */
    public String getDateTime2(String date) {
		 // Same parsing as getDateTime(String), except that a parse failure's stack trace is
		 // printed. Every field in the output drops zero padding, e.g. month 05 and minute 05 both
		 // print as 5.
		 Calendar ca = Calendar.getInstance();
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     Date d = null;
	     try{
	    	 d= formatter.parse(date);
	     }catch(ParseException ex){
	    	 ex.printStackTrace();
	     }
	     ca.setTime(d);
	     return ca.get(ca.YEAR)+"-"+(ca.get(ca.MONTH)+1)+"-"+ca.get(ca.DAY_OF_MONTH)+" "+ca.get(ca.HOUR_OF_DAY)+":"+ca.get(ca.MINUTE)+":"+ca.get(ca.SECOND);
	}


    /**返回yyyy-m-d
     * @param date yyyy-mm-dd HH:mi:ss format
     * @return String 返回yyyy-m-d
     */
    public String getDateTime3(String date) {
		 // Expects the full date-time form even though only year, month and day are returned, so a
		 // string without the time part fails to parse.
		 Calendar ca = Calendar.getInstance();
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     Date d = null;
	     try{
	    	 d= formatter.parse(date);
	     }catch(ParseException ex){
	     }
	     ca.setTime(d);
	     return ca.get(ca.YEAR)+"-"+(ca.get(ca.MONTH)+1)+"-"+ca.get(ca.DAY_OF_MONTH);
	}

     /**返回正整形M
     * @return int 返回当前月份（1-12）
     */
    public int getMonth() {
		 Calendar ca = Calendar.getInstance();
	     return ca.get(Calendar.MONTH) + 1;
	}
	
	/**返回固定的月份区间
     * @return String 返回"1-3"
     */
	public String getCurmonth() {
		 Calendar ca = Calendar.getInstance();	     
	     return "1-3";
	}

     /**返回现在的年份
     * @return String 返回四位年
     */
    public String getYear() {
		Calendar ca = Calendar.getInstance();
		String sYear = String.valueOf(ca.get(ca.YEAR));
		return sYear;
    }

	 /**
	   * 随机产生一个N位数
	   * @param length int
	   * @return String
	   */
	  public String getRandom(int length) {
	    // Scales Math.random into the range from 1 up to, but not including, 10^length - 1, then
	    // truncates. For length 3 the result is 1 to 998, so it can have fewer digits than length.
	    // From length 10 upward, intValue clamps values above Integer.MAX_VALUE to that maximum.
	    Double ran = new Double((Math.pow(10,length) -2)*Math.random() + 1);
	    return ran.intValue() + "";
	  }
	  
	  /**返回固定的月份区间
     * @return String 返回"1-03"
     */
	public String getYestomonth() {
		 Calendar ca = Calendar.getInstance();	     
	     return "1-03";
	}

     /**写操作日志记录
     */
    public void noteLog(DBControl db,String user_name,String remote_ip,String content,String result) {
		// log_time is computed by the database itself, getdate converted with style 20 into
		// char(20) text, so it follows the database server's clock. ent_id is always written as
		// -1.
		String sql="insert into operation_log(log_time,remote_ip,content,result,ent_id,user_name) values";
		sql+=" ((convert(char(20),getdate(),20)),?,?,?,-1,?)";
		try{
		   // The caller owns db; this method neither opens nor closes it. Any failure, including a
		   // failed insert, is swallowed, so logging never throws to the caller.
		   db.prepareDB(sql);
		   db.setString(1, remote_ip);
		   db.setString(2, content);
		   db.setString(3, result);
		   db.setString(4, user_name);
		   db.preparedExeDB();
		}catch(Exception e){
       }
    }

    /**写操作日志记录
    */
    public void noteLog(DBControl db,String user_name,String remote_ip,String content,String result,int user_id,String communityName) {
		String sql="insert into operation_log(log_time,remote_ip,content,result,ent_id,user_name,user_id,communityName) values";
		// user_id is written straight into the statement text. The string values are bound as
		// parameters 1 to 5 in column order.
		sql+=" ((convert(char(20),getdate(),20)),?,?,?,-1,?,"+user_id+",?)";
		try{
		   db.prepareDB(sql);
		   db.setString(1, remote_ip);
		   db.setString(2, content);
		   db.setString(3, result);
		   db.setString(4, user_name);
		   db.setString(5, communityName);
		   db.preparedExeDB();
		}catch(Exception e){
    	}
	}

    public void noteLog(DBControl db,String user_name,HttpServletRequest request,String content,String result,int user_id,String communityName) {
        // Writes to a per-community table, operation_log_ followed by the session's community id
        // (e.g. id 12 gives operation_log_12), when a userSession attribute exists. Without one it
        // writes to plain operation_log. The remote address comes from getIpAddr, so proxy headers
        // win over the socket address.
        String cId = "";
        UserSession info = (UserSession) request.getSession().getAttribute("userSession");
        if(info != null){
            cId = "_" + info.getCommunityId() ;
        }
    	String sql="insert into operation_log"+cId+"(log_time,remote_ip,content,result,ent_id,user_name,user_id,communityName) values";
    	sql+=" ((convert(char(20),getdate(),20)),?,?,?,-1,?,"+user_id+",?)";
    	try{
    	   db.prepareDB(sql);
    	   db.setString(1, getIpAddr(request));
    	   db.setString(2, content);
    	   db.setString(3, result);
    	   db.setString(4, user_name);
    	   db.setString(5, communityName);
    	   db.preparedExeDB();
    	}catch(Exception e){
        }
    }
    
    //写操作所有日志记录
    public void noteLogAll(DBControl db,String user_name,HttpServletRequest request,String content,String result,int user_id,String communityName) {
        // Always targets the shared operation_log table, but only when the session holds a
        // userSession; otherwise nothing is written. getSession() without arguments creates a
        // session if none exists.
        UserSession info = (UserSession) request.getSession().getAttribute("userSession");
        if(info != null){
        	String sql="insert into operation_log(log_time,remote_ip,content,result,ent_id,user_name,user_id,communityName) values";
        	sql+=" ((convert(char(20),getdate(),20)),?,?,?,-1,?,"+user_id+",?)";
        	try{
        	   db.prepareDB(sql);
        	   db.setString(1, getIpAddr(request));
        	   db.setString(2, content);
        	   db.setString(3, result);
        	   db.setString(4, user_name);
        	   db.setString(5, communityName);
        	   db.preparedExeDB();
        	}catch(Exception e){
            }
        }
        
	}

     /**返回替换单引号的SQL字符串
      * @param AStr java.lang.String 输入字符串
      * @return String 返回安全的sql字符串，如果传入null则返回''
      */
     public String sqlStr(String AStr) {
			// Doubles each backslash and then each single quote, e.g. it's becomes it''s and a\b
			// becomes a\\b. Both null and the literal text null give the empty string.
			String sTmp="";
			if(AStr==null){
				sTmp="";
			}else if(AStr.equals("null")){
				sTmp="";
			}
			else{
				sTmp=Str_Replace(AStr,"\\", "\\\\");
				sTmp=Str_Replace(sTmp, "'", "''");
			}
			return sTmp;
     }
     
     /**
      * Replaces each newline with <br>. A carriage return before it is kept, so CRLF text becomes
      * \r<br>. null and the text null give the empty string.
      */
     public String enter2br(String str){
    	 String sTmp="";
			if(str==null){
				sTmp="";
			}else if(str.equals("null")){
				sTmp="";
			}else{
				sTmp=str.replaceAll("\n","<br>");			
			}
			return sTmp;
     }
     
     /**
      * Only lowercase <br> is matched; <BR> and <br/> are left as they are.
      */
     public String br2enter(String str){
    	 String sTmp="";
			if(str==null){
				sTmp="";
			}else if(str.equals("null")){
				sTmp="";
			}else{
				sTmp=str.replaceAll("<br>","\n");			
			}
			return sTmp;
    }
     
     /**
      * Each single space becomes two &nbsp; entities, so two spaces become four.
      */
     public String switch2nbsp(String str){
    	 String sTmp="";
			if(str==null){
				sTmp="";
			}else if(str.equals("null")){
				sTmp="";
			}else{
				sTmp=str.replaceAll(" ","&nbsp;&nbsp;");			
			}
			return sTmp;
    }

     /**
       * 替换
       * @param strSource String
       * @param strFrom String
       * @param strTo String
       * @return String
       */
      public String Str_Replace(String strSource, String strFrom, String strTo) {
         // A null or empty source is returned as it is. A null or empty strFrom makes the method
         // return strFrom itself, i.e. null or the empty string.
         if (strSource == null || strSource.length() == 0) {
            return strSource;
         }

         if (strFrom == null || strFrom.length() == 0) {
            return strFrom;
         }

         if (strTo == null) {
            strTo = "";
         }

         String strDest = "";
         int intFromLen = strFrom.length();
         int intPos;

         // Literal, non-regex replacement. Each pass copies the text before the next match,
         // appends strTo and continues after the match, so inserted text is never rescanned, e.g.
         // replacing a with aa in aba gives aabaa.
         while ( (intPos = strSource.indexOf(strFrom)) != -1) {
            strDest = strDest + strSource.substring(0, intPos);
            strDest = strDest + strTo;
            strSource = strSource.substring(intPos + intFromLen);

         }
         strDest = strDest + strSource;
         return strDest;
      }
     
      /**
	   * 模板定向加载预处理
	   *
	   * @param mytpl Template 模板对象
	   * @param url String 要预先解析的在模板里的文件名
	   */
	  public void startTemplate(Template mytpl,String url) {
		// Registers url under the fixed handle main, which endTemplate later parses; the two are
		// meant to be called in that order on the same Template.
		mytpl.setTpl("main",url) ;
		
	  }

	  /**
	   * 模板输出至客户端
	   *
	   * @param mytpl Template 模板对象
	   * @param out PrintWriter 输出流对象
	   */
	  public void endTemplate(Template mytpl,PrintWriter out) {
	    // Parses and prints the main block, then calls clear on the template. The null assignment
	    // below only affects the local parameter, not the caller's reference.
	    mytpl.parse("main") ;
	    out.println(mytpl.getText("main")) ;
	    
	    mytpl.clear();
	    mytpl=null;
	    
	  }
	  
	  /**
	   * 查询字符串空值判断
	   *
	   * @param String str 查询字符串
	   */
	  public String isNull(String str) {
	  	  // Blank strings, null and the literal text null all become empty. Any other string is
	  	  // returned untrimmed, e.g. " a " stays " a ".
	  	  if(str==null||str.equals("null")||str.trim().length()<=0){
	  	  	str="";
	  	  }
	  	  return str;
	  }
	  /**
		   * 更改sql语句，使之带分页
		   *
		   * @param sql String 原始sql语句
		   * @param curPage int 当前页
		   * @param pageSize int 每页行数
		   * @return String   加上分页表达式的sql语句
		   */  //mysql版本
		  public String getSql4Mysql(String sql, int curPage, int pageSize) {
		    // A non-positive page falls back to 1 and a non-positive size to 10, then a LIMIT
		    // offset,count clause is appended, e.g. page 3 of size 20 gives limit 40,20.
		    if (curPage < 1) {
		      curPage = 1;
		    }
		    if (pageSize < 1) {
		      pageSize = 10;
		    }
		    String temp = sql +" limit "+(curPage-1)*pageSize+","+pageSize;

		    return temp;
		  }
	  
	  /**
	   * 生成带分页的sql语句
	   *
	   * @param curPage int 当前页
	   * @param pageSize int 每页行数
	   * @return String   加上分页表达式的sql语句
	   */
	  public String getSql4SQL2K(String qCols, String qTables,String iKey,String oKey,String oType,int curPage, int pageSize) {
	    if (curPage < 1) {
	      curPage = 1;
	    }
	    if (pageSize < 1) {
	      pageSize = 10;
	    }
	    // TOP-based paging: the inner query takes the first curPage*pageSize rows, and the outer
	    // filter drops rows whose iKey is among the first (curPage-1)*pageSize in the same order.
	    // For page 3 of size 10 this takes TOP 30, excludes TOP 20 and leaves rows 21 to 30. iKey
	    // has to be unique and present in qCols for the outer filter to pick the right rows.
	    String temp="select * from (SELECT TOP "+curPage*pageSize+" "+qCols+" from "+qTables+" order by "+oKey+" "+oType+") t where "+iKey+" NOT IN (SELECT TOP "+(curPage-1)*pageSize+" "+iKey+" FROM "+qTables+" order by "+oKey+" "+oType+")";
	    return temp;
	  }
	  
	  /**
	   * Same as the seven-argument form, but distinct is placed before TOP in the inner query
	   * only; the excluding subquery is built without it.
	   */
	  public String getSql4SQL2K(String qCols, String qTables,String iKey,String oKey,String oType,int curPage, int pageSize,String distinct) {
	    if (curPage < 1) {
	      curPage = 1;
	    }
	    if (pageSize < 1) {
	      pageSize = 10;
	    }
	    String temp="select * from (SELECT "+distinct+" TOP "+curPage*pageSize+" "+qCols+" from "+qTables+" order by "+oKey+" "+oType+") t where "+iKey+" NOT IN (SELECT TOP "+(curPage-1)*pageSize+" "+iKey+" FROM "+qTables+" order by "+oKey+" "+oType+")";
	    return temp;
	  }

	  

	  
	  /**
	   * 更改sql语句，使之带分页
	   *
	   * @param sql String 原始sql语句
	   * @param curPage int 当前页
	   * @param pageSize int 每页行数
	   * @return String   加上分页表达式的sql语句
	   */
	  public String getSql4ora(String sql, int curPage, int pageSize) {
	    if (curPage < 1) {
	      curPage = 1;
	    }
	    if (pageSize < 1) {
	      pageSize = 10;
	    }
	    // The inner sql has to expose a row-number column named rn already; this wrapper only
	    // filters on it, e.g. page 2 of size 10 gives rn between 11 and 20.
	    String temp ="select * from ("+sql+") ";
	    temp +="where  rn  between "+((curPage-1)*pageSize+1)+" and  "+curPage*pageSize ;
	    return temp;
	  }

	  /**
	   * 取出小数点的后几位数字
	   *
	   *@param str String 原字符串
	   *@param length int 为0时去掉小数部分，否则保留两位小数
	   *@return String 处理后的字符串
	   */
	  public String getDot(String str, int length) {
	    // Works on the text without rounding. length 0 cuts everything from the dot on; any other
	    // length keeps at most two fractional digits and pads a single digit with a zero, e.g.
	    // 3.14159 gives 3.14 and 3.5 gives 3.50. A string without a dot is returned unchanged.
	    String temp = str;
	    if (str.indexOf(".") != -1) {
	      temp = str.substring(str.indexOf("."));
	      if (length == 0) {
	        temp = str.substring(0, str.indexOf("."));
	      }
	      else if (temp.length() >= 3) {
	        temp = str.substring(0, str.indexOf(".") + 3);
	      }
	      else {
	        temp = str + "0";
	      }
	    }

	    return temp;
	  }
	  
	  /**
	   * Produces quoted-reply text: each <br>, <BR> or newline starts a new line prefixed with ">
	   * ", other opening and closing tags are stripped, and "> " is put before the first line. For
	   * example, a<br><b>b</b> gives "> a" and "> b" on two lines.
	   */
	  public String htmlToText(String html){
			String match = "<br>|<BR>|\n";
			Pattern p  =  Pattern.compile(match);
			Matcher m  =  p.matcher(html);
			String temp = html;
			if(m.find()){
				temp = m.replaceAll("\n> "); 
			}
			//去掉开始标签和结束标签
			match = "(<[a-zA-Z].*?>)|(<[\\/][a-zA-Z].*?>)";
			p  =  Pattern.compile(match);
		    m  =  p.matcher(temp);
			if(m.find()){
				temp = m.replaceAll(""); 
			}
			return ("> "+temp);
	  }
	  
	  	//年份下拉列表 
	  public String getYearList(){ 
	  	// Always produces two options, the current year and the next one.
	  	StringBuffer buf = new StringBuffer(); 
	  	Calendar calendar = Calendar.getInstance(); 
	  	int year = calendar.get(Calendar.YEAR); 
	  	for(int i=0;i<2;i++){ 
	  		buf.append("<option value="+(year+i)+">"+(year+i)+"</option>"); 
	  	} 
	  	return buf.toString(); 
  	} 
	  	
	  	//当月日期的下拉列表 
	  	public String getDayList(){ 
	  	StringBuffer buf = new StringBuffer(); 
	  	Date now = new Date(); 
	  	Calendar calendar = Calendar.getInstance(); 
	  	// getActualMaximum gives the number of days in the current month, e.g. 28 or 29 for
	  	// February. Days below 10 are zero-padded in both value and label.
	  	int month = calendar.getActualMaximum(calendar.DATE); 
	  	for(int i=1;i<=month;i++){ 
	  		if(i<10){
	  			buf.append("<option value=0"+i+">0"+i+"</option>"); 
	  		}
	  		else{
		  		buf.append("<option value="+i+">"+i+"</option>"); 
	  		}
	  	} 
	  	return buf.toString(); 
	  }
	  	
		/*
		 * 返回用户是否拥有指定权限
		 */
	  	
	  public boolean hasPurview(UserSession info, String purview_index,int range_request){
			// Grants access when the shared ItnoRoleHash has either the key community type, role
			// id and purview_index joined by dashes, or purview_index followed by community type.
			// For type 2, role 5 and index 100 it checks 2-5-100 and 100-2. A null map denies
			// everything.
			HashMap map = ItnoDataHash.ItnoRoleHash;if(map==null){return false;}
			if(  (map.get(info.getCommunityType()+"-"+info.getRoleId()+"-"+purview_index)==null) &&     (  map.get(purview_index+"-"+info.getCommunityType())==null)){		
				System.out.println("@@@@@@-"+info.getCommunityType()+"-"+info.getRoleId()+"-"+purview_index);
				map=null; return false;
			}
			map=null;
			return true;
		}
		/*
		 ** *返回用户是否拥有指定权限
		 */
		public boolean hasPurview(UserSession info, String purview_index,int range_request,HttpServletRequest request)
		{
			// An underscore after the first character marks an inner entry, checked by community
			// type only; an underscore at position 0 does not count. Other indexes are checked per
			// community type and role. When the cache already holds the entry, the method returns
			// true without touching the database.
			boolean dtInner=(purview_index.indexOf("_")>0);
			if(!dtInner&&(ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()),String.valueOf(info.getRoleId()), purview_index)==null)){				
					//若无此节点则补提数据，以防止遗漏补充
					if(!isNumeric(purview_index)){
						DBControl db=new DBControl(request);
						noteLogAll(db,info.getRealName(),request,info.getCommunityType()+"-"+info.getRoleId()+"-"+purview_index+",有节点ITNO非数字（是否缺无节点参数）:", "没有权限",info.getUserId(),info.getCommunityShortName());
						db.close();db=null;
						return false;
					}
					// For a numeric index the miss is logged, a one-element UpdateItnoRoleData
					// list is passed to updateItnoRoleData, and the cache is read again. The
					// result reflects what ItnoDataHash holds after that call returns.
					DBControl db=new DBControl(request);
					noteLogAll(db,info.getRealName(),request,info.getCommunityType()+"-"+info.getRoleId()+"-"+purview_index+",有节点:", "没有权限",info.getUserId(),info.getCommunityShortName());
					db.close();db=null;
					java.util.ArrayList<UpdateItnoRoleData> list=new java.util.ArrayList<UpdateItnoRoleData>();
					UpdateItnoRoleData ud=new UpdateItnoRoleData();
					ud.setItno(purview_index);
					ud.setRole_ad_id(String.valueOf(info.getRoleId()));
					ud.setType(String.valueOf(info.getCommunityType()));
					list.add(ud);				
					UpdateInfoDao dao=new UpdateInfoDao(request);
					dao.updateItnoRoleData(list);
					list=null;
					return (ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()),String.valueOf(info.getRoleId()), purview_index)!=null);
			}
			// Inner indexes take the same miss path, using updateInnerInfo with the community
			// type, then recheck the inner cache.
			if(dtInner&&(ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.getCommunityType()), purview_index)==null)){				
					//若无此节点则补提数据，以防止遗漏补充
					DBControl db=new DBControl(request);
					noteLogAll(db,info.getRealName(),request,info.getCommunityType()+"-"+info.getRoleId()+"-"+purview_index+",无节点:", "没有权限",info.getUserId(),info.getCommunityShortName());
					db.close();db=null;
					UpdateInfoDao dao=new UpdateInfoDao(request);
					dao.updateInnerInfo(info.getCommunityType(),purview_index);
					return (ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.getCommunityType()), purview_index)!=null);
			}
			return true;
		}
		
		public boolean isNumeric(String str){
		     // The pattern [0-9]* also matches the empty string, so an empty index counts as
		     // numeric. Signs, spaces and decimal points do not match.
		     Pattern pattern = Pattern.compile("[0-9]*");
		     Matcher isNum = pattern.matcher(str);
		     if( !isNum.matches() ){
		         return false;
		     }
		     return true;
		}
		/**
		 * Maps each service_id to its number of orders with the given provision_type and ActionID
		 * 1, storing the count as a String. On an error the map keeps the rows read so far. db
		 * stays open for the caller.
		 */
		public HashMap getOrderNumByProduct(DBControl db,String type){
			HashMap map = new HashMap();
			String sql = "select service_id,count(*) num from tbOrder  where provision_type=? and ActionID=1 group by service_id";
			ResultSet rs = null;
			try{
				db.prepareDB(sql);
				db.setString(1, type);
				rs  = db.preparedQuery();
				while(rs.next()){
					map.put(rs.getString("service_id"), rs.getInt("num")+"");
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(rs != null){
					try{
						rs.close();
						rs = null;
					}catch(Exception e){
						
					}
				}
			}
			return map;
		}
		
		
		public String getServiceIDList(DBControl db,String type){
			
			StringBuffer buf = new StringBuffer();
			String sql = "select cBusiness,cFunction from tbPrice where sType=?";
			ResultSet rs = null;
			try{
				String service_id = "";
				db.prepareDB(sql);
				db.setString(1, type);
				rs  = db.preparedQuery();
				while(rs.next()){
					// Each option's value and label are cBusiness followed directly by cFunction,
					// e.g. A and 01 give A01.
					service_id = rs.getString("cBusiness")+rs.getString("cFunction");
					buf.append("<option value="+service_id+">"+service_id+"</option>");
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(rs != null){
						rs.close();
					}
					rs = null;
				}catch(Exception e){
					
				}
				
			}
			return buf.toString();
		}
		
		public boolean isAllowed(String content){
			return true;
		}
		
		/**
		 * Loads every word from key_word through its own DBControl, closed in finally, and masks
		 * each found word with a single asterisk. The returned array holds the masked content and
		 * the count as text. The count is of distinct words found, not occurrences, so two
		 * occurrences of one word count as 1.
		 */
		public String[] isAllowed(String content,HttpServletRequest request){
			int count = 0;
			String word = "";
			String sql = "";
			sql = "select word from key_word";
			
			ResultSet rs = null;
			
			DBControl db = new DBControl(request);
			try{
				rs = db.SelectDB(sql);
				while(rs.next()){
					word = rs.getString("word");
					if(content.indexOf(word) != -1){
						
						// replaceAll reads the word as a regular expression, so regex
						// metacharacters in key_word entries change what gets matched.
						content = content.replaceAll(word, "*");
						count ++;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(rs!=null){try{rs.close();}catch(Exception e){}}
				rs = null;
				db.close();
				db = null;
			}
			return new String[]{content,count+""};
		}
		
		/**
		 * Reads the whole file in the platform charset, appending \r\n after every line, masks
		 * every key_word entry, and writes the result back over the same file, so line endings
		 * become CRLF. The given db is closed in finally, so the caller must not use it
		 * afterwards.
		 */
		public File isAllowedText(File file,DBControl db){
			String content = "";
			String word = "";
			String sql = "";
			sql = "select word from key_word";
			StringBuffer buffer = new StringBuffer();
			BufferedReader br = null;
			BufferedWriter bw = null;
			ResultSet rs = null;
			
			try{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while((content = br.readLine()) !=null){
					buffer.append(content+"\r\n");
				}
				rs = db.SelectDB(sql);
				content = buffer.toString();
				while(rs.next()){
					word = rs.getString("word");
					content = content.replaceAll(word, "*");
				}
				// The writer is opened only after reading has finished, because FileOutputStream
				// truncates the file. If reading or the query fails, control skips this and the
				// file keeps its old content.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
				bw.write(content);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(br != null){
						br.close();
					}
					if(rs != null){
						rs.close();
					}
					if(bw != null){
						bw.close();
					}
				}catch(Exception e){
					
				}
				br = null;
				rs = null;
				bw = null;
				db.close();
				db = null;
			}
			
			return file;
		}
		
		
		/**
		 * 是否手机号码
		 * @param sNum java.lang.String 号码
		 * @return boolean
		 */
		public boolean checkMobile(String sNum)
		{
		    // Accepts only 11-character strings that start with 134 to 139 and whose every
		    // character parses as a digit; a number starting 133 fails on the prefix check.
		    int i,len;boolean bResult=true;
		    String sPos;
		    if(sNum==null) return false;
		    if(sNum.length()!=11) return false;
		    if(!(sNum.substring(0,3).equals("134")||
		    		sNum.substring(0,3).equals("135")||
		    		sNum.substring(0,3).equals("136")||
		    		sNum.substring(0,3).equals("137")||
		    		sNum.substring(0,3).equals("138")||
		    		sNum.substring(0,3).equals("139"))) 
		    	return false;	
		    	
		    	len=sNum.length();
		    	for(i=0;i<len;i++)
		    	{
		        sPos=sNum.substring(i,i+1);
		    try
		        {
		          // 判断是否数字
		          Integer.valueOf(sPos);
		        }
		    catch(Exception e)
		        {
		          bResult=false;
		          break;
		        }
		      }
		    return bResult;
		  }
		
		/**
		 * 预期主要成果单选列表
		 * @param index String  选中值
		 * @return String
		 */
		public String getAntiFruit(String index,HttpServletRequest request) {
			
			// Builds radio inputs named antifruit from field_option rows of one fixed field in id
			// order, checking the one whose value equals index. The DBControl is opened and closed
			// within this method.
			DBControl db = new DBControl(request);
			String sql = "select value,name from field_option where field='预期主要成果形式' order by id";
			
			ResultSet rs = null;
			StringBuffer sb = new StringBuffer();
			try{
				rs =  db.SelectDB(sql);
				while(rs != null && rs.next()){
					String selected = "";
					String value = rs.getString("value");
					String name = rs.getString("name");
					if(value.equals(index)){
						selected = "checked";
					}
					sb.append("<input type=\"radio\" name=\"antifruit\" value=\"" + value + "\" "+selected+">" + name);
	
				}
			}catch(SQLException ex){
				ex.printStackTrace();
			}finally{
				if(rs!=null){try{rs.close();}catch(Exception e){}}
				rs = null;
				db.close();
				db = null;
			}
			return sb.toString();
		}
		
		/**
		 * 性别下拉列表
		 * @param index String  性别
		 * @return String
		 */
		public String getSexHtml(String index){
			StringBuffer sb = new StringBuffer();
			HashMap map = PubUtil.sexType();
			// Expects the PubUtil.sexType keys to be the strings 0 to size-1. The mapped value
			// serves as both option value and label, and the one equal to index is marked
			// selected.
			for (int i = 0; i < map.size(); i++) {
				String sKey = map.get(String.valueOf(i)).toString();
				if (index.equals(sKey)) {
					sb.append("<option value=\"" + sKey + "\" selected>"
							+ map.get(String.valueOf(i)) + "</option>");
				} else {
					sb.append("<option value=\"" + sKey + "\">"
							+ map.get(String.valueOf(i)) + "</option>");
				}
			}
			map=null;
			return sb.toString();
		}
		/**
		 * 单位性质下拉列表
		 * @param index String  单位性质
		 * @return String
		 */
		public String getGrouppostHtml(String index){
			StringBuffer sb = new StringBuffer();
			HashMap map = PubUtil.GrouppostType();
			// Same keyed loop as getSexHtml, over PubUtil.GrouppostType.
			for (int i = 0; i < map.size(); i++) {
				String sKey = map.get(String.valueOf(i)).toString();
				if (index.equals(sKey)) {
					sb.append("<option value=\"" + sKey + "\" selected>"
							+ map.get(String.valueOf(i)) + "</option>");
				} else {
					sb.append("<option value=\"" + sKey + "\">"
							+ map.get(String.valueOf(i)) + "</option>");
				}
			}
			map=null;
			return sb.toString();
		}
		/**
		 * 学位下拉列表
		 * @param index String  学位 
		 * @return String
		 */
		public String getDegreeHtml(String index){
			HashMap map = PubUtil.degreeType();
			StringBuffer sb = new StringBuffer();
			// Same keyed loop as getSexHtml, over PubUtil.degreeType.
			for (int i = 0; i < map.size(); i++) {
				String sKey = map.get(String.valueOf(i)).toString();
				if (index.equals(sKey)) {
					sb.append("<option value=\"" + sKey + "\" selected>"
							+ map.get(String.valueOf(i)) + "</option>");
				} else {
					sb.append("<option value=\"" + sKey + "\">"
							+ map.get(String.valueOf(i)) + "</option>");
				}
			}
			map=null;
			return sb.toString();
		}
		
		/**
		 * 单项专家，匹配专家模式选择
		 * @param sKey String  模式选择
		 * @return String
		 */
		public String getModeOption(String sKey){
			StringBuffer sb = new StringBuffer();
			HashMap map = PubUtil.searchMode();
			
			// A null or empty sKey returns an empty string with no options at all. = preselects
			// the exact option, % preselects the fuzzy option, and any other value lists both
			// unselected.
			if( sKey != null && !"".equals(sKey) ){
				if("=".equals(sKey)){
					sb.append("<option value=\"=\" selected>精确查询</option>");
					sb.append("<option value=\"%\">模糊查询</option>");
				}else if("%".equals(sKey)){
					sb.append("<option value=\"=\">精确查询</option>");
					sb.append("<option value=\"%\" selected>模糊查询</option>");
				}else{
					sb.append("<option value=\"=\">精确查询</option>");
					sb.append("<option value=\"%\">模糊查询</option>");
				}
			}
			map=null;
			return sb.toString();
		}
		
		/**
		 * 激活用户后可操作的功能菜单
		 * @param identify,info
		 */
		
		public void setPurview2UserSession(String identify,UserSession info,HttpServletRequest request){
			
			// Walks three levels of the PurviewConfig map: identify names the third-level entry,
			// its iparent the second level, and that entry's iparent the first. Each name is
			// stored in the session, where insertNewRecord later reads it. identify and both
			// ancestors have to be present in the map.
			PurviewConfig config = PurviewConfig.getInstance(request,info);
			HashMap purMap = config.getPurMap();
			PurviewBean bean3 = (PurviewBean)purMap.get(identify);
			info.setPurThr(bean3.getPurName());
			PurviewBean bean2 = (PurviewBean)purMap.get(bean3.getIparent());
			info.setPurTwo(bean2.getPurName());	
			PurviewBean bean1 = (PurviewBean)purMap.get(bean2.getIparent());
			info.setPurOne(bean1.getPurName());
		}
		
		
		/**
		 * 添加"新"字判断
		 * @param request
		 * @param info
		 * @param code
		 */
		public void addNewRecord(HttpServletRequest request,UserSession info,String code){
			// Inserts a new_record row for code only when none exists yet. The DBControl it opens
			// is closed on both paths.
			DBControl db = new DBControl(request);
			boolean b = hasNewRecord(db,code);
			if(b){
				db.close();
				db = null;
				return;
			}
			this.insertNewRecord(db, info, code);
			db.close();
			db = null;
		}
		
		/**
		 * 添加"新"字判断
		 * @param db
		 * @param info
		 * @param code
		 */
		public void addNewRecord(DBControl db,UserSession info,String code){
			// Same check-then-insert on the caller's db, which is left open.
			boolean b = hasNewRecord(db,code);
			if(b){
				return;
			}
			this.insertNewRecord(db, info, code);
		}
		
		private void insertNewRecord(DBControl db,UserSession info,String code){
			// Copies the three purview names set by setPurview2UserSession, plus the real name and
			// branch name, from the session. prepareDB runs before the try, so only errors from
			// binding or executing are caught here.
			String sql = "insert into new_record(code,purone,purtwo,purthr,CREATED_BY,DATA_CREATED,workGroupName) values(?,?,?,?,?,(convert(char(20),getdate(),20)),?)";
			db.prepareDB(sql);
			try{
				db.setString(1, code);
				db.setString(2, info.getPurOne());
				db.setString(3, info.getPurTwo());
				db.setString(4, info.getPurThr());
				db.setString(5, info.getRealName());
				db.setString(6, info.getBranchName());
				db.preparedExeDB();
			}catch(SQLException ex){
				ex.printStackTrace();
			}
		}
		
		private boolean hasNewRecord(DBControl db,String code){
			// Returns true when at least one row has this code. A query error leaves the count at
			// 0 and so reports false.
			boolean b = false;
			int i = 0;
			String sql = "select count(*) count from new_record where code=?";
			ResultSet rs = null;
			db.prepareDB(sql);
			try{
				db.setString(1, code);
				rs = db.preparedQuery();
				if(rs != null && rs.next()){
					i = rs.getInt(1);
				}
			}catch(SQLException ex){
				ex.printStackTrace();
			}finally{
				if(rs!=null){try{rs.close();}catch(SQLException ex){}rs=null;}
			}
			if(i>0){
				b = true;
			}
			return b;	
		}
		
		
		/**
		 * 是否下拉
		 * @param object
		 * @return
		 */
		public String getYesOrNoHtml(String object){
			StringBuffer html = new StringBuffer();
			// Anything other than the exact text 是, including null, preselects 否.
			if("是".equals(object)){
				html.append("<option value=\"是\" selected>是</option><option value=\"否\">否</option>");
			}else{
				html.append("<option value=\"是\">是</option><option value=\"否\" selected>否</option>");
			}
			return html.toString();
		}
		
		public String getFieldOption(String sKey,String sTableName,String sField,HttpServletRequest request)
		{
	    	// Lists FIELD_OPTION rows for the given table and field, selecting the one whose VALUE
	    	// equals sKey, so sKey must not be null. The finally block calls closePrepared on the
	    	// DBControl opened here.
	    	StringBuffer html = new StringBuffer();
			DBControl db = new DBControl(request);
			String sql = "select VALUE,NAME from FIELD_OPTION where TABLE_NAME=? and FIELD=?";
			ResultSet rs = null;
			db.prepareDB(sql);
			try{
				db.setString(1, sTableName);
				db.setString(2, sField);
				rs = db.preparedQuery();
				while(rs != null && rs.next()){
					if(sKey.equals(rs.getString("VALUE")))
					{
						html.append("<option value=\""+rs.getString("VALUE")+"\" selected>"+rs.getString("NAME")+"</option>");	
					}
					else
					{
						html.append("<option value=\""+rs.getString("VALUE")+"\">"+rs.getString("NAME")+"</option>");
					}
				}
			}catch(SQLException ex){
				ex.printStackTrace();
			}finally{
				if(rs!=null){try{rs.close();}catch(SQLException ex){}rs=null;}
				if(db!=null){db.closePrepared();db=null;}
				
			}
			return html.toString();
		}
		  /**返回现在的日
	     * @return String 返回日
	     */
	    public String getDay() 
	    {
			Calendar ca = Calendar.getInstance();
			// Returns the day of the month without padding, e.g. 5 rather than 05.
			return String.valueOf(ca.get(ca.DATE));
	    }
	    
	    
	    public String getHiddenTroubleLevelHtml(String index){
			// Each entry of PubUtil.hiddenTroubleLevel is both value and label, in array order,
			// and the one equal to index is selected.
			String[] list = PubUtil.hiddenTroubleLevel();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < list.length; i++) {
				String sKey = list[i];
				if (index.equals(sKey)) {
					sb.append("<option value=\"" + sKey + "\" selected>"
							+ sKey + "</option>");
				} else {
					sb.append("<option value=\"" + sKey + "\">"
							+ sKey + "</option>");
				}
			}
			list=null;
			return sb.toString();
		}
		  
		  public String splitItem(String[] item){
				// Appends a comma after each item and then drops the last one, e.g. {a,b} gives
				// a,b. null or empty input gives an empty string, and a null element appears as
				// the text null.
				String result = "";
				if(item != null && item.length>0){
					for(int i=0;i<item.length;i++){
						result += (item[i]+",");
					}
					if(result.length()>0){
						result = result.substring(0,result.length()-1);
					}
			   }
				return result;
		   }
		  
		  public String getIpAddr(HttpServletRequest request) {  
			    // Checks x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, and
			    // finally the socket address. A header that is missing, empty or "unknown" in any
			    // letter case moves on to the next source. x-forwarded-for is returned whole, so a
			    // comma-separated chain comes back as one string.
			    String ip = request.getHeader("x-forwarded-for");  
			    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
			       ip = request.getHeader("Proxy-Client-IP");  
			    }  
			    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
			       ip = request.getHeader("WL-Proxy-Client-IP");  
			    }  
			    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
			       ip = request.getRemoteAddr();  
			    }  
			    return ip;  
			} 
}
