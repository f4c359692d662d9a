/*
 * Serves the Excel master-detail import. doGet checks for the session user and resolves the table
 * name, list URL and cdno for the ITNO from ItnoDataHash. It then loads the import configuration
 * named by excelName and passes everything to handleUpload. handleUpload runs
 * ExcelImportMultiUtil.upLoad and writes a script that alerts the result, then either refreshes
 * the opener window or navigates to the record list or a configured return URL. doPost takes the
 * same path.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportMultiPar;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

//通用excel导入单个记录主、子表
@SuppressWarnings("serial") 
public class ExcelImportMultiDoServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	Logger logger=Logger.getLogger(ExcelImportMultiDoServlet.class);
	
	public void init() throws ServletException {
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		// The GBK request encoding only affects parameter decoding if it is set before the first
		// getParameter call.
		request.setCharacterEncoding("GBK");
		HttpSession session =request.getSession();
		UserSession info = (UserSession)session.getAttribute("userSession");
		PrintWriter out = response.getWriter();
		// Without a session user, the response sends the parent frame's parent back to the login
		// form.
		if(info==null || "".equals(info)){
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
		}else{
			String excelName=request.getParameter("excelName");
			//对于内部list列表，要把CDNO跟tableName区分开，因为在查询时，查出来的tableName一般是内部list格式，而且对应的是主表
			String ITNO    = request.getParameter("ITNO");
			String tableName = "";
			String cdno="";
			String listUrl="";
			if(ITNO==null||ITNO.equals("null")){
				out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
			}
			//多表导入
			String action=request.getParameter("action");
			PubFunction pf=new PubFunction();
			if(action.equals("excelImport")){
				// Permission level 1 for this ITNO is checked before any import; without it, the
				// browser is redirected to the no-purview page.
				if(pf.hasPurview(info, ITNO, 1, request)){
					RoleJurisdictionData rjdd = null;
					String combId="";
					//内部导入页面
					if ((ITNO.indexOf("_"))>0) {
						rjdd = ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.getCommunityType()), ITNO);
						if(rjdd != null) {
							tableName = rjdd.getTableName();
							listUrl = rjdd.getInnerlistUrl();
							cdno = rjdd.getInnerCdno();//取的是内部表提交按钮所在combo的ID
						}
					//普通导入页面
					} else {
						tableName = ItnoDataHash.getTableName(String.valueOf(info.getCommunityType()), ITNO);
						combId = ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()), String.valueOf(info.getRoleId()), ITNO);
						if(combId  != null){
							CombData comb = ItnoDataHash.getCombData(String.valueOf(info.getCommunityType()), combId);
							if(comb != null){
								listUrl = comb.getListUrl();
								cdno = comb.getCdno();
							}
							comb = null;
						}
					}
					System.out.println("MUL excelImport ="+tableName+"|listUrl="+listUrl+"|cdno="+cdno+"|combId="+combId);
					rjdd = null;
					/**根据导入的标识来获取配置文件中定义好的导入所需的字段信息，包括字段类型
					 * */ 
					ExcelImportMultiData tData=XMLExcelImportMultiPar.getXMLExcelDataByExcelName(this.getServletContext().getRealPath("/"),excelName);
					handleUpload(request,info,out,tableName,cdno,ITNO,listUrl,tData);
				}else{
					out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
				}
			}
		}
		// The writer is flushed and closed on every path, including the login and permission
		// redirects.
		out.flush();
		out.close();
		out = null;
	}
	
	
	private void handleUpload(HttpServletRequest request, UserSession info, PrintWriter out,String tableName,String CDNO,String ITNO, String listUrl, ExcelImportMultiData tData) {
		String msg="";
		ExcelImportMultiUtil util=new ExcelImportMultiUtil(request);
		msg=util.upLoad(info, tData);
		String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");	
		// The default destination is the generic record list. ITNO and $TABLEKEYWORD are escaped
		// for a JavaScript string because they sit inside a single-quoted script literal.
		String url="window.location.href='/generictableservlet?action=recordList&tableName="+tableName+"&CDNO="+CDNO+"&ITNO="+StringEscapeUtils.escapeJavaScript(ITNO)+"&listUrl="+listUrl+"&$TABLEKEYWORD="+StringEscapeUtils.escapeJavaScript($TABLEKEYWORD)+"'";
		//配置了返回地址时改用配置的地址
		if(tData.getReturnUrl()!=null&&tData.getReturnUrl().length()>0){
			url="window.location.href='"+tData.getReturnUrl()+"'";
		}
		// A message beginning with #@# is treated as success and replaced by a fixed success text;
		// any other message is shown as returned.
		if(msg.indexOf("#@#")==0){
			msg="excel导入成功！";
			tData = null;		
		}
		//导入页面的标识：2是新建页面的导入，1是查询页面查询出来的详情修改页面，为空是正常的列表导入
		String formFlag=request.getParameter("formFlag");
		String js="";
		if(formFlag!=null){
			if(formFlag.equals("1")){
				js="if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}";
			}else if(formFlag.equals("2")){
				js="if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}window.close();";
			}
		}else{
			js=url;
		}
		// msg is written into a double-quoted alert, which is followed by the chosen navigation
		// script.
		out.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert(\""+msg+"\");"+js+"</script>");
	}
	
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests are handled exactly like GET.
		doGet(request, response);
	}

	public void destroy() {


	}

	
	
	
}
