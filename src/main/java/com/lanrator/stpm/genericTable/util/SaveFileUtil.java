/*
 * Stores files from a multipart upload in the data directory's upfile/upload/<tableName>/ folder,
 * each named with the caller's randomNum, an underscore and the client's base file name. upLoad
 * parses the request once and writes every file part, returning the last base name written or an
 * error message.
 */
package com.lanrator.stpm.genericTable.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

import com.lanrator.base.share.PubUtil;

public class SaveFileUtil {
  private String tempDir;
  
  private String saveDir;
  
  private int sizeThreshold=4096;
  
  private long maxSize=31457280;
  
  private HttpServletRequest request;
  
  private ServletFileUpload uploader;  
  
  public SaveFileUtil(HttpServletRequest req) {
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
  
  public String upLoad(String tableName, long randomNum){
    Iterator it;
    // The folder is created on demand, so the first upload for a table has somewhere to go.
    saveDir=PubUtil.getDataDir()+"upfile/upload/" + tableName + "/";
    File f = new File(saveDir);
    if (!f.isDirectory()) {
       f.mkdirs();
    }
    try {
      List fileItems=uploader.parseRequest(request);
      it = fileItems.iterator();
    } catch (FileUploadException ex) {
      System.out.println("附件大小超过系统定制的最大值！");
      return "附件大小超过系统定制的最大值！(30M)";
    }
    String rName = "";
    String name = "";
	String[] names = null;
    while(it.hasNext())
    {
      FileItem fileItem=(FileItem)it.next();
      if(!fileItem.isFormField()){
    	
    	// 检查文件大小
    	if(fileItem.getSize() ==0) {
    	  return "附件大小为零，请确认后再上传！";	
    	}
    	// Splitting on both separators keeps only the base name when a client sends a full path,
    	// e.g. "C:\docs\a.txt" gives "a.txt".
    	names = StringUtils.split(fileItem.getName(), "\\/");
    	name = names[names.length-1];
    	rName = randomNum +"_" + name;
        try {
          System.out.println("SaveFileUtil file :"+ saveDir + rName);
          File file = new File(saveDir + rName);
          // A file with the same prefixed name is removed first, so the write replaces it.
          if (file.exists()) {
             file.delete();
             file = null;
          }
          fileItem.write(new File(saveDir + rName));
        } catch (Exception ex) {
          ex.printStackTrace();
          return "附件写入异常，请与管理员联系！";
        }
     }
    }
   
    // Empty when the request held no file part.
    return name;
  }
  
}
