/*
 * Builds HTML fragments (select lists, bare option lists, checkbox or radio tables) and a folder
 * map from database rows, using a DBControl bound to the current request. Most list methods do a
 * two-step lookup: read a stored SQL text from OptListSql by id, fill its $-tokens with session
 * values and the request's $KEYWORD parameter through applySessionParams, then run it and render
 * column 1 as value and column 2 as label. Strings spliced into SQL pass through escapeSql, and
 * the tree query's ORDER BY text is checked by orderByClause. Each query method opens its own
 * DBControl and closes it in finally; exceptions are printed and whatever was built so far is
 * returned.
 */
package com.lanrator.stpm.ajaxSave.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.ajaxSave.Data.ItemData;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GetOptionListDao{

	/**
	 * Kept for building each DBControl and for reading the $KEYWORD request parameter during token
	 * substitution.
	 */
	private HttpServletRequest request = null;
	Logger logger = Logger.getLogger(GetOptionListDao.class);
	/**
	 * ORDER BY text used by getFoldersTree whenever the caller's sort is null or fails SORT_ITEM.
	 */
	private static final String DEFAULT_TREE_SORT = "fValue COLLATE Chinese_PRC_Stroke_CS_AS_KS_WS";
	/**
	 * Matches one ORDER BY item: a column name, optionally dotted such as f.fValue, an optional
	 * COLLATE name and an optional ASC or DESC, with surrounding spaces allowed. For example
	 * "fType DESC" matches, while an item holding a semicolon or parenthesis does not.
	 */
	private static final Pattern SORT_ITEM = Pattern.compile(
			"\\s*[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*(\\s+COLLATE\\s+[A-Za-z0-9_]+)?(\\s+(ASC|DESC))?\\s*",
			Pattern.CASE_INSENSITIVE);
	public GetOptionListDao(HttpServletRequest req){
     request = req;
    }


//	分类单选下拉列表
    public String getOptionList(String tableName,String fieldName){


     String html ="<TD align=right id=\"searchHtml2\"><SELECT size=\"1\" name=\"searchValue\">";
      // Option values come from field_option rows whose option_id is listed in option_temp for
      // this table and field; both names are quote-escaped.
      String sql = "select value from field_option where option_id in "+
                    "(select option_id from option_temp where table_name="+"'"+escapeSql(tableName)+"'"+" and field_name="+"'"+escapeSql(fieldName)+"'"+")";
     ResultSet rs=null;
     DBControl db =new DBControl(request);
     try{
       System.out.println("getOptionList sql:" + sql);
       rs =db.SelectDB(sql);
       while (rs.next()){
         String temp = rs.getString(1);
         // The stored value is used both as the option value and as its visible text.
         html+="<OPTION value=\"" + temp + "\">" + temp + "</OPTION>";
        }

       } catch(Exception  e) {
         e.printStackTrace();
       }
         finally{
          if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
          db.close();db=null;
         }
         System.out.println("getOptionList str:" + html + "</select></td>");

         // Closing tags are added after finally, so a failed query still yields a closed select,
         // just with fewer or no options.
         return html + "</select></td>";
     }
     /**
      * Returns folder rows keyed by id in query order, plus a "rootId" entry holding the id of the
      * first row whose fName is foldersTree. A repeated id replaces the earlier ItemData but keeps
      * its original position in the map.
      */
     public LinkedHashMap getFoldersTree(String treeType,String treeSort){
         String sql="select id,fName,fValue,fType,iconNumber,fUrl,parentId from folder "+
                      "where treeType='"+escapeSql(treeType)+"' order by "+orderByClause(treeSort);
          LinkedHashMap hp=new LinkedHashMap();
          ResultSet rs=null;

          DBControl db =new DBControl(request);
         try {
           rs =db.SelectDB(sql);
           // Ensures only the first foldersTree row sets rootId; later rows with that name are
           // stored but do not move it.
           boolean rootPending = true;
           while (rs.next()) {
           ItemData itData=new ItemData();
              itData.setId(rs.getString(1));
           itData.setName(rs.getString(2));
           itData.setValue(rs.getString(3));
           itData.setType(rs.getString(4));
           itData.setIconNumber(rs.getString(5));
           itData.setUrl(rs.getString(6));
           itData.setParentId(rs.getString(7));
           hp.put(itData.getId(),itData);
           if (rootPending){
                    if (itData.getName().equals("foldersTree")){
                      hp.put("rootId",itData.getId());
                      rootPending = false;
                      }
                  }
             }
         }catch(Exception   e){
            e.printStackTrace();
         }finally{
          if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
          db.close();db=null;
         }
         return hp;
     }
     //获取查询多选框列表
         public String getCheckBoxListBySqlNo(String SqlNo,String fieldName,int cbNum,UserSession info){


           // Same table layout as the radio variant, with every input fixed to type checkbox.
           return getCheckBoxOrRadioListBySqlNo( SqlNo, fieldName, cbNum, info,"checkbox");
         }
    //获取查询多选框或单选框列表
      public String getCheckBoxOrRadioListBySqlNo(String SqlNo,String fieldName,int cbNum,UserSession info,String type){
    	   // cbNum is the number of cells per row; type is written into each input's type
    	   // attribute.
    	   String html =" <table width=\"100%\" border=\"0\" class=\"STYLE10\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" ><tr>";
          String sql = "select sql from OptListSql where id='"+escapeSql(SqlNo)+"'";
          ResultSet rs=null;
          String optSql = "";
          DBControl db =new DBControl(request);
         try{

          rs =db.SelectDB(sql);

           if (rs.next()){

              optSql = rs.getString(1);
              optSql  = applySessionParams(optSql,info,fieldName);
              rs = db.SelectDB(optSql);
              int i=1;
              while(rs.next()) {
               html+="<td><input type=\""+type+"\" name=\""+fieldName+"\" value=\""+rs.getString(1)+"\">"+rs.getString(2)+"&nbsp;</td>";
               // Trace with cbNum 3 and 6 rows: "</tr><tr>" follows rows 3 and 6, i ends at 7,
               // (7-1)%3 is 0, so the trailing "<tr>" is cut. With 5 rows the last row stays open.
               // With no rows the initial "<tr>" is cut. A cbNum of zero throws
               // ArithmeticException after the first cell is added, which is caught and returned
               // as is.
               if (i%cbNum==0){
                  html+="</tr><tr>";
               }
               i++;
              }
              // Removes exactly the 4 characters "<tr>" opened after the last full row, so the
              // table does not end with an empty row.
              if ((i-1) % cbNum==0){
                   html = html.substring(0,html.length()-4);
                }
             }

          }catch (Exception e){
         e.printStackTrace();
          }finally{
          if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
          db.close();db=null;
          }

          return html + "  </table>";
        }
     //获取动态下拉列表
     public String getOptionListBySqlNo(String SqlNo,String fieldName,UserSession info){
        // If SqlNo has no OptListSql row, the result is an empty select carrying only the name
        // attribute.
        String html ="<SELECT size=\"1\" name=\""+fieldName+"\" >";
         String sql = "select sql from OptListSql where id='"+escapeSql(SqlNo)+"'";
         String optSql = "";
         ResultSet rs=null;
         DBControl db =new DBControl(request);
         try{
          rs =db.SelectDB(sql);
          if (rs.next()){

               //查询出的sql

               optSql = rs.getString(1);

                optSql  = applySessionParams(optSql,info,fieldName);
               rs =db.SelectDB(optSql);

              while (rs.next()){
               String temp = rs.getString(1);
               String tempDes = rs.getString(2);
                 html+="<OPTION value=\"" + temp + "\">" + tempDes + "</OPTION>";
              }
          }

         }catch(Exception e){
           e.printStackTrace();
         }
           finally{
            if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
          db.close();db=null;
           }

           System.out.println("getOptionList str:" + html + "</select>");

           return html + "</select>";
         }
   //获取动态下拉列表,只返回OPTION项,不带SELECT标签
         public String getOnlyOptionListBySqlNo(String SqlNo,UserSession info){
            // Starts empty so callers can place the options inside a select they write themselves.
            String html ="";
             String sql = "select sql from OptListSql where id='"+escapeSql(SqlNo)+"'";
             String optSql = "";
             ResultSet rs=null;
             DBControl db =new DBControl(request);
             try{
              rs =db.SelectDB(sql);
             if (rs.next()){

                   //查询出的sql

                   optSql = rs.getString(1);

                    // No field name is passed here since no select element is built.
                    optSql  = applySessionParams(optSql,info,"");
                   rs =db.SelectDB(optSql);

                  while (rs.next()){
                   String temp = rs.getString(1);
                   String tempDes = rs.getString(2);
                     html+="<OPTION value=\"" + temp + "\">" + tempDes + "</OPTION>";
                  }
              }

             }catch(Exception e){
               e.printStackTrace();
             }
               finally{
                if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
              db.close();db=null;
               }

               System.out.println("getOptionList str:" + html );

              return html ;

        }

   //获取动态下拉列表,带默认值
         public String getOptionListBySqlNoHaveDefValue(String SqlNo,String fieldName,UserSession info,String DefValue){
            String html ="<SELECT size=\"1\" name=\""+fieldName+"\" >";
             String sql = "select sql from OptListSql where id='"+escapeSql(SqlNo)+"'";
             String optSql = "";
             ResultSet rs=null;
             DBControl db =new DBControl(request);
             try{
              rs =db.SelectDB(sql);
             if (rs.next()){

                   //查询出的sql

                   optSql = rs.getString(1);

                    optSql  = applySessionParams(optSql,info,fieldName);
                   rs =db.SelectDB(optSql);

                  while (rs.next()){
                    String temp = rs.getString(1);
                    String tempDes = rs.getString(2);
                     System.out.println("DefValue=|" + DefValue + "|temp=|" + temp + "|");
                     // DefValue must be non-null: a null throws on the first row, is caught, and
                     // the select closes with no options. Every row equal to DefValue is marked
                     // selected.
                     if (DefValue.equals(temp) ){
                       html+="<OPTION value=\"" + temp + "\" selected>" + tempDes + "</OPTION>";
                     } else {
                       html+="<OPTION value=\"" + temp + "\">" + tempDes + "</OPTION>";
                     }
                  }
              }

             }catch(Exception e){
               e.printStackTrace();
             }
               finally{
                if(rs!=null){try{rs.close();rs=null;}catch(Exception e){}}
              db.close();db=null;
               }

               System.out.println("getOptionListBySqlNoHaveDefValue str:" + html + "</select>");

              return html + "</select>";
            }

         /**
          * 用会话信息和请求中的关键字替换sql字符串中的占位符
          *
          * @param sql
          * @param session
          * @param fieldName
          * @return
          */
         private String applySessionParams(String sql,UserSession session,String fieldName){

         	// With no session the SQL comes back untouched, including any $KEYWORD tokens.
         	if (session == null)
         		return sql;

         	// Text values are quote-escaped before insertion; a null value makes escapeSql return
         	// null, and replaceToken then leaves that token unreplaced.
         	sql = replaceToken(sql, "$SHORTNAME", escapeSql(session
         			.getCommunityShortName()));
         	// Numeric session values are inserted through String.valueOf without quotes, so the
         	// stored SQL supplies any quoting itself.
         	sql = replaceToken(sql, "$COMMUNITYID", String.valueOf(session
         			.getCommunityId()));
         	sql = replaceToken(sql, "$COMMUNITYNAME", escapeSql(session.getCommunityName()));
         	sql = replaceToken(sql, "$COMMUNITYTYPE", String.valueOf(session
         			.getCommunityType()));
         	// $WORKGROUPID must be replaced before $WORKGROUP; in the other order "$WORKGROUPID"
         	// would become the branch name followed by "ID".
         	sql = replaceToken(sql, "$WORKGROUPID", String.valueOf(session.getBranchId()));
         	sql = replaceToken(sql, "$WORKGROUP", escapeSql(session.getBranchName()));
         	sql = replaceToken(sql, "$USERID", String
         			.valueOf(session.getUserId()));
         	sql = replaceToken(sql, "$USERNAME", escapeSql(String.valueOf(session
         			.getLoginName())));
         	sql = replaceToken(sql, "$REALNAME", escapeSql(String.valueOf(session
         			.getRealName())));
         	sql = replaceToken(sql, "$ROLEID", String
         			.valueOf(session.getRoleId()));

         	sql = replaceToken(sql, "$ROLENAME", escapeSql(session
         			.getRoleName()));

         	sql = replaceToken(sql, "$COMMUNITYTRADETYPE", escapeSql(session
         			.getTradeType()));

         	//针对同一个Select里面根据keyword动态过滤的情况
         	if (sql.indexOf("$KEYWORD1") > 0)
         	{
         		sql = applyKeywordParams(sql);
         		}
         	else
         	{
         		// The request parameter is literally named "$KEYWORD"; a missing value or the text
         		// "null" becomes empty, so the token is replaced with nothing.
         		sql = replaceToken(sql, "$KEYWORD", escapeSql(cleanParam( request.getParameter( "$KEYWORD"))));
         			}


         	return sql;
         }



         /**
          *
          * 支持：在同一个select元素中，针对同一个关键字分别对应不同的值情况；

          *以1为基数: $KEYWORD1,$KEYWORD2,$KEYWORD3, ...

          *     *请求参数$KEYWORD的值如：语文|数学|英语
          * @param doSql
          * @return
          */
         private String applyKeywordParams(String doSql) {
             // 分解：语文|数学|英语，默认用"|"分解

         	String keyWord = cleanParam(request.getParameter("$KEYWORD"));
         	   // Split with limit -1 keeps trailing empties: "a|b|" gives 3 values, so '$KEYWORD3'
         	   // becomes ''. Given "a|b", '$KEYWORD1' becomes 'a' and '$KEYWORD2' 'b', while a
         	   // '$KEYWORD3' in the SQL stays as written.
         	   if (!"".equals(keyWord))
         	  {
         	     	//$KEYWORD的每一个值，和$KEYWORD1一一对应
         	     	String[] tvals = keyWord.split("\\|", -1);
         	     	for (int t = 1; t <= tvals.length; t++)
         	     	{
         	     		String tval = tvals[t - 1];
         	     		doSql = applyKeywordParam(doSql, t, escapeSql(tval));
         	  }
         	  }
         	  else {
         	  	//默认应用第一个参数，为空
         	  	doSql = applyKeywordParam(doSql, 1, "");
         	  }

         	   return doSql;
         	 }


         	 /**
         	  *
         	  *替换第t个keyword参数值
         	  * @param sql
         	  * @param t
         	  * @param value
         	  * @return
         	  */

         	 private String applyKeywordParam(String sql, int t, String value) {
         		 // Matching includes the surrounding quotes, so '$KEYWORD1' does not match inside
         		 // '$KEYWORD10', and unquoted tokens are not touched.
         		 sql = replaceToken(sql, "'$KEYWORD" + t + "'", "'" + value + "'");
         	  return sql;
         	  }

           /**
            * Replaces every non-overlapping occurrence of src, scanning left to right. Trace for
            * text "a$Xb", src "$X", dest "9": compareL is 3, i=1 matches and sets position 3,
            * appends "9" and jumps past the match; the loop ends, equals is true, and "b" is
            * copied from position 3, giving "a9b". Empty or null inputs, a null dest, or text
            * shorter than src return text unchanged.
            */
           private String replaceToken(String text, String src, String dest) {
            	if (text == null || text.length() == 0 || src == null
            			|| src.length() == 0 || dest == null
            			|| text.length() < src.length())
            		return text;
            	StringBuffer sb = new StringBuffer();

            	//以text为基准，srcL目标文字的长度, destL 格式化后文字长度
            	int strL = text.length();
            	int srcL = src.length();
            	int destL = dest.length();
            	// Last index where a full-length match can still start; characters after it are
            	// copied by the tail step.
            	int compareL = strL - srcL + 1;
            	boolean equals = false;
            	int position = 0;
            	for (int i = 0; i < compareL; i++) {
            		equals = false;
            		if (text.charAt(i) == src.charAt(0)) {
            			position = i + 1;
            			if (srcL == 1)
            				equals = true;

            			for (int j = 1; j < srcL; j++) {
            				if (text.charAt(position) != src.charAt(j)) {
            					equals = false;
            					break;
            				}
            				equals = true;
            				position++;
            			}
            			if (equals) {
            				sb.append(dest);
            				i = i + srcL - 1;
            			} else {
            				sb.append(text.charAt(i));
            			}
            		} else {
            			sb.append(text.charAt(i));
            		}
            	}
            	// equals reflects only the final window: if that matched, position marks the end
            	// of the match; otherwise copying resumes at compareL.
            	if (!equals) { // last comparison did not match: append the uncompared tail
            		for (int i = compareL; i < strL; i++) {
            			sb.append(text.charAt(i));
            		}
            	} else { // last comparison matched: append what follows the match
            		for (int i = position; i < strL; i++) {
            			sb.append(text.charAt(i));
            		}
            	}
            	return sb.toString();
            }
      /**
       * 排序子句：逗号分隔的列名，可带COLLATE及ASC/DESC，否则使用默认排序
       *
       * @param treeSort
       * @return
       */
      private String orderByClause(String treeSort)
      {
      	if (treeSort == null)
      		return DEFAULT_TREE_SORT;
      	// Limit -1 keeps empty items, so a trailing comma such as "fValue," fails the pattern and
      	// falls back to the default.
      	String[] items = treeSort.split(",", -1);
      	for (int i = 0; i < items.length; i++) {
      		if (!SORT_ITEM.matcher(items[i]).matches())
      			return DEFAULT_TREE_SORT;
      	}
      	// The caller's text is returned unchanged once every comma-separated item matches, e.g.
      	// "fType, fValue DESC".
      	return treeSort;
      }

      /**
       * 清理参数的空格及null值
       *
       * @param value
       * @return
       */
      private String cleanParam(String value)
      {
      	// The literal text "null" is treated the same as a missing parameter.
      	if (value != null && !value.equals("null"))
      		return value.trim();
      	else
      		return "";
      }

      /**
       * 转义sql字符串字面量中的单引号
       *
       * @param value
       * @return
       */
      private String escapeSql(String value)
      {
      	if (value == null)
      		return null;
      	// Doubling single quotes keeps a value inside its SQL string literal: O'Neil becomes
      	// O''Neil.
      	return value.replace("'", "''");
      }

}
