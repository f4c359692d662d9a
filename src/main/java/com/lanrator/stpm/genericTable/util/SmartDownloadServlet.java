package com.lanrator.stpm.genericTable.util;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 多附件链接 smartDownloadServlet.do?tableName=&fn= 的下载：交给 /downloadServlet 发送上传目录中的该文件
 */
public class SmartDownloadServlet extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String fn = request.getParameter("fn"), tableName = request.getParameter("tableName");
    request.getRequestDispatcher("/downloadServlet?filepath=" + URLEncoder.encode(fn == null ? "" : fn, "UTF-8")
        + "&tableName=" + URLEncoder.encode(tableName == null ? "" : tableName, "UTF-8")).forward(request, response);
  }
}
