/*
 * Accepts a multipart upload of an Excel workbook and validates it against a template. The data
 * rows become six-slot string arrays, which are passed to ExamExcelDoDao.PlanImportRecords. The
 * flow matches the personnel importer: the constructor builds the upload parser, and upLoad checks
 * cell A2, scans required columns B to E for blanks, reads rows from row 3 on, and records the
 * oldUrl form field. The caller gets "#@#" plus oldUrl when the DAO message is empty, and
 * otherwise the message itself.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.login.UserSession;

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

public class PlanExcelImportUtil {
	
	// 指定允许上传的文件所存放的位置
	private String repositoryPath;
	// 最多只能放4K大的内存中，而多余的字节会放在由repositoryPath指向的目录中
	private int sizeThreshold = 4096;
	// 设置上传文件最大为30M，此处的最多是针对总和
	private long sizeMax = 31457280; 
	private HttpServletRequest request;
	private ServletFileUpload fileUpload;
	
	
	   /**
	    * upLoad sets this to 4 before the blank scan, so the scan and the data loop both begin at
	    * zero-based row 3.
	    */
	   int firstRow=2;
	   ArrayList unFields=null;
	   
	/* 带参数构建函数，用于初始化
	 *  @param req
	 */
	public PlanExcelImportUtil(HttpServletRequest req) {
		this.request = req;
		this.repositoryPath = PubUtil.getDataDir() + "temp/";
		// Creating the temp directory first lets the factory store upload parts above the
		// 4096-byte threshold as files.
		new File(this.repositoryPath).mkdirs();
		initUpload();
	}

	/** 初始化 */
	private void initUpload() {
		// 基于磁盘文件项目创建一个文件项目工厂
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		dfileFac.setRepository(new File(repositoryPath));
		dfileFac.setSizeThreshold(sizeThreshold);
		// 用以上工厂实例化上传组件
		fileUpload = new ServletFileUpload(dfileFac);
		fileUpload.setSizeMax(sizeMax);
		
	}

	/** 上传EXCEL并导入记录，成功时返回"#@#"加oldUrl，否则返回提示信息 */
	public String upLoad(UserSession info) {
		String oldUrl="";
		  ArrayList valuesList=null;
		  // Required columns given as zero-based indexes, that is B, C, D and E.
		  String[] mrFields={"1","2","3","4"};//必填字段
		  String[] values=null;
		
		
		try {
			// 解析请求，可以上传多个文件
			List fileItems = fileUpload.parseRequest(request);

			Iterator iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (!item.isFormField()) {
					 // A new list is made for each file part, so only the last file's rows survive
					 // the loop; a request without a file part leaves it null for the DAO call.
					 valuesList=new ArrayList();
				   
						try
						{
							
				         Workbook book=Workbook.getWorkbook(item.getInputStream());
						 Sheet sheet=book.getSheet(0);
						 
						 int j=3;
						 String cellV="";
						 String mr="";
						 // Cell A2 (jxl uses column then row) must read the notice heading, or the
						 // upload is refused with a prompt to use the template.
						 cellV=sheet.getCell(0,1).getContents();
						  
						
						  if((cellV!=null)&&!(cellV.trim().equals("注意事项"))){	            
							   return "请下载EXCEL模版，然后输入要导入的培训计划，再进行上传，谢谢！";
							}
						
							  firstRow=4;
						  int q=0;
						    for(int t= 0 ; t < mrFields.length; t++)
                             { 
                              // Blanks are counted across columns and the limit of 20 is tested
                              // only after each full column. Example: a blank at k=3 in column m=4
                              // is reported as row 4, column 5, with the caption taken from
                              // zero-based row 2.
                              int m=Integer.parseInt(mrFields[t]);
                             Cell[] c =sheet.getColumn(m);        
                             
                              for(int k=(firstRow-1);k< c.length;k++) 
                              {
                            	  String cellText=c[k].getContents().trim();
                                   if (cellText.equals("")) {
                                        q++;//空值个数
                                        int kk=k+1;
                                        int mm=m+1;
                                        mr=mr+"列名【"+c[j-1].getContents()+"】为必填项,第"+kk+"行,第"+mm+"列没有输入信息，请确认\\n";
                                      }
                              }
                             if(q>=20){return mr;}
                             }
                             if(mr.length()>0)
                             {
                            	 return mr;
                             }
						    //下面是读EXCEL文档的信息
						 while (j < sheet.getRows())
					    	{
						    	// Columns B to E fill values[0..3], and the session's branch name
						    	// and user id fill values[4] and values[5].
						    	values = new String[6];

						    	values[0]= sheet.getCell(1,j).getContents();
						    	values[1] = sheet.getCell(2,j).getContents();
						    	
						    	values[2]= sheet.getCell(3,j).getContents();
						    	values[3]= sheet.getCell(4,j).getContents();
						    	
						    	
						    	values[4]=info.getBranchName();
						    	values[5]=String.valueOf(info.getUserId());

					            valuesList.add(values);//存入列表
					        	j++;
					    	}
						 
						 book.close();
					}
						catch (Exception e){
						
							// A read failure stops the upload, so no rows are imported.
							e.printStackTrace();
							return "导入失败，请重新导入！";
						}
				
					
					
				} else {//表单
					// 取出表单中的oldUrl
					if (item.getFieldName().equals("oldUrl")) {
						oldUrl=item.getString();
					}
					
				}
			}
		}
		 catch (FileUploadException ex) {
			// Every FileUploadException, not only one caused by exceeding sizeMax, returns this
			// size-limit text.
			System.out.println("附件大小超过系统定制的最大值！");
		     return "附件大小超过系统定制的最大值！";
		}
		 
		
		
		
		 // 导入记录到数据库
		 String msg= new ExamExcelDoDao(request).PlanImportRecords(valuesList,info);

	     // Because oldUrl is captured during the loop, form-field order does not matter; it is
	     // appended only when the DAO reports nothing.
	     if(msg.length()==0)
	     {msg=msg+"#@#"+oldUrl;}
	     return msg;
	}
	
	/*
	 *  解决中文编码问题
	 */
	public static String ChangeEncoding(String value) {
		// Treats the string as ISO-8859-1 bytes and decodes them as GBK; null passes through, and
		// the original value is kept if decoding throws.
		try {
			if (value != null)
				value = new String(value.getBytes("8859_1"), "GBK");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Adds each '|' separated nonempty token to unFields in order; a null argument adds nothing.
	 */
	private void parseUnFields(String fields){
		if(fields==null){
			fields="";
		}
		StringTokenizer tokenizer=new StringTokenizer(fields, "|");
		while(tokenizer.hasMoreTokens()){
			unFields.add(tokenizer.nextToken());
		}
	}
}
