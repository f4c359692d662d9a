/*
 * Validates, imports and exports spreadsheet data for the exam system using DBControl. It checks
 * rows against the category and question-type tables, batch-inserts question-bank rows, upserts
 * training plans and replaces the individual-info staging table. It also reads question-bank rows
 * for export and finds or creates an exam-type row by sheet name. Every method except
 * checkUnFields opens its own DBControl from the stored request and closes it in a finally block;
 * checkUnFields uses the connection the caller passes in. Failures come back as a non-empty
 * message, a false flag or an empty or partial result, not as an exception.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ExamExcelDoDao {
    /**
     * Used to build every DBControl this class opens, and read by getExamTypeId for the
     * isFirstExamType parameter.
     */
    private HttpServletRequest request = null;
    Logger logger = Logger.getLogger(ExamExcelDoDao.class);


    /**
     * 构造方法
     */
    public ExamExcelDoDao(HttpServletRequest req) {
        this.request = req;
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling single quotes lets a value sit inside a '...' literal in concatenated SQL, e.g.
        // O'Neil becomes O''Neil. Null is returned as null, and Java string concatenation then
        // writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * 检查excel中的题库类别、题型字段，并把其值换成数据库中的对应值
     *
     * @param valuesList excel中的行数据
     * @param db 数据库连接
     * @return 错误信息，全部通过时为空串
     */
    public String checkUnFields(ArrayList valuesList, DBControl db) {
        String examTypeSql = "select id from DTexamType where examTypeDes=";
        // The second column joins id and basicType with a dash, so id 3 with basicType B yields
        // "3-B".
        String subjectTypeSql = "select id,cast(id as varchar(50))+'-'+basicType,defaultScore from dtsubjectType where subjectName=";
        ResultSet rs = null;

        String msg = "";
        try {
            String vals[];
            // Each row is rewritten in place: vals[1] goes from the category description to its
            // id, and vals[4] (the type name) is used to fill vals[2] with the type id, vals[3]
            // with the "id-basicType" text and vals[6] with the default score. Rows checked before
            // a failing row stay rewritten.
            for (int i = 0; i < valuesList.size(); i++) {
                vals = (String[]) valuesList.get(i);

                rs = db.SelectDB(examTypeSql + "'" + escapeSql(vals[1]) + "'");
                if (!rs.next()) {
                    // Rows are numbered from 4, so list entry i=0 is reported as row 4 and i=2 as
                    // row 6.
                    msg = "【题库类别】中第【" + (i + 4);
                    msg = msg + "】行，【" + vals[1] + "】不在数据库中的题库列表内，请确认后再导入，谢谢！";
                    // Stops at the first unknown category so only one error is reported.
                    return msg;
                } else {
                    vals[1] = rs.getString(1);
                }

                rs = db.SelectDB(subjectTypeSql + "'" + escapeSql(vals[4]) + "'");
                if (!rs.next()) {
                    msg = "【题型】中第【" + (i + 4);
                    msg = msg + "】行，【" + vals[4] + "】不在数据库中的题型列表内，请确认后再导入，谢谢！";
                    return msg;
                } else {
                    vals[2] = rs.getString(1);
                    vals[3] = rs.getString(2);
                    vals[6] = rs.getString(3);
                }
            }
            if (rs != null)
                rs.close();
        } catch (Exception e) {
            // Any exception replaces the message with the generic failure text, so the caller
            // cannot tell which row caused it.
            msg = "导入失败，请重新导入！";
            e.printStackTrace();
        }
        return msg;
    }

  /**
   * Binds key to the single placeholder of sql and stores the first column of the first row under
   * key. A miss or an error leaves tiku unchanged, so a miss shows only as key being absent from
   * the map.
   */
  public void checkTiku(String sql, String key, HashMap tiku) {

      DBControl db = new DBControl(request);
      ResultSet rs = null;
      try {
          db.prepareDB(sql);
          db.setString(1, key);
          rs = db.preparedQuery();
          if (rs.next()) {
              tiku.put(key, rs.getString(1));
          }

      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if (rs != null)
              try {
                  rs.close();
                  rs = null;
              } catch (Exception e) {
              }

          db.close();
          db = null;
      }
  }

    /**
     * Like checkTiku, but sql must return three columns: subject id, base type and default score.
     * These are wrapped in a TempSubjectData. Returns true only when a row was found and stored,
     * and false on a miss or an exception.
     */
    public boolean checkTiXing(String sql, String key, HashMap tixing) {
        boolean flag = false;
        DBControl db = new DBControl(request);
        ResultSet rs = null;
        try {
            db.prepareDB(sql);
            db.setString(1, key);
            rs = db.preparedQuery();
            if (rs.next()) {
                TempSubjectData td = new TempSubjectData();
                td.setSubjectId(rs.getString(1));
                td.setBaseType(rs.getString(2));
                td.setDefaultScore(rs.getString(3));
                tixing.put(key, td);
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }

            db.close();
            db = null;
        }
        return flag;
    }

    /**
     * Adds all rows to dtItemBank in one prepared batch. id and eName are the same for every row,
     * and the session's branch, user and community values are built into the SQL text, so they are
     * fixed for the whole batch. Returns "" on success or the failure text otherwise, and logs the
     * outcome through noteLog on every path.
     */
    public String isImportRecords(String id, String eName, ArrayList valuesList,
                                  UserSession user) {
        PubFunction pf = new PubFunction();
        DBControl db = new DBControl(request);
        String msg = "";
        try {
            // No column list is given, so values follow dtItemBank's column order. The
            // placeholders take id, eName and vals[3..6], then the fixed '易', then vals[0..2], two
            // empty strings, the session fields, getDate(), '未归档', and finally vals[7]. Each row
            // array therefore needs at least eight elements.
            String insertSql = "insert into dtItemBank values(?,?,?,?,?,'易',?,?,?,?,'','','" + escapeSql(user.getBranchName()) +
                    "','" + user.getUserId() + "'," + "getDate(),'" +
                    user.getBranchId() +
                    "','" + user.getCommunityId() + "','" +
                    escapeSql(user.getCommunityShortName()) + "'," + "'未归档',?)";
            db.prepareDB(insertSql);
            db.preparedClearParameters();
            db.preparedClearBatch();

            String vals[];

            for (int i = 0; i < valuesList.size(); i++) {
                vals = (String[]) valuesList.get(i);
                db.setString(1, id);
                db.setString(2, eName);
                db.setString(3, vals[3]);
                db.setString(4, vals[4]);
                db.setString(5, vals[5]);
                db.setString(6, vals[6]);
                db.setString(7, vals[0]);
                db.setString(8, vals[1]);
                db.setString(9, vals[2]);
                db.setString(10, vals[7]);

                db.preparedAddBatch();
            }
            // A null result is the only failure signal checked; any non-null array counts as
            // success without looking at per-row counts.
            int iResult[] = db.PreparedExeBatch();
            if (iResult == null) {
                msg = "导入失败，请重新导入！";
                pf.noteLog(db, user.getRealName(), request, "导入题库：", "失败", user.getUserId(),user.getCommunityShortName());

            } else {
                pf.noteLog(db, user.getRealName(), request, "导入题库：", "成功", user.getUserId(),user.getCommunityShortName());
            }


        } catch (Exception e) {
            msg = "导入失败，请重新导入！";
            pf.noteLog(db, user.getRealName(), request, "导入题库：", "失败：请查日志。", user.getUserId(),user.getCommunityShortName());
            e.printStackTrace();
        } finally {
            db.close();
            db = null;
        }
        return msg;
    }


    /**
     * Upserts training plans keyed by worktype (vals[0]). A first pass queries each row and sorts
     * it into uList when the worktype exists or iList when it does not. The existing rows are then
     * batch-updated and the new rows batch-inserted. Returns "" on success or the failure text.
     */
    public String PlanImportRecords(ArrayList valuesList, UserSession user) {
        PubFunction pf = new PubFunction();
        DBControl db = new DBControl(request);
        ArrayList uList = new ArrayList();
        ArrayList iList = new ArrayList();
        String msg = "";
        try {
            String insertSql =
                    "insert into DTTrain_plan(worktype,pxtime,site,jhrenshu,workgroupname," +
                    "created_by,date_created,workGroupId,communityId,communityName) values(?,?,?,?,?,?,getDate(),'" +
                    user.getBranchId() + "','" + user.getCommunityId() + "','" +
                    user.getCommunityShortName() + "')";
            String updateSql =
                    "update DTTrain_plan set pxtime=?,site=?,jhrenshu=? where worktype=?";

            String selectSql;

            // Existence is checked only against the table, so two rows with the same new worktype,
            // e.g. "A" twice, both land in iList and both are inserted.
            for (int i = 0; i < valuesList.size(); i++) {
                selectSql = "select worktype from DTTrain_plan where worktype=";
                String[] vals = (String[]) valuesList.get(i);
                selectSql += "?";
                db.prepareDB(selectSql);
                db.setString(1, vals[0]);
                if (db.preparedQuery().next())
                    uList.add(vals);
                else
                    iList.add(vals);
            }

            db.prepareDB(updateSql);
            db.preparedClearParameters();
            db.preparedClearBatch();

            for (int i = 0; i < uList.size(); i++) {
                String vals[] = (String[]) uList.get(i);
                // Placeholders 1–3 set pxtime, site and jhrenshu from vals[1..3]; placeholder 4 is
                // the worktype in the WHERE clause.
                db.setString(1, vals[1]);
                db.setString(2, vals[2]);
                db.setString(3, vals[3]);
                db.setString(4, vals[0]);
                db.preparedAddBatch();
            }

            // The update batch's return value is not used; the message depends only on the insert
            // batch below.
            db.PreparedExeBatch();
            db.prepareDB(insertSql);
            db.preparedClearParameters();
            db.preparedClearBatch();

            for (int i = 0; i < iList.size(); i++) {
                String vals[] = (String[]) iList.get(i);
                // Elements are bound in order to placeholders 1..n, so each new row must supply
                // exactly the six values worktype, pxtime, site, jhrenshu, workgroupname and
                // created_by.
                for(int j = 0;j<vals.length;j++)
                db.setString(j+1,vals[j]);

                db.preparedAddBatch();
            }

            int iResult[] = db.PreparedExeBatch();
            System.out.println(iResult);
            if (iResult == null) {
                pf.noteLog(db, user.getRealName(), request, "导入培训计划：", "失败", user.getUserId(), user.getCommunityShortName());
                msg = "导入失败，请重新导入！";
            } else {
                pf.noteLog(db, user.getRealName(), request, "导入培训计划：", "成功", user.getUserId(),user.getCommunityShortName());
            }
        } catch (Exception e) {
            pf.noteLog(db, user.getRealName(), request, "导入培训计划：", "失败",  user.getUserId(), user.getCommunityShortName());
            e.printStackTrace();
            msg = "导入失败，请重新导入！";
        } finally {
            uList.clear();
            uList = null;
            iList.clear();
            iList = null;
            // The caller's list is emptied here whether the import succeeded or failed.
            valuesList.clear();
            valuesList = null;

            db.close();
            db = null;
        }
        return msg;
    }

   /**
    * Replaces the contents of DTIndividual_Info_Excel. Every existing row is deleted first, then
    * the uploaded rows are batch-inserted, so the table holds only the latest upload. Returns ""
    * on success or the failure text, and logs the outcome.
    */
   public String indiImportRecords(ArrayList valuesList, UserSession user) {
        PubFunction pf = new PubFunction();
        DBControl db = new DBControl(request);
        String msg = "";
        try {
            String deleteSql = "delete DTIndividual_Info_Excel";
            db.ExecuteDB(deleteSql);

            String insertSql =
                    "insert into DTIndividual_Info_Excel(archivesid,minename,branch,name,gender,business," +
                    "tecpost,postsort,workgroupname," +
                    "created_by,date_created,workGroupId,communityId,communityName) values(?,?,?,?,?,?,?,?,?,?,getDate(),'" +
                    user.getBranchId() + "','" + user.getCommunityId() + "','" +
                    user.getCommunityShortName() + "')";

            db.prepareDB(insertSql);
            db.preparedClearParameters();
            db.preparedClearBatch();

            for (int i = 0; i < valuesList.size(); i++) {
                String vals[] = (String[]) valuesList.get(i);
                // Each row must supply ten values, bound in order archivesid through created_by.
                for(int j = 0;j<vals.length;j++)
                    db.setString(j+1,vals[j]);

                db.preparedAddBatch();
            }

            int iResult[] = db.PreparedExeBatch();

            if (iResult == null) {
                msg = "导入失败，请重新导入！";
                 pf.noteLog(db, user.getRealName(), request, "导入个人信息：", "失败", user.getUserId(),user.getCommunityShortName());
            } else {
                 pf.noteLog(db, user.getRealName(), request, "导入个人信息：", "成功", user.getUserId(), user.getCommunityShortName());
            }
        } catch (Exception e) {
            msg = "导入失败，请重新导入！";
            pf.noteLog(db, user.getRealName(), request, "导入个人信息：", "失败",  user.getUserId(),user.getCommunityShortName());
            e.printStackTrace();
        } finally {
            db.close();
            db = null;
        }
        return msg;
    }



    /**
     * Reads seven question-bank columns ordered by examTypeId into String[7] arrays, in select
     * order. A non-empty condition is inserted as the WHERE clause text. On error the rows read so
     * far are returned, so the list may be empty but is never null.
     */
    public ArrayList getAllRecordList(String condition) {
        DBControl db = new DBControl(request);
        ArrayList valuesList = new ArrayList();
        String sqlData =
                "select examTypeDes,subjectTypeDes,subjectlevel,subjectTitle," +
                "subjectOption,subjectAnswer," +
                "subjectRemark from dtItemBank order by examTypeId";
        if (condition != null && condition.length() != 0)
            sqlData =
                    "select examTypeDes,subjectTypeDes,subjectlevel,subjectTitle," +
                    "subjectOption," +
                    "subjectAnswer,subjectRemark from dtItemBank where " +
                    condition +
                    " order by examTypeId";

        ResultSet rs = null;

        try {
            rs = db.SelectDB(sqlData);
            while (rs.next()) {
                String vals[] = new String[7];
                for(int i = 0;i<7;i++)
                    vals[i] = rs.getString(i+1);

                valuesList.add(vals);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }

            db.close();
            db = null;
        }
        return valuesList;
    }

    /**
     * Returns the id of the dtExamType row whose description equals sheetName, creating that row
     * if none exists. A blank isFirstExamType parameter makes a 'FOLDER' row with an empty
     * parentId; otherwise a 'LINK' row is made with parentId set to that parameter. The new id is
     * read back by matching both the name and the DATE_CREATED value used in the insert. Returns
     * "" if the lookup and the read-back both find nothing.
     */
    public String getExamTypeId(String sheetName, UserSession info) {
        String id = "";
        DBControl db = new DBControl(request);
        String sqlData = "select id from dtExamType where examTypeDes='" +
                         escapeSql(sheetName) +
                         "'";
        ResultSet rs = null;
        // Created once so that the insert and the read-back query write the same timestamp text,
        // in the form yyyy-mm-dd hh:mm:ss.f.
        java.sql.Timestamp time = new java.sql.Timestamp(System.
                currentTimeMillis());
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getString(1);
            } else {
                String eType = request.getParameter("isFirstExamType");
                
                String sql = "select id from dtExamType where examTypeDes='" +
                             escapeSql(sheetName) + "' and DATE_CREATED='" +
                             time + "'";
                //*********************导入时从根目录，还是从文件夹****************************************
                if (eType == null || eType.trim().equals(""))
                    db.ExecuteDB("insert into dtExamType(ExamTypeDes,workGroupName,CREATED_BY,DATE_CREATED," +
                                 "workGroupId,communityId,communityName,fType,parentId) values('" + escapeSql(sheetName) + "','" +
                                 info.getBranchName() + "','" +
                                 info.getUserId() + "','" + time + 
                                 "','" + info.getBranchId() + "','" +
                                 info.getCommunityId() + "','" +
                                 info.getCommunityName() + "','FOLDER','')");
                else
                    db.ExecuteDB("insert into dtExamType(ExamTypeDes,workGroupName,CREATED_BY,DATE_CREATED," +
                                 "workGroupId,communityId,communityName,fType,parentId) values('" + escapeSql(sheetName) + "','" +
                                 info.getBranchName() + "','" +
                                 info.getUserId() + "','" + time + 
                                 "','" + info.getBranchId() + "','" +
                                 info.getCommunityId() + "','" +
                                 info.getCommunityName() + "','LINK','" +
                                 escapeSql(eType) + "')");

                rs = db.SelectDB(sql);
                if (rs.next())
                    id = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }

            db.close();
            db = null;
        }

        return id;
    }

    /**
     * Returns the defaultScore values of dtsubjectType rows with id below 4, in the order the
     * database returns them, in a three-slot array. Slots without a matching row stay null.
     */
    public String[] getItemDeScore() {
        String sql =
                "select defaultScore from dtsubjectType where id<4";
        DBControl db = new DBControl(request);
        String sc[] = new String[3];
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            int i = 0;
            while (rs.next()) {
                sc[i] = rs.getString(1);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }

            db.close();
            db = null;
        }
        return sc;
    }
}
