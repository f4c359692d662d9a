/*
 * Imports rows already parsed from an Excel sheet into a configured table, deleting, updating or
 * inserting each row depending on the "importType" request parameter. importRecords runs an
 * optional before-SQL, then insertIntoTable, then an optional after-SQL, and logs the outcome
 * through PubFunction.noteLog. insertIntoTable uses filterExistingRecords to match rows against
 * existing ones via the configured condition fields, and sends rows that are still new to
 * insertBatch as one prepared batch. Column names and values come from comma-separated
 * "name|value" lists in ExcelImportSingleData; "$" keys are resolved from the user session or
 * request parameters by getParamValue.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ExcelImportSingleDoDao {
	/**
	 * Request whose "importType" and configured parameters steer the import; querySingleValue also
	 * uses it to open its own DBControl.
	 */
	private HttpServletRequest request = null;
	Logger logger = Logger.getLogger(ExcelImportSingleDoDao.class);

	public ExcelImportSingleDoDao(HttpServletRequest req) {
		this.request = req;
	}

	/**
	 * 上传文件 检查记录是否已存在，不存在则新增，已存在则修改
	 * 
	 * @param valuesList 导入Excel文件数据
	 * @param excelFieldsMap 导入Excel文件数据映射字段名
	 * @param user 用户信息
	 * @param tData 导入信息
	 * @return 完成Msg
	 */
	public String importRecords(ArrayList valuesList, HashMap<String, String> excelFieldsMap, UserSession user, ExcelImportSingleData tData) {
		PubFunction pf = new PubFunction();
		DBControl db = new DBControl(request);
		String tip = tData.getExcelTitle();
		String msg = "";
		// Only "onlyDel" gives the delete label; any other value, or none, gives the import label
		// used in messages and logs.
		String actionStr = request.getParameter("importType");
		if (actionStr != null) {
			if (actionStr.equals("onlyDel"))
				actionStr = "删除";
			else
				actionStr = "导入";
		} else {
			actionStr = "导入";
		}
		try {
			// Each configured placeholder in the before-SQL is replaced by its resolved value,
			// with single quotes doubled, before the statement runs.
			if (tData.getBeforeSql() != null && tData.getBeforeSql().length() > 0) {
				String bfsql = tData.getBeforeSql();
				if (tData.getExecBeforeParameterList() != null) {
					int i;
					for (i = 0; i < tData.getExecBeforeParameterList().size(); i++) {
						bfsql = bfsql.replace(tData.getExecBeforeParameterList().get(i), quoteSqlValue(getParamValue(tData.getExecBeforeParameterList().get(i), user, tData, request)));
					}
				}
				System.out.println("tData.getBeforeSql():" + bfsql);
				if (!db.ExecuteDB(bfsql)) {
					pf.noteLog(db, user.getRealName(), request, actionStr + tip + "信息：", "运行BeforeSql失败", user.getUserId(), user.getCommunityShortName());
					return actionStr + "失败，请重新导入！";
				}
			}
			// This step runs only after the before-SQL succeeded; a failed before-SQL returns
			// early, so neither the import nor the after-SQL runs.
			boolean importSuccess = insertIntoTable(db, user, valuesList, excelFieldsMap, pf, tData, request);
			if (!importSuccess) {
				pf.noteLog(db, user.getRealName(), request, actionStr + tip + "信息：", "失败", user.getUserId(), user.getCommunityShortName());
				msg = actionStr + "失败，请重新导入！";
				return msg;
			}

			if (tData.getAfterSql() != null && tData.getAfterSql().length() > 0) {
				String afsql = tData.getAfterSql();
				if (tData.getExecAfterParameterList() != null) {
					int i;
					for (i = 0; i < tData.getExecAfterParameterList().size(); i++) {
						afsql = afsql.replace(tData.getExecAfterParameterList().get(i), quoteSqlValue(getParamValue(tData.getExecAfterParameterList().get(i), user, tData, request)));
					}
				}
				System.out.println("tData.getAfterSql():" + afsql);
				if (!db.ExecuteDB(afsql)) {
					pf.noteLog(db, user.getRealName(), request, actionStr + tip + "信息：", "运行getAfterSql失败", user.getUserId(), user.getCommunityShortName());
					return actionStr + "失败，请重新导入！";
				}
			}

			// On success msg is still empty, so callers receive an empty string, while every
			// failure path returns a non-empty message.
			pf.noteLog(db, user.getRealName(), request, actionStr + tip + "信息：", "成功", user.getUserId(), user.getCommunityShortName());

			return msg;
		} catch (Exception e) {
			e.printStackTrace();
			pf.noteLog(db, user.getRealName(), request, actionStr + tip + "信息：", "失败", user.getUserId(), user.getCommunityShortName());
			e.printStackTrace();
			msg = actionStr + tip + "信息失败，请重新导入！";
			return msg;
		} finally {
			// These clear the caller's own list and map, so after this call the passed-in
			// collections are empty whatever the outcome.
			if (excelFieldsMap != null) {
				excelFieldsMap.clear();
				excelFieldsMap = null;
			}
			if (valuesList != null) {
				valuesList.clear();
				valuesList = null;
			}
			// Both the plain and the prepared resources of the shared DBControl are closed here,
			// so db must not be reused after importRecords returns.
			db.close();// 关闭
			db.closePrepared();
			db = null;
		}
	}

	/**
	 * 检查此大纲是否已在数据库，不存在则新增，存在则修改
	 * 
	 * @param db 数据库操作对象
	 * @param user 用户信息
	 * @param valuesList 大纲数据
	 * @param excelFieldsMap 大纲字段数据
	 * @return 成功 true 失败 false
	 */
	public boolean insertIntoTable(DBControl db, UserSession user, ArrayList valuesList, HashMap<String, String> excelFieldsMap, PubFunction pf, ExcelImportSingleData tData, HttpServletRequest req) {
		// 本次应该导入的数据
		ArrayList realImportList = valuesList;

		// 有些数据其实已经在数据库中，需要进行判断过滤
		if (tData.getConditionFields() != null && !tData.getConditionFields().equals(""))
			realImportList = filterExistingRecords(db, user, valuesList, excelFieldsMap, tData, req);
		// 修改或删除已有记录失败
		if (realImportList == null)
			return false;

		// 1.仅删除。已过滤并删除，此处直接返回
		String importType = req.getParameter("importType");
		// Deletion already happened inside filterExistingRecords, so an "onlyDel" run stops here
		// without inserting anything.
		if (importType != null && importType.equals("onlyDel")) {
			return true;
		}

		// 2.导入。对realImportList执行如下操作
		if (realImportList.size() > 0) {
			try {
				// 新增数据realImportList
				return insertBatch(tData, realImportList, excelFieldsMap, db, user, pf, req);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * 过滤已存在的数据
	 * 
	 * @param db 数据库操作对象
	 * @param user 用户信息
	 * @param valuesList 大纲数据
	 * @param excelFieldsMap 大纲字段数据
	 * @param tData 导入信息
	 * @return 过滤后的导入数据，修改或删除失败时为null
	 */
	private ArrayList filterExistingRecords(DBControl db, UserSession user, ArrayList valuesList, HashMap<String, String> excelFieldsMap, ExcelImportSingleData tData, HttpServletRequest req) {
		// Rows that match no existing record collect here; the caller inserts them afterwards.
		ArrayList importList = new ArrayList();
		// 表名里的$COMMUNITYID与新增时一样换成本单位ID
		String tableName = tData.getTableName().replace("$COMMUNITYID", String.valueOf(user.getCommunityId()));

		int i;
		for (i = 0; i < valuesList.size(); i++) {
			String importValue[] = (String[]) valuesList.get(i);

			int id = 0;
			String conditionStr = "";
			if (tData.getConditionFields() != null && !tData.getConditionFields().equals("")) {
				// buildConditionString ends every clause with " and ", so appending " 1=1" closes
				// the WHERE expression.
				conditionStr = buildConditionString(importValue, excelFieldsMap, tData, user, req) + " 1=1";

				// A result above zero means at least one row with del=0 matches the condition;
				// zero means no match, and the row is kept for insertion.
				id = queryMaxId(tableName, conditionStr, db);
				if (id > 0) {
					// onlyDel
					if (req.getParameter("importType") != null && req.getParameter("importType").equals("onlyDel")) {
						if (!deleteRecords(tableName, conditionStr, db))
							return null;
						continue;
					} else if (req.getParameter("importType") != null && req.getParameter("importType").equals("delAndInsert")) {
						if (!deleteRecords(tableName, conditionStr, db))
							return null;
					} else {
						// Any other import type updates the matching records in place and does not
						// insert the row.
						String setContent = buildSetContent(importValue, excelFieldsMap, tData, user, req);

						if (!updateRecord(tableName, setContent, conditionStr, db))
							return null;
						continue;
					}
				}
			}
			importList.add(valuesList.get(i));
		}
		return importList;
	}

	/**
	 * 查询大纲在数据库中是否存在
	 * 
	 * @param tableName 表名
	 * @param condition 查询的条件
	 * @param db 数据库操作对象
	 * @return 找到的大纲ID
	 */
	private static int queryMaxId(String tableName, String condition, DBControl db) {
		ResultSet rs = null;
		int id = 0;
		if (condition.length() == 0) {
			condition = "1=1";
		}
		// Rows with del other than 0 are ignored, so logically deleted records never count as
		// existing.
		String sqlData = "select max(id) from " + tableName + " where " + condition + " and del=0";
		try {
			rs = db.SelectDB(sqlData);
			// max(id) over an empty match yields SQL NULL, which getInt reads as 0; an exception
			// also leaves id at 0.
			if (rs.next())
				id = rs.getInt(1);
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
		}
		return id;
	}

	/**
	 * 更新大纲
	 * 
	 * @param tableName 表名
	 * @param setConteng 大纲内容
	 * @param condtion 更新大纲的条件
	 * @param db 数据库操作对象
	 * @return 成功 true 失败 false
	 */
	private static boolean updateRecord(String tableName, String setConteng, String condtion, DBControl db) {
		String sqlData = "update " + tableName + " set " + setConteng + " where " + condtion;
		try {
			return db.ExecuteDB(sqlData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除大纲
	 * 
	 * @param tableName 表名
	 * @param condtion 删除大纲的条件
	 * @param db 数据库操作对象
	 * @return 成功 true 失败 false
	 */
	private static boolean deleteRecords(String tableName, String condtion, DBControl db) {
		String sqlData = "delete from " + tableName + " where " + condtion;
		try {
			return db.ExecuteDB(sqlData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 批量添加
	 * 
	 * @param tData 导入信息
	 * @param realImportValueList 大纲数据
	 * @param excelFieldsMap 大纲字段数
	 * @param db 数据库操作对象
	 * @param info 用户信息
	 * @return 成功 true 失败 false
	 */
	private boolean insertBatch(ExcelImportSingleData tData, ArrayList realImportValueList, HashMap<String, String> excelFieldsMap, DBControl db, UserSession info, PubFunction pf, HttpServletRequest req) {
		// Builds the extra column lists and a parallel value list fvlist whose order must match
		// the columns appended to importFields: defaults first, then Excel fields, then URL
		// parameter fields.
		String doDefauldFields = "";
		String importFields = "";
		ArrayList<String> fvlist = new ArrayList<String>();
		// 只有配置里写的默认值可以是EXEC语句，记下它们在fvlist中的位置
		HashSet<Integer> execIndexes = new HashSet<Integer>();
		if (tData.getDefaultFields() != null && !tData.getDefaultFields().equals("")) {
			StringTokenizer stringTokenizer = new StringTokenizer(tData.getDefaultFields(), ",");
			while (stringTokenizer.hasMoreElements()) {
				String nextStr = stringTokenizer.nextElement().toString();
				doDefauldFields += nextStr.split("\\|")[0] + ",";
				// A default value without "$" is a literal; its position is recorded so that, if
				// it contains "EXEC ", it is run as a query per row in the binding loop.
				if (nextStr.indexOf("$") == -1) {
					execIndexes.add(fvlist.size());
					fvlist.add(nextStr.split("\\|")[1]);
				} else {
					fvlist.add(getParamValue(nextStr.split("\\|")[1], info, tData, req));
				}
			}
			doDefauldFields = doDefauldFields.substring(0, doDefauldFields.lastIndexOf(","));
		}

		String doExcelFields = "";
		if (tData.getExcelFields() != null && !tData.getExcelFields().equals("")) {
			StringTokenizer stringTokenizer = new StringTokenizer(tData.getExcelFields(), ",");
			while (stringTokenizer.hasMoreElements()) {
				String nextStr = stringTokenizer.nextElement().toString();
				doExcelFields += nextStr.split("\\|")[0] + ",";
				// The value for an Excel field comes from excelFieldsMap and is the same for every
				// row in the batch.
				fvlist.add(excelFieldsMap.get(nextStr.split("\\|")[0]));
			}
			doExcelFields = doExcelFields.substring(0, doExcelFields.lastIndexOf(","));
		}

		String doParamUrlFields = "";
		if (tData.getParamUrlFields() != null && !tData.getParamUrlFields().equals("")) {
			StringTokenizer stringTokenizer = new StringTokenizer(tData.getParamUrlFields(), ",");
			while (stringTokenizer.hasMoreElements()) {
				String nextStr = stringTokenizer.nextElement().toString();
				doParamUrlFields += nextStr.split("\\|")[0] + ",";
				fvlist.add(getParamValue(nextStr.split("\\|")[1], info, tData, req));
			}
			doParamUrlFields = doParamUrlFields.substring(0, doParamUrlFields.lastIndexOf(","));
		}

		// The configured base fields take the row's own values, bound first; the extra column
		// groups follow in the same order as fvlist.
		importFields = tData.getFields();
		if (tData.getDefaultFields() != null && !tData.getDefaultFields().equals("")) {
			importFields += "," + doDefauldFields;
		}
		if (tData.getExcelFields() != null && !tData.getExcelFields().equals("")) {
			importFields += "," + doExcelFields;
		}
		if (tData.getParamUrlFields() != null && !tData.getParamUrlFields().equals("")) {
			importFields += "," + doParamUrlFields;
		}
		System.out.println("importFields:" + importFields);

		// One "?" per column name; for example, fields "A,B", default "C|x" and Excel field
		// "D|..." give "A,B,C,D", so t=4 and insF is "?,?,?,?,".
		int t = importFields.split(",").length;
		String insF = "";
		for (int m = 0; m < t; m++) {
			insF += "?,";
		}

		// INSERT ... SELECT puts the user id, timestamp, branch id and community id in as literal
		// text; the two remaining "?" take branch name and community short name after the column
		// placeholders.
		String sqlData = "insert into " + tData.getTableName().replace("$COMMUNITYID", String.valueOf(info.getCommunityId())) + "(" + importFields + ",CREATED_BY, DATE_CREATED,WORKGROUPID, WORKGROUPNAME, COMMUNITYID, COMMUNITYNAME) select " + insF + info.getUserId() + ",'" + pf.getDateTime() + "'," + info.getBranchId() + ",?," + info.getCommunityId() + ",?";

		try {
			db.prepareDB(sqlData);
			db.preparedClearParameters();
			db.preparedClearBatch();
			// Each row is a String[] whose length must equal the number of base fields, or the
			// placeholder positions shift.
			for (int i = 0; i < realImportValueList.size(); i++) {
				int j = 0;
				String values[] = (String[]) realImportValueList.get(i);
				for (j = 0; j < values.length; j++) {
					db.setString(j + 1, values[j]);
				}
				// Continues numbering after the row values; in the A,B,C,D example row {a,b} binds
				// 1 and 2, fvlist binds 3 and 4, then branch name 5 and community short name 6.
				for (int q = 0; q < fvlist.size(); q++) {
					// Only configured literal defaults are run as queries, so text containing
					// "EXEC " that comes from an Excel or parameter value is bound unchanged.
					if (execIndexes.contains(q) && fvlist.get(q).indexOf("EXEC ") >= 0) {
						j = j + 1;
						db.setString(j, querySingleValue(fvlist.get(q), info));
					} else {
						j = j + 1;
						db.setString(j, fvlist.get(q));
					}
				}
				db.setString(j + 1, info.getBranchName());
				db.setString(j + 2, info.getCommunityShortName());
				db.preparedAddBatch();
			}
			// Success is judged only by a non-null result array; the per-statement counts are not
			// checked.
			int[] iResult = db.PreparedExeBatch();
			if (iResult != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			fvlist.clear();
			fvlist = null;
		}
	}

	/**
	 * 构建查询的条件语句
	 * 
	 * @param importValue 需要构造的大纲
	 * @param excelFieldsMap 扩展的大纲
	 * @param tData 导入信息
	 * @param user 用户信息
	 * @return 条件语句
	 */
	private static String buildConditionString(String importValue[], HashMap<String, String> excelFieldsMap, ExcelImportSingleData tData, UserSession user, HttpServletRequest req) {
		// A token without "|" takes its value from excelFieldsMap; "name|n" with no "$" takes the
		// row's value at 1-based position n; "name|$KEY" takes a session or request value.
		StringTokenizer stringTokenizer = new StringTokenizer(tData.getConditionFields(), ",");
		String conditionStr = "";
		while (stringTokenizer.hasMoreElements()) {
			String nextStr = stringTokenizer.nextElement().toString();
			if (nextStr.indexOf("|") == -1) {
				conditionStr += nextStr + " = '" + quoteSqlValue(excelFieldsMap.get(nextStr)) + "'" + " and ";
			} else {
				if (nextStr.indexOf("$") == -1) {
					// For example "CODE|2" with row {"x","y"} gives "CODE = 'y' and ".
					conditionStr += nextStr.split("\\|")[0] + " = '" + quoteSqlValue(importValue[Integer.parseInt(nextStr.split("\\|")[1]) - 1]) + "'" + " and ";
				} else {
					conditionStr += nextStr.split("\\|")[0] + " = '" + quoteSqlValue(getParamValue(nextStr.split("\\|")[1], user, tData, req)) + "'" + " and ";
				}
			}
		}
		// The string always ends in " and " (or is empty), which is why filterExistingRecords
		// appends " 1=1".
		return conditionStr;
	}

	/**
	 * 根据修改字段构建更新语句
	 * 
	 * @param importValue 需要构造的大纲
	 * @param excelFieldsMap 扩展的大纲
	 * @param tData 导入信息
	 * @param user 用户信息
	 * @return 更新语句
	 */
	private static String buildSetContent(String importValue[], HashMap<String, String> excelFieldsMap, ExcelImportSingleData tData, UserSession user, HttpServletRequest req) {
		// Base fields are paired with row values by position, so field k gets importValue[k].
		StringTokenizer stringTokenizerFields = new StringTokenizer(tData.getFields(), ",");
		String setContent = "";
		int k = 0;
		while (stringTokenizerFields.hasMoreElements()) {
			setContent += stringTokenizerFields.nextElement() + " = '" + quoteSqlValue(importValue[k]) + "',";
			k++;
		}
		if (tData.getExcelFields() != null && !tData.getExcelFields().equals("")) {
			StringTokenizer stringTokenizerExcelFields = new StringTokenizer(tData.getExcelFields(), ",");
			while (stringTokenizerExcelFields.hasMoreElements()) {
				String nextStr = stringTokenizerExcelFields.nextElement().toString();
				setContent += nextStr.split("\\|")[0] + " = '" + quoteSqlValue(excelFieldsMap.get(nextStr.split("\\|")[0])) + "',";
			}
		}

		if (tData.getParamUrlFields() != null && !tData.getParamUrlFields().equals("")) {
			StringTokenizer stringTokenizerExcelFields = new StringTokenizer(tData.getParamUrlFields(), ",");
			while (stringTokenizerExcelFields.hasMoreElements()) {
				String nextStr = stringTokenizerExcelFields.nextElement().toString();
				setContent += nextStr.split("\\|")[0] + " = '" + quoteSqlValue(getParamValue(nextStr.split("\\|")[1], user, tData, req)) + "',";
			}
		}
		if (tData.getDefaultFields() != null && !tData.getDefaultFields().equals("")) {
			StringTokenizer stringTokenizerDefaultFields = new StringTokenizer(tData.getDefaultFields(), ",");
			while (stringTokenizerDefaultFields.hasMoreElements()) {
				String nextStr = stringTokenizerDefaultFields.nextElement().toString();
				// Literal defaults are inserted as written, without doubling quotes; "$" values
				// are resolved and quoted.
				if (nextStr.indexOf("$") == -1) {
					setContent += nextStr.split("\\|")[0] + " = '" + nextStr.split("\\|")[1] + "',";
				} else {
					setContent += nextStr.split("\\|")[0] + " = '" + quoteSqlValue(getParamValue(nextStr.split("\\|")[1], user, tData, req)) + "',";
				}
			}
		}

		// Strips the trailing comma left by the last assignment.
		setContent = setContent.substring(0, setContent.lastIndexOf(","));
		return setContent;
	}

	/**
	 * 根据查询语句查询字段值
	 * 
	 * @param sql 查询语句
	 * @return 查询的结果
	 */
	private String querySingleValue(String sql, UserSession info) {
		// Uses its own DBControl rather than the one holding the prepared batch, so the batch
		// statement stays open while this query runs.
		DBControl db = new DBControl(request);

		// A "-" in the stored query becomes ",", so a default value can hold a multi-argument call
		// even though the default list itself is split on commas.
		sql = sql.replace("-", ",");
		// "@" tokens are filled from the session; the name values have their single quotes doubled
		// before substitution.
		sql = sql.replace("@ComMId", String.valueOf(info.getCommunityId()));
		sql = sql.replace("@ComMShortName", String.valueOf(info.getCommunityShortName()).replace("'", "''"));
		sql = sql.replace("@WorkGName", info.getBranchName().replace("'", "''"));
		sql = sql.replace("@WorkGId", String.valueOf(info.getBranchId()));
		

		ResultSet rs = db.SelectDB(sql);
		try {

			// Returns the first column of the first row; no result set, no row or an exception all
			// give the fixed fallback "00000000".
			if (rs != null)
				if (rs.next())
					return rs.getString(1);
				else
					return "00000000";
			else
				return "00000000";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "00000000";
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex1) {
				}
				rs = null;
			}
			db.close();
			db = null;
		}
	}
	/**
	 * String.valueOf turns null into the text "null", and doubling single quotes keeps the value
	 * inside a quoted SQL literal.
	 */
	private static String quoteSqlValue(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	private static String getParamValue(String par, UserSession info, ExcelImportSingleData tData, HttpServletRequest req) {
		// A new map is built on every call, so session and request values are read fresh each
		// time.
		HashMap parValueMap = new HashMap();
		parValueMap.clear();
		try {

			// Session values are keyed by fixed "$" names; request parameters are added under
			// their plain names as listed in the configured URL parameter list.
			parValueMap.put("$SHORTNAME", info.getCommunityShortName());
			parValueMap.put("$COMMUNITYID", info.getCommunityId());
			parValueMap.put("$COMMUNITYNAME", info.getCommunityName());
			parValueMap.put("$COMMUNITYTYPE", info.getCommunityType());
			parValueMap.put("$WORKGROUPID", info.getBranchId());
			parValueMap.put("$WORKGROUP", info.getBranchName());
			parValueMap.put("$USERID", info.getUserId());
			parValueMap.put("$REALNAME", info.getRealName());
			parValueMap.put("$ROLEID", info.getRoleId());
			System.out.println("info.getRealName():" + info.getRealName());

			System.out.println("tData.getParamUrl():" + tData.getParamUrl());
			// A request parameter with the same name as a session key overwrites that entry, since
			// it is put after the session values.
			if (tData.getParamUrl() != null && tData.getParamUrl().length() != 0) {
				StringTokenizer stringTokenizerParamUrl = new StringTokenizer(tData.getParamUrl(), ",");
				while (stringTokenizerParamUrl.hasMoreElements()) {
					String nextStr = stringTokenizerParamUrl.nextElement().toString();
					System.out.println("req.getParameter(nextStr):" + req.getParameter(nextStr));
					parValueMap.put(nextStr, req.getParameter(nextStr));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// par must be a key filled above; for any other key get returns null and toString throws a
		// NullPointerException.
		return parValueMap.get(par).toString();
	}
}
