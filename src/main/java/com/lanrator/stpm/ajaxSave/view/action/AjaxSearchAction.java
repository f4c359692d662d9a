/*
 * Serves the advanced-search screens over HTTP GET. doGet checks the session's UserSession and a
 * purview test, then routes by the action parameter to one of two kinds of output. Text responses
 * are a filled search form, an HTML record list, or a delimited record string for mouse-driven
 * lists; the other actions stream Excel workbooks built with jxl. The record list and the
 * single-sheet export build their SQL condition the same way: configured table conditions with
 * table keywords filled in by applyKeywords, then " and " plus the page's webCondition, which is
 * checked against CONDITION and kept in the session attribute webCondition for later requests that
 * omit it. parseSearchList turns a condition into field entries that the list methods use to paint
 * matching values red, and the two multi-sheet exports start a new sheet each time a chosen column
 * changes value.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.ajaxSave.Data.DefaultFieldData;
import com.lanrator.stpm.ajaxSave.Data.SearchData;
import com.lanrator.stpm.ajaxSave.Data.ViewTemplateIdData;
import com.lanrator.stpm.ajaxSave.dao.SearchDao;
import com.lanrator.stpm.ajaxSave.util.SerachXMLPar;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.genericTable.util.XMLTablePar;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import liboys.jsp.Template;

/**
 * Holds only static constants, so every request works on its own locals; per-user state lives only
 * in the HttpSession attributes userSession, webCondition and gSearchCondition.
 */
public class AjaxSearchAction extends HttpServlet {

    /**
     * Set at the start of doGet for every request; the Excel export methods later replace it with
     * application/vnd.ms-excel before they open the output stream.
     */
    private static final String CONTENT_TYPE = "text/html; charset=GBK";

    // the search page's condition (webCondition): terms "column op 'text'" or "column op number",
    // each maybe in brackets, joined by "and" (1=1 when nothing is searched)
    private static final String TERM = "\\s*\\(?\\s*\\w+(\\.\\w+)?\\s*(=|<>|>=|<=|<|>|like)\\s*('([^']|'')*'|-?\\d+(\\.\\d+)?)\\s*\\)?\\s*";
    /**
     * The whole webCondition must match, so anything other than "and" between terms is refused.
     * For example "name like '%abc%' and (age >= 3)" matches, and so does "1=1", but "name = 'x'
     * or 1=1" does not. A quoted value may contain a quote only as two quotes (''), the matching
     * ignores case, and the Unicode flag lets \w accept non-ASCII column names.
     */
    private static final Pattern CONDITION = Pattern.compile(TERM + "(and" + TERM + ")*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);

    public void init() throws ServletException {
    }

    /**
     * The action parameter is required, because indexOf is called on it before anything else.
     * Every action containing "excelExport" (including both MoreSheet variants) takes the second
     * branch. That branch never calls getWriter before dispatching, because the export methods
     * need getOutputStream, and a response cannot hand out both.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        // Must come before the first getParameter call, or the parameters would already be decoded
        // with the container's default charset.
        request.setCharacterEncoding("GBK");

        HttpSession session = request.getSession();
        UserSession info = (UserSession) session.getAttribute("userSession");

        String action = request.getParameter("action");
        String ITNO = request.getParameter("ITNO");

        PubFunction pf = new PubFunction();
        if ((action.indexOf("excelExport")) < 0) {
            PrintWriter out = response.getWriter();
            // A missing UserSession means the login has expired or never happened; the script
            // sends the top frame two levels up back to the login form.
            if (info == null || "".equals(info)) {
                out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');" +
                        "parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
            } else {
                // Only an alert is written here; dispatch still continues below with the missing
                // or "null" ITNO.
                if (ITNO == null || ITNO.equals("null")) {
                    out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
                }
                // Each of the three text actions runs the same hasPurview check before its worker.
                // An action that matches none of them writes nothing but the flush and close
                // below.
                if (action.equals("ajaxSearch")) {
                    if (pf.hasPurview(info, ITNO, 1, request)) {
                        searchPage(request, info, out, ITNO);
                    } else {
                        out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                    }
                } else if (action.equals("ajaxRecordList")) {
                    if (pf.hasPurview(info, ITNO, 1, request)) {
                        recordList(request, info, out, session, ITNO);
                    } else {
                        out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                    }
                } else if (action.equals("ajaxRecordListByMouse")) {
                    if (pf.hasPurview(info, ITNO, 1, request)) {
                        recordListByMouse(request, info, out, ITNO);
                    } else {
                        out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                    }
                }

            }
            // recordList and recordListByMouse have already closed out themselves; closing a
            // PrintWriter again has no effect.
            out.flush();
            out.close();
            out = null;
        } else {
            if (info == null || "".equals(info)) {
                response.getWriter().println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');" +
                        "parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
            } else {
                // One purview check covers all three export actions. A request that passes the
                // check with any other action containing "excelExport" writes no response body.
                if (pf.hasPurview(info, ITNO, 1, request)) {
                    if (action.equals("excelExportMoreSheet")) {
                        exportExcelMoreSheet(request, info, response, session);
                    } else if (action.equals("excelExport")) {
                        exportExcel(request, info, response, session);
                    } else if (action.equals("excelExportMoreSheetLabor")) {
                        exportExcelMoreSheetLabor(request, info, response, session);
                    }
                } else {
                    response.getWriter().println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                }
            }
        }
    }

    /**
     * Fills the search form named in the table's search XML. Each configured default field gets
     * its value from SQL before the template is written to out.
     */
    private void searchPage(HttpServletRequest request, UserSession info, PrintWriter out, String ITNO) {
        Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
        String tableName = request.getParameter("tableName");
        String cdno = request.getParameter("CDNO");
        BaseResult br = null;
        PubFunction pf = new PubFunction();
        // The search configuration is looked up by tableName under the webapp root; the same
        // lookup feeds recordList and exportExcel.
        SearchData tData = SerachXMLPar.getXMLSearchDataByTableName(getServletContext().getRealPath("/"), tableName);
        pf.startTemplate(mytpl, "/htm/" + tData.getSearchPage());
        if (tData.isHaveDefValue()) {
            HashMap hp = tData.getSearchDefaulValueList();
            Set s = hp.keySet();
            Iterator i = s.iterator();
            while (i.hasNext()) {
                DefaultFieldData defData = (DefaultFieldData) hp.get(i.next());
                String fieldType = defData.getFieldType();
                SearchDao searchDao = new SearchDao(request, info);
                // OPT fields go through select_Value, which also receives the user's branch name
                // and the field's opttype. Both the field name and a copy with every \n removed,
                // named field_js, are set from the same "data" value. Any other field type takes
                // TXT_Value, which receives only the SQL.
                if (fieldType.equalsIgnoreCase("OPT")) {
                    System.out.println("defData.isIsUnit() = " + defData.isIsUnit());
                    br = searchDao.select_Value(defData.getSql(), defData.getFieldName(), defData.isIsUnit(),
                            info.getBranchName(), defData.getOpttype());
                    // String.valueOf turns a null "data" value into the text "null" in the page.
                    mytpl.setParam(defData.getFieldName(), String.valueOf(br.getValue("data")));
                    mytpl.setParam(defData.getFieldName() + "_js", String.valueOf(br.getValue("data")).replaceAll("\\n", ""));
                } else {
                    br = searchDao.TXT_Value(defData.getSql());
                    mytpl.setParam(defData.getFieldName(), String.valueOf(br.getValue("data")));
                }
            }
        }
        mytpl.setParam("tableName", tableName);
        mytpl.setParam("CDNO", cdno);
        mytpl.setParam("ITNO", ITNO);
        // Adds the user and community placeholders and the table keyword values that the template
        // may reference.
        setCommonParams(mytpl, info,request);
        pf.endTemplate(mytpl, out);
    }

    /**
     * Renders the result rows of a search into the list template. Steps: build the condition,
     * query through SearchDao, then fill one "row" cycle entry per record with a link, a serial
     * number, highlighted column values and attachment links.
     */
    private void recordList(HttpServletRequest request, UserSession info, PrintWriter out, HttpSession session, String ITNO) {
        Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
        String tableName = request.getParameter("tableName");
        String attTableName = request.getParameter("attTableName");
        String cdno = request.getParameter("CDNO");
        String okey = request.getParameter("okey");
        String otype = request.getParameter("otype");
        String cd = request.getParameter("webCondition");

        SearchData tData = SerachXMLPar.getXMLSearchDataByTableName(getServletContext().getRealPath("/"), tableName);

        PubFunction pf = new PubFunction();
        System.out.println("viewRecordList tData.getListHtml() : " + tData.getListHtml() + " cd = " + cd);
        pf.startTemplate(mytpl, "/htm/" + tData.getListHtml());
        int i = 0;
        // Configured conditions for CDNO, with each '$TABLEKEYWORDn' filled in; the page's
        // webCondition is appended further down.
        String condition = applyKeywords(XMLTableConditionPar.getTableConditions(getServletContext().getRealPath("/"), cdno), request);
        // Without a webCondition parameter the condition saved by an earlier recordList or
        // exportExcel call in this session is reused, so such a call must have happened first.
        if (cd == null) {
            cd = (String) session.getAttribute("webCondition");
        } else {
            // "@mohu" arrives in place of "%", so name like '@mohuabc@mohu' becomes name like
            // '%abc%' before it is checked against CONDITION.
            cd = cd.replaceAll("@mohu", "%");
            // A condition that fails the pattern becomes "1=2", which selects no rows. It is
            // stored in the session like any other, so later requests that omit webCondition also
            // get an empty list.
            if (!CONDITION.matcher(cd).matches()) {
                cd = "1=2"; // not a condition of the search page: no records
            }
            session.removeAttribute("webCondition");
            session.setAttribute("webCondition", cd);
        }
        // Highlight entries come only from the web condition, so they are taken before the
        // configured condition is joined to it.
        ArrayList sl = parseSearchList(cd);
        // E.g. a configured "status = 1" and a web condition "name like '%abc%'" give "status = 1
        // and name like '%abc%'".
        condition += (" and " + cd);

        SearchDao searchDao = new SearchDao(request, info);
        // The result carries the rows under "data" and the paging text under "page", which is set
        // into the template after the loop.
        BaseResult br = searchDao.getAjaxRecordList(tData.getSdata(), tableName, condition, cdno, okey, otype, ITNO);
        BaseData bd = (BaseData) br.getValue("data");
        ArrayList list = tData.getSdata().getSelectFieldList();
        boolean noAtt = tData.getAttList().isEmpty();
        ArrayList attList = null;
        if (!noAtt) {
            attList = tData.getAttList();
        }
        // bd.next() advances the cursor, while getField is addressed by the counter i, so i must
        // grow by exactly one per pass; it also indexes the template's "row" cycle.
        while (bd.next()) {
            mytpl.setCycParam("row", i, "recordId", String.valueOf(bd.getField(i, "recordId")));
            // The link depends on the search XML. With no view template id, the row links to the
            // generic viewRecord page. With a type field, the template is looked up by that row's
            // type value, and "#" is used when none is found. Otherwise the one configured
            // template id is used. Each value carries its own quotes.
            if (tData.getViewTemplateId() == null || tData.getViewTemplateId().trim().length() == 0) { // 通用模板
                mytpl.setCycParam("row", i, "href", "'generictableservlet?action=viewRecord&tableName=" + tableName + "&recordId="
                        + String.valueOf(bd.getField(i, "recordId")) + "&ITNO=" + ITNO + "&listUrl=advancedSearch" + "'");
            } else if (tData.getTypeField() != null && !tData.getTypeField().trim().equals("")) {// 根据类型判断是否有特定搜索文档查看模板
                ViewTemplateIdData td = tData.getViewTemplateIdData(String.valueOf(bd.getField(i, tData.getTypeField())));
                if (td != null) {
                    mytpl.setCycParam("row", i, "href", "'gettablerecordinfoservlet?action=viewDocInfo&templateId="
                            + td.getTid() + "&recordId=" + String.valueOf(bd.getField(i, "recordId")) + "&ITNO=" + ITNO
                            + "&listUrl=advancedSearch" + "'");
                } else {
                    mytpl.setCycParam("row", i, "href", "\"#\"");
                }
            } else {
                mytpl.setCycParam("row", i, "href", "'gettablerecordinfoservlet?action=viewDocInfo&templateId="
                        + tData.getViewTemplateId() + "&recordId=" + String.valueOf(bd.getField(i, "recordId"))
                        + "&ITNO=" + ITNO + "&listUrl=advancedSearch" + "'");
            }
            mytpl.setCycParam("row", i, "sNo", String.valueOf(i + 1));
            // For each listed column the first matching highlight entry wins. For an entry such as
            // "name-lanrator-abc", every literal "abc" inside the name value is wrapped in red
            // bold. An entry equal to the column name wraps the whole value. Pattern.quote and
            // Matcher.quoteReplacement keep regex characters and "$" in the search text literal.
            for (int col = 0; col < list.size(); col++) {
                boolean deal = false;
                for (int q = 0; q < sl.size(); q++) {
                    String slInfo = (String) sl.get(q);
                    // The entry only has to start with the column name, and the "-lanrator-"
                    // marker must not be at its start.
                    if (slInfo.indexOf("-lanrator-") > 0 && (slInfo.indexOf((String) list.get(col))) == 0) {
                        String sInfoVal = slInfo.substring(slInfo.indexOf("-lanrator-") + "-lanrator-".length());
                        mytpl.setCycParam("row", i, (String) list.get(col), String.valueOf(bd.getField(i, (String) list.get(col))).replaceAll(
                                Pattern.quote(sInfoVal), Matcher.quoteReplacement("<font color=red><B>" + sInfoVal + "</B></font>")));
                        deal = true;
                        break;
                    } else if (slInfo.equals((String) list.get(col))) {
                        mytpl.setCycParam("row", i, (String) list.get(col), "<font color=red><B>"
                                + String.valueOf(bd.getField(i, (String) list.get(col))) + "</B></font>");
                        deal = true;
                        break;
                    }
                }
                if (!deal) {
                    mytpl.setCycParam("row", i, (String) list.get(col), String.valueOf(bd.getField(i, (String) list.get(col))));
                }
            }
            // Attachment columns are written last and override anything set for the same field
            // above. Each one also gets field_V, a downInfo link whose text is the single-file
            // name, or empty in other cases.
            if (!noAtt) {
                for (int t = 0; t < attList.size(); t++) {
                    String field = (String) attList.get(t);
                    String fieldValue = String.valueOf(bd.getField(i, field));
                    String attFile = "";
                    // Several file names joined by "a62b" become a block of download links.
                    // attTableName, when given, replaces tableName in those links.
                    if(fieldValue.indexOf("a62b") > 0 ) {
                        if(null != attTableName) {
                            fieldValue = buildAttachmentHtml(attTableName, fieldValue);
                        }else{
                            fieldValue = buildAttachmentHtml(tableName, fieldValue);
                        }
                    }else if (fieldValue != null && fieldValue.indexOf("_") > 0) {
                        attFile = fieldValue.substring(fieldValue.indexOf("_") + 1);
                        attFile = attFile.substring(0, attFile.indexOf("."));
                        // With Excel-to-HTML enabled, field_E is set to the field name plus
                        // recordId for .xls and .doc files, and to "n#o" for others.
                        if (tData.isExcelTohtml()) {
                            if (fieldValue.indexOf(".xls") > 0
                                    || fieldValue.indexOf(".doc") > 0) {
                                mytpl.setCycParam("row", i, field + "_E",
                                        field
                                                + String.valueOf(bd.getField(
                                                i, "recordId")));
                            } else {
                                mytpl.setCycParam("row", i, field + "_E", "n#o");
                            }
                        }
                        // The full stored value is sent to downloadServlet through encodeFilePath,
                        // with CDNO and tableName alongside.
                        fieldValue = "<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&CDNO=" + cdno +
                                "&tableName=" + tableName + "\" target=\"_blank\""
                                + " class=\"font_a\">" + attFile + "</a>";
                    } else {
                        // Blank values become &nbsp; so the table cell keeps its shape in the
                        // page.
                        if (fieldValue != null && "".equals(fieldValue.trim())) {
                            fieldValue = "&nbsp;";
                        }
                    }
                    mytpl.setCycParam("row", i, field, fieldValue);
                    mytpl.setCycParam("row", i, field + "_V",
                            "<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>");
                }
            }
            i++;
        }
        // With no records, one placeholder row 0 is set, with a "#" link and empty columns, so the
        // row block in the template still has values to fill.
        if (i == 0) {
            mytpl.setCycParam("row", i, "id", "#");
            mytpl.setCycParam("row", i, "href", "\"#\"");
            mytpl.setCycParam("row", i, "sNo", "");
            for (int col = 0; col < list.size(); col++) {
                mytpl.setCycParam("row", i, (String) list.get(col), "");
            }
        }
        mytpl.setParam("tableName", tableName);
        mytpl.setParam("CDNO", cdno);
        mytpl.setParam("ITNO", ITNO);
        setCommonParams(mytpl, info,request);
        mytpl.setParam("page", String.valueOf(br.getValue("page")));

        //BaseData回收
        bd.clear();
        //BaseResult回收
        br.clear();
        bd = null;
        br = null;
        // The page is built only after all cycle and plain parameters are set, and is written in
        // one piece; out is closed here even though doGet closes it again.
        mytpl.parse("main");
        System.out.println("text = " + mytpl.getText("main"));
        out.write(mytpl.getText("main"));
        out.close();
    }

    // 将以"a62b"分隔的多个附件名拼成下载链接的HTML
    private String buildAttachmentHtml(String tableName, String fileValue) {
        // Each name must contain "_" and "."; its shown text keeps what precedes the last "_" and
        // what follows from the last ".", so "report_1699.pdf" is shown as "report.pdf". The full
        // name is the fn parameter.
        String showDivStr = "";
        if (fileValue != "" && fileValue != "无附件") {
            String[] realFileNameStr = fileValue.split("a62b");
            for (int i = 1; i <= realFileNameStr.length; i++) {
                showDivStr += "<div class=\"attBox\"><span><a href=\"" +
                        "smartDownloadServlet.do?tableName=" +
                        tableName +
                        "&fn=" +
                        realFileNameStr[i - 1] +
                        "\"><font color=red>" +
                        realFileNameStr[i - 1].substring(0, realFileNameStr[i - 1].lastIndexOf("_")) +
                        realFileNameStr[i - 1].substring(realFileNameStr[i - 1].lastIndexOf("."), realFileNameStr[i - 1].length()) +
                        "</font></a></span></div>";
            }
        }
        return showDivStr;
    }

    /**
     * Percent-encodes seven characters of a stored path for the filepath query parameter; null or
     * empty gives "" and all other characters pass unchanged.
     */
    private String encodeFilePath(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        // "%" must be encoded first, or the "%" produced by the later steps would be encoded
        // again. E.g. "a b/c%d" becomes "a b/c%25d", then "a%20b/c%25d", then "a%20b%2Fc%25d".
        if (path.indexOf("%") >= 0) {
            path = replaceString(path, "%", "%25");
        }
        if (path.indexOf("+") >= 0) {
            path = replaceString(path, "+", "%2B");
        }
        if (path.indexOf(" ") >= 0) {
            path = replaceString(path, " ", "%20");
        }
        if (path.indexOf("/") >= 0) {
            path = replaceString(path, "/", "%2F");
        }
        if (path.indexOf("#") >= 0) {
            path = replaceString(path, "#", "%23");
        }
        if (path.indexOf("&") >= 0) {
            path = replaceString(path, "&", "%26");
        }
        if (path.indexOf("=") >= 0) {
            path = replaceString(path, "=", "%3D");
        }
        return path;
    }

    /**
     * Returns record data as one delimited string instead of HTML. Each record starts with "-$@-",
     * its recordId and "-|$-", then each further column value followed by "-|$-". For a row with
     * recordId 7, name "Tom" and a blank memo this gives "-$@-7-|$-Tom-|$-&nbsp;-|$-".
     */
    private void recordListByMouse(HttpServletRequest request, UserSession info, PrintWriter out, String ITNO) {
        String FieldNames = request.getParameter("FieldNames");

        // The session's gSearchCondition is appended to the condition verbatim, with no connector
        // added, so any leading "and" must already be in the stored text. parseSearchList skips
        // the empty piece that a leading " and " leaves.
        String searchByMoreFieldName = (String) request.getSession().getAttribute("gSearchCondition");
        if (searchByMoreFieldName == null || searchByMoreFieldName.equals("")) {
            searchByMoreFieldName = "";
        }
        String tableName = request.getParameter("tableName");
        String cdno = request.getParameter("CDNO");
        // Unlike recordList, this reads the generic table XML (TableData), not the search XML.
        TableData tData = XMLTablePar.getXMLTableDataByTableName(getServletContext().getRealPath("/"), tableName);
        System.out.println("viewRecordListByAjaxByMouse searchByMoreFieldName=" + searchByMoreFieldName);
        int i = 0;
        ArrayList sl = parseSearchList(searchByMoreFieldName);
        String condition = applyKeywords(XMLTableConditionPar.getTableConditions(getServletContext().getRealPath("/"), cdno), request);
        condition += searchByMoreFieldName;
        String OrderKey = request.getParameter("OrderKey");
        String OrderBy = request.getParameter("OrderBy");

        SearchDao searchDao = new SearchDao(request, info);
        // OrderKey and OrderBy come straight from the request and are passed to the query as
        // given.
        BaseResult br = searchDao.getAjaxRecordListByMouse(tData.getSdata(), condition, OrderKey, OrderBy);
        BaseData bd = (BaseData) br.getValue("data");

        ArrayList list = tData.getSdata().getSelectFieldList();
        // A comma-separated FieldNames parameter replaces the configured column list and fixes the
        // output order. Its first name only reserves the recordId slot.
        if (FieldNames != null && FieldNames.length() > 0) {
            list = new ArrayList();
            System.out.println("tData.getSdata().getSelectFieldList().size()=" + tData.getSdata().getSelectFieldList().size());
            String[] tempF = FieldNames.split(",");
            System.out.println("tempF=" + tempF.length);
            for (int f = 0; f < tempF.length; f++) {
                list.add(tempF[f]);
            }
        }
        boolean noAtt = tData.getAttList().isEmpty();
        ArrayList attList = null;
        if (!noAtt) {
            attList = tData.getAttList();
        }
        StringBuffer sb = new StringBuffer();
        while (bd.next()) {
            for (int col = 0; col < list.size(); col++) {
                // Column 0 always emits the record separator and recordId instead of its own
                // value.
                if (col == 0) {
                    sb.append("-$@-" + String.valueOf(bd.getField(i, "recordId")) + "-|$-");
                    continue;
                }
                // Blank values give "&nbsp;"; String.valueOf makes a null field the text "null",
                // which is not blank.
                if (!String.valueOf(bd.getField(i,(String) list.get(col))).trim().equals("")){
                    // Attachment columns are written as one download link when the value has "_"
                    // before a ".", and as the raw value otherwise; they skip highlighting.
                    if (!noAtt && attList.contains(list.get(col))) {
                        for (int t = 0; t < attList.size(); t++) {
                            String field = (String) attList.get(t);
                            if (((String) list.get(col)).equals(field)) {
                                String fieldValue = String.valueOf(bd.getField(i, field));
                                String attFile = "";
                                if (fieldValue != null && fieldValue.indexOf("_") > 0) {
                                    attFile = fieldValue.substring(fieldValue.indexOf("_") + 1);
                                    attFile = attFile.substring(0, attFile.indexOf("."));
                                    sb.append("<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&CDNO=" + cdno +
                                            "&tableName=" + tableName + "\" target=\"_blank\""
                                            + " class=\"font_a\">" + attFile + "</a>" + "-|$-");
                                } else {
                                    sb.append(String.valueOf(bd.getField(i,(String) list.get(col))) + "-|$-");
                                }
                                break;
                            }
                        }
                        continue;
                    }

                    // Highlighting here uses the same rules as recordList: a partial red bold wrap
                    // for "-lanrator-" entries and a whole-value wrap for an exact field name.
                    boolean deal = false;
                    for (int q = 0; q < sl.size(); q++) {
                        String slInfo = (String) sl.get(q);
                        if (slInfo.indexOf("-lanrator-") > 0 && (slInfo.indexOf((String) list.get(col))) == 0) {
                            String sInfoVal = slInfo.substring(slInfo.indexOf("-lanrator-") + "-lanrator-".length());
                            sb.append(String.valueOf(bd.getField(i,((String) list.get(col)))).replaceAll(
                                    Pattern.quote(sInfoVal), Matcher.quoteReplacement("<font color=red><B>" + sInfoVal + "</B></font>")) + "-|$-");
                            deal = true;
                            break;
                        } else if (slInfo.equals((String) list.get(col))) {
                            sb.append("<font color=red><B>"
                                    + String.valueOf(bd.getField(i, (String) list.get(col))) + "</B></font>" + "-|$-");
                            deal = true;
                            break;
                        }
                    }
                    if (!deal) {
                        sb.append(String.valueOf(bd.getField(i, (String) list.get(col))) + "-|$-");
                    }
                }else{
                    sb.append("&nbsp;-|$-");
                }
            }
            i++;
        }

        //BaseData回收
        bd.clear();
        //BaseResult回收
        br.clear();
        bd = null;
        br = null;
        out.write(sb.toString());
        out.close();
    }

    /**
     * Fills table keyword placeholders in a condition. The $TABLEKEYWORD parameter is resolved
     * through XMLTableKeyWordPar to a "|"-separated list, and its n-th token replaces each
     * '$TABLEKEYWORDn', quotes included, counting from 1. With tokens "A|B", "k1 =
     * '$TABLEKEYWORD1'" becomes "k1 = 'A'". A null condition or a null list returns the condition
     * unchanged.
     */
    private String applyKeywords(String cd, HttpServletRequest request) {
        String tableWd = request.getParameter("$TABLEKEYWORD");
        tableWd = XMLTableKeyWordPar.getTableKeyWords(getServletContext().getRealPath("/"), tableWd);
        if (cd != null && tableWd != null) {
            StringTokenizer t = new StringTokenizer(tableWd, "|");
            int tc = 0;
            // StringTokenizer skips empty tokens, so "A||B" numbers B as 2. The quotes in the
            // search text keep '$TABLEKEYWORD1' from matching inside '$TABLEKEYWORD10', and at
            // most 100 tokens are used.
            while (t.hasMoreTokens() && tc < 100) {
                tc++;
                cd = replaceString(cd, "'$TABLEKEYWORD" + tc + "'", "'" + t.nextToken() + "'");
            }
        }
        return cd;
    }

    /**
     * Literal, left-to-right replacement of every non-overlapping occurrence, e.g. ("a+b+c", "+",
     * "%2B") gives "a%2Bb%2Bc". Null or empty text, search or replacement, or text shorter than
     * the search, returns the text unchanged.
     */
    private String replaceString(String text, String searchStr, String replacement) {
        if (text == null || text.length() == 0 || searchStr == null ||
                searchStr.length() == 0 || replacement == null || text.length() < searchStr.length()) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int strL = text.length();
        int srcL = searchStr.length();
        int repL = replacement.length();
        // Only positions 0 to compareL-1 can start a match; for "abcab" and "ab" that is 0 to 3.
        int compareL = strL - srcL + 1;
        boolean equals = false;
        int position = 0;
        for (int i = 0; i < compareL; i++) {
            equals = false;
            if (text.charAt(i) == searchStr.charAt(0)) {
                position = i + 1;
                if (srcL == 1) {
                    equals = true;
                }
                for (int j = 1; j < srcL; j++) {
                    if (text.charAt(position) == searchStr.charAt(j)) {
                        position++;
                        equals = true;
                    } else {
                        equals = false;
                        break;
                    }
                }
                if (equals) {//匹配
                    sb.append(replacement);
                    // After a match the loop skips past the matched text, so "abcab" with "ab"
                    // replaced by "X" gives "XcX" and no overlapping match is tried.
                    i = i + srcL - 1;
                } else { //不匹配
                    sb.append(text.charAt(i));
                }
            } else {
                sb.append(text.charAt(i));
            }
        }
        // The characters after the last possible match start are copied here. When the final step
        // matched, copying begins at position, just past that match; otherwise it begins at
        // compareL. So "abca" with "ab" gives "Xc", then "a".
        if (!equals) {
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
     * Writes the current search result into a copy of the table's Excel template. The condition is
     * built exactly as in recordList, including the session fallback and the CONDITION check.
     */
    private void exportExcel(HttpServletRequest request, UserSession info,
                             HttpServletResponse response, HttpSession session) {

        String tableName = request.getParameter("tableName");
        String cdno = request.getParameter("CDNO");
        String okey = request.getParameter("okey");
        String otype = request.getParameter("otype");
        String cd = request.getParameter("webCondition");
        SearchData tData = SerachXMLPar.getXMLSearchDataByTableName(getServletContext().getRealPath("/"), tableName);
        System.out.println("excelExport 是否在配置文件中有配置 : " + tData.isHaveExcelValue());
        int i = 0;
        String condition = applyKeywords(XMLTableConditionPar.getTableConditions(getServletContext().getRealPath("/"), cdno), request);
        if (cd == null) {
            cd = (String) session.getAttribute("webCondition");
        } else {
            cd = cd.replaceAll("@mohu", "%");
            if (!CONDITION.matcher(cd).matches()) {
                cd = "1=2"; // not a condition of the search page: no records
            }
            session.removeAttribute("webCondition");
            session.setAttribute("webCondition", cd);
        }
        condition = condition + " and " + cd;
        SearchDao searchDao = new SearchDao(request, info);

        ArrayList list = tData.getExcelFieldList();
        // The query takes the configured Excel columns. When none are configured, the list
        // switches to the search's select fields after the query has run.
        BaseResult br = searchDao.getAllRecordList(tData.getSdata(), tData.getExcelClos(), list, condition, okey, otype);

        BaseData bd = (BaseData) br.getValue("data");
        if (tData.getExcelClos() == null) {
            list = tData.getSdata().getSelectFieldList();
        }
        WritableWorkbook wwb = null;
        try {
            response.setContentType("application/vnd.ms-excel");
            // The title's GBK bytes are re-read as ISO-8859-1 so the header, which the container
            // writes byte for byte in that charset, carries the GBK file name unchanged.
            response.setHeader("Content-Disposition", "attachment; filename=" + new String(tData.getExcelTitle().getBytes("GBK"), "iso8859-1") + ".xls");
            // The template must exist as WEB-INF/conf/searchExcelTemplate/<excelTitle>.xls;
            // createWorkbook copies it into the response stream and the data goes onto its first
            // sheet.
            String url = this.getServletContext().getRealPath("/") + "/WEB-INF/conf/searchExcelTemplate/" + tData.getExcelTitle() + ".xls";
            ServletOutputStream out = response.getOutputStream();
            Workbook wb = Workbook.getWorkbook(new File(url));
            wwb = Workbook.createWorkbook(out, wb);
            WritableSheet wws = wwb.getSheet(0);
            wws.setName(tData.getExcelTitle());
            while (bd.next()) {
                for (int col = 0; col < list.size(); col++) {
                    // Data starts at the configured DataStart row. Column 0 is a serial number
                    // from 1 instead of the first listed field, and other cells turn "<br>" into
                    // "\n" in the wrapping format.
                    if ( col == 0 ){
                        wws.addCell(new Label(0, i+tData.getDataStart(),String.valueOf(i+1)));
                    }else{
                        wws.addCell(new Label(col, i+tData.getDataStart(),
                            String.valueOf(bd.getField(i,(String) list.get(col))).replaceAll("<br>","\n"),getFormat() ));
                    }
                }
                i++;
            }
            wwb.write();
            wwb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //BaseData回收
       bd.clear();
        //BaseResult回收
        br.clear();
        bd = null;
        br = null;
    }

    /**
     * Exports the rows of the SQL chosen by sqlNo, one sheet per run of equal values in column
     * st_index. Row 0 of the result holds the main title and the subtitle, row 1 the column names,
     * and later rows are data. isDealColumn "y" removes columns that are empty on a sheet.
     */
    private void exportExcelMoreSheet(HttpServletRequest request, UserSession info,
                                      HttpServletResponse response, HttpSession session) {
        String sqlNo = request.getParameter("sqlNo");
        String excelTitle = request.getParameter("excelTitle");
        int st_index = Integer.parseInt(request.getParameter("st_index"));  //控制多sheet的列索引,从1开始的
        String isDealColumn = request.getParameter("isDealColumn");
        boolean idc = false; //是否清理全为空值的列
        WritableWorkbook wwb = null;

        if (isDealColumn != null && "y".equals(isDealColumn)) {
            idc = true;
        }
        st_index--; //索引自减一

        SearchDao searchDao = new SearchDao(request, info);
        ArrayList<ArrayList> rows = searchDao.getAllRecordListMoreSheet(sqlNo,info);
        // A null result means the query failed; two or fewer rows means titles and names but no
        // data. Both cases only alert and close the window.
        if (rows == null) {
            try {
                response.getWriter().println("<script language='javascript'>alert('Excel导出失败！请与管理员联系！');if(window.opener!=null) window.opener=null;window.close();</script>");
            } catch (Exception ee) {
                ee.getStackTrace();
            }
        } else if (rows.size() <= 2) {
            try {
                response.getWriter().println("<script language='javascript'>alert('Excel导出过程中发现没有可以导出的记录，请确认数据库中是否有记录！');if(window.opener!=null) window.opener=null;window.close();</script>");
            } catch (Exception ee) {
                ee.getStackTrace();
            }
        } else {
            try {
                response.setContentType("application/vnd.ms-excel");
                response.setHeader("Content-Disposition", "attachment; filename=" + new String(excelTitle.getBytes("GBK"), "iso8859-1") + ".xls");
                // The copy of blank.xls only serves as the base workbook. New sheets are inserted
                // at positions 0, 1, 2 and so on, ahead of its own sheets.
                String url = this.getServletContext().getRealPath("/") + "/WEB-INF/conf/searchExcelTemplate/blank.xls";
                ServletOutputStream out = response.getOutputStream();
                Workbook wb = Workbook.getWorkbook(new File(url));
                wwb = Workbook.createWorkbook(out, wb);

                ArrayList<String> titles = null;
                String[] nextTitleList = null;
                ArrayList<String> filedDisplayNames = null;
                int[] haveData = null; ///存放索引是否有值的标示数组
                int smt = 0;
                int s = 1;
                // Row layout: title in row 0, subtitle in row 1 when present (smt 1), column names
                // in row 1+smt, data from row 2+smt. r is reset to 2 for each new sheet.
                int r = 2;  /*行*/
                WritableSheet sheet = null;
                if (rows.size() > 0) {
                    titles = rows.get(0);
                    String firstTitle = titles.get(0); //大标题
                    String nextTitle = titles.get(1); //副标题
                    filedDisplayNames = rows.get(1);//字段显示的名称
                    String upValue = (String) rows.get(2).get(st_index);
                    sheet = wwb.createSheet(upValue, 0);//此工作表是从零开始
                    // Without column removal the title rows are merged across all columns at once.
                    // With it, merging waits until the sheet's empty columns are known.
                    if (idc) {
                        haveData = new int[filedDisplayNames.size()];
                    } else {
                        sheet.mergeCells(0, 0, filedDisplayNames.size() - 1, 0);
                    }
                    Label firstLabel = new Label(0, 0, firstTitle, titleFormat());
                    sheet.addCell(firstLabel);
                    if (!nextTitle.trim().equals("")) {
                        // The subtitle is "prefix|part1|part2|..." and sheet k, counting from 0,
                        // shows prefix plus part k+1. So "Dept: |A|B" gives "Dept: A" on the first
                        // sheet and "Dept: B" on the second, and there must be a part for every
                        // sheet.
                        nextTitleList = nextTitle.split("\\|");
                        smt = 1;
                        if (!idc) {
                            sheet.mergeCells(0, 1, filedDisplayNames.size() - 1, 1);
                        }
                        Label nextLabel = new Label(0, 1, nextTitleList[0] + nextTitleList[s], subTitleFormat());
                        sheet.addCell(nextLabel);
                    }
                    for (int d = 0; d < filedDisplayNames.size(); d++) {
                        Label disLabel = new Label(d, 1 + smt, filedDisplayNames.get(d), headerFormat());
                        sheet.addCell(disLabel);
                    }
                    for (int i = 2; i < rows.size(); i++) {
                        ArrayList<String> list = rows.get(i);
                        // Rows must come grouped by the st_index value. When it changes, the
                        // finished sheet is tidied and a new sheet named after the new value is
                        // created at index s.
                        if (!list.get(st_index).equals(upValue)) {
                            System.out.println("upValue =" + upValue + "|i=" + i);
                            r = 2;  //都从3开始，因为从零开始的
                            //判断列是否都为空值,然后删除空列
                            if (idc) {
                                int idx = 0;
                                boolean isend = false;// 如果合并发现删除到最后一列了，标示位，后面就不合并单元格了
                                // haveData[dh] is 0 when no row on the sheet had a value other
                                // than blank or "0" in column dh. Each removal shifts later
                                // columns left, so dh-idx is used: for [1,0,1,0] the removals are
                                // column 1, then column 2.
                                for (int dh = 0; dh < haveData.length; dh++) {
                                    if (haveData[dh] == 0) {
                                        System.out.println("dh=" + dh + "|idx=" + idx + "|dh-idx=" + (dh - idx) + "|s=" + s);
                                        sheet.removeColumn(dh - idx);
                                        // Both merge branches end at the last column left: for 4
                                        // columns with columns 1 and 3 removed, the title is
                                        // merged over columns 0 and 1.
                                        if (dh == haveData.length - 1) {
                                            sheet.mergeCells(0, 0, filedDisplayNames.size() - 2 - idx, 0);
                                            if (!nextTitle.trim().equals("")) {
                                                sheet.mergeCells(0, 1, filedDisplayNames.size() - 2 - idx, 1);
                                            }
                                            isend = true;
                                        }
                                        idx++;
                                    }
                                }
                                if (!isend) {
                                    sheet.mergeCells(0, 0, filedDisplayNames.size() - 1 - idx, 0);
                                    if (!nextTitle.trim().equals("")) {
                                        sheet.mergeCells(0, 1, filedDisplayNames.size() - 1 - idx, 1);
                                    }
                                }
                                haveData = new int[filedDisplayNames.size()];
                            }
                            upValue = list.get(st_index);
                            sheet = wwb.createSheet(upValue, s);
                            if (!idc) {
                                sheet.mergeCells(0, 0, filedDisplayNames.size() - 1, 0);
                            }
                            Label firstLabel1 = new Label(0, 0, firstTitle, titleFormat());
                            sheet.addCell(firstLabel1);

                            if (!nextTitle.trim().equals("")) {
                                nextTitleList = nextTitle.split("\\|");
                                smt = 1;
                                if (!idc) {
                                    sheet.mergeCells(0, 1, filedDisplayNames.size() - 1, 1);
                                }
                                Label nextLabel1 = new Label(0, 1, nextTitleList[0] + nextTitleList[s + 1], subTitleFormat());
                                sheet.addCell(nextLabel1);
                            }

                            for (int d = 0; d < filedDisplayNames.size(); d++) {
                                Label disLabel1 = new Label(d, 1 + smt, filedDisplayNames.get(d), headerFormat());
                                sheet.addCell(disLabel1);
                            }
                            s++;
                        }
                        // Data rows must not be wider than the column-name row, since haveData has
                        // one slot per name.
                        for (int t = 0; t < list.size(); t++) {
                            if (idc && !list.get(t).equals("0") && !list.get(t).trim().equals("")) {
                                haveData[t] = 1;  //说明有值
                            }
                            Label label = new Label(t, r + smt, list.get(t), bodyFormat());
                            sheet.addCell(label);
                        }
                        r++;
                    }

                    //判读最后一次有无空值列，用于删除
                    if (idc) {
                        int idx = 0;
                        boolean isend = false;// 如果合并发现删除到最后一列了，标示位，后面就不合并单元格了
                        for (int dh = 0; dh < haveData.length; dh++) {
                            if (haveData[dh] == 0) {
                                System.out.println("dh=" + dh + "|idx=" + idx + "|dh-idx=" + (dh - idx) + "|s=" + s);
                                sheet.removeColumn(dh - idx);
                                if (dh == haveData.length - 1) {
                                    sheet.mergeCells(0, 0, filedDisplayNames.size() - 2 - idx, 0);
                                    if (!nextTitle.trim().equals("")) {
                                        sheet.mergeCells(0, 1, filedDisplayNames.size() - 2 - idx, 1);
                                    }
                                    isend = true;
                                }
                                idx++;
                            }
                        }
                        if (!isend) {
                            sheet.mergeCells(0, 0, filedDisplayNames.size() - 1 - idx, 0);
                            if (!nextTitle.trim().equals("")) {
                                sheet.mergeCells(0, 1, filedDisplayNames.size() - 1 - idx, 1);
                            }
                        }
                        haveData = null;
                        sheet = null;
                    }
                    // Runs once for each sheet that blank.xls held, each time passing removeSheet
                    // the current sheet count.
                    for (int t = wb.getNumberOfSheets(); t > 0; t--) wwb.removeSheet(wwb.getNumberOfSheets());
                }
                wwb.write();
                wwb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        wwb = null;
        rows.clear();
        rows = null;
    }


    /**
     * Same sheet splitting as exportExcelMoreSheet, for the rows of getLaborAllRecordListMoreSheet
     * for battime and Branch. Empty-column removal is always on, the title and subtitle start in
     * column 1, and battime is added to the subtitle in parentheses.
     */
    private void exportExcelMoreSheetLabor(HttpServletRequest request, UserSession info,
                                      HttpServletResponse response, HttpSession session) {
        String battime = request.getParameter("battime");
        String excelTitle = request.getParameter("excelTitle");
        int st_index = Integer.parseInt(request.getParameter("st_index"));  //控制多sheet的列索引,从1开始的
        String branch = request.getParameter("Branch");
        boolean idc = true;   //是否清理全为空值的列
        WritableWorkbook wwb = null;

        st_index--; //索引自减一
        SearchDao searchDao = new SearchDao(request, info);
        ArrayList<ArrayList> rows = searchDao.getLaborAllRecordListMoreSheet(battime,info,branch);
        if (rows == null) {
            try {
                response.getWriter().println("<script language='javascript'>alert('Excel导出失败！请与管理员联系！');if(window.opener!=null) window.opener=null;window.close();</script>");
            } catch (Exception ee) {
                ee.getStackTrace();
            }
        } else if (rows.size() <= 2) {
            try {
                response.getWriter().println("<script language='javascript'>alert('Excel导出过程中发现没有可以导出的记录，请确认数据库中是否有记录！');if(window.opener!=null) window.opener=null;window.close();</script>");
            } catch (Exception ee) {
                ee.getStackTrace();
            }
        } else {
            try {
                response.setContentType("application/vnd.ms-excel");
                response.setHeader("Content-Disposition", "attachment; filename=" + new String(excelTitle.getBytes("GBK"), "iso8859-1") + ".xls");
                String url = this.getServletContext().getRealPath("/") + "/WEB-INF/conf/searchExcelTemplate/blank.xls";
                ServletOutputStream out = response.getOutputStream();
                Workbook wb = Workbook.getWorkbook(new File(url));
                wwb = Workbook.createWorkbook(out, wb);

                ArrayList<String> titles = null;
                String[] nextTitleList = null;
                ArrayList<String> filedDisplayNames = null;
                int[] haveData = null; ///存放索引是否有值的标示数组
                int smt = 0;
                int s = 1;
                int r = 2;  /*行*/
                WritableSheet sheet = null;
                if (rows.size() > 0) {
                    titles = rows.get(0);
                    String firstTitle = titles.get(0); //大标题
                    String nextTitle = titles.get(1); //副标题
                    filedDisplayNames = rows.get(1);//字段显示的名称
                    String upValue = (String) rows.get(2).get(st_index);
                    sheet = wwb.createSheet(upValue, 0);//此工作表是从零开始
                    if (idc) {
                        haveData = new int[filedDisplayNames.size()];
                    } else {
                        sheet.mergeCells(0, 0, filedDisplayNames.size() - 1, 0);
                    }
                    Label firstLabel = new Label(1, 0, firstTitle, titleFormat());
                    sheet.addCell(firstLabel);
                    if (!nextTitle.trim().equals("")) {
                        nextTitleList = nextTitle.split("\\|");
                        smt = 1;
                        if (!idc) {
                            sheet.mergeCells(0, 1, filedDisplayNames.size() - 1, 1);
                        }
                        Label nextLabel = new Label(1, 1, nextTitleList[0] + nextTitleList[s]+"  ("+battime+")", subTitleFormat());
                        sheet.addCell(nextLabel);
                    }
                    for (int d = 0; d < filedDisplayNames.size(); d++) {
                        Label disLabel = new Label(d, 1 + smt, filedDisplayNames.get(d), headerFormat());
                        sheet.addCell(disLabel);
                        // Columns 4 up to the third from the end, and column 1, are narrowed to
                        // width 5.
                        if (d > 3 && d < filedDisplayNames.size() - 2)
                            sheet.setColumnView(d, 5);
                    }
                    sheet.setColumnView(1, 5);
                    for (int i = 2; i < rows.size(); i++) {
                        ArrayList<String> list = rows.get(i);
                        if (!list.get(st_index).equals(upValue)) {
                            r = 2;  //都从3开始，因为从零开始的
                            //判断列是否都为空值,然后删除空列
                            if (idc) {
                                int idx = 0;
                                for (int dh = 0; dh < haveData.length; dh++) {
                                    if (haveData[dh] == 0) {
                                        sheet.removeColumn(dh - idx);
                                        idx++;
                                    }
                                }
                                sheet.mergeCells(0, 0, filedDisplayNames.size() - 1 - idx, 0);
                                if (!nextTitle.trim().equals("")) {
                                    sheet.mergeCells(0, 1, filedDisplayNames.size() - 1 - idx, 1);
                                }
                                haveData = new int[filedDisplayNames.size()];
                            }
                            upValue = list.get(st_index);
                            // Column 0 of the finished sheet is dropped only after the
                            // empty-column removal and the title merges have used its positions.
                            sheet.removeColumn(0); //移除用于标记的列
                            sheet = wwb.createSheet(upValue, s);
                            if (!idc) {
                                sheet.mergeCells(0, 0, filedDisplayNames.size() - 1, 0);
                            }
                            Label firstLabel1 = new Label(1, 0, firstTitle, titleFormat());
                            sheet.addCell(firstLabel1);

                            if (!nextTitle.trim().equals("")) {
                                nextTitleList = nextTitle.split("\\|");
                                smt = 1;
                                if (!idc) {
                                    sheet.mergeCells(0, 1, filedDisplayNames.size() - 1, 1);
                                }
                                Label nextLabel1 = new Label(1, 1, nextTitleList[0] + nextTitleList[s + 1] +"  ("+battime+")", subTitleFormat());
                                sheet.addCell(nextLabel1);
                            }

                            for (int d = 0; d < filedDisplayNames.size(); d++) {
                                Label disLabel1 = new Label(d, 1 + smt, filedDisplayNames.get(d), headerFormat());
                                sheet.addCell(disLabel1);
                                if (d > 3 && d < filedDisplayNames.size() - 2)
                                    sheet.setColumnView(d, 5);
                            }
                            sheet.setColumnView(1, 5);
                            s++;
                        }
                        for (int t = 0; t < list.size(); t++) {
                            if (idc && !list.get(t).equals("0") && !list.get(t).trim().equals("")) {
                                haveData[t] = 1;  //说明有值
                            }
                            // Non-empty cells in columns 4 up to the third from the end are
                            // written as numbers with the "#" format. Double.parseDouble requires
                            // them to be numeric, and any other text ends the export in the catch
                            // below.
                            if (t >= 4 && !"".equals(list.get(t)) && t <= list.size() - 3) {
                                jxl.write.Number labelNF = new jxl.write.Number(t, r + smt, Double.parseDouble(list.get(t)), numberFormat());
                                sheet.addCell(labelNF);
                            } else {
                                Label label = new Label(t, r + smt, list.get(t), bodyFormat());
                                sheet.addCell(label);
                            }
                        }
                        r++;
                    }

                    //判读最后一次有无空值列，用于删除
                    if (idc) {
                        int idx = 0;
                        for (int dh = 0; dh < haveData.length; dh++) {
                            if (haveData[dh] == 0) {
                                sheet.removeColumn(dh - idx);
                                idx++;
                            }
                        }
                        sheet.mergeCells(0, 0, filedDisplayNames.size() - 1 - idx, 0);
                        if (!nextTitle.trim().equals("")) {
                            sheet.mergeCells(0, 1, filedDisplayNames.size() - 1 - idx, 1);
                        }
                        sheet.removeColumn(0); //移除用于标记的列
                        haveData = null;
                        sheet = null;
                    }
                    // Three sheets are removed, each call again passing the current sheet count.
                    wwb.removeSheet(wwb.getNumberOfSheets());
                    wwb.removeSheet(wwb.getNumberOfSheets());
                    wwb.removeSheet(wwb.getNumberOfSheets());
                }
                wwb.write();
                wwb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        wwb = null;
        rows.clear();
        rows = null;
    }
    /**
     * Fills the shared user, community and role placeholders, then sets the same table keyword
     * tokens that applyKeywords uses as $TABLEKEYWORD1 and onward, plus the whole list as
     * $TABLEKEYWORD.
     */
    private void setCommonParams(Template mytpl, UserSession info, HttpServletRequest request) {
        mytpl.setParam("$COMMUNITYNAME", info.getCommunityName());
        mytpl.setParam("$COMMUNITYTYPE", String.valueOf(info.getCommunityType()));
        mytpl.setParam("$COMMUNITYID", String.valueOf(info.getCommunityId()));
        mytpl.setParam("$SHORTNAME", info.getCommunityShortName());
        mytpl.setParam("$WORKGROUPID", String.valueOf(info.getBranchId()));
        mytpl.setParam("$WORKGROUP", info.getBranchName());
        mytpl.setParam("$USERID", String.valueOf(info.getUserId()));
        mytpl.setParam("$USERNAME", String.valueOf(info.getLoginName()));
        mytpl.setParam("$REALNAME", info.getRealName());

        mytpl.setParam("$ROLEID", String.valueOf(info.getRoleId()));
        mytpl.setParam("$ROLENAME", info.getRoleName());
        mytpl.setParam("$COMMUNITYTRADETYPE", info.getTradeType());

        String tableWd = request.getParameter("$TABLEKEYWORD");
        tableWd = XMLTableKeyWordPar.getTableKeyWords(getServletContext().getRealPath("/"), tableWd);
        if (tableWd != null) {
            StringTokenizer t = new StringTokenizer(tableWd, "|");
            int tc = 0;
            while (t.hasMoreTokens() && tc < 100) {
                tc++;
                mytpl.setParam("$TABLEKEYWORD" + tc, t.nextToken());
            }
            mytpl.setParam("$TABLEKEYWORD", tableWd);
        }

    }

    /**
     * Turns a web condition into highlight entries by splitting on " and " with single spaces.
     * "name like '%abc%'" gives "name-lanrator-abc", with the text taken between the first "'%"
     * and the first "%'". "(d >= 'x')" gives "d" by dropping the first character, "type = 'A'"
     * gives "type", and "(age>3)" gives "age". Other terms give no entry.
     */
    private ArrayList parseSearchList(String cd) {
        ArrayList sl = new ArrayList();
        String[] acd = cd.split(" and ");
        for (int i = 0; i < acd.length; i++) {
            if (acd[i].trim().length() != 0) {
                String t = acd[i].trim();
                if (acd[i].indexOf(" like '%") >= 0) { //模糊查询
                    t = t.substring(0, t.indexOf(" like ")) + "-lanrator-" + t.substring(t.indexOf("'%") + 2, t.indexOf("%'"));
                    sl.add(t);
                } else if (acd[i].indexOf(">= '") > 0) {
                    t = t.substring(1, t.indexOf(" >= '"));
                    sl.add(t);
                } else if (acd[i].indexOf(" = '") > 0) {
                    t = t.substring(0, t.indexOf(" = '"));
                    sl.add(t);
                } else if (acd[i].indexOf("(") == 0) {
                    Pattern p = Pattern.compile("[<>=]");
                    Matcher matcher = p.matcher(t);
                    if (matcher.find()) {
                        t = t.substring(1, matcher.start());
                        sl.add(t);
                    }
                }
            }
        }
        return sl;
    }

    //所有类型的单元格格式
    public WritableCellFormat getFormat() {
        // Wrapping lets the "\n" that exportExcel puts in place of "<br>" show as line breaks. A
        // WriteException gives null, as in the other format methods, and each call returns a new
        // format object.
        WritableCellFormat format;
        try {
            format = new WritableCellFormat();
            format.setWrap(true);
            format.setVerticalAlignment(VerticalAlignment.TOP);
            format.setBorder(Border.ALL, BorderLineStyle.THIN);
            return format;
        } catch (WriteException we) {
            we.printStackTrace();
        }
        return null;

    }

    //主标题的单元格格式
    private WritableCellFormat titleFormat() {
        WritableCellFormat format;
        WritableFont font;
        try {
            // Centred, bordered, 22-point bold Arial for row 0 of the multi-sheet exports.
            format = new WritableCellFormat();
            format.setWrap(true);
            format.setAlignment(Alignment.CENTRE);
            format.setBorder(Border.ALL, BorderLineStyle.THIN);
            font = new WritableFont(WritableFont.createFont("Arial"), 22, WritableFont.BOLD);
            format.setFont(font);
            return format;
        } catch (WriteException we) {
            we.printStackTrace();
        }
        return null;
    }

    //副标题的单元格格式
    private WritableCellFormat subTitleFormat() {
        WritableCellFormat format;
        WritableFont font;

        try {
            // Left-aligned, bordered, 12-point bold Arial for the subtitle row.
            format = new WritableCellFormat();
            format.setWrap(true);
            format.setAlignment(Alignment.LEFT);
            format.setBorder(Border.ALL, BorderLineStyle.THIN);
            font = new WritableFont(WritableFont.createFont("Arial"), 12, WritableFont.BOLD);
            format.setFont(font);
            return format;
        } catch (WriteException we) {
            we.printStackTrace();
        }
        return null;
    }

    //列名称的单元格格式
    private WritableCellFormat headerFormat() {
        WritableCellFormat format;
        WritableFont font;
        try {
            // Centred both ways, wrapping, bordered, 10-point bold Arial for the column-name row.
            format = new WritableCellFormat();
            format.setWrap(true);
            format.setAlignment(Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);
            format.setBorder(Border.ALL, BorderLineStyle.THIN);
            font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.BOLD);
            format.setFont(font);
            return format;
        } catch (WriteException we) {
            we.printStackTrace();

        }
        return null;
    }

    //内容的单元格格式
    private WritableCellFormat bodyFormat() {
        WritableCellFormat format;
        try {
            // Plain left-aligned, bordered cell for data text; no wrapping is set.
            format = new WritableCellFormat();
            format.setAlignment(Alignment.LEFT);
            format.setBorder(Border.ALL, BorderLineStyle.THIN);
            return format;
        } catch (WriteException we) {
            we.printStackTrace();

        }
        return null;
    }

    //数值单元格格式
    private WritableCellFormat numberFormat() {
        NumberFormat nf = null;
        WritableCellFormat wcfN = null;
        try {
            // The "#" pattern shows numbers with no decimal places. The finally block clears only
            // the local variables after the return value is taken, so the format is still
            // returned.
            nf = new NumberFormat("#");
            wcfN = new WritableCellFormat(nf);
            wcfN.setAlignment(Alignment.LEFT);
            wcfN.setBorder(Border.ALL, BorderLineStyle.THIN);
            return wcfN;
        } catch (WriteException we) {
            we.printStackTrace();
        } finally {
            nf = null;
            wcfN = null;
        }
        return null;
    }

    public void destroy() {
    }

}
