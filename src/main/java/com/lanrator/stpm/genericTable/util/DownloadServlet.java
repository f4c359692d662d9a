/*
 * Serves files stored under the data directory's upfile/upload folder to a logged-in user. doGet
 * resolves the filepath parameter either as given relative to that folder or inside the tableName
 * subfolder, and uses isInside to check that the canonical result stays under the folder. It
 * strips the leading number-and-underscore prefix from the name shown to the user, then streams
 * the bytes in 4 KB chunks. A missing session gets a login alert, and a missing file gets an alert
 * naming the requested path.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

public class DownloadServlet extends HttpServlet {

  private String contentType = "application/x-download";

  /**
   * The same folder SaveFileUtil writes into, with one subfolder per table name.
   */
  private String uploadBasePath = PubUtil.getDataDir() + "upfile/upload/"; 
  
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws javax.servlet.ServletException, java.io.IOException {
    // Parameters are decoded as GBK. This call must come before the first getParameter for the
    // encoding to take effect.
    request.setCharacterEncoding("GBK");
    HttpSession session = request.getSession();
    UserSession info = (UserSession) session.getAttribute("userSession");
    if (info == null || "".equals(info)) {
      PrintWriter out = response.getWriter();
      out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
      out.flush();
      out.close();
      out = null;
    } else {
      String filepath = request.getParameter("filepath");
      String tableName = request.getParameter("tableName");
      System.out.println("filepath = "+filepath);
      String fullFilePath ="";
      // A backslash after the first character marks a path that already includes its subfolder,
      // e.g. "t1\5_a.doc". Otherwise "5_a.doc" with tableName t1 becomes upload/t1/5_a.doc.
      if (filepath.indexOf("\\")>0){
      	fullFilePath =uploadBasePath + filepath;	
      }else {
    	fullFilePath =uploadBasePath + tableName + "/" +filepath;  
      }
      System.out.println("fullFilePath = "+fullFilePath);
      File file = new File(fullFilePath);
      String filename = "";

      if (file.exists() && isInside(uploadBasePath, file)) {
        filename = new String(file.getName().getBytes("GBK"), "8859_1");
        // Drops everything through the first underscore, matching the randomNum_ prefix
        // SaveFileUtil adds, so "123_report.doc" is offered as "report.doc". An underscore at
        // index 0 is left in place.
        if (filename != null && filename.indexOf("_") > 0) {
          filename = filename.substring(filename.indexOf("_") + 1);
        }
        response.reset();

        response.setContentType(contentType);
        if (request.getParameter("xiazaiwenjian") == null) {
          // 直接显示在浏览器上
          response.addHeader("Content-Disposition", "inline; filename=\""
              + filename + "\"");
        } else {
          // 直接显示在文件下载框上
          response.addHeader("Content-Disposition", "attachment; filename=\""
              + filename + "\"");
        }

        int fileLength = (int) file.length();
        response.setContentLength(fileLength);

        if (fileLength != 0) {
          InputStream inStream = new FileInputStream(file);
          byte[] buf = new byte[4096];
          ServletOutputStream servletOS = response.getOutputStream();
          int readLength;
          while ((readLength = inStream.read(buf)) != -1) {
            servletOS.write(buf, 0, readLength);
          }
          inStream.close();
          servletOS.flush();
          servletOS.close();
        }
      } else {
        // No file was read, so the alert names the requested parameter, with its prefix stripped
        // the same way.
        filename = filepath;
        if (filename != null && filename.indexOf("_") > 0) {
          filename = filename.substring(filename.indexOf("_") + 1);
        }
        response.setContentType("text/html; charset=GBK");
        PrintWriter out = response.getWriter();
        // Escaping keeps quotes or backslashes in the name from ending the string literal inside
        // the script.
        out.println("<script language='javascript'>alert('文件 ： "
            + StringEscapeUtils.escapeJavaScript(filename) + "不存在！');</script>");
        out.flush();
        out.close();
        out = null;
      }
    }
  }

  /**
   * Same rule as in DownloadAppServlet: true only when the canonical file path starts with the
   * canonical base plus a separator.
   */
  private static boolean isInside(String basePath, File file) throws IOException {
    String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

}
