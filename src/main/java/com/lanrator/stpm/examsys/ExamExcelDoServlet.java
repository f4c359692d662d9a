/*
 * Servlet that routes spreadsheet import/export and Flash-setting requests by their action
 * parameter, after checking the session's UserSession and the ITNO permission through
 * PubFunction.hasPurview. Import actions pass the upload to a helper class that returns a message;
 * a message starting with "#@#" means success. The servlet answers each import with a small script
 * that shows an alert and then navigates. Export streams a filled copy of an .xls template, and
 * POST is handled the same way as GET.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ExamExcelDoServlet extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html; charset=GBK";
    Logger logger = Logger.getLogger(ExamExcelDoServlet.class);

    public void init() throws ServletException {
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
            IOException {
        response.setContentType(CONTENT_TYPE);
        // The request encoding must be set before the first getParameter call, or the form values
        // would not be decoded as GBK.
        request.setCharacterEncoding("GBK");

        HttpSession session = request.getSession();
        UserSession info = (UserSession) session.getAttribute("userSession");
        String ITNO = "";
        if (info != null && !"".equals(info)) {
            ITNO = request.getParameter("ITNO");
            if (ITNO == null || ITNO.equals("null")) {
                PrintWriter out = response.getWriter();
                out.println(
                        "<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
                out.flush();
                out.close();
                out = null;
            }

            String action = request.getParameter("action");
            PubFunction pf = new PubFunction(); //加入权限控制
            // Every branch checks permission level 1 for ITNO; an action that matches no branch
            // writes no response body.
            if (action.equals("itemBankExcelImport")) {
                PrintWriter out = response.getWriter();
                if (pf.hasPurview(info, ITNO, 1,request)) {
                    doItemBankImport(request, info, out, ITNO);
                } else {
                    out.println(
                            "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                }
                out.flush();
                out.close();
                out = null;
            } else if (action.equals("itemBankExcelExport")) {
                // The writer is taken only when permission is refused, because on success the body
                // is the binary workbook written through getOutputStream. One response cannot use
                // both the writer and the output stream.
                if (pf.hasPurview(info, ITNO, 1,request)) {
                    doItemBankExport(request, info, response, ITNO);
                } else {
                    PrintWriter out = response.getWriter();
                    out.println(
                            "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                    out.flush();
                    out.close();
                    out = null;
                }
            } else if (action.equals("planExcelImport")) {
                PrintWriter out = response.getWriter();
                if (pf.hasPurview(info, ITNO, 1,request)) {
                    doPlanImport(request, info, out, ITNO);
                } else {
                    out.println(
                            "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                }
                out.flush();
                out.close();
                out = null;
            } else if (action.equals("indiExcelImport")) {
                PrintWriter out = response.getWriter();
                if (pf.hasPurview(info, ITNO, 1,request)) {
                    doIndiImport(request, info, out, ITNO);
                } else {
                    out.println(
                            "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                }
                out.flush();
                out.close();
                out = null;
            } else if (action.equals("flashEdit")) {
                PrintWriter out = response.getWriter();
                if (pf.hasPurview(info, ITNO, 1,request)) {
                    doFlashEdit(request, info, out, ITNO);
                } else {
                    out.println(
                            "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
                }
                out.flush();
                out.close();
                out = null;
            }
        } else {
            PrintWriter out = response.getWriter();
            out.println(
                    "<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');" +
                    "parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
            out.flush();
            out.close();
            out = null;
        }
    }

    /**
     * Copies the template 题库.xls from htm/excelTemplateDown, keeping its first three rows and
     * column A, and fills in the question-bank rows matching webCondition. Record i goes to row
     * index i+3 and columns 1–7, so the first record fills B4 to H4.
     */
    private void doItemBankExport(HttpServletRequest request, UserSession info,
                                  HttpServletResponse response, String ITNO) {
        String cd = request.getParameter("webCondition");
        ArrayList valuesList = new ExamExcelDoDao(request).getAllRecordList(cd);
        WritableWorkbook wwb = null;
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition",
                               "attachment; filename=" + new String("题库".getBytes("GBK"), "iso8859-1") + ".xls\"");

            String url = this.getServletContext().getRealPath("/") +
                         "/htm/excelTemplateDown/题库.xls";
            ServletOutputStream out = response.getOutputStream();
            jxl.Workbook wb = jxl.Workbook.getWorkbook(new File(url));
            // Builds a writable copy of the template that is sent to the response stream when
            // write() is called.
            wwb = jxl.Workbook.createWorkbook(out, wb);
            String vals[];
            WritableSheet wws = wwb.getSheet(0);

            wws.setName("题库");

            for (int i = 0; i < valuesList.size(); i++) {
                vals = (String[]) valuesList.get(i);
                for (int col = 0; col < vals.length; col++) {
                    wws.addCell(new Label(col + 1, i + 3, vals[col]));
                }
            }
            wwb.write();
            wwb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the upload as successful only if the message starts with "#@#" and does not contain
     * "导入失败". On success it alerts, reloads the opener's list page and closes the window.
     * Otherwise it alerts the message and returns to the upload form, passing ITNO and the table
     * keyword along.
     */
    private void doItemBankImport(HttpServletRequest request, UserSession info,
                                  PrintWriter out, String ITNO) {
        String msg = new ExamExcelDoUtil(request).upLoad(info);
        String tableWd = request.getParameter("$TABLEKEYWORD");

        if (msg.indexOf("#@#") == 0 && msg.indexOf("导入失败") < 0)
            out.println(
                    "<script language='javascript'>alert('题库导入成功！');window.opener.location.href='/generictableservlet?action=recordList&tableName=DTItemBank&CDNO=$2&ITNO=" +
                    StringEscapeUtils.escapeJavaScript(ITNO) + "&$TABLEKEYWORD=" + StringEscapeUtils.escapeJavaScript(tableWd) +
                    "';window.opener=null;window.close();</script>");
        else
            out.println(
                    "<script language='javascript'>alert('" + msg.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") +
                    "');window.document.location='/generictableservlet?action=addRecord&tableName=ItemBankUpload&CDNO=$2&ITNO=" +
                    StringEscapeUtils.escapeJavaScript(ITNO) + "&$TABLEKEYWORD=" + StringEscapeUtils.escapeJavaScript(tableWd) + "';</script>");
    }

    private void doPlanImport(HttpServletRequest request, UserSession info,
                              PrintWriter out, String ITNO) {
        String msg = new PlanExcelImportUtil(request).upLoad(info);
        String url = "window.history.go(-1);";
        // A message starting with "#@#" carries the target URL after the three-character marker,
        // so "#@#list.jsp" becomes location.href='list.jsp'. Any other message is shown as an
        // error and the browser goes back one page.
        if (msg.indexOf("#@#") == 0) {
            url = "location.href='" + msg.substring(3) + "';";
            msg = "excel导入成功！";
        }
        out.println("<script language='javascript'>alert(\"" + msg + "\");" +
                    url + "</script>");
    }

    private void doIndiImport(HttpServletRequest request, UserSession info,
                              PrintWriter out, String ITNO) {
        String msg = new IndiExcelImportUtil(request).upLoad(info);
        String url = "window.history.go(-1);";
        if (msg.indexOf("#@#") == 0) {
            url = "location.href='" + msg.substring(3) + "';";
            msg = "excel导入成功！";
        }
        out.println("<script language='javascript'>alert(\"" + msg + "\");" +
                    url + "</script>");
    }

    private void doFlashEdit(HttpServletRequest request, UserSession info,
                             PrintWriter out, String ITNO) {
        // FlashXmlEdit receives the web application's root path with a trailing slash.
        String msg = new FlashXmlEdit(request).upLoad(info,
                this.getServletContext().getRealPath("/") + "/");
        String url = "window.history.go(-1);";
        if (msg.indexOf("#@#") == 0) {
            url = "location.href='" + msg.substring(3) + "';";
            msg = "设置成功！";
        }
        out.println("<script language='javascript'>alert(\"" + msg + "\");" +
                    url + "</script>");
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
            IOException {
        doGet(request, response);
    }

    public void destroy() {
    }
}
