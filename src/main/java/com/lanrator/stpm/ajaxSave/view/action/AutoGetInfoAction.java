/*
 * Serves Ajax data lookups for logged-in users and picks the source by which parameter is present,
 * checked in the order tableName, sqlNo, jsonId. tableName loads the auto-info XML config for that
 * table, fetches one record by keyWord and renders it as XML of the requested type. sqlNo runs a
 * numbered procedure, with an optional condition looked up by CDNO, and jsonId returns JSON built
 * by the DAO. If none of the three is present, the response stays empty.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.stpm.ajaxSave.Data.AutoInfoData;
import com.lanrator.stpm.ajaxSave.dao.CheckoutDao;
import com.lanrator.stpm.ajaxSave.util.AutoGetInfoPar;
import com.lanrator.stpm.ajaxSave.util.CheckoutUtil;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AutoGetInfoAction
    extends HttpServlet {
  private static final String CONTENT_TYPE = "text/xml; charset=GBK";
  //Initialize global variables
  public void init() throws ServletException {
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType(CONTENT_TYPE);
    HttpSession session = request.getSession();
    UserSession info = (UserSession) session.getAttribute("userSession");
    String tableName = request.getParameter("tableName");
    String sqlNo = request.getParameter("sqlNo");
    String jsonId = request.getParameter("jsonId");
    if (info != null && (!"".equals(info))) {
      if (tableName != null) {
        String keyWord = request.getParameter("keyWord");
        String type = request.getParameter("type");
        AutoInfoData tData = AutoGetInfoPar.getXMLAutoInfoDataByTableName(
            getServletContext().getRealPath("/"),
            tableName);
        CheckoutUtil cutil = new CheckoutUtil();
        String value = cutil.getAjaxautoInfoXml(new CheckoutDao(
            request).getOneRecordInfo(tData, keyWord, info), tData, type);
        try {
          // A write failure is printed and not rethrown, so the request still completes.
          response.getWriter().write(value);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }else if(sqlNo!=null){
        String cdno = request.getParameter("CDNO");
          // When CDNO is given, its condition text is read from the table-condition config and
          // passed along with it; otherwise both arguments are empty strings.
          if(cdno!=null){
              String condition=XMLTableConditionPar.getTableConditions(getServletContext().getRealPath("/"),cdno);
              response.getWriter().
                  write(cleanValue(new CheckoutDao(request).doProcForAjax(sqlNo, info,cdno,condition)));
          }else{
              response.getWriter().write(cleanValue(new CheckoutDao(request).doProcForAjax(sqlNo, info,"","")));

          }

      }else if(jsonId!=null){

          // The JSON is written as returned, without cleanValue.
          response.getWriter().
              write(new CheckoutDao(request).getJsonDataForAjax(jsonId,info));
      }
    }
    else {
      PrintWriter out = response.getWriter();
      out.println(
          "<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
      out.flush();
      out.close();
      out = null;
    }

  }
    /**
     * Maps null and the literal text "null" to "" and otherwise trims, so " <r/> " becomes "<r/>".
     */
    private String cleanValue(String value){
        if(value!=null&&!value.equals("null")){
            return value.trim();
        }
        return "";
    }
  //Clean up resources
  public void destroy() {
  }
}
