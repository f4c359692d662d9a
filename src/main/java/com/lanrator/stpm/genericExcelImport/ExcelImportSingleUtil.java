/*
 * Reads a multipart upload, opens the first sheet of each uploaded workbook with JXL, and checks
 * it against an ExcelImportSingleData config: title cells, then individual cells listed in
 * excelFields. It collects the data rows and hands them, with the single-cell values, to
 * ExcelImportSingleDoDao. The iterator, valuesList and excelFieldsMap are instance state filled
 * during upLoad, so each instance is built per request. The constructor prepares the upload
 * handler that upLoad needs.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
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

public class ExcelImportSingleUtil {
	private String repositoryPath;
	/**
	 * Uploaded parts up to 4 KB stay in memory and larger ones are written to repositoryPath;
	 * sizeMax caps the whole request at 30 MB.
	 */
	private int sizeThreshold = 1024 * 4;
	private long sizeMax = 1024 * 1024 * 30;
	private HttpServletRequest request;
	private ServletFileUpload upload;
	int firstRow = 0;
	ArrayList unFields = null;
	Iterator it;
	ArrayList valuesList = null;
	HashMap<String, String> excelFieldsMap=new HashMap<String, String>();

	public ExcelImportSingleUtil(HttpServletRequest req) {
		request = req;
		this.repositoryPath = PubUtil.getDataDir() + "temp/";
		initUpload();
	}

	private void initUpload() {
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		// mkdirs creates the temp directory under the data dir if absent, so the factory has
		// somewhere to spill files.
		new File(this.repositoryPath).mkdirs();
		dfileFac.setRepository(new File(this.repositoryPath));
		dfileFac.setSizeThreshold(this.sizeThreshold);
		upload = new ServletFileUpload(dfileFac);
		upload.setSizeMax(this.sizeMax);
	}
	
	/**
	 * <p>方法描述：获取页面数据，调用导入程序</p>
	 * @param info
	 * @param tData
	 */
	public String upLoad(UserSession info, ExcelImportSingleData tData) {
		ExcelImportSingleDoDao excelImportSingleDoDao=new ExcelImportSingleDoDao(request);
		it = ExcelImportPublicUnit.getIterator(request, upload);
		// A null iterator is reported with the size-limit message.
		if (it == null)
			return "附件大小超过系统定制的最大值！";
		String oldUrl = "";
		while (it.hasNext()) {
			FileItem fileItem = (FileItem) it.next();
			if (!fileItem.isFormField()) {
				Workbook book = null;
				try {
					WorkbookSettings workbookSettings = new WorkbookSettings();
					// JXL reads the workbook with ISO-8859-1 as its encoding setting.
					workbookSettings.setEncoding("ISO-8859-1");					
					book = Workbook.getWorkbook(fileItem.getInputStream(),workbookSettings);
					Sheet sheet = book.getSheet(0);
					String msg=""; 
					//获取Excel表头的坐标信息
					String [] titleCoordinateStr = tData.getTitleCoordinate().split(",");
					//获取开始读取数据的行标
					String [] beginCoordinateStr = tData.getBeginCoordinate().split(",");
					//进行Excel的标题验证
					msg=ExcelImportPublicUnit.returnValidateMsg(
										sheet, 
										Integer.parseInt(titleCoordinateStr[0]), 
										Integer.parseInt(titleCoordinateStr[1]), 
										tData.getExcelTitle(), 
										Integer.parseInt(beginCoordinateStr[1]),
										tData,
										info,
										request
								);
					// Each excelFields entry is "key|col|row|rule" with 0-based coordinates. Rule
					// "yn" means the cell is required, and "sql" means its value must be among the
					// options the config's SQL returns. Each failure overwrites msg, so only the
					// last one is reported, 1-based: an empty "k|2|5|yn" reports row 6, column 3.
					if(tData.getExcelFields()!=null && tData.getExcelFields().length()!=0){
						StringTokenizer stringTokenizer = new StringTokenizer(tData.getExcelFields(),",");
						while(stringTokenizer.hasMoreElements()){
							String nextStr = stringTokenizer.nextElement().toString();
							String nextStrValue = sheet.getCell(Integer.parseInt(nextStr.split("\\|")[1]), Integer.parseInt(nextStr.split("\\|")[2])).getContents();
							
							//为空时判断是否必选
							if(nextStr.split("\\|")[3].equals("yn")){
								if(nextStrValue.equals("")){
									msg="第"+(Integer.parseInt(nextStr.split("\\|")[2])+1)+"行,第"+(Integer.parseInt(nextStr.split("\\|")[1])+1)+"列没有输入信息，请确认\\n";
								}
							}
							//判断数据是否在可选值中
							if(nextStr.split("\\|")[3].equals("sql")){
								if(!ExcelImportPublicDao.validateOptValue(nextStrValue,tData.getFilterValueListBykey(nextStr.split("\\|")[0]).getSql(),info,request)){
									msg="第"+(Integer.parseInt(nextStr.split("\\|")[2])+1)+"行,第"+(Integer.parseInt(nextStr.split("\\|")[1])+1)+"列  的数据不在\\n";
									msg+=ExcelImportPublicDao.getOptValue(tData.getFilterValueListBykey(nextStr.split("\\|")[0]).getSql(),info,request,tData)+"中，请确认";
								}
							}
							// Every listed cell value is stored by key, even when validation
							// failed.
							excelFieldsMap.put(nextStr.split("\\|")[0], sheet.getCell(Integer.parseInt(nextStr.split("\\|")[1]), Integer.parseInt(nextStr.split("\\|")[2])).getContents());
						}
					}
					// Rows are read only when no validation message exists. The begin coordinate
					// is read as "col,row", so index 1 is the start row and index 0 the start
					// column.
					if(msg.length()<=0){
						//读取Excel中的数据，放入ArrayList中，并返回
						System.out.println("tData.getFieldsList().size():"+tData.getFieldsList().size());
						valuesList=	ExcelImportPublicUnit.setExcelArrayList(
								sheet, 
								tData.getFieldsList().size(), 
								Integer.parseInt(beginCoordinateStr[1]),
								Integer.parseInt(beginCoordinateStr[0]),
								tData.getIntFieldsList(),
								tData.getDateFieldsList());
						book.close();
					}else{
						book.close();
						return msg;
					}	
				} catch (Exception e) {
					e.printStackTrace();
					if (book != null)
						book.close();
					return "导入失败，请重新导入！";
				}
			} else if (fileItem.getFieldName().equals("oldUrl"))
				oldUrl = fileItem.getString();
		}
		// oldUrl may appear before or after the file part, since insertion happens only after all
		// parts are read. With no file part, valuesList is still passed as null.
		return insertOldData(info, oldUrl, valuesList, excelFieldsMap, tData, excelImportSingleDoDao);
	}
	
	/**
	 * <p>方法描述：导入Excel数据</p>
	 * @param info
	 * @param nOldUrl
	 * @param valuesList
	 * @param excelFieldsMap
	 * @param tData
	 * @param excelImportSingleDoDao
	 * @return 导入失败时的提示信息，成功时为"#@#"加原地址
	 */
	public String insertOldData(UserSession info, String nOldUrl, ArrayList valuesList,HashMap<String, String> excelFieldsMap,ExcelImportSingleData tData,ExcelImportSingleDoDao excelImportSingleDoDao) {
		// An empty DAO message means success, which is returned as "#@#" plus the old URL so the
		// servlet can detect it by prefix.
		String msg = excelImportSingleDoDao.importRecords(valuesList, excelFieldsMap,info, tData);
		excelImportSingleDoDao=null;
		if (msg.length() == 0)
			return msg + "#@#" + nOldUrl;
		else
			return msg;
	}
}
