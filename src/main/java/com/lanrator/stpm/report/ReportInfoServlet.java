/*
 * Serves the report pages of the web application: a create form filled from database data, the
 * saving of a finished report, a list of saved reports, viewing one saved report and deleting one
 * report record. doGet reads "action" and, after a purview check, calls one private handler;
 * doPost forwards to doGet. getReportInfo must run first in a session: it loads the template's
 * views through ReportDao into one BaseResult and stores it under the session key "reportData_BR".
 * createReport and createDynamicReport then read that result and fill the view templates. They
 * insert a record and write the .htm and .xls files under the data directory's
 * upfile/report/<reportId>, and they always remove the session key at the end. A missing session
 * result makes the create step throw inside its try block, which ends in the generic error alert.
 */
package com.lanrator.stpm.report;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.report.dao.ReportDao;
import com.lanrator.stpm.report.data.DefaultFieldData;
import com.lanrator.stpm.report.data.ExcelFieldsData;
import com.lanrator.stpm.report.data.ReportTableTemplateData;
import com.lanrator.stpm.workflow.data.ViewData;
import com.lanrator.stpm.report.util.ReportTablePar;
import com.lanrator.stpm.report.util.ReportUtil;
import com.lanrator.stpm.workflow.GetTableRecordInfoServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.lang.StringEscapeUtils;

import liboys.jsp.Template;

/** 创建报告、报告列表、报告信息
 *
 */
public class ReportInfoServlet extends HttpServlet {
  private static final String CONTENT_TYPE = "text/html; charset=GBK";

  /**
   * No servlet-wide state is set up; every handler builds its own Template, PubFunction and
   * ReportDao for each request.
   */
  public void init() throws ServletException {
  }

  /** Process the HTTP Get request
   *
   */
  public void doGet(HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
  IOException {
    // The content type has to be set before getWriter so that the writer encodes its output as
    // GBK.
    response.setContentType(CONTENT_TYPE);
    request.setCharacterEncoding("GBK");
    HttpSession session = request.getSession();
    PrintWriter out = response.getWriter();

    UserSession info = (UserSession)session.getAttribute("userSession");
    // Without a UserSession in the session, only a login alert and redirect script is written and
    // no action is dispatched.
    if (info == null || "".equals(info)) {
      out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
    } else {
      String ITNO = request.getParameter("ITNO");
          // This alert is only printed; processing goes on below, and the purview checks then
          // receive the missing ITNO value.
          if (ITNO == null || ITNO.equals("null")) {
            out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
          }
      // Each known action runs through the same pf.hasPurview call and, when it is refused, writes
      // a redirect to the no-purview page. An unknown action writes nothing.
      String action = request.getParameter("action");
      PubFunction pf = new PubFunction();
      if (action.equals("getReportInfo")) {
        // Stale data from an earlier create form is dropped before getReportInfo stores a fresh
        // result under the same key.
        if (session.getAttribute("reportData_BR") != null) {
          session.removeAttribute("reportData_BR");
        }
        if(pf.hasPurview(info,ITNO,1,request)){
          this.getReportInfo(request, info, out, ITNO, session);
        }else{
          out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("reportList")) {//报告列表
        if(pf.hasPurview(info,ITNO,1,request)){
          this.reportList(request, out, info, ITNO);
        }else{
          out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("createReport")) {//创建报告
        if(pf.hasPurview(info,ITNO,1,request)){
          // The presence of dynamicFieldsReport alone picks the dynamic path; its value is later
          // split on '|' into the DFR template parameters.
          if (request.getParameter("dynamicFieldsReport") != null) {
            //创建动态字段报告
            this.createDynamicReport(request, out, info, ITNO, session);
          }
          else
          {
            //创建普通报告
              this.createReport(request, out, info, ITNO, session);
          }
        }else{
          out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("viewReportInfo")) {//查看报告
        if(pf.hasPurview(info,ITNO,1,request)){
          this.viewReportInfo(request, out, info);
        }else{
          out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("delReportRecord")) {
          if(pf.hasPurview(info,ITNO,1,request)){
            this.delReportRecord(request, out, info);
          }else{
            out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
          }
      }
    }
    // The writer is flushed and closed after every dispatch, so the handlers must finish all their
    // output before they return.
    if (out != null) {
        out.flush();
        out.close();
        out = null;
    }
  }


  /** 删除报告列表中的一条报告
   *
   * @param request
   * @param out
   * @param info
   */
  private void delReportRecord(HttpServletRequest request, PrintWriter out, UserSession info) {
    // These parameters are read only to rebuild the redirect back to the list. delRecord is passed
    // only the session user; the DAO was built with the request.
    String reportId = request.getParameter("templateId");
    String cdno = request.getParameter("CDNO");
    String ITNO = request.getParameter("ITNO");
    String tableWd = request.getParameter("$TABLEKEYWORD");
        BaseResult br = new BaseResult();
    ReportDao dao = new ReportDao(request);
        br = dao.delRecord(info);
        // Each parameter is JavaScript-escaped because it lands inside a single-quoted script
        // string; the DAO message is inserted as returned.
        out.println("<script language='javascript'>alert('" + br.getMessage() +
                    "');location.href='/reportinfoservlet?action=reportList&templateId=" +
                    StringEscapeUtils.escapeJavaScript(reportId) + "&CDNO=" +
                    StringEscapeUtils.escapeJavaScript(cdno) + "&ITNO=" +
                    StringEscapeUtils.escapeJavaScript(ITNO) + "&" + "$TABLEKEYWORD" + "=" +
                    StringEscapeUtils.escapeJavaScript(tableWd) + "';</script>");
        br.clear();
        br = null;
  }

  /** 根据模板和文件名获取具体报告信息
   *
   * @param request
   * @param out
   * @param info
   */
  private void viewReportInfo(HttpServletRequest request, PrintWriter out,
                              UserSession info) {

    // The base directory is empty because the file path given to startTemplate below is already a
    // full file path.
    Template mytpl = new Template("", "{", "}");
    String reportId = request.getParameter("templateId");
    String fileNo = request.getParameter("fNo");
    File baseDir = new File(PubUtil.getDataDir() + "upfile/report");
    // With templateId "r1" and fNo "42" this resolves to <dataDir>upfile/report/r1/42.htm.
    File reportFile = new File(baseDir, reportId + "/" + fileNo + ".htm");
    try {
      String basePath = baseDir.getCanonicalPath() + File.separator;
      // Both paths are made canonical before comparing, so a name containing ".." that resolves
      // outside the report directory ends the method with no output. An IOException while
      // resolving also returns silently.
      if (!reportFile.getCanonicalPath().startsWith(basePath)) {
        return;
      }
    } catch (IOException e) {
      return;
    }
    String path = reportFile.getPath();
    PubFunction pf = new PubFunction();
    // The saved .htm file is loaded and written as it is; no parameters are set between start and
    // end.
    pf.startTemplate(mytpl, path);
    pf.endTemplate(mytpl, out);
  }

  /** 查看报告列表
   *
   * @param request
   * @param out
   * @param info
   */
  private void reportList(HttpServletRequest request, PrintWriter out,
                          UserSession info,String ITNO) {
    // The list page template is resolved against the web application root, like the other page
    // templates in this class.
    Template mytpl = new Template(this.getServletContext().getRealPath("/"),
                                  "{", "}");
    String reportId = request.getParameter("templateId");
    String cdno = request.getParameter("CDNO");
    String listUrl = request.getParameter("listUrl");
    // The CDNO condition string comes from the table condition XML and is passed to the DAO query
    // together with ITNO and cdno.
    String condition = XMLTableConditionPar.getTableConditions(this.
        getServletContext()
        .getRealPath("/"), cdno);
    ReportTableTemplateData tData = new ReportTablePar().
        getXMLReportDataByTemplateId(this.getServletContext().getRealPath("/"),
                                     reportId);
    PubFunction pf = new PubFunction();
    // A usable listUrl chooses a variant list page. For example, with list page "rep/list.htm" and
    // listUrl "/a/custom.jsp" the page is "rep/list_custom.jsp.htm". quoteReplacement keeps any
    // '$' or '\' in the file name literal.
    if (listUrl != null && !listUrl.equals("null") &&
        listUrl.trim().length() != 0) {
      String filePath = tData.getReportListHtml().replaceAll(".htm",
          Matcher.quoteReplacement("_" + new File(listUrl).getName() + ".htm"));
      pf.startTemplate(mytpl, "/htm/" + filePath);
    } else {
      pf.startTemplate(mytpl, "/htm/" + tData.getReportListHtml());
    }
    // The same BaseResult goes to setDefaultValues and then to the DAO. setDefaultValues only
    // reassigns its own parameter, so this object is the one the DAO fills with "data" and "page".
    BaseResult br = new BaseResult();
    //初始化查询条件中的默认值
    this.setDefaultValues(request, info, tData, mytpl, br);
    //获取列表信息
    ReportDao dao = new ReportDao(request);
    dao.getReportRecordList(br, info, tData.getReportInsertFields(),
                            tData.getReportFields(), reportId, condition,ITNO,cdno);
    // "data" holds the report records for this template; "page" is read later for the paging
    // parameter.
    BaseData bd = (BaseData) br.getValue("data");
    ArrayList list = tData.getReportFields();
    int i;
    // next() advances the row cursor while i both numbers the row and indexes getField, so the two
    // must stay in step; after the loop i equals the row count.
    for (i = 0; bd.next(); i++) {
      // The href is a single-quoted JavaScript string inside HTML, so reportId is escaped for
      // JavaScript first and then for HTML.
      mytpl.setCycParam("row", i, "href",
                        "'reportinfoservlet?action=viewReportInfo&templateId=" +
                        StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(reportId)) + "&fNo=" +
                        bd.getField(i, "FILE_NAME") + "&ITNO="+ITNO+"'");
      mytpl.setCycParam("row", i, "id", "" + bd.getField(i, "ID"));
      // sNo is the 1-based position on this page; the record's own key is in "id".
      mytpl.setCycParam("row", i, "sNo", "" + (i + 1));
      mytpl.setCycParam("row", i, "REPORT_TITLE",
                        StringEscapeUtils.escapeHtml("" + bd.getField(i, "REPORT_TITLE")));
      mytpl.setCycParam("row", i, "FILE_NAME", "" + bd.getField(i, "FILE_NAME"));
      mytpl.setCycParam("row", i, "CREATED_NAME",
                        "" + bd.getField(i, "CREATED_NAME"));
      mytpl.setCycParam("row", i, "CREATED_DATE",
                        "" + bd.getField(i, "CREATED_DATE"));
      mytpl.setCycParam("row", i, "WORKGROUPNAME",
                        "" + bd.getField(i, "WORKGROUPNAME"));
      mytpl.setCycParam("row", i, "WORKGROUPID",
                        "" + bd.getField(i, "WORKGROUPID"));
      mytpl.setCycParam("row", i, "COMMUNITYID",
                      "" + bd.getField(i, "COMMUNITYID"));
      mytpl.setCycParam("row", i, "COMMUNITYNAME",
                      "" + bd.getField(i, "COMMUNITYNAME"));
      // The report title travels in the download link as a GBK URL-encoded query value, matching
      // the encoding used by this servlet.
      mytpl.setCycParam("row", i, "excelDown",
                   "<a href=\"/exceldownloadservlet?templateId=" + StringEscapeUtils.escapeHtml(reportId) +
                   "&fNo=" + bd.getField(i, "FILE_NAME") + "&reportTitle=" +
                   URLEncoder.encode("" + bd.getField(i, "REPORT_TITLE"), Charset.forName("GBK")) + "\">导出Excel</a>");
      // The configured report fields are also bound per row under their own names, so the list
      // page can show template-specific columns.
      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam("row", i, (String) list.get(col),
                          "" + bd.getField(i, (String) list.get(col)));
      }
    }
    // With no records, row 0 is filled with empty strings so the row block still renders once.
    // REPORT_TID is only set in this blank row.
    if (i == 0) {
      //设置空白行
      mytpl.setCycParam("row", i, "id", "");
      mytpl.setCycParam("row", i, "sNo", "");
      mytpl.setCycParam("row", i, "REPORT_TID", "");
      mytpl.setCycParam("row", i, "REPORT_TITLE", "");
      mytpl.setCycParam("row", i, "FILE_NAME", "");
      mytpl.setCycParam("row", i, "CREATED_NAME", "");
      mytpl.setCycParam("row", i, "CREATED_DATE", "");
      mytpl.setCycParam("row", i, "WORKGROUPNAME", "");
      mytpl.setCycParam("row", i, "WORKGROUPID", "");
      mytpl.setCycParam("row", i,"COMMUNITYID","");
      mytpl.setCycParam("row", i,"COMMUNITYNAME","");
      mytpl.setCycParam("row", i, "excelDown", "");
      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam("row", i, (String) list.get(col), "");
      }
    }
    this.setCommonParams(mytpl, info, request);
    mytpl.setParam("page", "" + br.getValue("page"));
    mytpl.setParam("templateId", StringEscapeUtils.escapeHtml(reportId));
    mytpl.setParam("listUrl",StringEscapeUtils.escapeHtml(listUrl));
    mytpl.setParam("ITNO",StringEscapeUtils.escapeHtml(ITNO));
    mytpl.setParam("CDNO",StringEscapeUtils.escapeHtml(cdno));
    mytpl.setParam("userCommunityType",String.valueOf(info.getCommunityType()));
    mytpl.setParam("userCommunityId",String.valueOf(info.getCommunityId()));
    // When curCommunityId is not in the request, the user's own community id is used.
    mytpl.setParam("curCommunityId",request.getParameter("curCommunityId")==null?String.valueOf(info.getCommunityId()):request.getParameter("curCommunityId"));
    pf.endTemplate(mytpl, out);
    // The local references are released and the BaseResult and BaseData are cleared once the page
    // has been written.
    tData = null;
    list = null;
    br.clear();
    br = null;
    bd.clear();
    bd = null;
  }


  /** 创建普通报告
   *
   * @param request
   * @param out
   * @param info
   */
  private void createReport(HttpServletRequest request, PrintWriter out,
                            UserSession info,String ITNO,HttpSession session) throws IOException {
    // Unlike getReportInfo, the view page template is used here; it becomes the saved .htm copy of
    // the report.
    Template mytpl = new Template(this.getServletContext().getRealPath("/"),
                                  "{", "}");
    String reportId = request.getParameter("templateId");
    //获取模板数据
    ReportTableTemplateData tData = new ReportTablePar().
        getXMLReportDataByTemplateId(this.getServletContext().getRealPath("/"),
                                     reportId);
    PubFunction pf = new PubFunction();
    pf.startTemplate(mytpl, "/htm/" + tData.getReportViewHtml());
    // This result must have been stored by getReportInfo in the same session. It holds
    // single-record values by field name, list data by row name, "report_title" and the parameter
    // values.
    BaseResult br = (BaseResult) session.getAttribute("reportData_BR");
    // The current time in milliseconds is the base name for both files, e.g. 1700000000000.xls and
    // 1700000000000.htm.
    String fileName = String.valueOf(System.currentTimeMillis());
    String path = PubUtil.getDataDir() + "upfile/report/" + tData.getReportId();
    //开始创建excel报告
    String url = this.getServletContext().getRealPath("/") +
                 "/WEB-INF/conf/excelTemplate/" +
                 tData.getExcelData().getExcelTamplate();
    // The Excel template named in the report XML under WEB-INF/conf/excelTemplate is read and
    // copied into a writable workbook kept in memory.
    Workbook wb = null;
    WritableWorkbook wwb = null;
    FileOutputStream fos = null;
    BaseResult insertResult=null;
    // showSNo is 1 or 0 and is used as a column offset, so turning off the sequence column with
    // displaySNo=N moves each data column one place left.
    int showSNo=1;//默认显示序号1，否则0
    String displaySNo=request.getParameter("displaySNo");
    if(displaySNo!=null && displaySNo.equalsIgnoreCase("N")){
      showSNo=0;
    }
    try {
      wb = Workbook.getWorkbook(new File(url));
      ByteArrayOutputStream xlsBytes = new ByteArrayOutputStream();
      // The copy is written into xlsBytes, not to disk, so nothing is saved unless the insert
      // succeeds.
      wwb = Workbook.createWorkbook(xlsBytes, wb);
      WritableSheet wws = wwb.getSheet(0);
      wws.setName(tData.getExcelData().getSheetName());
      ArrayList list = tData.getTableList();
      // A view without a row name is a single record and only feeds the HTML template; a view with
      // a row name is a list written to both the template and the first sheet.
      for (int i = 0; i < list.size(); i++) {
        ViewData vdata = (ViewData) list.get(i);
        if (vdata.getRowName() == null ||
            vdata.getRowName().trim().length() == 0) {
          //获取单条记录
          this.fillOneRecordView(mytpl, vdata, br);
        } else { //获取列表信息
          writeRecordListToExcel(mytpl, vdata, br, vdata.getRowName(), wws,
                                 tData.getExcelData().getExcelFieldsData(),showSNo);
        }
      }
      String title = (String) br.getValue("report_title");
      ReportDao dao = new ReportDao(request);
      //插入标题
      if (tData.getExcelData().getExcelTitleDataList() != null &&
          tData.getExcelData().getExcelTitleDataList().size() > 0) {
        for (int t = 0; t < tData.getParameterList().size(); t++) {
          String value = (String) br.getValue( (String) tData.getParameterList().get(t));
          dao.dealExcelTitle(wws, tData.getExcelData().getExcelTitleDataList(),
                             (String) tData.getParameterList().get(t), value);
        }
      }
      // The session result is cleared here, after its last read and before the insert.
      br.clear();
      br = null;
      /** 写入excel数据库表信息 */
      insertResult = dao.insertReport(mytpl, info, title, fileName,
                             tData.getReportInsertFields(),
                             tData.getReportFields(), reportId, wws,
                             tData.getExcelData().getExcelTitleDataList(),ITNO);
      // insertReport receives the sheet, so write and close come after it; they put the finished
      // workbook into xlsBytes.
      wwb.write();
      wwb.close();
      // The insert counts as successful when the DAO message contains the success word after its
      // first character; any other message takes the failure branch.
      if (insertResult.getMessage().indexOf("成功") > 0) {
        mytpl.setParam("templateId", reportId);
        mytpl.setParam("fNo", fileName);
        mytpl.setParam("reportTitle", StringEscapeUtils.escapeHtml("" + insertResult.getValue("rtitle")));
        // The per-template directory is created on first use, before either file is written into
        // it.
        if (!new File(path).exists()) {
          new File(path).mkdirs();
        }
        //将outputstream保存到XSL文件
        fos = new java.io.FileOutputStream(path + "/" +
            fileName + ".xls");
        // The buffered workbook is saved beside the .htm file under the same millisecond name.
        xlsBytes.writeTo(fos);
        xlsBytes.close();
        //创建模板的html方式显示的文件
        mytpl.setParam("templateId", reportId);
        this.setCommonParams(mytpl, info, request);
        mytpl.setParam("ITNO", ITNO);
        // The "main" block is parsed once; its text is both saved as the .htm file and sent to the
        // browser after the success alert.
        mytpl.parse("main");
        String temp = mytpl.getText("main");
        ReportUtil rpu = new ReportUtil();
        rpu.toFilebyByte(temp, path + "/" + fileName + ".htm");
        out.println("<script language='javascript'>alert('" + insertResult.getMessage() +
                    "');window.opener.reloadOpener();</script>");
        out.println(temp);
      } else { //新增记录失败
        // On failure the in-memory workbook is dropped and no file is written.
        out.println("<script language='javascript'>alert('" + insertResult.getMessage() +
                    "如有问题请与系统管理员联系！');window.opener=null;window.close();</script>");
      }
    } catch (Exception e) {
      // Any exception, including a null session result, is reported with the generic error alert
      // that closes the window.
      e.printStackTrace();
      out.println("<script language='javascript'>alert('系统出错如有问题请与系统管理员联系！');window.opener=null;window.close();</script>");
    } finally {
        // The session result is removed whatever the outcome, so each new report needs the create
        // form to be loaded again through getReportInfo.
        session.removeAttribute("reportData_BR");
      if (wb != null) {
        wb.close();
      }
      if (fos != null) {
        fos.close();
      }
      mytpl.clear();
      mytpl = null;
      tData = null;
      if (insertResult != null) {
          insertResult.clear();
      }
      insertResult = null;
    }
  }


  /** 创建动态字段报告
   *
   * @param request
   * @param out
   * @param info
   */
  private void createDynamicReport(HttpServletRequest request, PrintWriter out,
                            UserSession info,String ITNO,HttpSession session) throws IOException {
    // Two copies of the view are filled: mytpl for the page and the saved .htm file, and excelTpl
    // for the HTML later turned into .xls.
    Template mytpl = new Template(this.getServletContext().getRealPath("/"),
                                  "{", "}");
    Template excelTpl = new Template(this.getServletContext().getRealPath("/"),
                                  "{", "}");                                  
    String reportId = request.getParameter("templateId");
    //获取模板数据
    ReportTableTemplateData tData = new ReportTablePar().
        getXMLReportDataByTemplateId(this.getServletContext().getRealPath("/"),
                                     reportId);
    PubFunction pf = new PubFunction();                                 
    pf.startTemplate(mytpl, "/htm/" + tData.getReportViewHtml());
    // The Excel layout is the view page name with "_excel" before ".htm", e.g. view.htm becomes
    // view_excel.htm.
    pf.startTemplate(excelTpl, "/htm/" + tData.getReportViewHtml().replaceAll(".htm","_excel.htm"));
    // The session result is read the same way as in createReport, and a missing value ends in the
    // same generic error.
    BaseResult br = (BaseResult) session.getAttribute("reportData_BR");
    String fileName = String.valueOf(System.currentTimeMillis());
    String path = PubUtil.getDataDir() + "upfile/report/" + tData.getReportId();
    BaseResult insertResult=null;
    try {
      ArrayList list = tData.getTableList();
      // Each view is filled into both templates; excelTpl gets values cleaned by formatHtmlValue,
      // while mytpl gets them as stored.
      for (int i = 0; i < list.size(); i++) {
        ViewData vdata = (ViewData) list.get(i);
        if (vdata.getRowName() == null ||
            vdata.getRowName().trim().length() == 0) {
          //获取单条记录
          this.fillOneRecordTwoTemplates(mytpl, excelTpl, vdata, br);
        } else { //获取列表信息
          this.fillRecordListTwoTemplates(mytpl, excelTpl, vdata, br, vdata.getRowName());
        }
      }

      String title = (String) br.getValue("report_title");
      ReportDao dao = new ReportDao(request);
      br.clear();
      br = null;
      //动态表字段插入数据库记录
      ArrayList reportFields = tData.getReportFields();
      String ovalue=",";
      for (int t = 0; t < reportFields.size(); t++) {
        String value = request.getParameter( (String) reportFields.get(t));
        ovalue+="'"+escapeSqlValue(value)+"',";
        // Each field name found in the title is replaced by the request value; a null value leaves
        // the title unchanged.
        title=this.replaceString(title, (String) reportFields.get(t),value);
        mytpl.setParam((String) reportFields.get(t), value);
        excelTpl.setParam((String) reportFields.get(t), value);
      }
      // dfr is not null here because doGet chose this path only when the parameter was present.
      // "a|b" binds DFR1=a and DFR2=b, up to DFR100.
      String dfr=request.getParameter("dynamicFieldsReport");
      StringTokenizer st=new StringTokenizer(dfr,"|");
      int t=0;
      while (st.hasMoreTokens()&&t<100) {
        excelTpl.setParam("DFR"+(++t),st.nextToken());
      }
      ovalue=ovalue.substring(0,ovalue.length()-1);
      /** 写入数据库表信息 */
      insertResult = dao.insertReport_auto(info, title, fileName,
                             tData.getReportInsertFields(), reportId,ovalue);
      reportFields=null;
      // Success is tested the same way as in createReport.
      if (insertResult.getMessage().indexOf("成功") > 0) {
        mytpl.setParam("templateId", reportId);
        mytpl.setParam("fNo", fileName);
        mytpl.setParam("reportTitle", StringEscapeUtils.escapeHtml("" + insertResult.getValue("rtitle")));
        excelTpl.setParam("reportTitle", StringEscapeUtils.escapeHtml("" + insertResult.getValue("rtitle")));
        if (!new File(path).exists()) {
          new File(path).mkdirs();
        }
        // ITNO is bound only on the page template; both templates get the common session
        // parameters.
        mytpl.setParam("ITNO", ITNO);
        this.setCommonParams(mytpl, info, request);
        this.setCommonParams(excelTpl, info, request);
        mytpl.parse("main");
        String temp = mytpl.getText("main");
        ReportUtil rpu = new ReportUtil();
        // The page HTML is saved first, then the Excel HTML as <fileName>_excel.htm, which
        // htmlToExcel turns into <fileName>.xls.
        rpu.toFilebyByte(temp, path + "/" + fileName + ".htm");
        excelTpl.parse("main");
        String temp2 = excelTpl.getText("main");
        rpu.toFilebyByte(temp2, path + "/" + fileName + "_excel.htm");
        GetTableRecordInfoServlet gtri = new GetTableRecordInfoServlet();
        // The intermediate _excel.htm file is deleted only when the conversion reports success;
        // otherwise it stays in the report directory.
        if(gtri.htmlToExcel(path + "/" + fileName + "_excel.htm", path + "/" + fileName + ".xls")){
          GetTableRecordInfoServlet.deleteFile(path + "/" + fileName + "_excel.htm");
        }
        out.println("<script language='javascript'>alert('" + insertResult.getMessage() +
                    "');window.opener.reloadOpener();</script>");
        out.println(temp);
      } else { //新增记录失败
        out.println("<script language='javascript'>alert('" + insertResult.getMessage() +
                    "如有问题请与系统管理员联系！');window.opener=null;window.close();</script>");
      }
    } catch (Exception e) {
      e.printStackTrace();
      out.println("<script language='javascript'>alert('系统出错如有问题请与系统管理员联系！');window.opener=null;window.close();</script>");
    } finally {
      // As in createReport, the session result is removed and both templates are cleared on every
      // path.
      session.removeAttribute("reportData_BR");
      mytpl.clear();
      mytpl = null;
      excelTpl.clear();
      excelTpl=null;
      tData = null;
      if (insertResult != null) {
          insertResult.clear();
      }
      insertResult = null;
    }
  }

  /**
   * For each parameter name, the request value is stored in br under the same name and swapped
   * into the title. For example, title "DEPT report" with DEPT=Sales becomes "Sales report".
   * createReport later reads these values from br for the Excel title cells.
   */
  private String fillParameters(HttpServletRequest request, String rtitle, ArrayList parameterFields,BaseResult br) {
      for (int t = 0; t < parameterFields.size(); t++) {
        String value = request.getParameter( (String) parameterFields.get(t));
        br.putValue((String) parameterFields.get(t), value);
        rtitle=this.replaceString(rtitle, (String) parameterFields.get(t), value);
      }
      return rtitle;
  }

  /** 获取basicTag中需要的报告字段信息
   *
   * @param request
   * @param info
   * @param out
   */
  private void getReportInfo(HttpServletRequest request, UserSession info,
                             PrintWriter out,String ITNO,HttpSession session) {
    // The create form page is filled here; the data behind it is kept in the session for the later
    // create step.
    Template mytpl = new Template(this.getServletContext().getRealPath("/"),
                                  "{", "}");
    String reportId = request.getParameter("templateId");
    //获取模板数据
    ReportTableTemplateData tData = new ReportTablePar().
        getXMLReportDataByTemplateId(this.getServletContext().getRealPath("/"),
                                     reportId);
    PubFunction pf = new PubFunction();                                 
    pf.startTemplate(mytpl, "/htm/" + tData.getReportCreateHtml());
    // One BaseResult collects every view's data: single-record fields by name, lists by row name,
    // then parameters and "report_title".
    BaseResult br = new BaseResult();
    ArrayList list = tData.getTableList();
    for (int i = 0; i < list.size(); i++) {
      ViewData vdata = (ViewData) list.get(i);
      if (vdata.getRowName() == null ||
          vdata.getRowName().trim().length() == 0) {
        //获取单条记录
        this.loadOneRecordView(request, info, out, mytpl, vdata, br, tData.getParameterList());
      } else { //获取列表信息
        this.loadRecordListView(request, info, out, mytpl, vdata, br, vdata.getRowName(), tData.getParameterList());
      }
    }
    //设置报告表头标题
    String title = this.fillParameters(request,tData.getReportTitle(),tData.getParameterList(),br);
    // "report_title" is the key createReport and createDynamicReport read for the record title.
    br.putValue("report_title",title);
    // The result is stored before the page is written, so submitting the form can reach
    // createReport with this data.
    session.setAttribute("reportData_BR",br);
    mytpl.setParam("templateId",reportId);
    mytpl.setParam("ITNO", ITNO);//获取信息头表的ITNO
    this.setCommonParams(mytpl, info,request);
    tData = null;
    br = null;
    pf.endTemplate(mytpl, out);
  }
  
  /**加载一条记录
   * @param request
   * @param info
   * @param out
   * @param mytpl
   * @param vData
   * @param br
   */
  private void loadOneRecordView(HttpServletRequest request,UserSession info, PrintWriter out, 
                                 Template mytpl, ViewData vData, BaseResult br, ArrayList parameters){
    // The DAO puts each field's value into br under its field name. Concatenating with "" turns a
    // missing entry into the text "null" before pf.isNull sees it.
    PubFunction pf=new PubFunction();
    ReportDao dao = new ReportDao(request);
    dao.getOneRecordInfo(vData, info,br, parameters);
    ArrayList list = vData.getViewFieldList();
    for (int i = 0; i < list.size(); i++) {
      mytpl.setParam( (String) list.get(i), pf.isNull(""+br.getValue( (String) list.get(i))));
    }
  }
  
  /** 获取多条记录数据
   *
   * @param request
   * @param info
   * @param out
   * @param mytpl
   * @param vData
   * @param br
   * @param rowName
   */
  private void loadRecordListView(HttpServletRequest request,
                            UserSession info, PrintWriter out,
                            Template mytpl, ViewData vData, BaseResult br,String rowName, ArrayList parameters) {
    int i = 0;
    ReportDao dao = new ReportDao(request);
    // The DAO stores the list as a BaseData under rowName in br. The same object stays in the
    // session result, and the create step later reads it again by rowName.
    dao.getRecordList(vData, info,br, parameters);
    BaseData bd = (BaseData) br.getValue(rowName);
    ArrayList list = vData.getViewFieldList();
    // The cursor and the counter i move together, so row i of the cycle shows row i of the data;
    // after the loop i is the row count.
    while (bd.next()) {
      mytpl.setCycParam(rowName, i, "sNo", "" + (i + 1));

      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col),
                          "" + bd.getField(i, (String) list.get(col)));
      }
      i++;
    }
    // With no rows, one blank cycle row keeps the table layout rendered.
    if (i == 0) { //设置空白行
      mytpl.setCycParam(rowName, i, "sNo", "");
      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col), "");
      }
    }
    //设置将要显示的列表的名称
    mytpl.setParam("tableName", vData.getTableName());
    bd = null;
  }

  /** 填充单条记录数据
   *
   * @param mytpl
   * @param vData
   * @param br
   */
  private void fillOneRecordView(Template mytpl, ViewData vData,
                                 BaseResult br) {
    // This does the same as loadOneRecordView, but reads values already stored in the session
    // result instead of querying again.
    PubFunction pf=new PubFunction();
    ArrayList list = vData.getViewFieldList();
    for (int i = 0; i < list.size(); i++) {
      mytpl.setParam( (String) list.get(i), pf.isNull(""+br.getValue( (String) list.get(i))));
    }
  }

  /** 写列表信息到Excel文件中
   *
   * @param mytpl 列表数据模板对象
   * @param vData
   * @param br
   * @param rowName 列表数据名称
   * @param wws excel文件对象
   * @param edata xml文件中excel配置对象
   */
  private void writeRecordListToExcel(Template mytpl, ViewData vData,
                                      BaseResult br,
                                      String rowName, WritableSheet wws,
                                      ExcelFieldsData edata,int showSNo) {
    int i = 0;
    BaseData bd = (BaseData) br.getValue(rowName);
    // The same BaseData was already run through by the next() loop in loadRecordListView, so
    // first() is called before it is read a second time.
    bd.first();
    //显示的字段列表
    ArrayList list = vData.getViewFieldList();
    //写入excel的字段列表
    ArrayList elist = edata.getExcelFieldsList();
    // Numeric cell output is turned on only when the Excel config names number fields.
    boolean formatNum=false;
    if(edata.getNumberFields()!=null && !"".equals(edata.getNumberFields())){
      formatNum=true;
    }
    while (bd.next()) {
      mytpl.setCycParam(rowName, i, "sNo", "" + (i + 1));

      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col),
                          "" + bd.getField(i, (String) list.get(col)));
      }
      try {
        //写入Excel文件
        if(showSNo==1){
          // jxl takes the column before the row, so startY is the column and startX + i is the
          // row. With startX=3, startY=0 and showSNo=1, the first record's sequence number goes to
          // column 0, row 3 and its first field to column 1, row 3.
          wws.addCell(new jxl.write.Number(edata.getStartY(), edata.getStartX() + i, (i + 1), this.getFormat()));
        }
        for (int col = 0; col < elist.size(); col++) {
          // Wrapping both the list and the name in commas matches whole names only. With number
          // fields "QTY,PRICE", the text ",QTY,PRICE," contains ",QTY," but not ",QT,". A listed
          // field with a non-empty value is written as a Number; any other field is written as
          // text.
          if(formatNum && ("," + edata.getNumberFields() + ",").indexOf("," + (String) elist.get(col) + ",")>=0
              && this.formatExcelValue(bd.getField(i, (String) elist.get(col))+"").length()>0){
            wws.addCell(new jxl.write.Number(edata.getStartY() + showSNo + col, edata.getStartX() + i,
                    Double.parseDouble(this.formatExcelValue(bd.getField(i, (String) elist.get(col))+"")), this.getFormat()));
          }else{
            wws.addCell(new Label(edata.getStartY() + showSNo + col, edata.getStartX() + i,
                    this.formatExcelValue(bd.getField(i, (String) elist.get(col))+""), this.getFormat()));
          }
        }
      } catch (Exception e) {
        // An exception, such as a parseDouble failure, skips the rest of that row's cells; i still
        // advances, so later rows keep their positions.
        e.printStackTrace();
      }
      i++;
    }
    if (i == 0) { //设置空白行
      mytpl.setCycParam(rowName, i, "sNo", "");
      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col), "");
      }
    }
    //设置将要显示的列表的名称
    mytpl.setParam("tableName", vData.getTableName());
    // After this the list data in the session result is cleared, so it cannot be read a second
    // time.
    bd.clear();
    bd = null;
  }




  /**获取单元格格式
   *
   * @return
   */
  public WritableCellFormat getFormat() {
    // A new format with wrap, top alignment and thin borders on all sides is built for every cell;
    // null is returned if jxl rejects a setting.
    try {
      WritableCellFormat format = new WritableCellFormat();
      format.setWrap(true); //Wrap text
      format.setVerticalAlignment(VerticalAlignment.TOP);
      format.setBorder(Border.ALL, BorderLineStyle.THIN);
      return format;
    } catch (WriteException we) {
      we.printStackTrace();
    }
    return null;
  }

  /** 同时填充两个模板的单条记录数据
   * @param mytpl 列表数据模板对象
   * @param excelTpl 列表数据模板对象
   * @param vData
   * @param br
   */
  private void fillOneRecordTwoTemplates(Template mytpl, Template excelTpl, ViewData vData,
                                 BaseResult br) {
    // The page template gets values as stored, while the Excel template gets them cleaned by
    // formatHtmlValue.
    PubFunction pf=new PubFunction();
    ArrayList list = vData.getViewFieldList();
    for (int i = 0; i < list.size(); i++) {
      mytpl.setParam( (String) list.get(i), pf.isNull(""+br.getValue( (String) list.get(i))));
      excelTpl.setParam( (String) list.get(i), this.formatHtmlValue(""+br.getValue( (String) list.get(i))));
    }
  }

  /** 同时填充两个模板的列表数据
   *
   * @param mytpl 列表数据模板对象
   * @param excelTpl 列表数据模板对象2
   * @param vData
   * @param br
   * @param rowName 列表数据名称
   */
  private void fillRecordListTwoTemplates(Template mytpl, Template excelTpl, ViewData vData,
                                      BaseResult br,String rowName) {
    // The list is filled as in writeRecordListToExcel, but into two templates and without writing
    // a sheet; tableName is set only on the page template.
    int i = 0;
    BaseData bd = (BaseData) br.getValue(rowName);
    // first() is called before the next() loop because this BaseData was already run through when
    // the data was loaded.
    bd.first();
    //显示的字段列表
    ArrayList list = vData.getViewFieldList();

    while (bd.next()) {
      mytpl.setCycParam(rowName, i, "sNo", "" + (i + 1));
      excelTpl.setCycParam(rowName, i, "sNo", "" + (i + 1));

      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col),
                          "" + bd.getField(i, (String) list.get(col)));
        excelTpl.setCycParam(rowName, i, (String) list.get(col),
                          formatHtmlValue(bd.getField(i, (String) list.get(col))+""));
      }
      i++;
    }
    // Both templates get a blank row when there are no records, so both layouts still render.
    if (i == 0) { //设置空白行
      mytpl.setCycParam(rowName, i, "sNo", "");
      excelTpl.setCycParam(rowName, i, "sNo", "");
      for (int col = 0; col < list.size(); col++) {
        mytpl.setCycParam(rowName, i, (String) list.get(col), "");
        excelTpl.setCycParam(rowName, i, (String) list.get(col), "");
      }
    }
    //设置将要显示的列表的名称
    mytpl.setParam("tableName", vData.getTableName());
    bd.clear();
    bd = null;
  }

  private void setDefaultValues(HttpServletRequest request, UserSession info,
                                ReportTableTemplateData tData, Template mytpl,
                                BaseResult br) {
    // Each default-value entry is resolved through the DAO and bound under its field name. OPT
    // entries use select_Value with the user's branch; every other type uses TXT_Value. HashMap
    // iteration order is unspecified, so entries are processed in no fixed order.
    if (tData.isHaveDefValue()) { //存在默认值
      HashMap hp = tData.getReportDefaulValueList();
      Set keys = hp.keySet();
      Iterator it = keys.iterator();
      while (it.hasNext()) {
        DefaultFieldData defData = (DefaultFieldData) hp.get(it.next());
        String fieldType = defData.getFieldType();
        ReportDao dao = new ReportDao(request);
        if (fieldType.equalsIgnoreCase("OPT")) { //下拉列表类型
          System.out.println("defData.isIsUnit() = "+defData.isIsUnit());
            // br is reassigned only inside this method, so the caller's BaseResult is not replaced
            // by these lookups.
            br = dao.select_Value(defData.getSql(), defData.getFieldName(),
                                  defData.isIsUnit(), info.getBranchName(), defData.getOpttype(),info);
            mytpl.setParam(defData.getFieldName(), "" + br.getValue("data"));
        } else { //文本类型
          br = dao.TXT_Value(defData.getSql(),info);
          mytpl.setParam(defData.getFieldName(), "" + br.getValue("data"));
        }
      }
    }
  }

  /**
   *    Replaces all occurrences of a substring within a string with
   *    another substring
   *
   * @param source
   * @param find
   * @param replacement
   * @return String
   */
  private String replaceString(String source, String find,
                              String replacement) {
  // The source comes back unchanged when it is null or empty, when find is null or empty, when the
  // replacement is null, or when the source is shorter than find.
  if (source == null || source.length() == 0) {
      return source;
  } else if (find == null || find.length() == 0) {
      return source;
  } else if (replacement == null) {
      return source;
  } else if (source.length() < find.length()) {
      return source;
  }

  StringBuffer sb = new StringBuffer();

  int strL = source.length();
  int srcL = find.length();
  int rplL = replacement.length();
  // compareL is the count of start positions where find still fits. For source "abcab" and find
  // "ab" it is 4.
  int compareL = strL - srcL + 1;
  boolean equalFalg = false;
  int position = 0;

  // Worked example: "abcab" with find "ab" and replacement "X" appends X at i=0 and jumps past
  // "b", appends 'c' at i=2, and matches again at i=3 with position 5. The result is "XcX".
  for (int i = 0; i < compareL; i++) {
      equalFalg = false;

      if (source.charAt(i) == find.charAt(0)) {
        position = i + 1;

        // A one-character find matches on the first character alone, because the inner loop below
        // does not run.
        if (srcL == 1) {
            equalFalg = true;
        }

        for (int j = 1, len = srcL; j < len; j++) {
            if (source.charAt(position) == find.charAt(j)) {
              equalFalg = true;
            } else {
              equalFalg = false;
              break;
            }

            position++;
        }

        if (equalFalg) {
            sb.append(replacement);
            // Skipping srcL-1 characters, plus the loop's own increment, moves past the match, so
            // matches never overlap.
            i += srcL - 1;
        } else {
              sb.append(source.charAt(i));
        }
      } else {
        sb.append(source.charAt(i));
      }
  }

  // equalFalg reflects only the last start position tried. After a final match the tail is copied
  // from position, just past it; otherwise it is copied from compareL. For "abcd" with find "ab"
  // this appends 'd' and gives "Xcd".
  if (!equalFalg) {
      for (int i = compareL; i < strL; i++) {
        sb.append(source.charAt(i));
      }
  } else {
      for (int i = position; i < strL; i++) {
        sb.append(source.charAt(i));
      }
  }

  return sb.toString();
  }

    /**
     * 处理客户端采用POST方法请求的数据请求
     *
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // POST requests use the same action dispatch as GET.
        doGet(request, response);
    }

    private String formatHtmlValue(String value){
      if (value == null || value.equals("null")) {
        return "";
      }
      //替换'<br>'为"\n"
      value = this.replaceString(value, "<br>", "\n");
      //替换 '&nbsp;' 为 ' '
      if (value.indexOf("&nbsp;") >= 0) {
        value = this.replaceString(value, "&nbsp;", " ");
      }
      if (value.indexOf("1900-01-01") >= 0) {
        value = "";
      }
      if (value.indexOf(" 00:00:00.0") > 0) {
        value = value.substring(0, value.indexOf(" "));
      }
      return value.trim();
    }


    /** 格式化写入Excel的值
     *
     * @param value
     * @return
     */
    private String formatExcelValue(String value){
      // Cleans values the same way as formatHtmlValue, and also turns the two HTML unit entities
      // into their plain characters, because a sheet cell shows entity text literally.
      if (value == null || value.equals("null")) {
        return "";
      }
      //替换'<br>'为"\n"
      value = this.replaceString(value, "<br>", "\n");
      //替换 '&nbsp;' 为 ' '
      if (value.indexOf("&nbsp;") >= 0) {
        value = this.replaceString(value, "&nbsp;", " ");
      }

      if (value.indexOf("N&#8226;m") >= 0) {
        value = this.replaceString(value, "N&#8226;m", "N•m");
      }
      if (value.indexOf("m&sup3;") >= 0) {
        value = this.replaceString(value, "m&sup3;", "m³");
      }

      if (value.indexOf("1900-01-01") >= 0) {
        value = "";
      }
      if (value.indexOf(" 00:00:00.0") > 0) {
        value = value.substring(0, value.indexOf(" "));
      }
      return value.trim();
    }


    /** 转换sql特殊字符
     * @param value
     * @return
     */
    private String escapeSqlValue(String value){
      // Prepares a value for the quoted SQL list in createDynamicReport: null or "null" becomes
      // "", newlines become <br>, and each single quote is doubled, e.g. o'k becomes o''k.
      if (value == null || value.equals("null")) {
        return "";
      }
      //替换"\n"为'<br>'
      value = this.replaceString(value, "\n", "<br>");
      value = this.replaceString(value, "'", "''");
      return value;
    }


    /** 设置共有的几个参数
     * @param mytpl
     * @param info
     * @param request
     */
    private void setCommonParams(Template mytpl, UserSession info,HttpServletRequest request) {
      // The session user's community, branch, user and role fields are bound under $-prefixed
      // names that every page template here can use.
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
      if (tableWd != null) {
        // The raw keyword is bound HTML-escaped. It is then looked up in the table keyword XML,
        // and the lookup result replaces it.
        mytpl.setParam("$TABLEKEYWORD", StringEscapeUtils.escapeHtml(tableWd));
        tableWd = XMLTableKeyWordPar.getTableKeyWords(this.
            getServletContext()
            .getRealPath("/"), tableWd);
      }
          if(tableWd!=null){
            // A lookup result such as "a|b" binds $TABLEKEYWORD1=a and $TABLEKEYWORD2=b, up to 100
            // parts; a null result binds no numbered keywords.
            StringTokenizer st = new StringTokenizer(tableWd, "|");
            int i = 0;
            while (st.hasMoreTokens() && i < 100) {
              mytpl.setParam("$TABLEKEYWORD" +
                             (++i), st.nextToken());
          }
      }
    }

  /**
   * Nothing is released here; each handler clears its own objects before it returns.
   */
  public void destroy() {
  }

}
