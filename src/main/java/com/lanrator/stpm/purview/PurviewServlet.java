/*
 * Serves role and purview administration pages through a single action-dispatching servlet. doGet
 * sets GBK and no-cache headers and looks up the UserSession in the HTTP session; with none, it
 * writes a script that sends the browser to the login form. Otherwise it reads action and ITNO,
 * asks PubFunction.hasPurview whether the user may proceed, and calls one private handler, or
 * writes a redirect to the no-purview page. Page handlers fill a Template from a BaseResult built
 * by PurviewManager and render it into the response writer. Change handlers run a PurviewManager
 * update and write a script that alerts its message and returns to the generic table record list.
 */
package com.lanrator.stpm.purview;

import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * <p>权限管理Servlet</p>
 */

public class PurviewServlet extends HttpServlet {
  /**
   * GBK here matches the request decoding set in doGet, so posted and rendered Chinese text use
   * one charset.
   */
  private static final String CONTENT_TYPE = "text/html; charset=GBK";

  /**
   * Keeps no per-servlet state: each handler creates its own Template, PubFunction and
   * PurviewManager, so concurrent requests share nothing but the constant.
   */
  public void init() throws ServletException {
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType(CONTENT_TYPE);
    // These three headers stop browsers and proxies from reusing a stale page; Expires 0 marks the
    // response as already expired.
    response.setHeader("Pragma", "No-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader("Expires", 0);
    // Must run before any getParameter call, because the container decodes parameters only once,
    // on first access.
    request.setCharacterEncoding("GBK");
    HttpSession session = request.getSession();
    PrintWriter out = response.getWriter();
    // A missing attribute means the user never logged in or the session timed out; the script then
    // moves the frame two levels up, not just this frame, to the login form.
    UserSession info = (UserSession) session.getAttribute("userSession");
    if (info == null || "".equals(info)) {
      out.println(
          "<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
    } else {
      // An action that matches none of the branches below writes nothing, so the response is empty
      // apart from the headers.
      String action = request.getParameter("action");
      String ITNO = request.getParameter("ITNO");
      // Every branch passes the same level 1 and the request's ITNO to hasPurview, so one
      // permission gates all role operations for a given ITNO.
      PubFunction pf = new PubFunction();
      if (action.equals("addRolePage")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          writeAddRolePage(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      }
      else if (action.equals("addRole")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          doAddRole(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      }
      else if (action.equals("modifyRolePage")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          writeModifyRolePage(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      }
      else if (action.equals("modifyRolePageForInsert")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          writeModifyRolePageForInsert(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      }
      else if (action.equals("modifyRole")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          doModifyRole(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("delRole")) {
        if (pf.hasPurview(info, ITNO, 1, request)) {
          doDelRole(request, info, out, ITNO);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      } else if (action.equals("viewUserPurview")) {
        // Unlike the other handlers, this one is not given ITNO and reads it from the request
        // itself.
        if (pf.hasPurview(info, ITNO, 1, request)) {
          writeUserPurview(request, info, out);
        } else {
          out.println(
              "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
        }
      }

    }
    // The handlers only write to out; closing happens here once, after whichever branch ran.
    out.flush();
    out.close();
    out = null;
  }

  /**
   * 写出用户权限
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   */
  private void writeUserPurview(HttpServletRequest request,
                                UserSession info,
                                PrintWriter out) {
    // Templates resolve against the web application's root directory, with "{" and "}" passed as
    // the placeholder delimiters.
    Template mytpl = new Template(getServletContext().getRealPath("/"), "{",
                                  "}");
    PubFunction pf = new PubFunction();
    String ITNO = request.getParameter("ITNO");
    PurviewManager purview = new PurviewManager(request, info);
    // lookUserInfo supplies the values read below by their field names.
    BaseResult br = purview.lookUserInfo();
    pf.startTemplate(mytpl, "/htm/admin/sysAdmin/sysAdmin_purview.html");
    // If getValue yields null, String.valueOf hands pf.isNull the four-letter text "null", not a
    // null reference.
    mytpl.setParam("admin_name",
                   pf.isNull(String.valueOf(br.getValue("admin_name"))));
    mytpl.setParam("role_name",
                   pf.isNull(String.valueOf(br.getValue("role_name"))));
    mytpl.setParam("address",
                   pf.isNull(String.valueOf(br.getValue("address"))));
    mytpl.setParam("realname",
                   pf.isNull(String.valueOf(br.getValue("realname"))));
    mytpl.setParam("mobile",
                   pf.isNull(String.valueOf(br.getValue("mobile"))));
    mytpl.setParam("email",
                   pf.isNull(String.valueOf(br.getValue("email"))));
    mytpl.setParam("about", pf.isNull(String.valueOf(br.getValue("about"))));
    mytpl.setParam("branch_name",
                   pf.isNull(String.valueOf(br.getValue("branch_name"))));
    mytpl.setParam("cShortName",
                   pf.isNull(String.valueOf(br.getValue("cShortName"))));
    mytpl.setParam("business_name", String.valueOf(br.getValue("business_name")));
    mytpl.setParam("purview", String.valueOf(br.getValue("purview")));
    mytpl.setParam("ITNO", ITNO);
    // clear comes only after every value has been copied into the template, since the result's
    // contents are no longer read afterwards.
    br.clear();
    br = null;
    // Renders the filled template into out; doGet flushes and closes the writer afterwards.
    pf.endTemplate(mytpl, out);
  }

  /**
   * 写出角色修改页面
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void writeModifyRolePage(HttpServletRequest request,
                                   UserSession info,
                                   PrintWriter out,
                                   String ITNO) {
    Template mytpl = new Template(getServletContext().getRealPath("/"), "{",
                                  "}");
    PubFunction pf = new PubFunction();
    PurviewManager purview = new PurviewManager(request, info);
    // modifyRoleForm takes the role to edit from the request and returns its fields and the option
    // data for the form.
    BaseResult br = purview.modifyRoleForm();
    pf.startTemplate(mytpl,
                     "/htm/admin/sysAdmin_role/sysAdmin_role_edit.html");
    // These three request values are echoed into the form so that, after saving, the user returns
    // to the same generic table list; an absent one becomes the text "null" through
    // String.valueOf.
    String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    // Values that come from the request or from free-text role fields go through escapeHtml before
    // insertion.
    mytpl.setParam("$TABLEKEYWORD", StringEscapeUtils.escapeHtml(String.valueOf($TABLEKEYWORD)));
    mytpl.setParam("CDNO", StringEscapeUtils.escapeHtml(String.valueOf(CDNO)));
    mytpl.setParam("tableName", StringEscapeUtils.escapeHtml(String.valueOf(tableName)));
    mytpl.setParam("role_name", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("role_name"))));
    mytpl.setParam("role_id", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("role_id"))));
    mytpl.setParam("about", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("about"))));
    // These five are set unescaped, so whatever modifyRoleForm puts in them is written to the page
    // verbatim.
    mytpl.setParam("values", String.valueOf(br.getValue("values")));
    mytpl.setParam("values1", String.valueOf(br.getValue("values1")));
    mytpl.setParam("values2", String.valueOf(br.getValue("values2")));
    mytpl.setParam("purview", String.valueOf(br.getValue("purview")));
    mytpl.setParam("community", String.valueOf(br.getValue("community")));
    mytpl.setParam("ITNO", StringEscapeUtils.escapeHtml(ITNO));
    br.clear();
    br = null;
    pf.endTemplate(mytpl, out);
  }

  /**
   * 写出角色修改页面（新增用模板）
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void writeModifyRolePageForInsert(HttpServletRequest request,
                                   UserSession info,
                                   PrintWriter out,
                                   String ITNO) {
    // Matches writeModifyRolePage step for step; only the template file differs, so changes to one
    // usually belong in both.
    Template mytpl = new Template(getServletContext().getRealPath("/"), "{",
                                  "}");
    PubFunction pf = new PubFunction();
    PurviewManager purview = new PurviewManager(request, info);
    BaseResult br = purview.modifyRoleForm();
    pf.startTemplate(mytpl,
                     "/htm/admin/sysAdmin_role/sysAdmin_role_editForInsert.html");
    String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    mytpl.setParam("$TABLEKEYWORD", StringEscapeUtils.escapeHtml(String.valueOf($TABLEKEYWORD)));
    mytpl.setParam("CDNO", StringEscapeUtils.escapeHtml(String.valueOf(CDNO)));
    mytpl.setParam("tableName", StringEscapeUtils.escapeHtml(String.valueOf(tableName)));
    mytpl.setParam("role_name", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("role_name"))));
    mytpl.setParam("role_id", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("role_id"))));
    mytpl.setParam("about", StringEscapeUtils.escapeHtml(String.valueOf(br.getValue("about"))));
    mytpl.setParam("values", String.valueOf(br.getValue("values")));
    mytpl.setParam("values1", String.valueOf(br.getValue("values1")));
    mytpl.setParam("values2", String.valueOf(br.getValue("values2")));
    mytpl.setParam("purview", String.valueOf(br.getValue("purview")));
    mytpl.setParam("community", String.valueOf(br.getValue("community")));
    mytpl.setParam("ITNO", StringEscapeUtils.escapeHtml(ITNO));
    br.clear();
    br = null;
    pf.endTemplate(mytpl, out);
  }

  /**
   * 修改角色
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void doModifyRole(HttpServletRequest request,
                            UserSession info,
                            PrintWriter out,
                            String ITNO) {
    PurviewManager purview = new PurviewManager(request, info);
    // modifyRole applies the submitted changes; only its message is used here, shown in the alert.
    BaseResult br = purview.modifyRole();
    String tableKeyWord = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    out.println(
        "<script language='javascript'>"
        + "alert('" + br.getMessage() + "');"
        + "location.href='/generictableservlet?action=recordList&tableName="
        + escapeJs(tableName) + "&CDNO=" + escapeJs(CDNO) + "&ITNO=" + escapeJs(ITNO)
        + "&$TABLEKEYWORD=" + escapeJs(tableKeyWord) + "';"
        + "</script>");
    br.clear();
    br = null;
  }

  /**
   * 写出角色添加页面
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void writeAddRolePage(HttpServletRequest request,
                                UserSession info,
                                PrintWriter out,
                                String ITNO) {
    Template mytpl = new Template(getServletContext().getRealPath("/"), "{",
                                  "}");
    PubFunction pf = new PubFunction();
    pf.startTemplate(mytpl, "/htm/admin/sysAdmin_role/sysAdmin_role_add.html");
    PurviewManager purview = new PurviewManager(request, info);
    // addRolePage supplies the empty-form option data; note its keys differ from modifyRoleForm's,
    // with "html" feeding purview and "community_id" feeding community.
    BaseResult br = purview.addRolePage();
    mytpl.setParam("purview", String.valueOf(br.getValue("html")));
    mytpl.setParam("values", String.valueOf(br.getValue("values")));
    mytpl.setParam("values1", String.valueOf(br.getValue("values1")));
    mytpl.setParam("values2", String.valueOf(br.getValue("values2")));
    String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    mytpl.setParam("$TABLEKEYWORD", StringEscapeUtils.escapeHtml(String.valueOf($TABLEKEYWORD)));
    mytpl.setParam("CDNO", StringEscapeUtils.escapeHtml(String.valueOf(CDNO)));
    mytpl.setParam("tableName", StringEscapeUtils.escapeHtml(String.valueOf(tableName)));
    mytpl.setParam("community", String.valueOf(br.getValue("community_id")));
    mytpl.setParam("ITNO", StringEscapeUtils.escapeHtml(ITNO));
    br.clear();
    br = null;
    pf.endTemplate(mytpl, out);
  }

  /**
   * 添加角色
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void doAddRole(HttpServletRequest request,
                         UserSession info,
                         PrintWriter out,
                         String ITNO) {
    PurviewManager purview = new PurviewManager(request, info);
    // addRole creates the role from the request; here the message is also passed through escapeJs
    // before entering the alert string.
    BaseResult br = purview.addRole();
    String tableKeyWord = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    out.println(
        "<script language='javascript'>"
        + "alert('" + escapeJs(br.getMessage()) + "');"
        + "location.href='/generictableservlet?action=recordList&tableName="
        + escapeJs(tableName) + "&CDNO=" + escapeJs(CDNO) + "&ITNO=" + escapeJs(ITNO)
        + "&$TABLEKEYWORD=" + escapeJs(tableKeyWord) + "';"
        + "</script>");
    br.clear();
    br = null;
  }

  /**
   * 删除所选角色
   * @param request HttpServletRequest
   * @param info UserSession
   * @param out PrintWriter
   * @param ITNO String
   */
  private void doDelRole(HttpServletRequest request,
                         UserSession info,
                         PrintWriter out,
                         String ITNO) {
    PurviewManager purview = new PurviewManager(request, info);
    // delRole removes the roles selected in the request and reports the outcome in its message.
    BaseResult br = purview.delRole();
    String tableKeyWord = request.getParameter("$TABLEKEYWORD");
    String CDNO = request.getParameter("CDNO");
    String tableName = request.getParameter("tableName");
    // Same redirect as after add and modify, so the user lands back on the list they came from.
    out.println(
        "<script language='javascript'>"
        + "alert('" + br.getMessage() + "');"
        + "location.href='/generictableservlet?action=recordList&tableName="
        + escapeJs(tableName) + "&CDNO=" + escapeJs(CDNO) + "&ITNO=" + escapeJs(ITNO)
        + "&$TABLEKEYWORD=" + escapeJs(tableKeyWord) + "';"
        + "</script>");
    br.clear();
    br = null;
  }

  /**
   * 转义写入JavaScript字符串中的文本
   * @param s String
   * @return String
   */
  private static String escapeJs(String s) {
    // A null argument becomes the text "null" here, so the method never returns null.
    String str = String.valueOf(s);
    // Sized for the unescaped case; each escaped character grows the buffer by five characters.
    StringBuffer sb = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Covers characters that could end the string literal or the script element: backslash, both
      // quotes, angle brackets, ampersand, slash, control characters below 0x20, and U+2028 and
      // U+2029, which JavaScript treats as line breaks.
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
          || c == '&' || c == '/' || c < 0x20 || c == 0x2028 || c == 0x2029) {
        String hex = Integer.toHexString(c);
        sb.append("\\u").append("0000".substring(hex.length())).append(hex);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * POST and GET share the same dispatch, so forms and links both reach the same action handling.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGet(request, response);
  }

  public void destroy() {
  }
}
