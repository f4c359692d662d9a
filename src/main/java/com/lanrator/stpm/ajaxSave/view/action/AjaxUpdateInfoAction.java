/*
 * Handles Ajax requests from logged-in users and picks one action by the ajaxAction parameter:
 * publishing a notice row, running a numbered SQL action, clearing the page file cache, reloading
 * XML configuration sets, and adding or removing role-itno and inner-list entries in the shared
 * ItnoDataHash store. Each branch reads its input from request parameters, mostly reloadName, and
 * many take the community type from the UserSession so entries are kept per community. Results go
 * back as short status codes or DAO-built strings in GBK-encoded text/xml. Requests without a
 * session get a script that sends the top frame to the login form.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.amchart.utils.XMLChartPar;
import com.lanrator.stpm.SCListener.dao.RoleJurisdictionDao;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.ajaxSave.Data.UpdateItnoRoleData;
import com.lanrator.stpm.ajaxSave.dao.CheckoutDao;
import com.lanrator.stpm.ajaxSave.dao.UpdateInfoDao;
import com.lanrator.stpm.ajaxSave.util.AutoGetInfoPar;
import com.lanrator.stpm.ajaxSave.util.FileCacheHash;
import com.lanrator.stpm.ajaxSave.util.SerachXMLPar;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportMultiPar;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportSinglePar;
import com.lanrator.stpm.genericTable.util.XMLMulTablePar;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.genericTable.util.XMLTablePar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.workflow.util.WFTablePar;
import com.lanrator.stpm.workflow.util.WfXMLPar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AjaxUpdateInfoAction
    extends HttpServlet {
  /**
   * Content type with a GBK charset; doPost sets it before calling getWriter, which is what makes
   * the writer encode in GBK.
   */
  private static final String CONTENT_TYPE = "text/xml; charset=GBK";
     Logger logger=Logger.getLogger(AjaxUpdateInfoAction.class);
  public void init() throws ServletException {
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // GET is routed to doPost, so both methods behave the same.
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType(CONTENT_TYPE);
    HttpSession session = request.getSession();
    // This is the UserSession stored under "userSession" at login; null means not logged in or
    // expired, and the request then goes to the else branch at the end.
    UserSession info = (UserSession) session.getAttribute("userSession");
    // Selects the branch; an unknown or missing value matches none of the tests and the response
    // body stays empty.
    String ajaxAction = request.getParameter("ajaxAction");
    if (info != null && (!"".equals(info))) {
      if (ajaxAction != null && ajaxAction.equals("PUB_INFO")) {
        String id = request.getParameter("key");
        // quotes are doubled so the key stays inside the SQL string literal
        String sql =
            "update DTPronunce set PronunceDate =getdate() where id='"
            + String.valueOf(id).replace("'", "''")
            + "'";
        CheckoutDao dao = new CheckoutDao(request);
        // getdate() makes the database stamp its own current time. The DAO runs the update and
        // records the given description with the user; the client gets "1" when it reports success
        // and "0" otherwise.
        boolean published = dao.getCheckoutInfoAddLog
            (sql, "表DTPronunce记录id为"+id+"发布公告",info);
        if (published) {
          response.getWriter().write("1");
        }
        else {
          response.getWriter().write("0");
        }
      }
      else if (ajaxAction != null && ajaxAction.equals("AjaxDeal")) {

        String sqlNo = request.getParameter("sqlNo");
        CheckoutDao dao = new CheckoutDao(request);
        // The DAO resolves sqlNo to its action, and the string it returns is sent unchanged.
        response.getWriter().write(dao.doDealForAjax(sqlNo, info));
      }//删除单个页面缓存
      else if (ajaxAction != null && ajaxAction.equals("delPageCache")) {
        String PageUrl = request.getParameter("PageUrl");
        System.out.println("AjaxUpdateInfoAction PageUrl="+PageUrl);
          // The cache key is built as the webapp root path plus "/htm/" plus PageUrl, so PageUrl
          // is given relative to the htm folder, e.g. "news/list.htm".
          FileCacheHash.fileCache.remove(getServletContext().getRealPath("/")+"/htm/"+PageUrl);
      }//删除全部页面缓存
      else if (ajaxAction != null && ajaxAction.equals("delAllPageCache")) {
          // Empties the whole shared page cache; neither cache action writes a response body.
          FileCacheHash.fileCache.clear();
          System.out.println("AjaxUpdateInfoAction delAllPageCache");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadCdno")) {
        String name = request.getParameter("reloadName");
        // Each reload branch passes the webapp root and the trimmed reloadName, where a missing or
        // blank name arrives as null through trimOrNull; no status is written back.
        XMLTableConditionPar.reloadTableConditions(getServletContext().
                                           getRealPath("/"),trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadCdno");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadKword")) {
        String name = request.getParameter("reloadName");
        XMLTableKeyWordPar.reloadTableKeyWords(getServletContext().getRealPath(
                                                   "/"),trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadKword");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadTable")) {
        String name = request.getParameter("reloadName");
        XMLTablePar.reloadXMLTables(getServletContext().getRealPath(
                                                   "/"),trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadTable");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadMulTable")) {
        String name = request.getParameter("reloadName");
        XMLMulTablePar.reloadXMLMulTables(getServletContext().getRealPath(
            "/"), trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadMulTable");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadViewDoc")) {
        String name = request.getParameter("reloadName");
        WFTablePar.reloadWfTableTemplates(getServletContext().getRealPath(
            "/"), trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadViewDoc");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadWF")) {
        String name = request.getParameter("reloadName");
        WfXMLPar.reloadWfXMLs(getServletContext().getRealPath(
            "/"), trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadWF");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadAutoGetInfo")) {
        String name = request.getParameter("reloadName");
        AutoGetInfoPar.reloadAutoInfoDatas(getServletContext().getRealPath(
            "/"), trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadAutoGetInfo");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadSearch")) {
        String name = request.getParameter("reloadName");
        SerachXMLPar.reloadXMLSearchDatas(getServletContext().getRealPath(
            "/"), trimOrNull(name));
        System.out.println("AjaxUpdateInfoAction reloadSearch");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadExcelTable")) {
          String name = request.getParameter("reloadName");
          XMLExcelImportSinglePar.reloadXMLExcelDatas(getServletContext().getRealPath(
              "/"), trimOrNull(name));
          System.out.println("AjaxUpdateInfoAction reloadSearch");
      }
      else if (ajaxAction != null && ajaxAction.equals("reloadExcelMulTable")) {
          String name = request.getParameter("reloadName");
          XMLExcelImportMultiPar.reloadXMLMulExcelData(getServletContext().getRealPath("/"), trimOrNull(name));
          System.out.println("AjaxUpdateInfoAction reloadSearch");
      }

      else if (ajaxAction != null && ajaxAction.equals("reloadAmchar")) {
        // Reloads the chart XML and takes no name parameter.
        XMLChartPar.reloadAmcharXml();
        System.out.println("AjaxUpdateInfoAction reloadAmchar");
      }else
          if (ajaxAction != null && ajaxAction.equals("reloadRoleItno")) {
              String name = request.getParameter("reloadName");

              // A dash must appear after the first character; otherwise "2" is returned and
              // nothing is updated.
              if (name.indexOf("-") > 0) {
                  // Input is pipe-separated role-itno pairs: "12-A01|13-B02" builds two rows, role
                  // 12 with itno A01 and role 13 with itno B02, both tagged with the user's
                  // community type.
                  StringTokenizer tokenizer = new StringTokenizer(
                      trimOrNull(name), "|");
                  ArrayList<UpdateItnoRoleData> list = new ArrayList<UpdateItnoRoleData> ();
                  while (tokenizer.hasMoreTokens()) {
                      String tval = tokenizer.nextToken();
                      StringTokenizer tz = new StringTokenizer(tval, "-");
                      if (tz.hasMoreTokens()) {
                          UpdateItnoRoleData ud = new UpdateItnoRoleData();
                          ud.setType(String.valueOf(info.getCommunityType()));
                          ud.setRole_ad_id(tz.nextToken());
                          ud.setItno(tz.nextToken());
                          list.add(ud);
                      }
                  }
                  boolean updated = new UpdateInfoDao(request).updateItnoRoleData(
                      list);
                  if (updated) {
                      // Here "0" means success and "1" failure, the reverse of the PUB_INFO codes.
                      response.getWriter().write("0");
                  }
                  else {
                      response.getWriter().write("1");
                  }
              }
              else {
                  response.getWriter().write("2");
              }
              System.out.println("AjaxUpdateInfoAction reloadRoleItno");
          }
          else if (ajaxAction != null &&
                   ajaxAction.equals("deleteReloadRoleItno")) {
            String name = request.getParameter("reloadName");
            // A blank or missing name returns "2"; otherwise the DAO's own result string is sent.
            if (name!=null&&!"".equals(name)) {
                UpdateInfoDao dao=new UpdateInfoDao(request);
              response.getWriter().write(dao.deleteReloadRoleItno(String.valueOf(info.getCommunityType()),name));
            }
            else{
                response.getWriter().write("2");

            }
            System.out.println("AjaxUpdateInfoAction deleteReloadRoleItno");
          }
          else if (ajaxAction != null &&
                   ajaxAction.equals("deleteReloadRoleItnoByRoleId")) {
            String name = request.getParameter("reloadName");
            // Same pair format as reloadRoleItno, but each pair is only removed from the in-memory
            // ItnoDataHash under a key of community type, role and itno, e.g. type 3 with "12-A01"
            // gives "3-12-A01". It answers "0" whenever the dash check passes.
            if (name.indexOf("-") > 0) {
                StringTokenizer tokenizer = new StringTokenizer(
                    trimOrNull(name), "|");
                while (tokenizer.hasMoreTokens()) {
                    String tval = tokenizer.nextToken();
                    StringTokenizer tz = new StringTokenizer(tval, "-");
                    if (tz.hasMoreTokens()) {
                       ItnoDataHash.deleteRoleItnoData(info.getCommunityType()+"-"+tz.nextToken()+"-"+tz.nextToken());
                    }
                }
                response.getWriter().write("0");
            }
            else{
                response.getWriter().write("1");
            }
            System.out.println("AjaxUpdateInfoAction deleteReloadRoleItnoByRoleId");
          }
          else if (ajaxAction != null &&
                         ajaxAction.equals("deleteCache")) {

                  // The removal result is only printed to the console; the client gets no body.
                  System.out.println("AjaxUpdateInfoAction deleteCache is "+
                    new RoleJurisdictionDao().removeRoleInfoCache());
          }
          else if (ajaxAction != null &&
                   ajaxAction.equals("addCommunityRoleInfo")) {

              // Community type and cId come from request parameters here, not from the session.
              response.getWriter().
                  write(new UpdateInfoDao(request).updateItnoRoleDataByCId(request.getParameter("CommunityType"),request.getParameter("cId")));
          }
          else if (ajaxAction != null &&
                         ajaxAction.equals("deleteCommunityRoleInfo")) {

              response.getWriter().
                  write(new UpdateInfoDao(request).deleteItnoRoleDataByCId(request.getParameter("cId")));
          }
          else if (ajaxAction != null &&
                   ajaxAction.equals("addInnerInfo")) {

              String name=request.getParameter("reloadName");
              System.out.println("reloadName="+name);
              // Expects four pipe-separated fields: table name, inner list URL, inner condition
              // number and key. For "T1|-|C01|R5" with community type 2, the URL becomes "" and
              // the data is stored under "R5-2".
              if(name.indexOf("|")>0){
                  StringTokenizer tokenizer = new StringTokenizer(
                      trimOrNull(name), "|");
                  RoleJurisdictionData rd=new RoleJurisdictionData();
                  rd.setTableName(trimOrBlank(tokenizer.nextToken()));
                  rd.setInnerlistUrl(trimOrBlank(tokenizer.nextToken()));
                  rd.setInnerCdno(trimOrBlank(tokenizer.nextToken()));
                  ItnoDataHash.putInnerRoleItnoData(tokenizer.nextToken()+"-"+info.getCommunityType(),rd);
                  response.getWriter().write("1");
              }
              else{
                  response.getWriter().write("0");
              }
          }else if (ajaxAction != null &&
                     ajaxAction.equals("deleteInnerInfo")) {
              String name=request.getParameter("reloadName");
              // Removes the entry stored by addInnerInfo, using the same name-plus-community-type
              // key, and answers "0" in every case.
              ItnoDataHash.deleteInnerRoleItnoData(name+"-"+info.getCommunityType());
              response.getWriter().write("0");
          }
          else if (ajaxAction != null &&
                   ajaxAction.equals("reloadBtnCombInfo")) {
              UpdateInfoDao dao=new UpdateInfoDao(request);
              // Rebuilds the button combination data for the user's community; "0" on success, "1"
              // on failure.
              if(dao.initBtnCombInfo(String.valueOf(info.getCommunityType()))){
                  System.out.println("reloadBtnCombInfo 成功！");
                  response.getWriter().write("0");
              }
              else{
                  response.getWriter().write("1");
              }
          }
    }
    else {
      // No session: the script asks the user to log in again and moves the outermost frame to the
      // login form.
      PrintWriter out = response.getWriter();
      out.println(
          "<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
      out.flush();
      out.close();
      out = null;
    }
  }

    /**
     * Returns the trimmed text, or null when the input is null or only whitespace; e.g. "  a|b "
     * gives "a|b".
     */
    private String trimOrNull(String rn) {
        if (rn != null && (!"".equals(rn.trim()))) {

            return rn.trim();
        }
        return null;
    }
    // "-" stands for an empty field
    private String trimOrBlank(String rn) {
        // Null also maps to "", and any other value is trimmed.
        if (rn != null && (!"-".equals(rn.trim()))) {

            return rn.trim();
        }
        return "";
    }

  //Clean up resources
  public void destroy() {
  }
}
