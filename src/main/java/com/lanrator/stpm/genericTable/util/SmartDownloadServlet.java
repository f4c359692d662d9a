/*
 * Reads the fn request parameter, turns it into a filepath query parameter, and forwards the
 * request to /downloadServlet, which sends the file.
 */
package com.lanrator.stpm.genericTable.util;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 多附件链接 smartDownloadServlet.do?tableName=&fn= 的下载：参数 fn（页面以 GBK 发送）作为 filepath 交给
 * /downloadServlet（转发的查询串按 UTF-8 解码），由其发送上传目录中的该文件；其余参数照旧
 */
public class SmartDownloadServlet extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Must come before the first getParameter call, otherwise fn is already decoded with the
    // container default.
    request.setCharacterEncoding("GBK");
    String fn = request.getParameter("fn");
    // Without fn the forward carries no filepath; the other request parameters stay visible to the
    // target after the forward.
    request.getRequestDispatcher("/downloadServlet" + (fn == null ? "" : "?filepath=" + URLEncoder.encode(fn, "UTF-8"))).forward(request, response);
  }
}
