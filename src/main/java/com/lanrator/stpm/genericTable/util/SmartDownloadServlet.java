package com.lanrator.stpm.genericTable.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 多附件链接 smartDownloadServlet.do?tableName=&fn= 的下载：参数 fn 作为 filepath 交给 /downloadServlet，
 * 由其发送上传目录中的该文件
 */
public class SmartDownloadServlet extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String query = request.getQueryString();
    request.getRequestDispatcher("/downloadServlet?" + (query == null ? "" : query.replaceAll("(^|&)fn=", "$1filepath="))).forward(request, response);
  }
}
