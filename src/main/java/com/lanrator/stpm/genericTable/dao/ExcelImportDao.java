/*
 * Imports spreadsheet rows into a database table through DBControl, using an excelShowFlag column
 * to tell the new batch (1) from the rows already there (0). isImportRecords first sets every row
 * to 0, then checks the column names, adds any missing columns and batch-inserts the new rows with
 * their source row numbers. It then looks for repeated values among the new rows in each unique
 * column. On repeats or on any exception, the new rows are deleted and the old rows are set back
 * to 1; otherwise the old rows are deleted, so the table ends up holding only the new import.
 */
package com.lanrator.stpm.genericTable.dao;

import com.lanrator.base.DB.DBControl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ExcelImportDao {
	
	/**
	 * Passed to every DBControl this object creates.
	 */
	private HttpServletRequest request=null;
	Logger logger=Logger.getLogger(ExcelImportDao.class);
	public ExcelImportDao(HttpServletRequest req){
		request=req;
	}
	/**
	 * 判断是否可以插入
	 * return ""可以插入
	 * return 不等于""不可以插入
	 * @param  tableName         :表名
	 * @param  fields            :列集
	 * @param  valuesList        :值集
	 * @param  unFields          :限制名字
	 * @param  firstRow          :起始行
	 * @return String;           :返回为""时可以导入
	 */
	public String isImportRecords(String tableName,ArrayList fields,ArrayList valuesList,ArrayList unFields,int firstRow){		
		// Used only to read the table's column names from the result metadata.
		String sql = "select * from "+tableName;
		String fieldList="";
		String fieldValueList="";
		DBControl db = new DBControl(request);
		ResultSet rowNoRs=null;
		String msg ="";
		try{
			//先把已有记录标记为旧数据
			db.ExecuteDB("update "+tableName+" set excelShowFlag=0");
			// Validation runs after the flag update, so a bad name throws into the catch block,
			// which sets every row back to 1.
			for(int i =0 ;i<fields.size();i++){
				checkColumnName((String)fields.get(i));
			}
			for(int i =0 ;i<unFields.size();i++){
				checkColumnName((String)unFields.get(i));
			}
			//检查数据库表中是否已经存在表中的字段及列
			ResultSet rs = db.SelectDB(sql);
			ResultSetMetaData metaDate = rs.getMetaData();
			int number = metaDate.getColumnCount();
			String column[] = new String[number];
			for (int j=0;j<column.length;j++){
				//得到库中字段名字
				column[j]=metaDate.getColumnName(j+1);
			}
			//添加不存在的字段
			ArrayList afieldSql = new ArrayList();
			for(int i =0 ;i<fields.size();i++){
				String field = (String)fields.get(i);
				boolean isNewField =true;
				for(int j =0;j<column.length;j++){
					// Matching is trimmed and case-insensitive, e.g. field "name " matches column
					// "NAME".
					if(field.trim().toUpperCase().equals(column[j].trim().toUpperCase())){
						isNewField =false;
						break;
					}
				}
				if(isNewField){
					afieldSql.add("ALTER TABLE "+tableName+" ADD "+field+" VARCHAR(600)");
				}
				fieldList=fieldList+field+",";
				fieldValueList=fieldValueList+"?,";
			}
			// Each values array must have exactly fields.size() entries, because rowNo and the
			// flag take the next two positions: with 3 fields, parameters 1–3 are values, 4 is
			// rowNo and 5 is the flag value 1.
			fieldList=fieldList+"rowNo,excelShowFlag";
			fieldValueList=fieldValueList+"?,?";
			
			//执行添加字段操作
			if(afieldSql.size()>0){
				for(int i =0 ;i<afieldSql.size();i++){
					db.ExecuteDB((String)afieldSql.get(i));
				}
			}else{
				afieldSql=null;
			}
			
			String insertSql = "insert into "+tableName+" ("+fieldList+") values("+fieldValueList+")";
			db.prepareDB(insertSql);
			db.preparedClearParameters();
			db.preparedClearBatch();
			for(int i=0;i<valuesList.size();i++){
				String vals[] = (String[])valuesList.get(i);
				for(int j=0;j<vals.length;j++){
					db.setString(j+1,vals[j]);
				}
				// With firstRow 5, the third row (i=2) gets rowNo 7; this is the number reported
				// in the duplicate message.
				db.setInt(vals.length+1,i+firstRow);
				db.setInt(vals.length+2,1);
				db.preparedAddBatch();
			}
			
			// A null batch result is turned into an exception so that the rollback in the catch
			// block runs.
			if(db.PreparedExeBatch()==null){
				throw new SQLException("导入数据写入失败");
			}
			
			//判断是否有重复的内容
			for(int i=0;i<unFields.size();i++){
				String uF=(String)unFields.get(i);
				// Only rows with flag 1 are grouped, so duplicates are checked within the new
				// batch and not against the old rows, which are at 0 now.
				String haveMoreSql = "select "+uF+" from "+tableName+" where excelShowFlag=1 group by "+uF+" having(count("+uF+")>1)";
				
				rs = db.SelectDB(haveMoreSql);
				while(rs.next()){
					String value=rs.getString(1);
					//查重复的数据行号:rowNo
					String getRowNoSql="select rowNo from "+tableName+" where excelShowFlag=1 and "+uF+" = ?";
					db.prepareDB(getRowNoSql);
					db.setString(1,value);
					 rowNoRs =db.preparedQuery();
					msg = msg+"列名为【"+uF+"】 是唯一项的列，";
					String rows="";
					while(rowNoRs.next()){
						rows=rows+"第："+rowNoRs.getInt(1)+" 行，";
					}
					// The doubled backslash puts the two characters backslash and n into the
					// message, not a line break.
					msg=msg+rows+"值为："+value+"相同，请确认后再导入，谢谢！\\n";
				}							
			}
			
			if(!msg.equals("")){
				db.ExecuteDB("delete "+tableName+" where excelShowFlag=1");
				db.ExecuteDB("update "+tableName+" set excelShowFlag=1");
			}else{
				db.ExecuteDB("delete "+tableName+" where excelShowFlag=0");
				if(rs!=null)
					rs.close();
				if(rowNoRs!=null)
					rowNoRs.close();
			}
		}catch(Exception e){
			db.ExecuteDB("delete "+tableName+" where excelShowFlag=1");
			db.ExecuteDB("update "+tableName+" set excelShowFlag=1");
			msg = "excel导入失败，请确认列名及内容后再导入，谢谢！";
			e.printStackTrace();
		}finally{
			db.close();
			db=null;
		}		
		// An empty string means the import was kept; any other value is the message to show.
		return msg;	
	}
	/**
	 * Accepts letters and digits in the Character.isLetterOrDigit sense, plus _, $ and #, after
	 * trimming: "user_name" passes, while "a-b", "a b" and an empty or null name throw.
	 */
	private static void checkColumnName(String name) throws SQLException{
		String n = (name==null)?"":name.trim();
		if(n.length()==0){
			throw new SQLException("无效的列名："+name);
		}
		for(int i=0;i<n.length();i++){
			char c = n.charAt(i);
			if(!(Character.isLetterOrDigit(c)||c=='_'||c=='$'||c=='#')){
				throw new SQLException("无效的列名："+name);
			}
		}
	}
}
