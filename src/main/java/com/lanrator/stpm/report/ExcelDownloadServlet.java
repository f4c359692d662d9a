/*
 * Sends a saved report .xls from the upfile/report tree under the data directory, after a session
 * check and a check that the built path stays inside that tree.
 */
package com.lanrator.stpm.report;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.util.ExcelImportUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报告列表中“导出Excel”：以报告标题为文件名发送已保存的报告 .xls。
 * 链接中的标题按页面字符集(GBK)做 URL 编码，故标题按 GBK 转换。
 */
public class ExcelDownloadServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Without a login the reply is a status-200 page whose script alerts and sends the
		// parent's parent frame to the login form, not an HTTP error.
		if (request.getSession().getAttribute("userSession") == null) {
			response.setContentType("text/html; charset=GBK");
			response.getWriter().println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
			return;
		}
		File baseDir = new File(PubUtil.getDataDir() + "upfile/report");
		File file = new File(baseDir, request.getParameter("templateId") + "/" + request.getParameter("fNo") + ".xls");
		// Canonical paths resolve any .. in templateId or fNo, so a result outside baseDir, or one
		// that is not a regular file, gets 404.
		if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator) || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// GBK bytes are reread as ISO-8859-1, one char per byte, so the header carries the GBK
		// bytes of the title unchanged.
		String fileName = new String((ExcelImportUtil.ChangeEncoding(request.getParameter("reportTitle")) + ".xls").getBytes("GBK"), "8859_1");
		response.setContentType("application/x-msdownload");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		response.setContentLength((int) file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
