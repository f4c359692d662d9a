/*
 * Runs SQL for a data-import flow. The validateRepeatMatching* methods look up an existing row id
 * by year/month, branch, jidu or archive key, so a caller can tell whether matching data is
 * already stored, and deleteRepeatData removes such a row. The getNewInsertedId* methods read the
 * highest matching id through a connection the caller keeps open. The option methods run
 * configured SQL and return its first column, after rewriting it with session values, then
 * imported field values, then request parameters, each substituted by replacePlaceholder once
 * escapeSqlLiteral has doubled any quotes. Failures are caught and printed, not thrown, so callers
 * get the starting value (0, false) or whatever text was gathered before the error.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * All members are static and keep no state. Each public method that takes an HttpServletRequest
 * opens its own DBControl from it and closes it in finally, while the getNewInsertedId* methods
 * borrow the caller's DBControl instead.
 */
public class ExcelImportPublicDao {

    /**
     * Returns the id of a row whose my_year and my_month equal the given text, or 0 when none
     * matches or the query fails. TOP 1 with no ORDER BY may return any one of several matches, so
     * callers can only rely on zero versus non-zero.
     */
    public static int validateRepeatMatching(String tableName, String year, String month, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        // Values go in as quoted literals with single quotes doubled, so a month of x'y becomes
        // 'x''y' and stays inside its quotes, while tableName is inserted as given.
        String sqlData = "select top 1 id from "
                + tableName
                + " where my_year='" + escapeSqlLiteral(year) + "' and my_month='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set is closed before the connection, and close errors are swallowed so
            // that db.close() below still runs.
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
     * Same lookup as validateRepeatMatching, but against columns named year and month.
     */
    public static int validateRepeatMatchingByDate(String tableName, String year, String month, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where year='" + escapeSqlLiteral(year) + "' and month='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Unlike its siblings this uses max(id), so with several matches it returns the highest id.
     * MAX over zero rows still yields one row holding NULL, which getInt reads as 0, so no match
     * still gives 0.
     */
    public static int validateRepeatMatchingByYearsAndMonths(String tableName, String year, String month, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select max(id) from "
                + tableName
                + " where years='" + escapeSqlLiteral(year) + "' and months='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Same lookup against columns myYear and myMonth, returning a matching id or 0.
     */
    public static int validateRepeatMatchingByMyYearAndMyMonth(String tableName, String year, String month, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where myYear='" + escapeSqlLiteral(year) + "' and myMonth='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Adds branch as a third equality filter to the year/month lookup, so all three values must
     * match the same row.
     */
    public static int validateRepeatMatchingByDateAndBranch(String tableName, String year, String month, String branch, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where year='" + escapeSqlLiteral(year) + "' and month='" + escapeSqlLiteral(month) + "' and branch='" + escapeSqlLiteral(branch) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Looks up a row by archivesid alone, returning its id or 0.
     */
    public static int validateRepeatMatchingByArchivesid(String tableName, String archivesid, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where archivesid='" + escapeSqlLiteral(archivesid) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Matches years, months and jidu together, returning a matching id or 0.
     */
    public static int validateRepeatMatchingByYearsAndMonthsAndJidu(String tableName, String years, String months, String jidu, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where years='" + escapeSqlLiteral(years) + "' and months='" + escapeSqlLiteral(months) + "' and jidu='" + escapeSqlLiteral(jidu) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Matches years, months and branch together, returning a matching id or 0.
     */
    public static int validateRepeatMatchingByYearsAndMonthsAndBranch(String tableName, String years, String months, String branch, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where years='" + escapeSqlLiteral(years) + "' and months='" + escapeSqlLiteral(months) + "' and branch='" + escapeSqlLiteral(branch) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Looks up a row by archivesNo alone, returning its id or 0.
     */
    public static int validateRepeatMatchingByArchivesNo(String tableName, String archivesNo, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        int id = 0;
        ResultSet rs = null;
        String sqlData = "select top 1 id from "
                + tableName
                + " where archivesNo='" + escapeSqlLiteral(archivesNo) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        return id;
    }

    /**
     * Deletes by id according to type: "dt" removes one row from tableName, "main" removes the row
     * from tableName_main and its rows from tableName_sub, and any other value deletes nothing.
     */
    public static void deleteRepeatData(int id, String tableName, String type, HttpServletRequest request) {
        DBControl db = new DBControl(request);
        try {
            if (type.equals("dt")) {
                String deleteSql = "delete from " + tableName + " where id=" + id;
                db.ExecuteDB(deleteSql);
            }
            if (type.equals("main")) {
                // The sub rows are found through main_id, the same id as the main row. For
                // tableName "x" and id 5 this runs delete from x_main where id=5, then delete from
                // x_sub where main_id=5.
                String deleteSql1 = "delete from " + tableName + "_main where id=" + id;
                String deleteSql2 = "delete from " + tableName + "_sub where main_id=" + id;
                db.ExecuteDB(deleteSql1);
                db.ExecuteDB(deleteSql2);
            }

        } catch (Exception e) {
        } finally {
            db.close();
            db = null;
        }
    }

    /**
     * Returns the highest id for a my_year/my_month pair through the caller's DBControl, so that
     * connection stays open and the caller must close it. When no row matches, MAX yields NULL and
     * the result is 0.
     */
    public static int getNewInsertedId(String tableName, String year, String month, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where my_year='" + escapeSqlLiteral(year) + "' and my_month='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the result set is released here; the connection still belongs to the caller.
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
     * Same as getNewInsertedId, but filters on myYear and myMonth.
     */
    public static int getNewInsertedIdByMyYearMyMonth(String tableName, String year, String month, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where myYear='" + escapeSqlLiteral(year) + "' and myMonth='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }


    /**
     * Same as getNewInsertedId, but filters on year and month.
     */
    public static int getNewInsertedIdByYearMonth(String tableName, String year, String month, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where year='" + escapeSqlLiteral(year) + "' and month='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }

    /**
     * Same as getNewInsertedId, but filters on years and months.
     */
    public static int getNewInsertedIdByYearsAndMonths(String tableName, String year, String month, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where years='" + escapeSqlLiteral(year) + "' and months='" + escapeSqlLiteral(month) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }

    /**
     * Highest id among rows with the given archivesid, through the caller's connection.
     */
    public static int getNewInsertedIdByArchivesid(String tableName, String archivesid, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where archivesid='" + escapeSqlLiteral(archivesid) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }

    /**
     * Highest id among rows with the given archivesNo, through the caller's connection.
     */
    public static int getNewInsertedIdByArchivesNo(String tableName, String archivesNo, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from "
                + tableName
                + " where archivesNo='" + escapeSqlLiteral(archivesNo) + "'";
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }


    /**
     * Highest id among rows whose CREATED_BY equals userId. The id is numeric, so it is written
     * unquoted, for example where CREATED_BY=42.
     */
    public static int getNewInsertedIdNoCondition(String tableName, DBControl db, int userId) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from " + tableName + " where CREATED_BY=" + userId;
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }

    /**
     * condition is placed after WHERE exactly as given, with no escaping, so it must already be a
     * complete predicate such as status=1.
     */
    public static int getNewInsertedIdByCondition(String tableName, String condition, DBControl db) {
        int id = 0;
        ResultSet rs = null;

        String sqlData = "select max(id) from " + tableName + " where " + condition;
        try {
            rs = db.SelectDB(sqlData);
            if (rs.next()) {
                id = rs.getInt(1);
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
        }
        return id;
    }

    /**
     * Runs the configured SQL and reports whether any row's first column equals validateValue
     * exactly, case included.
     */
    public static boolean validateOptValue(String validateValue, String sql, UserSession info, HttpServletRequest req) {
        boolean flag = false;
        // info must be non-null, because each session getter is called while placeholders are
        // replaced.
        sql = replaceSessionPlaceholders(sql, info);
        DBControl db = new DBControl(req);
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            // The loop keeps reading after a match, so the result is true as soon as any row
            // matches and no later row can reset it.
            while (rs.next()) {
                String value = rs.getString(1);
                if (value.equals(validateValue)) {
                    flag = true;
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
        return flag;
    }

    /**
     * Returns every first-column value, each passed through
     * ExcelImportSingleDoServlet.escapeJsString and followed by a separator.
     */
    public static String getOptValue(String sql, UserSession info, HttpServletRequest req) {
        String optValue = "";
        sql = replaceSessionPlaceholders(sql, info);
        DBControl db = new DBControl(req);
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            while (rs.next()) {
                String value = rs.getString(1);
                // "\\n" in Java source is a backslash and the letter n, not a newline. Rows a and
                // b give the seven-character text a\nb\n, which includes a trailing separator.
                optValue += ExcelImportSingleDoServlet.escapeJsString(value) + "\\n";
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
        return optValue;
    }

    /**
     * Builds a value list for one field from the SQL configured on tData for that field, filling
     * in session values, imported cell values and request parameters before running it.
     */
    public static String getOptValueByParam(String field, ExcelImportMultiData tData, HashMap<String, String> excelFieldsMap, UserSession info, HttpServletRequest req) {
        String optValue = "";
        String sql = tData.getMultiFilterValueListBykey(field).getSql();
        //替换掉变量
        sql = replaceSessionPlaceholders(sql, info);
        // Imported field values are substituted before request parameters. A name found in
        // excelFieldsMap is therefore settled here, and replaceUrlParams only fills names whose
        // imported value was null and so were left as $name.
        sql = replaceFieldParams(sql, tData.getMultiFilterValueListBykey(field).getParameterList(), excelFieldsMap);
        sql = replaceUrlParams(sql, tData.getMultiFilterValueListBykey(field).getParameterList(), tData.getParamUrl(), req);


        DBControl db = new DBControl(req);
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            int i = 0;
            while (rs.next()) {
                String value = rs.getString(1);
                // Unlike getOptValue, values are joined with the literal \n only between rows,
                // with no trailing separator and no escapeJsString. Rows a and b give a\nb, and no
                // rows give "".
                if (i == 0) {
                    optValue = value;
                } else {
                    optValue += "\\n" + value;
                }
                i++;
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
        return optValue;
    }

    /**
     * Behaves like the three-argument getOptValue; the tData argument is not read.
     */
    public static String getOptValue(String sql, UserSession info, HttpServletRequest req, ExcelImportMultiData tData) {
        String optValue = "";
        sql = replaceSessionPlaceholders(sql, info);
        DBControl db = new DBControl(req);
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            while (rs.next()) {
                String value = rs.getString(1);
                optValue += ExcelImportSingleDoServlet.escapeJsString(value) + "\\n";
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
        return optValue;
    }

    /**
     * Behaves like the three-argument getOptValue; the tData argument is not read.
     */
    public static String getOptValue(String sql, UserSession info, HttpServletRequest req, ExcelImportSingleData tData) {
        String optValue = "";
        sql = replaceSessionPlaceholders(sql, info);
        DBControl db = new DBControl(req);
        ResultSet rs = null;
        try {
            rs = db.SelectDB(sql);
            while (rs.next()) {
                String value = rs.getString(1);
                optValue += ExcelImportSingleDoServlet.escapeJsString(value) + "\\n";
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
        return optValue;
    }


    /**
     * 通过参数替参数
     *
     * @param sql
     * @param para
     * @param excelFieldsMap excel Map
     * @return
     */
    private static String replaceFieldParams(String sql, ArrayList<String> para,
                                             HashMap<String, String> excelFieldsMap) {
        // Each name in para is looked up in excelFieldsMap and its value, with quotes doubled,
        // replaces every $name. A name missing from the map gives null, and replacePlaceholder
        // leaves the text alone on null, so $name survives for later passes. Matching is plain
        // substring, so a parameter A also rewrites the front of $AB unless AB comes earlier in
        // para.
        if (para != null) {
            for (int i = 0; i < para.size(); i++) {
                sql = replacePlaceholder(sql, "$" + para.get(i), escapeSqlLiteral(excelFieldsMap.get(para.get(i))));
            }
        }
        return sql;
    }

    /**
     * 通过参数替换url
     *
     * @param sql
     * @param para
     * @param req
     * @return
     */
    private static String replaceUrlParams(String sql, ArrayList<String> para, String paramUrl,
                                           HttpServletRequest req) {
        // Maps each comma-separated name in paramUrl to that request parameter's value. For
        // paramUrl "a,b" it reads getParameter("a") and getParameter("b"), and a parameter absent
        // from the request maps to null.
        HashMap<String, String> tempMap = new HashMap<>();
        StringTokenizer stringTokenizerParamUrl = new StringTokenizer(paramUrl, ",");
        while (stringTokenizerParamUrl.hasMoreElements()) {
            String nextStr = stringTokenizerParamUrl.nextElement().toString();
            tempMap.put(nextStr, req.getParameter(nextStr));
        }

        // Only names listed in both para and paramUrl get a value. Others look up null and keep
        // their $name text.
        if (para != null) {
            for (int i = 0; i < para.size(); i++) {
                sql = replacePlaceholder(sql, "$" + para.get(i), escapeSqlLiteral(tempMap.get(para.get(i))));
            }
        }
        return sql;
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' literal: O'Hara becomes
     * O''Hara. null passes through as null, which replacePlaceholder treats as no replacement.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * <p>replace session placeholders in the sql</p>
     *
     * @param sql
     * @param info user session
     * @return
     */
    private static String replaceSessionPlaceholders(String sql, UserSession info) {

        // Text values are quote-escaped, while numeric ids go in through String.valueOf unescaped.
        // Each call scans the whole SQL once.
        sql = replacePlaceholder(sql, "$SHORTNAME", escapeSqlLiteral(info.getCommunityShortName()));

        sql = replacePlaceholder(sql, "$COMMUNITYID",
                String.valueOf(info.getCommunityId()));

        sql = replacePlaceholder(sql, "$COMMUNITYNAME",
                escapeSqlLiteral(info.getCommunityName()));

        sql = replacePlaceholder(sql, "$COMMUNITYTYPE",
                String.valueOf(info.getCommunityType()));

        // $WORKGROUPID must be replaced before $WORKGROUP. Because matching is plain substring,
        // doing $WORKGROUP first would rewrite the front of $WORKGROUPID and leave a stray ID
        // after the branch name.
        sql = replacePlaceholder(sql, "$WORKGROUPID",
                String.valueOf(info.getBranchId()));

        sql = replacePlaceholder(sql, "$WORKGROUP",
                escapeSqlLiteral(info.getBranchName()));

        sql = replacePlaceholder(sql, "$USERID",
                String.valueOf(info.getUserId()));

        sql = replacePlaceholder(sql, "$USERNAME",
                escapeSqlLiteral(String.valueOf(info.getLoginName())));

        sql = replacePlaceholder(sql, "$REALNAME",
                escapeSqlLiteral(String.valueOf(info.getRealName())));

        sql = replacePlaceholder(sql, "$ROLEID",
                String.valueOf(info.getRoleId()));


        return sql;
    }

    /**
     * Replaces every occurrence of the placeholder in the text.
     *
     * @param text
     * @param placeholder     占位符
     * @param replacement     被替换文本
     * @return
     */
    private static String replacePlaceholder(String text, String placeholder, String replacement) {
        // An empty or null text, an empty or null placeholder, or a null replacement each return
        // the text unchanged.
        if (text == null || text.length() == 0) {
            return text;
        }

        if (placeholder == null || placeholder.length() == 0) {
            return text;
        }

        if (replacement == null) {
            return text;
        }
        // Text shorter than the placeholder cannot contain it, so it is returned as is.
        if (text.length() >= placeholder.length()) {
            StringBuffer sb = new StringBuffer();
            int textL = text.length(), placeholderL = placeholder.length(), replacementL = replacement
                    .length(), compareL = textL - placeholderL + 1;
            boolean equals = false;
            int position = 0;
            // Scans left to right and copies each character unless a full placeholder starts
            // there. On a first-character hit, position walks forward while the rest of the
            // placeholder keeps matching.
            for (int i = 0; i < compareL; i++) {
                equals = false;
                if (text.charAt(i) == placeholder.charAt(0)) {
                    position = i + 1;
                    // A one-character placeholder is matched by the first-character test alone,
                    // since the inner loop does not run.
                    if (placeholderL == 1) {
                        equals = true;
                    }
                    for (int j = 1; j < placeholderL; j++) {
                        if (text.charAt(position) == placeholder.charAt(j)) {
                            equals = true;
                            position++;
                        } else {
                            equals = false;
                            break;
                        }
                    }
                    // On a match the replacement is appended, and i skips the placeholder's
                    // remaining characters, with the loop's own i++ stepping past the last one.
                    // Matches therefore never overlap, and the replacement is never rescanned.
                    if (equals) {
                        sb.append(replacement);
                        i += placeholderL - 1;
                    } else {
                        sb.append(text.charAt(i));
                    }
                } else {
                    sb.append(text.charAt(i));
                }
            }

            // Copies the characters the loop never examined. equals only records the final
            // comparison: if it failed, the tail starts at compareL; if it matched, position
            // already points just past that match. For "a$Xb" with replacement 7, the loop ends
            // right after matching at i=1, position is 3, and appending b gives a7b. For "$Xab",
            // the last comparison at i=2 fails, so b is copied from compareL=3, giving 7ab.
            if (!equals) {
                for (int i = compareL; i < textL; i++) {
                    sb.append(text.charAt(i));
                }
            } else {
                for (int i = position; i < textL; i++) {
                    sb.append(text.charAt(i));
                }
            }
            return sb.toString();
        } else {
            return text;
        }
    }


}
