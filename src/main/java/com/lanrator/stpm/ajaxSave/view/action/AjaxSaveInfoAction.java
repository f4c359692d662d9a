/*
 * Saves one field of one record from an Ajax edit. It first checks the session and the syntax of
 * the table, field and key names. It also checks that PubFunction.hasPurview grants ITNO and that
 * ItnoDataHash maps ITNO, for the user's community type, to this table, ignoring case. It then
 * runs the update through CheckoutDao with a log entry and writes CheckoutUtil's XML for the
 * result. A failed right check writes that XML with false, and failed name validation writes
 * nothing.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.ajaxSave.dao.CheckoutDao;
import com.lanrator.stpm.ajaxSave.util.CheckoutUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AjaxSaveInfoAction extends HttpServlet {
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";
    Logger logger = Logger.getLogger(AjaxSaveInfoAction.class);
	public void init() throws ServletException {
	}

	// a save changes data, so it is taken by POST only
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		HttpSession session = request.getSession();
		UserSession info = (UserSession)session.getAttribute("userSession");
		if(info != null && !"".equals(info)){
			 
		 
		String tableName = request.getParameter("tableName");
		String recordId = request.getParameter("recordId");
		String fieldName = request.getParameter("fieldName");
		String fieldValue = request.getParameter("fieldValue");
		String key = request.getParameter("tableKey");
		String type = request.getParameter("type");
		String ITNO = request.getParameter("ITNO");
		// These names are inserted into the SQL unquoted, so anything other than letters, digits,
		// _ and . ends the request with an empty response.
		if (!isIdentifier(tableName) || !isIdentifier(fieldName) || !isIdentifier(key)) {
			return;
		}
		// the user must hold the menu right ITNO, and the menu must be the one of this table
		if (ITNO == null || !new PubFunction().hasPurview(info, ITNO, 1, request)
				|| !tableName.equalsIgnoreCase(ItnoDataHash.getTableName(String.valueOf(info.getCommunityType()), ITNO))) {
			response.getWriter().write(new CheckoutUtil().getAjaxSafeInfoXml(false, fieldName));
			return;
		}
		// Example: table plan, field name, value O'Neil, key id and record 7 give update plan set
		// name ='O''Neil' where id='7'.
		String sql="update "+tableName+" set "+fieldName+" ='"+escapeSql(fieldValue)+"' where "+key+"='"+escapeSql(recordId)+"'";
		System.out.println("AjaxSaveInfoAction sql = "+sql);
		CheckoutUtil cutil = new CheckoutUtil();
		
	    // For type sub the record id is appended only after the SQL is built, so the update uses
	    // the plain field while the log text and the XML carry, for field amount and record 7,
	    // amount7.
	    if(type!=null&&type.equals("sub")){
	    	fieldName+=recordId;
	    }
		String value = cutil.getAjaxSafeInfoXml(new CheckoutDao(request).getCheckoutInfoAddLog(sql,"更改表："+tableName+"，记录ID为："+recordId+"，字段名为："+fieldName+"，修改为："+fieldValue,info),fieldName);
		
		System.out.println("AjaxSaveInfoAction value = "+value);
		
			response.getWriter().write(value);
		}else{
		     PrintWriter out = response.getWriter();
	     	
		     out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
		     out.flush();
		     out.close();
		     out = null;
	     }

	}

	// 将单引号转义，防止值截断SQL字符串
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 表名、字段名只能由字母、数字、下划线和点组成
	private static boolean isIdentifier(String name) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		String n = name.trim();
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
				return false;
			}
		}
		return true;
	}

	public void destroy() {
	}
}
