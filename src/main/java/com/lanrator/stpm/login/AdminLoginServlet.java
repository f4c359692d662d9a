/*
 * Serves the admin login page and its actions, chosen by the action parameter; POST is handled the
 * same as GET. For login, the name and password are checked against sysAdmin through login(); on
 * success a UserSession is stored under userSession, and the page either greets the user or, when
 * recordId is given, redirects by script to the exam paper. examInfo with an existing session goes
 * straight to the paper. Without a session, or for an unknown action, the login template is
 * rendered, and examInfo carries its recordId into the form so the paper opens after login.
 */
package com.lanrator.stpm.login;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubFunction;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import liboys.jsp.Template;

/**
 * 登录：adminlogin.do?action=loginForm 登录页，login 校验帐号并写入 userSession，noPurview 无权限提示，
 * examInfo 打开试卷 recordId（未登录时先登录）
 */
public class AdminLoginServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=GBK";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		// Set before the first getParameter call so that parameters are decoded as GBK.
		request.setCharacterEncoding("GBK");
		PrintWriter out = response.getWriter();
		String action = request.getParameter("action");
		PubFunction pf = new PubFunction();
		String recordId = request.getParameter("recordId");
		// toPaper is true only for a non-empty recordId; the paper script is built in every case
		// but written only when needed.
		boolean toPaper = recordId != null && recordId.length() > 0;
		String paper = "<script language='javascript'>location.href='/examajaxservlet?ajaxAction=getExamPaper&id="
				+ recordId + "';</script>";
		if ("login".equals(action)) {
			UserSession info = login(request, request.getParameter("admin_name"), request.getParameter("admin_pwd"));
			if (info == null) {
				// On failure, sends the user back to examInfo with the same recordId if a paper
				// was requested, otherwise back to the login form.
				out.println("<script language='javascript'>alert('用户名或密码错误！');location.href='adminlogin.do?action="
						+ (toPaper ? "examInfo&recordId=" + recordId : "loginForm") + "';</script>");
			} else {
				request.getSession().setAttribute("userSession", info);
				out.println(toPaper ? paper
						: "<html><body>欢迎您，" + info.getRealName() + "（" + info.getRoleName() + "）</body></html>");
			}
		} else if ("examInfo".equals(action) && request.getSession().getAttribute("userSession") != null) {
			// examInfo without a session falls through to the last branch, which shows the login
			// form.
			out.println(paper);
		} else if ("noPurview".equals(action)) {
			out.println("<html><body>对不起，您没有该操作的权限！</body></html>");
		} else {
			Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
			pf.startTemplate(mytpl, "/htm/login.html");
			// Only examInfo passes recordId into the form; every other action leaves it empty.
			mytpl.setParam("recordId", "examInfo".equals(action) ? recordId : "");
			pf.endTemplate(mytpl, out);
		}
		out.flush();
		out.close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Returns null when no row with del=0 matches the name, when pwd is null or differs, or when
	 * the query throws. Only the first matching row is compared.
	 */
	private UserSession login(HttpServletRequest request, String name, String pwd) {
		DBControl db = new DBControl(request);
		ResultSet rs = null;
		try {
			db.prepareDB("select admin_id,admin_name,admin_pwd,realname,admrole_id,role_name,branch_id,branch_name,"
					+ "commId,cType,community_name,cShortName,business_name from sysAdmin where admin_name=? and del=0");
			db.setString(1, name);
			rs = db.preparedQuery();
			if (rs.next() && pwd != null && pwd.equals(rs.getString("admin_pwd"))) {
				UserSession info = new UserSession();
				info.setUserId(rs.getInt("admin_id"));
				info.setLoginName(rs.getString("admin_name"));
				info.setRealName(rs.getString("realname"));
				info.setRoleId(rs.getInt("admrole_id"));
				info.setRoleName(rs.getString("role_name"));
				info.setBranchId(rs.getInt("branch_id"));
				info.setBranchName(rs.getString("branch_name"));
				info.setCommunityId(rs.getInt("commId"));
				info.setCommunityType(rs.getInt("cType"));
				info.setCommunityName(rs.getString("community_name"));
				info.setCommunityShortName(rs.getString("cShortName"));
				info.setTradeType(rs.getString("business_name"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// These run on every path, including the early return and exceptions.
			db.closeResultSet(rs);
			db.close();
		}
		return null;
	}
}
