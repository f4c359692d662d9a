/*
 * Handles a single-sheet Excel import request: it checks the session user and their permission on
 * the item, resolves the target table, list URL and cdno from ItnoDataHash, loads the import
 * configuration for the named workbook, and passes the upload to ExcelImportSingleUtil. The result
 * goes back as an inline script. The script alerts the message and then goes to the record list or
 * a configured return URL, or refreshes or closes the opener window, depending on formFlag. POST
 * requests take the same path as GET.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportSinglePar;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ExcelImportSingleDoServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	Logger logger = Logger.getLogger(ExcelImportSingleDoServlet.class);

	public void init() throws ServletException {
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		HttpSession session = request.getSession();
		UserSession info = (UserSession) session.getAttribute("userSession");
		PrintWriter out = response.getWriter();
		if (info != null && !"".equals(info)) {
			String excelName = request.getParameter("excelName");
			String ITNO = request.getParameter("ITNO");
			String tableName="";
			String cdno="";
			String listUrl="";
			if (ITNO == null || ITNO.equals("null"))
				out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
			String action = request.getParameter("action");
			PubFunction pf=new PubFunction();
			// Only the "excelImport" action produces import output; any other action just flushes
			// and closes the empty writer.
			if (action.equals("excelImport")) {
				
				// Without permission the browser is redirected to the no-purview page instead of
				// importing.
				if (pf.hasPurview(info, ITNO, 1, request)) {
					RoleJurisdictionData rjdd =null;
					String combId="";
					// An underscore after the first character marks an inner item, whose table,
					// list URL and cdno all come from inner role data. For example, "A_1" gives
					// indexOf 1 and is inner, while "_A" gives 0 and takes the else branch.
					if(ITNO.indexOf("_")>0){
						rjdd = ItnoDataHash.getInnerItnoRoleData(String
								.valueOf(info.getCommunityType()), ITNO);
						if(rjdd!=null){
							tableName = rjdd.getTableName();
							listUrl = rjdd.getInnerlistUrl();
							cdno = rjdd.getInnerCdno();	
						}
					}else{	
						tableName = ItnoDataHash.getTableName(String.valueOf(info.getCommunityType()), ITNO);
						// The comb id depends on the user's role, so list URL and cdno stay empty
						// when this role has no comb for the item.
						combId = ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()), String.valueOf(info.getRoleId()), ITNO);
						if(combId!=null){
							CombData comb = ItnoDataHash.getCombData(String.valueOf(info.getCommunityType()), combId);
							if (comb != null) {
								listUrl = comb.getListUrl();
								cdno = comb.getCdno();
							}
							comb=null;
						}
					}
					System.out.println(" excelImport ="+ tableName + "|listUrl="	+ listUrl + "|cdno=" + cdno + "|combId=" +combId);
					rjdd=null;
					// The web root path lets the parser find the XML configuration entry for this
					// excelName.
					ExcelImportSingleData tData = XMLExcelImportSinglePar
							.getXMLExcelDataByExcelName(getServletContext().getRealPath("/"), excelName);
					writeImportResult(request, info, out, tableName, cdno, ITNO, listUrl, tData);
				} else
					out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}
		} else
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
		// Flushing and closing run on every branch, including the not-logged-in one.
		out.flush();
		out.close();
		out = null;
	}

	private void writeImportResult(HttpServletRequest request, UserSession info, PrintWriter out, String tableName,
			String CDNO, String ITNO, String listUrl, ExcelImportSingleData tData) {
		// upLoad reads the multipart body, and a result starting with "#@#" signals success.
		String msg = new ExcelImportSingleUtil(request).upLoad(info, tData);
		String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
		System.out.println("$TABLEKEYWORD:" + $TABLEKEYWORD);
		// ITNO and $TABLEKEYWORD are escaped because they sit inside a single-quoted JavaScript
		// string.
		String url="window.location.href='/generictableservlet?action=recordList&tableName="+tableName+"&CDNO="+CDNO+"&ITNO="+escapeJsString(ITNO)+"&listUrl="+listUrl+"&$TABLEKEYWORD="+escapeJsString($TABLEKEYWORD)+"'";
		if (tData.getReturnUrl() != null && tData.getReturnUrl().length() > 0)
			url="window.location.href='"+tData.getReturnUrl()+"'";
		// The prefix must be at index 0; any other message is an error text and is shown
		// unchanged.
		if (msg.indexOf("#@#") == 0) {
			msg ="excel导入成功！";
			tData = null;
		}
		String formFlag= request.getParameter("formFlag");
		String js="";
		// With formFlag "1", the opener's query button handler is re-run if its URL contains
		// searchRecord, and otherwise the opener reloads. "2" does the same and also closes this
		// window. Any other value adds no navigation, and an absent formFlag navigates to url.
		if(formFlag!=null){
			if(formFlag.equals("1"))
				js="if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}";
			else if(formFlag.equals("2"))
				js="if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}window.close();";
		}else{
			js=url;
		}
		// The message is placed in a double-quoted alert on one script line, so raw tabs and line
		// breaks are stripped.
		msg=msg.replaceAll("[\\t\\n\\r]","");
		out.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert(\"" + msg + "\");"+js+"</script>");
	}

	static String escapeJsString(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void destroy() {
	}
}
