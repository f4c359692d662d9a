/*
 * Handles one main table and its numbered sub-table rows, as described by a MulTableData. It saves
 * a new main row with its sub rows, loads both for an edit form, and updates them. It also deletes
 * or soft-deletes records and renders option, checkbox or radio HTML from lookup SQL. Main field
 * values come from request parameters named after each field, and sub field values from parameters
 * with the row number appended, for rows 1 to actorCount. Fields with an auto-get SQL instead take
 * the first column of that query, after $name placeholders are filled from request parameters and
 * session variables. saveRecord writes through separate statements and deletes already-inserted
 * rows when a later step fails, while editRecord does all its writes on one connection with
 * auto-commit off.
 */
package com.lanrator.stpm.genericTable.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.genericTable.data.MulTableData;
import com.lanrator.stpm.genericTable.data.TempData;
import com.lanrator.stpm.login.UserSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Each instance is bound to the request and session it was built with, and every public method
 * reads both.
 */
public class GenericMulTableDao {

	/**
	 * Supplies every form parameter read here and is passed to each DBControl this class creates.
	 */
	private HttpServletRequest request = null;

	/**
	 * Supplies the user, community, work group and role values for $-placeholders, insert audit
	 * columns and log entries.
	 */
	private UserSession session = null;

	public GenericMulTableDao(HttpServletRequest request, UserSession session) {
		this.request = request;
		this.session = session;
	}

	/**
	 * Leaves request and session null, while every public method dereferences at least one of
	 * them.
	 */
	public GenericMulTableDao() {
	}

	/**
	 * Opens its own DBControl and returns column 1 of the first row, or "" when there is no row.
	 * It also returns "" on SQLException, after logging the SQL through noteLog. The connection is
	 * closed in finally, so each call costs one open and close.
	 */
	private String selectSingleValue(String sql) {
		String val = "";
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try {

			rs = db.SelectDB(sql);
			// The break means only the first row is read, even when the query returns several.
			while (rs.next()) {
				val = rs.getString(1);
				break;
			}

		} catch (SQLException ex) {
			// Failures are written to the application log with the failing SQL text and the
			// session user and community, and the method then falls through to return "".
			PubFunction pf = new PubFunction();

			pf.noteLog(db, session.getRealName(), request, "执行sql语句：" + sql + "！",
					"出错：" + ex.getMessage(), session.getUserId(), session
							.getCommunityShortName());
			ex.printStackTrace();
		} finally {
			if (rs != null)  {
				try { rs.close(); } catch (SQLException ex) {}
			}	
			rs = null;
			db.close();
			db = null;
		}
		return val;
	}

	private boolean executeSql(String sql) {

		DBControl db = new DBControl(request);
		try {
			return db.ExecuteDB(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			db.close();
			db = null;
		}
	}

	// 在编辑事务的连接上执行，与同一事务的改动一起提交或回滚
	private boolean executeSql(Connection con, String sql) {
		// Returns true whenever execute does not throw, whatever the statement affected. Only the
		// statement is closed here; the connection and its commit or rollback stay with the
		// caller.
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (stmt != null)
				try { stmt.close(); } catch (SQLException ex) {}
		}
	}

	public BaseResult saveRecord(MulTableData tData, String ITNO) {
        BaseResult br = new BaseResult();

        PubFunction pf = new PubFunction();
        
        String temp = "";
        String sql = "";
        int count = 0;

        DBControl uniqueDb = new DBControl(request);
        

        String todo = request.getParameter("todo");
        try {
            // getMainUnique is a "|"-separated list of columns. For "code|name", code is checked
            // first and then name, and the first column already holding the submitted value ends
            // the save. Exceptions here are only printed, and the save goes on.
            StringTokenizer tokenizer = new StringTokenizer(tData.getMainUnique(), "|");

            while (tokenizer.hasMoreTokens()) {
                temp = tokenizer.nextToken();

                sql = "select count(*) from " + tData.getMainTableName()
                        + " where " + temp + "='"
                        + quoteSql(request.getParameter(temp)) + "'";

                // Any non-zero count counts as a duplicate.
                count = uniqueDb.countRow(sql);
                if (count != 0) {
                    br.setMessage("输入信息为：" + request.getParameter(temp) + "该记录已存在！");
                    br.setState(0);
                    return br;
                }
            }
        } catch (Exception cE) {
            cE.printStackTrace();
        } finally {
            uniqueDb.close();
            uniqueDb = null;
        }

        // Without at least one main field there is nothing to insert, so the save stops with error
        // code 001.
        ArrayList mFieldList = tData.getMainFieldList();
        if (mFieldList == null || mFieldList.size() < 1) {
            br.setState(0);
            br.setMessage("保存失败，请与系统管理员联系！（001）");
            return br;
        }
        boolean haveMulSelect = false;
        // A getMulSelectFields value of exactly "|" means no multi-select fields. Otherwise each
        // name is matched as "|name|", so the list must start and end with "|", for example
        // "|tags|kinds|".
        if (!tData.getMulSelectFields().equals("|")) haveMulSelect = true;
        ArrayList mAutoList = tData.getMainSaveAutoGetValueList();
        boolean haveAutoValue = false;
        if (mAutoList != null && mAutoList.size() > 0) haveAutoValue = true;
        String mWh = "";
        String sWh = "";

        // The values are bound by position, so the getMainFieldList order must match the column
        // order in getMainFields.
        String[] vList = new String[mFieldList.size()];

        if (mFieldList != null && mFieldList.size() > 0) {
            for (int i = 0; i < mFieldList.size(); i++) {
                boolean fromRequest = true;
                // Adds one placeholder per field. The trailing comma joins onto the fixed
                // Created_by placeholder in the insert.
                mWh += "?,";
                // fields with an auto-get SQL take their value from that query
                if (haveAutoValue) {
                    // The first auto-get entry whose field name equals this field wins.
                    for (int j = 0; j < mAutoList.size(); j++) {

                        TempData td = (TempData) mAutoList.get(j);

                        if (td.getFieldName().equals((String) mFieldList.get(i))) {

                            // Its $params are replaced with request values and session variables,
                            // and the first column of the first row becomes the value, or "" if
                            // the query returns no row.
                            vList[i] = selectSingleValue(replaceParams(td.getExeSql(), td.getParameterList(), session));
                            fromRequest = false;
                            break;
                        }

                    }
                }
                if (fromRequest) {
                    // Repeated parameter values are joined with commas: submitted a, b and c
                    // become "a,b,c", and no values give "".
                    if (haveMulSelect
                            && tData.getMulSelectFields().indexOf("|" + (String) mFieldList.get(i) + "|") >= 0) {
                        String value = "";
                        String[] valueStrings = request.getParameterValues((String) mFieldList.get(i));
                        if (valueStrings != null && valueStrings.length > 0) {
                            if (valueStrings.length == 1) {
                                value = valueStrings[0];
                            } else if (valueStrings.length > 1) {
                                for (int j = 0; j < valueStrings.length - 1; j++) {
                                    value += valueStrings[j] + ",";
                                }
                                value += valueStrings[valueStrings.length - 1];
                            }
                        } else value = "";
                        vList[i] = value;
                    } else
                        vList[i] = request.getParameter((String) mFieldList.get(i));
                }
            }
        }
        // Sub rows are built before anything is inserted, so an empty list stops the save at the
        // else branch without touching the database.
        ArrayList htList = buildSubRecordList(request, tData.getSubRecordIsSavaByField(),
                tData.getSubFieldList(), tData.getSubSaveAutoGetValueList(),
                session, haveMulSelect, tData.getMulSelectFields());

        if (htList != null && htList.size() > 0) {
            // This single timestamp is written as a literal into both inserts and then used,
            // together with CREATED_BY, to find the new main id. The lookup therefore relies on
            // that pair identifying the row just inserted.
            Timestamp time = new Timestamp(System.currentTimeMillis());

            // With N fields, placeholders 1 to N are field values. N+1 is Created_by, and
            // Date_created is the literal. N+2 to N+5 are WorkGroupName, communityId,
            // communityName and workGroupId. For N=3, that is 1-3 fields, 4 user id, 5 branch
            // name, 6 community id, 7 community short name and 8 branch id.
            String mSql = "insert into " + tData.getMainTableName() + "("
                    + tData.getMainFields()
                    + ",Created_by,Date_created,WorkGroupName,communityId,communityName,workGroupId) values("
                    + mWh + "?,'"
                    + time + "',?,?,?,?)";

            String idSql = "select id from " + tData.getMainTableName()
                    + " where DATE_CREATED='" + time + "' and CREATED_BY='"
                    + session.getUserId() + "'";
            // The id is appended later. The statement removes the main row when a later step
            // fails.
            String deleteMainSql = "delete  " + tData.getMainTableName()
                    + " where id=";
            // Adds one placeholder per sub field, after the main_id and flag placeholders.
            for (int i = 0; i < tData.getSubFieldList().size(); i++) {
                sWh += ",?";
            }

            // flag receives the row's 1-based position in htList, not its form row number.
            String sSql = "insert into " + tData.getSubTableName()
                    + "(main_id,flag," + tData.getSubFields()
                    + ",Date_created) values(?,?"
                    + sWh + ",'" + time + "')";

            DBControl db = new DBControl(request);
            db.prepareDB(mSql);
            int mNum = 0;

            try {
                // The loop leaves mNum equal to N, so each increment below reaches the next audit
                // placeholder, matching the layout of mSql.
                for (mNum = 0; mNum < mFieldList.size(); mNum++) {
                    db.setString(mNum + 1, vList[mNum]);
                }
                mNum++;
                db.setString(mNum, String.valueOf(session.getUserId()));
                mNum++;
                db.setString(mNum, session.getBranchName());
                mNum++;
                db.setInt(mNum, session.getCommunityId());
                mNum++;
                db.setString(mNum, session.getCommunityShortName());
                mNum++;
                db.setInt(mNum, session.getBranchId());
                // queryMainId prepares idSql on the same db, replacing the insert statement just
                // run.
                db.preparedExeDB();
                int main_id = queryMainId(idSql, db);
                // A value of -1 means no matching row was found or the id query threw.
                if (main_id == -1) {
                    br.setState(0);
                    br.setMessage("数据保存失败！");
                    return br;
                }
                br.putValue("main_id", main_id);
                // If the batch fails, the main row is deleted through a separate connection so
                // that no main row is left without its sub rows.
                if (!saveSubRecords(db, main_id, sSql, htList)) {
                    executeSql(deleteMainSql + main_id);
                    br.setState(0);
                    br.setMessage("数据保存失败,请联系系统管理员！");
                    pf.noteLog(db, session.getRealName(), request,
                            "新增" + tData.getMainTableName()
                                    + "数据错误！", "出错：请查日志。", session.getUserId(),
                            session.getCommunityShortName());
                    return br;
                }

                System.out.println("add record todo" + todo
                        + " tData.getMulTableSaveTodoData() "
                        + tData.getMulTableSaveTodoData() + "|"
                        + new Timestamp(System.currentTimeMillis()));

                if (todo != null && todo.equals("1")
                        && tData.getMulTableSaveTodoData() != null) {

                    String todoSql = tData.getMulTableSaveTodoData()
                            .getExeSql();
                    todoSql = replaceText(todoSql, "$main_id", String
                            .valueOf(main_id));
                    if (!executeSql(replaceParams(todoSql, tData
                            .getMulTableSaveTodoData().getParameterList(),
                            session))) {
                        executeSql("delete " + tData.getSubTableName() + " where main_id=" + main_id);
                        executeSql(deleteMainSql + main_id);
                        br.setState(0);
                        br.setMessage("数据保存失败,请联系系统管理员！");
                        pf.noteLog(db, session.getRealName(), request,
                                "新增" + tData.getMainTableName()
                                        + "数据错误！", "出错：请查日志。", session
                                .getUserId(), session
                                .getCommunityShortName());
                        return br;
                    }
                }

                pf.noteLog(db, session.getRealName(), request, "新增"
                                + tData.getMainTableName() + "数据" + main_id, "成功",
                        session.getUserId(), session.getCommunityShortName());
                br.setMessage("记录保存成功！");
                // Only for this one community short name, the purview is refreshed and a
                // new-record code "<table>-<id>" is added. delRecord deletes codes of the same
                // form from new_record.
                if (session.getCommunityShortName() != null && session.getCommunityShortName().equals("科技市场")) {
                    pf.setPurview2UserSession(ITNO, session, request);
                    pf.addNewRecord(db, session, tData.getMainTableName() + "-" + main_id);
                }
            } catch (Exception e) {
                pf.noteLog(db, session.getRealName(), request,
                        "新增"
                                + tData.getMainTableName()
                                + "数据错误！", "出错：请查日志。", session.getUserId(),
                        session.getCommunityShortName());
                br.setState(0);
                br.setMessage("数据库操作出现故障，表单提交失败！");
                e.printStackTrace();
                return br;
            } finally {
                mFieldList = null;
                mAutoList = null;
                htList = null;
                db.closePrepared();
                db = null;
            }
        } else {
            br.setState(0);
            br.setMessage("请填写从表数据！");
            return br;
        }
        return br;
	}

	/**
	 * Binds each row as (main_id, position, values...). For example, the second row {"x","y"}
	 * becomes (main_id, 2, "x", "y"). Returns false for an empty list, a null batch result or an
	 * SQLException. It prepares on db, replacing whatever statement db held.
	 */
	private boolean saveSubRecords(DBControl db, int main_id, String sql,
			ArrayList htList) {
		if (htList != null && htList.size() > 0) {

			try {
				db.prepareDB(sql);
				db.preparedClearParameters();
				db.preparedClearBatch();

				for (int i = 0; i < htList.size(); i++) {
					String[] bean =(String[]) htList.get(i);
					// main_id and flag are bound again for every row, because parameters are
					// re-set for each batch entry.
					db.setInt(1, main_id);
					db.setInt(2, i + 1);
					for (int j = 0; j < bean.length; j++) {
						db.setString(3 + j, bean[j]);
					}
					db.preparedAddBatch();

				}
				// Only a null result counts as failure. Individual update counts are not
				// inspected.
				int[] iResult = db.PreparedExeBatch();
				if (iResult == null) {
					return false;
				}

				return true;
			} catch (SQLException ex) {
				ex.printStackTrace();

				return false;
			}

		} else
			return false;
	}

	/**
	 * Each listed name replaces every "$name" with that request parameter, with quotes doubled; a
	 * missing parameter becomes the text "null". Names are replaced in list order, so with a then
	 * ab listed, "$ab" first becomes a's value followed by "b". Session variables are replaced
	 * last.
	 */
	private String replaceParams(String sql, ArrayList para,
			UserSession info) {
		if (para != null) {
			for (int i = 0; i < para.size(); i++) {
				sql = replaceText(sql, "$" + para.get(i), quoteSql(request
						.getParameter((String) para.get(i))));
			}
		}
		sql = replaceSessionVars(sql, info);
		return sql;

	}
	
	/**
	 * A name that is also a sub field reads the parameter with the row appended; in row 2, price
	 * reads "price2". Other names read the plain main-form parameter.
	 */
	private String replaceSubParams(String sql, ArrayList para,
			UserSession info,int row,ArrayList sList) {
		if (para != null) {
			for (int i = 0; i < para.size(); i++) {
				boolean flag = false;
				for(int t=0;t<sList.size();t++){
					if(para.get(i).equals((String)sList.get(t)))
					{
						flag = true;
						break;
					}
				}
				// flag is true when the parameter name matches one of the sub field names in
				// sList.
				if(flag){
					sql = replaceText(sql, "$" + para.get(i), quoteSql(request
							.getParameter((String) para.get(i)+row)));
				}
				else
				{
			
					sql = replaceText(sql, "$" + para.get(i), quoteSql(request
							.getParameter((String) para.get(i))));
				}
			}
		}
		sql = replaceSessionVars(sql, info);
		return sql;

	}

	/**
	 * Uses the same binding layout as saveRecord's sub insert, but on the caller's connection, so
	 * the inserts join editRecord's transaction. An empty list does nothing.
	 */
	private void executeSubBatch(Connection con, int main_id, String sql,
			ArrayList htList) throws Exception {
		PreparedStatement pstmt = null;
		if (htList != null && htList.size() > 0) {

			try {
				pstmt = con.prepareStatement(sql);
				pstmt.clearParameters();
				pstmt.clearBatch();

				for (int i = 0; i < htList.size(); i++) {
					String[] bean =(String[]) htList.get(i);
					pstmt.setInt(1, main_id);
					pstmt.setInt(2, i + 1);
					for (int j = 0; j < bean.length; j++) {
						pstmt.setString(3 + j, bean[j]);
					}
					pstmt.addBatch();
				}
				// Update counts are ignored. Only an exception signals failure.
				pstmt.executeBatch();

			} catch (SQLException ex) {
				ex.printStackTrace();
				// The exception is rethrown after printing, so editRecord's catch rolls back the
				// whole edit.
				throw ex;
			} finally {
				if (pstmt != null)
					pstmt.close();
				pstmt = null;
			}
		}
	}



	/**
	 * Prepares idSql on the caller's db and reads "id" from the first row. It returns -1 on no row
	 * or SQLException and closes only the ResultSet, leaving db open for the caller's next
	 * statement.
	 */
	private int queryMainId(String idSql, DBControl db) {
		int main_id = -1;
		ResultSet rs = null;
		try {
			db.prepareDB(idSql);
			rs = db.preparedQuery();
			while (rs.next()) {
				main_id = rs.getInt("id");
				break;
			}

		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally{
			if (rs != null) {
				try{ rs.close(); } catch (SQLException ex) {}
				rs = null;
			}
		}
		return main_id;
	}

	/**
	 * actorCount gives the number of form row slots. Integer.parseInt throws NumberFormatException
	 * when it is missing or not numeric. A row is kept only if its key parameter is non-blank.
	 * With actorCount=3, key name, name1="a", name2="" and name3="c", rows 1 and 3 are returned,
	 * and they are saved with flags 1 and 2.
	 */
	private ArrayList buildSubRecordList(HttpServletRequest request,
                                         String subRecordIsSaveByField, ArrayList sList, ArrayList subAutoList, UserSession info, boolean haveMulSelect, String MulSelectFields) {

        ArrayList htList = new ArrayList();


        int actorCount = Integer.parseInt(request
                .getParameter("actorCount"));
        boolean haveAutoValue = false;
        if (subAutoList != null && subAutoList.size() > 0) haveAutoValue = true;
        // Row numbers start at 1 because form parameters are suffixed 1..actorCount.
        for (int i = 1; i <= actorCount; i++) {
            String[] subL = new String[sList.size()];


            // The key parameter is read twice, for the null check and then for the trimmed-length
            // check; whitespace-only counts as empty.
            if ((request
                    .getParameter(subRecordIsSaveByField + i)) != null
                    && (request
                    .getParameter(subRecordIsSaveByField + i)).trim().length() > 0) {
                for (int s = 0; s < sList.size(); s++) {
                    boolean fromRequest = true;
                    if (haveAutoValue) {
                        for (int q = 0; q < subAutoList.size(); q++) {
                            TempData td = (TempData) subAutoList.get(q);

                            if (td.getFieldName().equals((String) sList.get(s))) {

                                // Auto values here use replaceSubParams with row i, so their SQL
                                // can refer to the current row's own fields.
                                subL[s] = selectSingleValue(replaceSubParams(td.getExeSql(), td.getParameterList(), info, i, sList));
                                fromRequest = false;
                                break;
                            }
                        }
                    }
                    if (fromRequest) {
                        if (haveMulSelect
                                && MulSelectFields.indexOf("|" + (String) sList.get(s) + "|") >= 0) {
                            String value = "";
                            String[] valueStrings = request.getParameterValues((String) sList.get(s) + i);
                            if (valueStrings != null && valueStrings.length > 0) {
                                if (valueStrings.length == 1) {
                                    value = valueStrings[0];
                                } else if (valueStrings.length > 1) {
                                    for (int t = 0; t < valueStrings.length - 1; t++) {
                                        value += valueStrings[t] + ",";
                                    }
                                    value += valueStrings[valueStrings.length - 1];
                                }
                            } else value = "";
                            subL[s] = value;
                        } else
                            subL[s] = request.getParameter((String) sList.get(s) + i);
                    }
                }
                htList.add(subL);
            } else {
                subL = null;
            }
        }
        return htList;
	}

	/**
	 * Returns "main_id" plus one value per main field, and a BaseData under "data" with one row
	 * per sub record. A missing or non-numeric id becomes 0, and the query looks up id 0.
	 */
	public BaseResult getEditView(MulTableData tData,
			String subIsDef) {
        BaseResult br = new BaseResult();
        BaseData bd = new BaseData();
        // toNumericId keeps only a parsed long, so the id is embedded in the query as digits.
        String main_id = toNumericId(request.getParameter("id"));
        if (main_id == null) main_id = "0";
        String ec = "";
        ArrayList mainFieldList = tData.getMainFieldList();
        ArrayList subFieldList = tData.getSubFieldList();

        String mainSql = "select id," + tData.getMainFields()
                + " from " + tData.getMainTableName()
                + " where id=" + main_id;

        // For each configured field f, a request parameter "$f", if present, adds " and
        // f='value'". For example, $type=A adds " and type='A'". editRecord builds the same clause
        // for its delete.
        if (tData.getEditConditionFieldList() != null) {
            ArrayList eConditonList = tData.getEditConditionFieldList();
            for (int i = 0; i < eConditonList.size(); i++) {
                if (request.getParameter("$" + (String) eConditonList.get(i)) != null)
                    ec += (" and " + (String) eConditonList.get(i) + "='" +
                            quoteSql(request.getParameter("$" + (String) eConditonList.get(i))) + "'");
            }
            eConditonList = null;
        }

        // Without a configured order, rows come back by Date_created and flag, the order in which
        // they were saved.
        String subSql = "select id," + tData.getSubFields() + " from " +
                tData.getSubTableName() + " where main_id=" + main_id + ec + " order by " +
                ((tData.getOrderBy() != null && tData.getOrderBy().length() != 0) ? tData.getOrderBy() : "Date_created,flag");
        // optionally read the sub records from the configured default SQL instead
        if (subIsDef != null && subIsDef.equals("1")
                && tData.getDefSubTableValueSql() != null && tData.getDefSubTableValueSql().length() > 0) {
            // The configured default SQL replaces the sub query entirely, so the edit conditions
            // above no longer apply. It must still return id and each sub field by column name,
            // since rows are read by those names. $KEYWORD fills its numbered keyword slots.
            subSql = replaceSessionVars(tData.getDefSubTableValueSql(), session);
            if (request.getParameter("$KEYWORD") != null)
                subSql = replaceKeyWords(subSql, request.getParameter("$KEYWORD"));
        }
        ResultSet rs = null;
        DBControl db = new DBControl(request);
        try {
            rs = db.SelectDB(mainSql);
            // Only the first main row is used. If none matches, "main_id" and the main fields are
            // never put.
            while (rs.next()) {
                br.putValue("main_id", rs.getInt("id"));
                for (int i = 0; i < mainFieldList.size(); i++) {
                    br.putValue((String) mainFieldList.get(i), toDisplayValue(rs.getString((String) mainFieldList.get(i))));
                }
                break;
            }

            int i = 0;
            rs = db.SelectDB(subSql);
            // Each sub row keeps its own id under "sub_id", and values pass through toDisplayValue
            // for the form.
            while (rs != null && rs.next()) {
                bd.addRow();
                bd.setField(i, "sub_id", rs.getString("id"));
                for (int j = 0; j < subFieldList.size(); j++) {
                    bd.setField(i, (String) subFieldList.get(j), toDisplayValue(rs.getString((String) subFieldList.get(j))));
                }

                i++;
            }
            br.putValue("data", bd);

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException ex) {}
                rs = null;
            }
            mainFieldList = null;
            subFieldList = null;
            db.close();
            db = null;
        }
        return br;
	}

	public BaseResult editRecord(MulTableData tData) {

        BaseResult br = new BaseResult();

        PubFunction pf = new PubFunction();
        
        // main_id comes from a "main_id" parameter, not from the "id" parameter that getEditView
        // reads.
        int main_id = Integer.parseInt(request.getParameter("main_id"));
        String todo = request.getParameter("todo");
        String isAddSub = request.getParameter("isAddSub");
        ArrayList mFieldList = tData.getMainFieldList();
        if (mFieldList == null || mFieldList.size() < 1) {
            br.setState(0);
            br.setMessage("保存失败，请与系统管理员联系！（001）");
            return br;
        }
        boolean haveMulSelect = false;
        if (!tData.getMulSelectFields().equals("|")) haveMulSelect = true;
//更新主表
        String mainSql = "update " + tData.getMainTableName() + " set ";
        // Stays false when none of the main fields appear in the request, and the main update is
        // then skipped.
        boolean isRunMain = false;
        for (int i = 0; i < mFieldList.size(); i++) {
            String field = (String) mFieldList.get(i);
            // Absent parameters leave the stored column as it is, while a present empty string
            // overwrites it.
            String temp = request.getParameter(field);

            if (temp != null) {
                isRunMain = true;
                if (haveMulSelect
                        && tData.getMulSelectFields().indexOf("|" + field + "|") >= 0) {
                    String value = "";
                    String[] valueStrings = request.getParameterValues(field);
                    if (valueStrings != null && valueStrings.length > 0) {
                        if (valueStrings.length == 1) {
                            value = valueStrings[0];
                        } else if (valueStrings.length > 1) {
                            for (int j = 0; j < valueStrings.length - 1; j++) {
                                value += valueStrings[j] + ",";
                            }
                            value += valueStrings[valueStrings.length - 1];
                        }
                    } else value = "";
                    // Values are inlined through escapeSql: newlines become <br>, quotes are
                    // doubled and the result is trimmed. saveRecord instead binds its values
                    // unchanged.
                    mainSql += field + "='" + escapeSql(value) + "',";
                } else
                    mainSql += field + "='" + escapeSql(temp) + "',";
            }

        }

        if (isRunMain) {
            // Drops the trailing comma: "update t set a='1',b='2'," becomes "update t set
            // a='1',b='2' where id=5".
            mainSql = mainSql.substring(0, mainSql.length() - 1)
                    + " where id=" + main_id;
        }


        String ec = "";
        if (tData.getEditConditionFieldList() != null) {
            ArrayList eConditonList = tData.getEditConditionFieldList();
            for (int i = 0; i < eConditonList.size(); i++) {
                if (request.getParameter("$" + (String) eConditonList.get(i)) != null)
                    ec += (" and " + (String) eConditonList.get(i) + "='" +
                            quoteSql(request.getParameter("$" + (String) eConditonList.get(i))) + "'");
            }
            eConditonList = null;
        }


        ArrayList htList = buildSubRecordList(request, tData.getSubRecordIsSavaByField(),
                tData.getSubFieldList(), tData.getSubSaveAutoGetValueList(),
                session, haveMulSelect, tData.getMulSelectFields());
//更新从表
        if (htList != null && htList.size() > 0) {
            String sWh = "";
            // Rows inserted now carry this Date_created literal. The delete below removes the
            // main_id rows whose Date_created differs, which replaces the old rows with the
            // submitted ones.
            Timestamp time = new Timestamp(System.currentTimeMillis());

            for (int i = 0; i < tData.getSubFieldList().size(); i++) {
                sWh += ",?";
            }

            String sSql = "insert into " + tData.getSubTableName()
                    + "(main_id,flag," + tData.getSubFields()
                    + ",Date_created) values(?,?"
                    + sWh + ",'" + time + "')";
            Connection con = null;
            DBControl db = new DBControl(request);
            try {
                con = db.getConnection();
                con.setAutoCommit(false);
                if (isRunMain) {
                    con.createStatement().executeUpdate(mainSql);
                }
                br.putValue("main_id", main_id);
                executeSubBatch(con, main_id, sSql, htList);
                // A null or "0" isAddSub replaces the old rows. Any other value only appends,
                // keeping the old rows.
                if (isAddSub == null || isAddSub.equals("0")) {
                    con.createStatement().executeUpdate("delete "
                            + tData.getSubTableName() + " where main_id=" + main_id + ec + " and Date_created!='" + time + "'");
                }
                if (todo != null && todo.equals("1")
                        && tData.getMulTableSaveTodoData() != null) {

                    String todoSql = tData.getMulTableSaveTodoData()
                            .getExeSql();
                    todoSql = replaceText(todoSql, "$main_id", String
                            .valueOf(main_id));
                    // Runs on con, so a failure here rolls back the main update and all sub row
                    // changes.
                    if (!executeSql(con, replaceParams(todoSql, tData
                            .getMulTableSaveTodoData().getParameterList(),
                            session))) {
                        br.setState(0);
                        br.setMessage("数据修改失败,请联系系统管理员！");
                        con.rollback();
                        con.commit();
                        con.setAutoCommit(true);
                        return br;
                    }
                }


                con.commit();
                con.setAutoCommit(true);
                pf.noteLog(db, session.getRealName(), request, "修改"
                                + tData.getMainTableName() + "主从表数据"
                                + main_id, "成功", session.getUserId(),
                        session.getCommunityShortName());
                br.setMessage("记录修改成功！");
                System.out.println("edit record todo" + todo
                        + " tData.getMulTableSaveTodoData() "
                        + tData.getMulTableSaveTodoData());

            } catch (Exception e) {
                // If rollback, commit or resetting auto-commit throws, the connection is closed
                // and con is set to null. That selects the logging branch below.
                if (con != null) {
                    try {
                        con.rollback();
                        con.commit();
                        con.setAutoCommit(true);
                    } catch (Exception ex) {
                        try {
                            con.close();
                            con = null;
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        ex.printStackTrace();
                    }
                }
                // With con gone, logging goes through a new DBControl using noteLogAll instead of
                // the current db.
                if (con == null) {
                    db = new DBControl(request);
                    pf.noteLogAll(db, session.getRealName(),
                            request, "修改" + tData.getMainTableName()
                                    + "主从表数据" + main_id, "出错001]：请查日志。", session
                            .getUserId(), session
                            .getCommunityShortName());

                } else {

                    pf.noteLog(db, session.getRealName(),
                            request, "修改" + tData.getMainTableName()
                                    + "主从表数据" + main_id, "出错：请查日志。", session
                            .getUserId(), session
                            .getCommunityShortName());
                }

                br.setState(0);
                br.setMessage("数据库操作出现故障，表单修改失败！");
                e.printStackTrace();
                return br;
            } finally {
                mFieldList = null;
                htList = null;

                // Restores auto-commit on the connection before db.close, whichever path was
                // taken.
                if (con != null) {
                    try {
                        if (!con.getAutoCommit()) con.setAutoCommit(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                con = null;
                db.close();
                db = null;

            }
        } else {
            br.setState(0);
            br.setMessage("请填写从表记录！");
            return br;
        }
        return br;
	}


	public BaseResult delRecord(MulTableData tData) {

        BaseResult br = new BaseResult();
        PubFunction pf = new PubFunction();

        // Every "id" parameter is collected, so one request can delete several records.
        String[] recordIds = request.getParameterValues("id");

        String ids = "";
        String codes = "'";
        // Each id must parse as a long, otherwise the whole request is rejected before any SQL
        // runs. For table t and ids 3 and 7, this builds ids "3,7" and codes "'t-3','t-7','".
        if (recordIds != null && recordIds.length >= 1) {
            for (int i = 0; i < recordIds.length; i++) {
                String id = toNumericId(recordIds[i]);
                if (id == null) {
                    br.setState(0);
                    br.setMessage("删除记录操作失败，记录编号无效！");
                    return br;
                }
                ids = ids + id + ",";
                codes += (tData.getMainTableName() + "-" + id + "','");
            }
            // Strips the trailing comma from ids, and the trailing comma plus opening quote from
            // codes, which gives "'t-3','t-7'".
            ids = ids.substring(0, ids.length() - 1);
            codes = codes.substring(0, codes.length() - 2);

            DBControl db = new DBControl(request);
            String sql_wf = "delete from wf_" + tData.getMainTableName()
                    + " where record_id in(" + ids + ")";
            String sql_wf_new = "delete from wf_pendingrequest where table_name='" + tData.getMainTableName() + "' and record_id in(" + ids + ")";
            String sql_record_new = "delete from new_record where code in(" + codes + ")";
            try {

                boolean done;
                // A real delete removes the sub rows, then the main rows. done is true only if
                // both succeed, and both always run because ExecuteDB sits left of &&. The
                // new_record and workflow deletes do not affect done. Otherwise only del=1 is set,
                // and the sub rows are kept.
                if (tData.isRealDel()) {
                    done = db.ExecuteDB("delete " + tData.getSubTableName()
                            + " where main_id in (" + ids.toString() + ")");
                    done = db.ExecuteDB("delete " + tData.getMainTableName()
                            + " where id in (" + ids.toString() + ")") && done;
                    //删除新业务流程记录
                    db.ExecuteDB(sql_record_new);
                    if (tData.isIsHaveWf()) {
                        db.ExecuteDB(sql_wf);
                        db.ExecuteDB(sql_wf_new);
                    }
                } else
                    done = db.ExecuteDB("update " + tData.getMainTableName()
                            + " set del=1 where id in (" + ids.toString()
                            + ")");
                // A failed delete is thrown so that it reaches the shared catch, which logs it and
                // returns state 0.
                if (!done)
                    throw new SQLException("删除语句执行失败");
                pf.noteLog(db, session.getRealName(), request, "删除"
                                + tData.getMainTableName() + "数据，记录编号"
                                + ids, "成功", session.getUserId(), session
                        .getCommunityShortName());
                br.setMessage("删除成功！");
            } catch (Exception e) {
                e.printStackTrace();
                pf.noteLog(db, session.getRealName(), request,
                        "删除隐患信息数据，记录编号" + ids, "失败",
                        session.getUserId(), session
                                .getCommunityShortName());
                br.setState(0);
                br.setMessage("删除记录操作失败，请与系统管理员联系！");
                return br;
            } finally {
                recordIds = null;
                db.close();
                db = null;
            }
        } else {
            br.setState(0);
            br.setMessage("删除记录操作失败，接收不到RecordId列表！！！");

        }
        return br;
	}

    /**
     * 生成选项的HTML
     * Type=0:select下拉菜单,单选（编辑时只输出当前值）
     * Type=1:select下拉菜单,单选
     * Type=2:select下拉菜单,多选
     * Type=3:checkBox复选框
     * Type=4:Radio单选框
     * Type=5:Radio单选框,新增时默认选中第一项
     */
    public String select_Value(String sql, String fieldname, boolean isSelected, String selected, String type, boolean isEdit) {
        StringBuffer buff = new StringBuffer();
        // Edit mode with type 0 skips the query and emits a single option for the current value.
        if (isEdit && type.equals("0")) {
            buff.append("<option value=" + selected + " selected>" + selected + "</option>");
            return buff.toString();
        }
        // Only session variables are replaced; request parameters are not substituted into this
        // SQL.
        sql = replaceSessionVars(sql, session);
        ResultSet rs = null;
        DBControl db = new DBControl(request);
        int i = 1;
        try {
            rs = db.SelectDB(sql);
            while (rs.next()) {
                String value = rs.getString(1);
                String text = rs.getString(2);
                // Column 1 is the option value and column 2 its text. Types 0, 1 and 4 select by
                // exact match only when isSelected is true.
                if (type.equals("0") || type.equals("1")) {
                    if (isSelected && selected.equals(value)) {
                        buff.append("<option value=\"" + value + "\" selected>" + text + "</option>");
                    } else {
                        buff.append("<option value=\"" + value + "\">" + text + "</option>");
                    }
                } else if (type.equals("2")) {
                    // For multi-value types, selected is a comma list. With "a,c", the wrapped
                    // string ",a,c," matches the values a and c, but not a value such as "a,c".
                    if (("," + selected + ",").indexOf("," + value + ",") >= 0) {
                        buff.append("<option value=\"" + value + "\" selected>" + text + "</option>");
                    } else {
                        buff.append("<option value=\"" + value + "\">" + text + "</option>");
                    }
                } else if (type.equals("3")) {
                    if (("," + selected + ",").indexOf("," + value + ",") >= 0) {
                        buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
                    } else {
                        buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
                    }
                } else if (type.equals("4")) {                   
                    if (isSelected && selected.equals(value)) {
                        buff.append("<input type=\"radio\" onFocus=\"checkRadioFocus(this)\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
                    } else {
                        buff.append("<input type=\"radio\" onFocus=\"checkRadioFocus(this)\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");

                    }                   
                } else if (type.equals("5")) {
                    // For new records, the first row is checked. i counts only type 5 rows. An
                    // unknown type emits nothing.
                    if (!isEdit) {
                        if (i == 1) {
                            buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
                        } else {
                            buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
                        }
                    } else {
                        if (isSelected && selected.equals(value)) {
                            buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" checked>" + text + "&nbsp;&nbsp");
                        } else {
                            buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\"" + value + "\" >" + text + "&nbsp;&nbsp");
                        }
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // On any exception the HTML built so far is returned.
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
        return buff.toString();
    }

	/**
	 * TXT 文本
	 * 
	 * @return String 查询结果第一行第一列的值
	 */
	public String TXT_Value(String sql) {

		// Returns "" when there is no row or on any exception. Only session variables are
		// substituted.
		sql = replaceSessionVars(sql, session);

		ResultSet rs = null;
		DBControl db = new DBControl(request);
		String buff = "";
		try {
			rs = db.SelectDB(sql);
			while (rs.next()) {
				buff = rs.getString(1);
				
				break;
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
		return buff;
	}

	/**
	 * 转换SQL语句中的系统变量（文本值放在SQL的单引号内，其中的单引号双写）
	 * 
	 * @param sql
	 *            sql语句
	 * @param session
	 *            userSession
	 * @return 转换后的sql语句
	 */
	private String replaceSessionVars(String sql, UserSession session) {
		// Text values have quotes doubled for use inside SQL quotes. $WORKGROUPID must be replaced
		// before $WORKGROUP, or "$WORKGROUPID" would become the branch name followed by "ID". A
		// null session text leaves its placeholder unreplaced, because replaceText returns null
		// for null text and leaves sql unchanged when dest is null.
		sql = replaceText(sql, "$SHORTNAME", replaceText(session
				.getCommunityShortName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYID", String.valueOf(session
				.getCommunityId()));
		sql = replaceText(sql, "$COMMUNITYNAME", replaceText(session
				.getCommunityName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYTYPE", String.valueOf(session
				.getCommunityType()));
		sql = replaceText(sql, "$WORKGROUPID", String.valueOf(session
				.getBranchId()));
		sql = replaceText(sql, "$WORKGROUP", replaceText(session.getBranchName(), "'", "''"));
		sql = replaceText(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replaceText(sql, "$USERNAME", quoteSql(session
				.getLoginName()));
		sql = replaceText(sql, "$REALNAME", quoteSql(session
				.getRealName()));
		sql = replaceText(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replaceText(sql, "$ROLENAME", replaceText(session.getRoleName(), "'", "''"));
		sql = replaceText(sql, "$COMMUNITYTRADETYPE", replaceText(session.getTradeType(), "'", "''"));
		return sql;
	}

	/**
	 * 将sql中的'$KEYWORD1'、'$KEYWORD2'…依次替换为以|分隔的查询条件
	 * 
	 * @param sql
	 *            sql语句
	 * @param keyWord
	 *            查询条件串
	 * @return 转换的sql语句
	 */
	private String replaceKeyWords(String sql, String keyWord) {

		if (keyWord == null)
			return sql;
		// StringTokenizer skips empty tokens. "a||b" gives two tokens, so b fills '$KEYWORD2'.
		StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
		int t = 0;
		while (tokenizer.hasMoreTokens()) {
			t++;
			// The quotes are part of the pattern. For "a|b", '$KEYWORD1' becomes 'a' and
			// '$KEYWORD2' becomes 'b'; an unquoted $KEYWORD1 is left as it is.
			sql = replaceText(sql, "'$KEYWORD" + t + "'", "'"
					+ quoteSql(tokenizer.nextToken()) + "'");

		}

		return sql;
	}

	/**
	 * 将string中的src替换为dest
	 * 
	 * @param text
	 *            string
	 * @param src
	 *            查找字符串
	 * @param dest
	 *            替换字符串
	 * @return 转换后的string
	 */
	private String replaceText(String text, String src, String dest) {

		// Returns text unchanged for null or empty input, a null dest, or text shorter than src.
		if (text == null || text.length() == 0 || src == null
				|| src.length() == 0 || dest == null
				|| text.length() < src.length())
			return text;

		StringBuffer sb = new StringBuffer();
		int strL = text.length();
		int srcL = src.length();
		// Only start positions up to strL-srcL can begin a match; the last srcL-1 characters are
		// copied after the loop.
		int compareL = strL - srcL + 1;
		boolean equals = false;
		int position = 0;
		for (int i = 0; i < compareL; i++) {
			equals = false;
			// Scans left to right and replaces every non-overlapping match.
			if (text.charAt(i) == src.charAt(0)) {
				position = i + 1;
				if (srcL == 1)
					equals = true;
				for (int j = 1; j < srcL; j++) {
					if (text.charAt(position) == src.charAt(j)) {
						equals = true;
						position++;
					} else {
						equals = false;
						break;
					}
				}

				if (equals) {
					sb.append(dest);
					// Moves i to the last matched character, so the loop's i++ resumes just after
					// the match. For "abcab" with "ab" replaced by "X", the result is "XcX".
					i = i + srcL-1;
				} else
					sb.append(text.charAt(i));
			} else {
				sb.append(text.charAt(i));
			}
		}
		// If the last comparison matched, copying resumes at position, just after that match.
		// Otherwise it resumes at compareL. For "abxy" with "ab", this copies "y" and gives "Xxy".
		if (!equals) {
			for (int i = compareL; i < strL; i++)
				sb.append(text.charAt(i));
		} else {
			for (int i = position; i < strL; i++)
				sb.append(text.charAt(i));
		}
		
		return sb.toString();
	}

    /**
     * 转义SQL字符串字面量中的单引号，null按原样输出为"null"
     */
    private String quoteSql(String value) {
        // For example, it's becomes it''s, and a null value becomes the four letters null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 将记录编号解析为数字，无法解析时返回null
     */
    private String toNumericId(String value) {
        if (value == null)
            return null;
        try {
            // Returns the canonical form: " 007 " becomes "7", and "1e3" gives null.
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 转换特殊字符
     *
     * @param value 原始值
     * @return 特殊字符转换后的结果
     */
    private String escapeSql(String value) {
        // The literal text "null" is also treated as empty.
        if (value == null || value.equals("null"))
            return "";
        // Newlines become <br> before trimming, so a trailing newline survives as "<br>". "a'b"
        // followed by a newline becomes "a''b<br>". The marker tags map to sup and sub.
        value = value.replaceAll("\n", "<br>");
        value = value.replaceAll("'", "''");
        value = value.replaceAll("<上标>", "<sup>");
        value = value.replaceAll("</上标>", "</sup>");
        value = value.replaceAll("<下标>", "<sub>");
        value = value.replaceAll("</下标>", "</sub>");
        return value.trim();
    }

    /**
     * 页面显示值转换
     */
    private String toDisplayValue(String value) {
        if (value == null || value.equals("null"))
            return "";
        // Reverses escapeSql's tag mapping and <br>, and turns double quotes into &#34; so the
        // value can sit inside an HTML attribute.
        value = value.replaceAll("<br>", "\n");
        value = value.replaceAll("\"", "&#34;");
        value = value.replaceAll("<sup>", "<上标>");
        value = value.replaceAll("</sup>", "</上标>");
        value = value.replaceAll("<sub>", "<下标>");
        value = value.replaceAll("</sub>", "</下标>");
        // Any value containing this date string is shown as empty.
        if (value.indexOf("1900-01-01") >= 0) {
            value = "";
        }
        // A value with a zero time part keeps only the text before its first space. Because of ">
        // 0", a match at position 0 is left alone.
        if (value.indexOf(" 00:00:00.0") > 0) {
            value = value.substring(0, (value.indexOf(" ")));
        }
        return value.trim();
    }

}
