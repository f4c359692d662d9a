/*
 * Receives a multipart Excel upload, checks the first sheet of each uploaded file, and passes the
 * parsed rows to a DAO for import. The constructor sets up a disk-backed upload parser in a temp
 * folder under the data directory. upLoad reads each file with jxl and runs the title and
 * data-type checks, then runs cell checks on the fixed main fields. Row values collect in
 * valuesList and main-field values in excelFieldsMap. A form field named oldUrl is kept, and
 * insertOldData calls the DAO and adds "#@#" plus that URL when the import succeeds.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ExcelImportMultiUtil {
	private String repositoryPath;
	/**
	 * Uploads up to 4096 bytes stay in memory, and larger ones are written to repositoryPath.
	 */
	private int sizeThreshold = 4096;
	/**
	 * 31457280 is 30 × 1024 × 1024, so the whole request is capped at 30 MB.
	 */
	private long sizeMax = 31457280;
	private HttpServletRequest request;
	private ServletFileUpload fileUpload;
	int firstRow = 0;
	ArrayList unFields = null;
	Iterator it;
	ArrayList valuesList = null;
	HashMap<String,String>excelFieldsMap=new HashMap<String,String>();
	
	
	public ExcelImportMultiUtil(HttpServletRequest req) {
		this.request = req;
		repositoryPath = PubUtil.getDataDir() + "temp/";
		initUpload();
	}

	private void initUpload() {
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		// The temp folder must exist before the factory uses it as its repository.
		new File(repositoryPath).mkdirs();
		dfileFac.setRepository(new File(repositoryPath));
		dfileFac.setSizeThreshold(sizeThreshold);
		fileUpload = new ServletFileUpload(dfileFac);
		fileUpload.setSizeMax(sizeMax);
	}
	/**
	 * 上传并解析Excel文件
	 * 
	 * @param info
	 * @param tData
	 * @return resultMsg:返回的字符串如果中间出现了 #@#则表示有新录入数据
	 */
	public String upLoad(UserSession info, ExcelImportMultiData tData) {
		String resultMsg = "";
		ExcelImportMultiDoDao excelImportMultiDoDao=new ExcelImportMultiDoDao(this.request);
		// 通过文件上传组件得到一个迭代器
		it =ExcelImportPublicUnit.getIterator(request, fileUpload);
		// A null iterator is taken to mean the request went over sizeMax.
		if (it == null) {
			resultMsg = "附件大小超过系统定制的最大值！";
			return resultMsg;
		}
		// 如果上传文件符合大小则开始遍历所有表单域
		String oldUrl = "";
		while (it.hasNext()) {
			// 取得上传文件   
			FileItem fileItem = (FileItem) it.next();
			if (!fileItem.isFormField()) {
				// 读取Excel文件
				Workbook book = null;
				try {
					WorkbookSettings workbookSettings = new WorkbookSettings();
					workbookSettings.setEncoding("ISO-8859-1");
					book = Workbook.getWorkbook(fileItem
							.getInputStream(), workbookSettings);
					Sheet sheet = book.getSheet(0);	
					// 校验标题
					String[] titleCoordinateStr = tData.getTitleCoordinate().split(",");
					String[] beginCoordinateStr = tData.getBeginCoordinate().split(",");	
					//正向校验:标题、数据类型、下拉框值
					String msg = ExcelImportPublicUnit.returnValidateMsg(sheet,
							Integer.parseInt(titleCoordinateStr[0]),
							Integer.parseInt(titleCoordinateStr[1]),
							tData.getExcelTitle(),
							Integer.parseInt(beginCoordinateStr[1]),
							tData, info, request);
					//校验主表字段-----含格式以固定单元格录入的字段
					if(tData.getExcelMainfields()!=null&&tData.getExcelMainfields().length()!=0){
						// Each main-field spec is "key|column|row|rule". For example,
						// "dept|1|3|yn" reads column 1, row 3 and reports "row 4, column 2",
						// because messages count from 1.
						StringTokenizer stringTokenizer = new StringTokenizer(tData.getExcelMainfields(),",");
						while (stringTokenizer.hasMoreElements()) {
							String nextStr=stringTokenizer.nextElement().toString();
							String nextStrValue=sheet.getCell(Integer.parseInt(nextStr.split("\\|")[1]),Integer.parseInt(nextStr.split("\\|")[2])).getContents();
							//非空
							if(nextStr.split("\\|")[3].equals("yn"))
							{
								if(nextStrValue.equals(""))
									msg="第"+(Integer.parseInt(nextStr.split("\\|")[2])+1)+"行,第"+(Integer.parseInt(nextStr.split("\\|")[1])+1)+"列没有输入信息，请确认\\n";
							}
							//判断下拉框选值
							if(nextStr.split("\\|")[3].equals("sql"))
							{
								// The "sql" rule checks the cell value against the options
								// returned by the SQL registered for that key.
								if(!ExcelImportPublicDao.validateOptValue(nextStrValue,tData.getMultiFilterValueListBykey(nextStr.split("\\|")[0]).getSql(), info, request)){
									msg="第"+(Integer.parseInt(nextStr.split("\\|")[2])+1)+"行,第"+(Integer.parseInt(nextStr.split("\\|")[1])+1)+"列  "+
										"的数据【"+ExcelImportSingleDoServlet.escapeJsString(nextStrValue)+"】不在\\n"+ExcelImportPublicDao.getOptValue(tData.getMultiFilterValueListBykey(nextStr.split("\\|")[0]).getSql(), info, request, tData)+"中，请确认";										
								}
							}	
							//把所有的主表字段放入MAP
							excelFieldsMap.put(nextStr.split("\\|")[0], nextStrValue);						
						}
					}
					// A non-empty message stops the import before any rows are parsed, and the
					// workbook is closed first.
					if (msg.length() > 0) {
						// 显示非法消息内容
						resultMsg = msg;
						book.close();
						return resultMsg;
					} else {
						// 解析EXCEL文件形成EXCELList
						// FieldsList字段数组
						valuesList = ExcelImportPublicUnit.setExcelArrayList(sheet, tData.getSubFieldsList().size(), Integer
												.parseInt(beginCoordinateStr[1]), Integer
												.parseInt(beginCoordinateStr[0]), tData.getIntFieldsList(),
												tData.getDateFieldsList());
						System.out.println("valueList:"+valuesList);
						System.out.println("valueList:"+valuesList.size());
					}
					book.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (book != null)
						book.close();
					// Any exception, such as a bad coordinate string, an unreadable workbook or an
					// out-of-range cell, gives this generic failure.
					return "导入失败，请重新导入！";
				}
			} else if (fileItem.getFieldName().equals("oldUrl")) {
				// oldUrl is only used after the loop, so this field can come before or after the
				// file.
				oldUrl = fileItem.getString();
			}
		}
		// If the request held no file item, valuesList is still null when it is passed on.
		return insertOldData(info, oldUrl,valuesList,excelFieldsMap,tData,excelImportMultiDoDao);
	}
	/**
	 * 插入以前的数据
	 * 
	 * @param info
	 * @param nOldUrl
	 * @return 导入成功时返回 "#@#" 加 nOldUrl，否则返回错误信息
	 */
	public String insertOldData(UserSession info, String nOldUrl,ArrayList valuesList,HashMap<String,String>excelFieldsMap,ExcelImportMultiData tData,ExcelImportMultiDoDao excelImportMultiDoDao) {
		String resultMsg = "";		
		resultMsg = excelImportMultiDoDao.importRecords(valuesList,excelFieldsMap, info, tData);
		excelImportMultiDoDao = null;
		// The DAO returns an empty string on success, so an empty result becomes "#@#" plus the
		// URL, or just "#@#" when no oldUrl field was sent.
		if (resultMsg.length() == 0) {
			resultMsg += "#@#" + nOldUrl;
		}		
		return resultMsg;
	}

}
