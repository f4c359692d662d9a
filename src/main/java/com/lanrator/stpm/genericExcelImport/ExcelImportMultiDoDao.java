/*
 * Imports one spreadsheet as a single master record plus its detail rows. importRecords calls
 * insertIntoTable and, on success, runs an optional follow-up SQL; it then logs the outcome
 * through PubFunction and returns a message that is empty on success. insertIntoTable may first
 * delete an existing master record matched by the configured condition fields, together with its
 * detail rows, and stops there for an onlyDel request. Otherwise it inserts the master row, stores
 * the new id under main_id in the field map, and batch-inserts the detail rows. Values come from
 * the field map, from '$' names resolved by resolveParam, or from ExcelImportPublicDao lookups.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.login.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

//通用excel导入单个记录主、子表

public class ExcelImportMultiDoDao {
	/**
	 * Shared by every call on this instance: it supplies importType and backs each DBControl
	 * created here.
	 */
	private HttpServletRequest request = null;// Servlet里的Request
	private String text;
	Logger logger=Logger.getLogger(ExcelImportMultiDoDao.class);
	

	public ExcelImportMultiDoDao(HttpServletRequest req) {
		// 在这里传入参数，就可以实现在不同的Servlet中来使用这个类了
		this.request = req;
	}
	
	public String importRecords(
			ArrayList valuesList, 
			HashMap<String,String> excelFieldsMap,
			UserSession user,
			ExcelImportMultiData tData){
		PubFunction pf=new PubFunction();
		DBControl db=new DBControl(request);
		String tip=tData.getExcelTitle();
		String msg="";
		// importType only changes the log label: onlyDel is relabelled as delete, any other
		// non-null value is kept verbatim, and a missing value reads as import.
		String actionStr=request.getParameter("importType");
		if(actionStr!=null){
			if(actionStr.equals("onlyDel")){
				actionStr="删除";
			}
		}else{
			actionStr="导入";
		}
		try{
			//开始执行导入操作，返回true或false
			boolean importSuccess=insertIntoTable(db,user,valuesList,excelFieldsMap,pf,tData,request);
			if(importSuccess==false){
				pf.noteLog(db, user.getRealName(), request, actionStr+tip+"信息：","失败",user.getUserId(),user.getCommunityShortName());
				msg=actionStr+"失败，请重新导入！";  
			}else{
				/**
				 * 后续操作 
				 */
				System.out.println("tData.getAfterSql():"+tData.getAfterSql());
				// The follow-up SQL runs only after a successful import, and only when it is
				// configured and non-empty.
				if(tData.getAfterSql()!=null&&tData.getAfterSql().length()>0){
					String afsql=tData.getAfterSql();
					//首先替换参数变量afsql 
					if(tData.getExecAfterParameterList()!=null){
						// Each listed token in the follow-up SQL is replaced by its resolveParam
						// value with single quotes doubled, so a resolved value such as O'Neil
						// becomes O''Neil inside the SQL text.
						for(int i=0;i<tData.getExecAfterParameterList().size();i++){
							afsql=afsql.replace(tData.getExecAfterParameterList().get(i), resolveParam(tData.getExecAfterParameterList().get(i), user, tData, request,excelFieldsMap).replace("'", "''"));
						}
					}
					// main_id was put into the map by insertIntoTable; after an onlyDel request it
					// is absent, and String.valueOf turns that into the text null.
					afsql=afsql.replace("$main_id",String.valueOf(excelFieldsMap.get("main_id")));
					db.ExecuteDB(afsql);
				}
				pf.noteLog(db, user.getRealName(), request, actionStr+tip+"信息：","成功",user.getUserId(),user.getCommunityShortName());
			}
			
		}catch(Exception e){
			// An exception from the import or from the follow-up SQL is logged as a failure and
			// turned into the retry message, so callers receive a string in every case.
			System.out.println("error:"+e.getMessage());
			pf.noteLog(db, user.getRealName(), request, actionStr+tip+"信息：","失败",user.getUserId(),user.getCommunityShortName());
			e.printStackTrace();
			msg=actionStr+tip+"信息失败，请重新导入！";
		}finally{
			//垃圾回收
			if (excelFieldsMap != null){
				// These lines empty the caller's own map and list, so neither can be reused after
				// this call. They also close the connection and the prepared statement on every
				// path.
				excelFieldsMap.clear();
			}
			excelFieldsMap = null;
			if (valuesList != null){
				valuesList.clear();
			}
			valuesList = null;
			db.close();
			db.closePrepared();
			db = null;
			
		}
		return msg;	
	}
	
	public boolean insertIntoTable(
			DBControl db,
			UserSession user, 
			ArrayList valuesList, 
			HashMap<String,String> excelFieldsMap,
			PubFunction pf,
			ExcelImportMultiData tData,
			HttpServletRequest req
			){
		
		/**如果含有“按条件删除已有记录的功能”，则执行该删除
		 * */
		if(tData.getConditionMainFields()!=null){
			// Deletion happens before the onlyDel check, so a delete-only request still removes
			// the matched record whenever condition fields are configured.
			deleteExistingRecords(tData,excelFieldsMap,user,db,req);
		}
		
		/**
		 * 只删除时用的参数，这样过来后就直接返回
		 */
		String importType=req.getParameter("importType");
		// onlyDel returns success without inserting anything, which means importRecords still goes
		// on to run the follow-up SQL.
		if(importType!=null&&importType.equals("onlyDel")){
			return true;
		}
		
		
		
		
		try{
			/****插入主表****/
			int main_id=insertMainRecord(tData,excelFieldsMap,user,pf,db,req);
			System.out.println("main_id:"+main_id);
			//主表没有插入时不再插子表
			if(main_id==0){
				// A zero id means the master insert did not run or its new id could not be read,
				// so no detail rows are attempted.
				return false;
			}
			/*****插入子表****/ 
			//要先放进去
			excelFieldsMap.put("main_id", String.valueOf(main_id));
			System.out.println("importSubTableInfo方法前："+valuesList.size()); 
			if(insertSubRecords(main_id,valuesList,excelFieldsMap,tData,user,pf,db,req)){
				return true;
			}
			//子表没有插入时删除刚插入的主表记录及其已插入的子表记录
			db.ExecuteDB("delete from "+tData.getSubTableName()+" where main_id="+main_id);
			db.ExecuteDB("delete from "+tData.getMainTableName()+" where id="+main_id);
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**如果含有“按条件删除已有记录的功能”，则执行该删除
	 * */
	private static void deleteExistingRecords(ExcelImportMultiData tdata,
			HashMap<String,String> excelFieldsMap, UserSession user,DBControl db,HttpServletRequest req
		){
		//取得条件
		String condition=buildCondition(excelFieldsMap,tdata,user,req); 
		// Only the single id returned for the condition is removed, detail rows first and then the
		// master row; a result of zero means no match, and nothing is deleted.
		int main_id=ExcelImportPublicDao.getNewInsertedIdByCondition(tdata.getMainTableName(), condition, db);
		if(main_id!=0){  
			//先删除子表数据
			String deleteSql_sub="delete from "+tdata.getSubTableName()+" where main_id="+main_id;
			db.ExecuteDB(deleteSql_sub);
			//再删除主表数据
			String deleteSql_main="delete from "+tdata.getMainTableName()+" where id="+main_id;
			db.ExecuteDB(deleteSql_main);
		}
	}
	
	private static String buildCondition(HashMap<String,String> excelFieldsMap, ExcelImportMultiData tData, UserSession user,HttpServletRequest req){
		//拼接查找已有主表记录的条件
		StringTokenizer stringTokenizer=new StringTokenizer(tData.getConditionMainFields(),",");
		String conditionStr="";
		while(stringTokenizer.hasMoreElements()){
			String nextStr=stringTokenizer.nextElement().toString();
			if(nextStr.indexOf("|")==-1){
				conditionStr=conditionStr+nextStr+" = '"+String.valueOf(excelFieldsMap.get(nextStr)).replace("'", "''")+"' and ";
			//带|的按参数解析取值
			}else{
				conditionStr=conditionStr+nextStr.split("\\|")[0]+" = '"+resolveParam(nextStr.split("\\|")[1], user, tData, req,excelFieldsMap).replace("'", "''")+"' and ";
			}
		}
		conditionStr=conditionStr+" 1=1 ";
		return conditionStr;
	}
	
	private static int insertMainRecord(ExcelImportMultiData tData,HashMap<String,String> excelFieldsMap, UserSession user,PubFunction pf ,DBControl db,HttpServletRequest req){
		//数据入主表
		String doMainFields= "";
		String doMainValues= "";
		ArrayList<String> mainValueList = new ArrayList<String>();
		// Each entry is either a plain column, bound from the field map, or column|token. A token
		// with $ after the first character is resolved through resolveParam, and one containing
		// sql goes to getOptValueByParam with the column name. Any other piped entry is skipped.
		if((tData.getMainFields()!=null)&&(tData.getMainFields()!="")){
			StringTokenizer stringTokenizer=new StringTokenizer(tData.getMainFields(),",");
			while(stringTokenizer.hasMoreElements()){
				//拼fields
				String nextStr=stringTokenizer.nextElement().toString();
				//$为自动生成  |为前台随便选出
				if(nextStr.indexOf("|")==-1){
					doMainFields=doMainFields+nextStr+",";
					doMainValues=doMainValues+"?,";
					mainValueList.add(String.valueOf(excelFieldsMap.get(nextStr)));
				}else{
					if(nextStr.indexOf("$")>0){
						doMainFields=doMainFields+nextStr.split("\\|")[0]+",";
						doMainValues=doMainValues+"?,";
						mainValueList.add(String.valueOf(resolveParam(nextStr.split("\\|")[1], user, tData, req,excelFieldsMap)));
					}else if(nextStr.indexOf("sql")>0){
						doMainFields=doMainFields+nextStr.split("\\|")[0]+",";
						doMainValues=doMainValues+"?,";
						mainValueList.add(String.valueOf(ExcelImportPublicDao.getOptValueByParam(nextStr.split("\\|")[0], tData, excelFieldsMap,user,req)));
					}
				}
			}
			// Trailing commas are cut off. Placeholders stay in step with mainValueList because
			// each column that is added contributes exactly one ? and one value.
			doMainFields=doMainFields.substring(0, doMainFields.lastIndexOf(","));
			doMainValues= doMainValues.substring(0, doMainValues.lastIndexOf(","));
		}
		int main_id=0;
		try{
			// User, branch and community ids are written into the SQL text itself, while the date,
			// branch name and community short name are bound after the field values. With two
			// fields, parameters 1 and 2 hold the values and parameters 3 to 5 hold those three.
			String sqlData_main="insert into "+tData.getMainTableName()+"("+doMainFields+
					",CREATED_BY, DATE_CREATED,WORKGROUPID, WORKGROUPNAME, COMMUNITYID, COMMUNITYNAME) select "+doMainValues +","+
					user.getUserId()+",?,"+
					user.getBranchId()+",?,"+
					user.getCommunityId()+",?";
			db.prepareDB(sqlData_main);
			db.preparedClearParameters();
			db.preparedClearBatch();
			int idx=1;
			for(int i=0;i<mainValueList.size();i++){
				db.setString(idx++, mainValueList.get(i));
			}
			db.setString(idx++, String.valueOf(pf.getDateTime()));
			db.setString(idx++, String.valueOf(user.getBranchName()));
			db.setString(idx++, String.valueOf(user.getCommunityShortName()));
			db.preparedAddBatch();
			// The new id is looked up by table and user only when the batch returns non-null;
			// otherwise it stays zero, which insertIntoTable treats as failure.
			if(db.PreparedExeBatch()!=null){
				main_id = ExcelImportPublicDao.getNewInsertedIdNoCondition(tData.getMainTableName(),db,user.getUserId());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		/*****插入主表****/
		return main_id;
	}
	
	
	private static boolean insertSubRecords(int main_id,ArrayList valuesList, HashMap<String,String> excelFieldsMap,ExcelImportMultiData tData, UserSession user,
			PubFunction pf,
			DBControl db,
			HttpServletRequest req){
		//没有子表行时只导入主表
		if(valuesList.size()==0){
			return true;
		}
		//获得当前所需要导入的子表字段集合与其长度，用于后面要插入的静态值的方法
		String wenhaoStr="";
		// The placeholder count comes from the first row, so every row must have as many columns
		// as row one.
		String[] setNums=(String[])valuesList.get(0);
		for(int j=0;j<setNums.length;j++){
			wenhaoStr+="?,";
		}
		//将后面要插入的默认数据字段加入字段列表
		String subFields=tData.getSubFields();
		// Each default entry has the form column|value. Its column is appended after the
		// spreadsheet columns, and one more placeholder is added for it.
		if(tData.getDefaultSubFields()!=null&&tData.getDefaultSubFields().length()>0){
			StringTokenizer stringTokenizer=new StringTokenizer(tData.getDefaultSubFields(),",");
			while(stringTokenizer.hasMoreElements()){
				String nextStr=stringTokenizer.nextElement().toString();
				subFields+=","+nextStr.split("\\|")[0];
				wenhaoStr+="?,";
			}
		}
		wenhaoStr=wenhaoStr.substring(0,wenhaoStr.lastIndexOf(","));
		try{
			String insertSql_sub ="insert into "
			+tData.getSubTableName()
			+"(main_ID, flag, DATE_CREATED,"+subFields+")values(?,?,?,"+wenhaoStr+")";
			db.prepareDB(insertSql_sub);
			db.preparedClearParameters();//清空参数
			db.preparedClearBatch();//清空批处理的缓存
			for(int j=0;j<valuesList.size();j++){
				db.setInt(1, main_id);
		 		// flag numbers the rows from 1 in list order.
		 		db.setInt(2, j+1);
		 		db.setString(3, pf.getDateTime());
		 		String[] vals=(String[])valuesList.get(j); 
				int k=0;
				for(int i=0;i<vals.length;i++){
					// Spreadsheet values fill parameters 4 onward; k ends equal to the row length,
					// so the default values follow directly after them.
					db.setString(i+4,vals[i]);			
					k++;
				}
				//默认字段的值接在excel列值之后
				if(tData.getDefaultSubFields()!=null&&tData.getDefaultSubFields().length()>0){
					for(int i=0;i<tData.getDefaultSubFieldsList().size();i++){
						// A default whose value part lacks sql is bound literally; otherwise
						// getOptValueByParam computes it from the column name, and this is
						// repeated for every row. The list must match the tokens of
						// getDefaultSubFields so that the counts agree.
						if(tData.getDefaultSubFieldsList().get(i).split("\\|")[1].indexOf("sql")<0){
							db.setString(i+k+4,tData.getDefaultSubFieldsList().get(i).split("\\|")[1]);
						}else{
							db.setString(i+k+4,ExcelImportPublicDao.getOptValueByParam(tData.getDefaultSubFieldsList().get(i).split("\\|")[0], tData, excelFieldsMap,user,req));
						}
					}
				}
				db.preparedAddBatch();//加入批处理
			}
			// Success means a non-null batch result; an exception returns false, which makes
			// insertIntoTable delete this master id and its rows.
			return db.PreparedExeBatch()!=null;//批量执行 
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	
	/**
	 * 解析参数，import中的值如果是$type类型的，则代表是从excel后者是userinfo里取的字段值，而不是excel中的导入字段名en
	 */
	private static String resolveParam(String par,UserSession info,ExcelImportMultiData tData,HttpServletRequest req,HashMap<String,String> excelFieldsMap){
		// Builds a fresh lookup on every call. It adds session values under fixed $ names, then
		// request parameters listed in paramUrl under their own names, then each field-map entry
		// as $ plus its key. A later source overwrites an earlier one that has the same name.
		HashMap parValueMap = new HashMap();
		parValueMap.clear();
		parValueMap.put("$SHORTNAME", info.getCommunityShortName());
		parValueMap.put("$COMMUNITYID", info.getCommunityId());
		parValueMap.put("$COMMUNITYNAME", info.getCommunityName());
		parValueMap.put("$COMMUNITYTYPE", info.getCommunityType());
		parValueMap.put("$WORKGROUPID", info.getBranchId());
		parValueMap.put("$WORKGROUP", info.getBranchName());
		parValueMap.put("$USERID", info.getUserId());
		parValueMap.put("$REALNAME", info.getRealName());
		parValueMap.put("$ROLEID", info.getRoleId());
		parValueMap.put("$ROLEID", info.getRoleId());
		
		/**将URL中的参数全部放入
		 * */	
		System.out.println("tData.getParamUrl():"+tData.getParamUrl());
		if(tData.getParamUrl()!=null&&tData.getParamUrl().length()!=0){
			StringTokenizer stringTokenizerParamUrl=new StringTokenizer(tData.getParamUrl(),",");
			while(stringTokenizerParamUrl.hasMoreElements()){
				String nextStr=stringTokenizerParamUrl.nextElement().toString();
				parValueMap.put(nextStr,req.getParameter(nextStr));
			}
		}
		if(excelFieldsMap!=null&&excelFieldsMap.size()!=0){
			Iterator iter = excelFieldsMap.entrySet().iterator();  
			while (iter.hasNext()){  
			    Map.Entry entry = (Map.Entry) iter.next();  
			    Object key = entry.getKey();  
			    Object val = entry.getValue();
			    //从取出来的值其实应该是带$的格式
			    parValueMap.put("$"+key,val);
			}  	
		}
		
		System.out.println("par:"+par);
		// A name with no entry, or with a null value, makes toString throw, so callers must pass a
		// name that exists in this lookup.
		return parValueMap.get(par).toString();
	}
	
}
