/*
 * Reads an uploaded Excel workbook from a multipart request and hands its rows to ExcelImportDao
 * to import into the table named by tableName. For each file part, upLoad takes the first sheet's
 * header row as field names and checks that the columns named in mrFields have no blank cells. It
 * then collects every data row as a String array. Fields, rows, the excluded unFields and firstRow
 * go to the DAO. Error text is returned as is, while success returns "#@#" followed by the oldUrl
 * form field.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.dao.ExcelImportDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ExcelImportUtil {
  private String tempDir;
  
  /**
   * Uploaded parts larger than 4096 bytes are spooled to tempDir rather than held in memory.
   */
  private int sizeThreshold=4096;
  
  /**
   * 30 × 1024 × 1024 bytes; a larger request makes parseRequest throw.
   */
  private long maxSize=31457280;
  
  private HttpServletRequest request;
  
  private ServletFileUpload uploader;  
  
  /**
   * The 1-based sheet row of the first data row, which is passed to the DAO. It becomes 3 when the
   * header sits on the second row.
   */
  int  firstRow = 2;
  
  ArrayList unFields = null;
  
  public ExcelImportUtil(HttpServletRequest req) {
    this.request=req;
    tempDir=PubUtil.getDataDir()+"temp/";
    initUpload();
  }
  
  private void initUpload(){
    new File(tempDir).mkdirs();
    DiskFileItemFactory dfileFac=new DiskFileItemFactory();
    dfileFac.setRepository(new File(tempDir));
    dfileFac.setSizeThreshold(sizeThreshold);
    uploader=new ServletFileUpload(dfileFac);
    uploader.setSizeMax(maxSize);
  }
  
  public String upLoad(){
    ArrayList fields = null;
    ArrayList valuesList = null;
    ArrayList mrColumns = null;
    Iterator it;
    try {
      List fileItems=uploader.parseRequest(request);
      it = fileItems.iterator();
    } catch (FileUploadException ex) {
      ex.printStackTrace();
      System.out.println("附件大小超过系统定制的最大值！");
      return "附件大小超过系统定制的最大值！";
    }
    String tableName =request.getParameter("tableName");
    String unFields_s=request.getParameter("unFields");
    String mrFields = request.getParameter("mrFields");
    String oldUrl="";
    while(it.hasNext())
    {
     FileItem fileItem=(FileItem)it.next();
     if(!fileItem.isFormField()){
        fields = new ArrayList();
        valuesList = new ArrayList();
        unFields = new ArrayList();
        // 获得不导入的字段集
        this.parseUnFields(unFields_s);
        
       try {
          Workbook book= Workbook.getWorkbook(fileItem.getInputStream());
          //获得第一个工作表对象
          Sheet sheet=book.getSheet(0);
          //获取fields
          //读取列名
          int i=0;
          int j=1; 
          String cellV = sheet.getCell(i,j-1).getContents();
          // A blank top-left cell means a title row comes first, so the header is read from the
          // second row and data starts on the third.
          if (cellV !=null && cellV.trim().equals(""))
          {
        	j=2;
        	firstRow = 3;
          }
          
          if (mrFields != null){
        	 mrColumns = new ArrayList();
          }else {
        	 mrFields = "";
        	 mrColumns = new ArrayList();
          }
          // Field names stop at the first blank header cell or after 100 columns, whichever comes
          // first.
          for ( ;i < sheet.getColumns() && i < 100;i++) {  
            Cell cell=sheet.getCell(i,j-1);
            String result=cell.getContents();
            if (result == null || result.trim().equals(""))
              break;
            // mrFields is a pipe-separated list of required names. A list without a pipe must
            // equal the header exactly. Otherwise substring tests on "name|" and "|name" decide,
            // e.g. "A|B" marks the columns headed A and B.
            if ( (mrFields.indexOf("|") < 0 && mrFields.equals(result)) 
               || mrFields.indexOf(result+"|") >= 0 || mrFields.indexOf("|"+result) >= 0 )
            {
              mrColumns.add(String.valueOf(i));
            }
            fields.add(result.trim()); 
          }
          // 导入校验
          int emptyCount = 0;
          String mrMsg = "";
          for (int t = 0; t < mrColumns.size(); t++)
          {
            int m = Integer.parseInt((String)mrColumns.get(t));
            Cell[] c = sheet.getColumn(m);
            // Scans from the first data row (0-based firstRow-1), and the messages report 1-based
            // row and column numbers.
            for (int k=(firstRow-1); k<c.length; k++)
            {
              if (c[k].getContents().trim().equals(""))
              {
                emptyCount++;
                int kk = k+1;
                int mm = m+1;
                mrMsg = mrMsg + "列名【" + c[j-1].getContents() + "】为必填项,第" + kk +"行,第"+ mm + "列没有输入信息，请确认\\n";
              }
            }
            // The count is checked only after a whole column, so the message can hold more than 20
            // entries by the time it returns.
            if (emptyCount >= 20)
              return mrMsg;
          }
          
          if (mrMsg.length() > 0){
            return mrMsg;
          }
          if (fields.size()==0)
            return "该excel文件没有数据或者格式不对，如有疑问请与管理员联系！";
          
          //获取field对应的字段值
          for ( ;j < sheet.getRows(); j++) {
            String[] values = new String[fields.size()];
            for (i = 0; i < fields.size(); i++) {
                Cell cell=sheet.getCell(i,j);
                String result=cell.getContents();
                values[i] = result;
            }
            valuesList.add(values);
          }
          book.close();
       } catch (Exception e) 
       {
          e.printStackTrace();
          return "该excel文件没有数据或者格式不对，如有疑问请与管理员联系！";
       }
     }else{
       if(fileItem.getFieldName().equals("oldUrl"))
        oldUrl=fileItem.getString();
     }
    }
    
    String msg = new ExcelImportDao(request).isImportRecords(tableName,fields,valuesList,unFields,firstRow);
    if (msg.length() == 0)
    {
      // The DAO returns an empty string on success, so the result is just "#@#" plus oldUrl.
      return msg + "#@#" + oldUrl;
    }else
    {
      return msg;
    }     
  }
  
  /**
   * Re-reads a string that was decoded as ISO-8859-1 as GBK bytes. On failure it prints the stack
   * trace and returns the input unchanged.
   */
  public static String ChangeEncoding(String value) {
    try {
      if (value != null) {
        value = new String(value.getBytes("8859_1"), "GBK");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return value;
  }
  
  /**
   * Adds each pipe-separated name to unFields. Null adds nothing, and empty tokens are skipped, so
   * "a||b" yields a and b.
   */
  private void parseUnFields(String uf)
  {
    if (uf == null) uf="";
    StringTokenizer tokenizer = new StringTokenizer(uf, "|");
    while(tokenizer.hasMoreTokens()) {
      unFields.add(tokenizer.nextToken());
    }
  }
}
