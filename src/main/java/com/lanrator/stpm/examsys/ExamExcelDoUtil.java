/*
 * Imports exam questions from an Excel workbook sent as a multipart upload. The constructor
 * prepares the temp directory and the upload parser, and upLoad then reads each uploaded file with
 * jxl. Only sheets whose names contain 判断, 单选 or 多选 are scanned. Each question row becomes an
 * 8-element string array, and the list of arrays goes to ExamExcelDoDao.isImportRecords. The
 * returned string is either an error message or "#@#" followed by the posted oldUrl field.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ExamExcelDoUtil {

	// 缺省临时目录和最大值
	private String tempPath;
	/**
	 * Uploaded items smaller than 4096 bytes stay in memory; larger ones are spooled to tempPath.
	 */
	private int sizeThreshold = 1024 * 4;
	// 上传大小限制30M
	private long sizeMax = 30 * 1024 * 1024;
	private HttpServletRequest request;
	private ServletFileUpload fileUpload;
	int firstRow = 2;

	ArrayList unFields = null;

	public ExamExcelDoUtil(HttpServletRequest req) {
		this.request = req;
		// The temp directory must exist before the factory in initUpload uses it as its
		// repository, so it is created here first.
		this.tempPath = PubUtil.getDataDir() + "temp/";
		new File(this.tempPath).mkdirs();
		this.initUpload();
	}

	// 初始化上传
	private void initUpload() {
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		dfileFac.setRepository(new File(tempPath));
		// 设置文件小于此门坎临时文件存放于内存
		dfileFac.setSizeThreshold(this.sizeThreshold);
		// 实例化上传组件
		this.fileUpload = new ServletFileUpload(dfileFac);
		// 设置文件大小不超过限制
		this.fileUpload.setSizeMax(this.sizeMax);
	}

	// 上传操作
	public String upLoad(UserSession info) {
		ArrayList valuesList = null;
		Iterator it;
		try {
			// Parsing consumes the request body, so it can run only once per request. Any
			// FileUploadException is reported with the size-limit message, whatever the actual
			// cause.
			List fileItems = this.fileUpload.parseRequest(request);
			it = fileItems.iterator();
		} catch (FileUploadException ex) {
			System.out.println("附件大小超过系统定制的最大值！");
			return "附件大小超过系统定制的最大值！";
		}

		ExamExcelDoDao edao = new ExamExcelDoDao(request);
		String oldUrl = "";
		String msg = "";
		// Default scores by index: 0 for single choice, 1 for multiple choice, 2 for true/false.
		String[] sco = edao.getItemDeScore();
		String sName = "";
		int currentRow = 0;
		while (it.hasNext()) {
			FileItem fileItem = (FileItem) it.next();
			if (!fileItem.isFormField()) { // 非普通的表单数据，说明是附件数据
				// 读取Excel中判断、单选、多选题型的sheet并导入
				valuesList = new ArrayList();
				String eName = request.getParameter("ExamTypeName");
				String id = request.getParameter("isFirstExamType");
				try {
					WorkbookSettings workbookSettings = new WorkbookSettings();
					// jxl decodes the workbook with ISO-8859-1 as its fallback encoding.
					workbookSettings.setEncoding("ISO-8859-1");
					Workbook book = Workbook.getWorkbook(fileItem
							.getInputStream(), workbookSettings);
					// 逐个读取每个sheet
					System.out.println("eName=" + eName + "|id=" + id
							+ "|book.getNumberOfSheets()="
							+ book.getNumberOfSheets());
					for (int i = 0; i < book.getNumberOfSheets(); i++) {
						Sheet sheet = book.getSheet(i);
						String sheetName = sheet.getName();
						// Row 0 is taken as the header row. currentRow and sName record the
						// position used in the error message if parsing fails.
						int j = 1; // 默认第一行为表头
						currentRow = 1;
						sName = sheetName;
						int titleRownNum = 0;
						if (sheetName.indexOf("判断") >= 0
								|| sheetName.indexOf("单选") >= 0
								|| sheetName.indexOf("多选") >= 0) {
							 // Any merged cell is taken to mean a merged title row sits above the
							 // headers. In that case headers are on row 1 and data starts on row
							 // 2.
							 Range[] range= sheet.getMergedCells();
                            if (range.length>=1) {
                                j = 2; //如果有合并单元格，行数标识自动从第2行开始；
                                titleRownNum = 1;
                            }
							// q counts skipped rows across the whole sheet and is never reset. Six
							// blank or 示例 rows are skipped, and the seventh ends the sheet.
							int q = 0;
							while (j < sheet.getRows()) {
								// Layout of values: 0 question text, 1 options joined by ';', 2
								// answer code, 3 type code, 4 type pair, 5 type name, 6 default
								// score, 7 readable answer.
								String[] values = new String[8];
								values[0] = sheet.getCell(1, j).getContents();
								values[0] = values[0].replace("\u00a0", "");
								// Column 1 holds the question text. A row whose column 0 reads 示例
								// is an example row and is skipped like a blank one.
								if (values[0].trim().length() == 0 || "示例".equals(sheet.getCell(0, j).getContents().trim())) {
									if (q > 5) {
										break;
									} else {
										q++;
										j++;
										continue;
									}
								}
								if (sheetName.indexOf("判断") >= 0) {
									values[1] = ""; // 选项
									values[2] = sheet.getCell(2, j)
											.getContents().trim();
									// Any cell containing 对 or √ counts as true ("1"). Everything
									// else, including a blank cell, counts as false ("0").
									if (values[2].indexOf("对") >= 0
											|| values[2].indexOf("√") >= 0) {
										values[2] = "1";
										values[7] = "对";
									} else {
										values[2] = "0";
										values[7] = "错";
									}
									values[3] = "3";
									values[4] = "3-3";
									values[5] = "判断题";
									values[6] = sco[2];
								} else {  
									if (sheetName.indexOf("单选") >= 0
											|| sheetName.indexOf("多选") >= 0) {
                                                // c ends as the last header column labelled 正确答案 or
                                                // 标准答案. If no column has that label, c stays 0 and
                                                // no options are read.
                                                int c=0;
                                            // 循环读取正确答案所在的列
                                            for (int m = 0; m < sheet.getColumns(); m++) {

                                                if ("正确答案".equals(sheet.getCell(m, titleRownNum).getContents().trim())||"标准答案".equals(sheet.getCell(m, titleRownNum).getContents().trim())) {
                                                    c = m;
                                                }
                                            }

										values[1] = ""; // 选项
										// Options run from column 2 up to the column before the
										// answer. Blank cells are dropped, and a ';' inside an
										// option becomes a full-width '；' so it cannot split the
										// list.
										for (int cr = 2; cr < c; cr++) { // 从第3列开始，到正确答案前的一列为选项
                                            String oValue=sheet.getCell(cr, j).getContents().trim();

                                            if(!"".equals(oValue)){  //去掉空白的扩展选项
                                                values[1] += sheet.getCell(
                                                        cr, j)
                                                        .getContents().trim().replace(";","；")
                                                        + ";";

                                            }

										}
                                        // Removes the separator left after the last option.
                                        if(values[1].indexOf(";")>0){
                                            values[1]=values[1].substring(0,values[1].length()-1);
                                        }
                                         values[1]=values[1].replace("\u00a0","");
                                            // The answer is normalised: non-breaking spaces and
                                            // whitespace removed, lowercased, full-width letters
                                            // made half-width, then sorted. For example "Ｃ a"
                                            // becomes "ｃ a", then "ca", then "ac".
                                            values[2] = sort(replaceBlank(sheet.getCell(
                                                    c, j).getContents().replace("\u00a0","").trim().toLowerCase())); // 单或多选答案后面的正确答案
										if (sheetName.indexOf("单选") >= 0) {
											values[3] = "1";
											values[4] = "1-1";
											values[5] = "单选题";
											values[6] = sco[0];
                                            if(values[2].length()>0){ //保证有添加到正确答案
                                                char da = values[2].charAt(0);
                                                // The answer letter is turned into an option index:
                                                // 'a' is 0 and 'c' is 2. With options "x;y;z" and
                                                // answer "b", values[7] becomes "1、y".
                                                int t = da - 97;
                                                values[7] = "1、"
                                                        + values[1].split(";")[t];
                                            }
										} else {
											values[3] = "2";
											values[4] = "2-2";
											values[5] = "多选题";
											values[6] = sco[1];
                                            if(values[2].length()>0){ //保证有添加到正确答案

                                                int l = values[2].length();
                                                String temp = "";
                                                // Each letter is numbered in order. Answer "ac" with
                                                // options "A1;B1;C1" gives "1、A1;2、C1" once the
                                                // trailing ';' is removed.
                                                for (int m = 0; m < l; m++) {
                                                    char da = values[2].charAt(m);
                                                    int t = da - 97;
                                                    temp += (m + 1) + "、"
                                                            + values[1].split(";")[t] + ";";
                                                }
                                                if(temp.indexOf(";")>0){
                                                    temp=temp.substring(0,temp.length()-1);
                                                }
                                                values[7] = temp;

                                            }

										}

									}
								}
                                // A row with an empty answer is dropped, but j still advances past
                                // it.
                                if(values[2].length()>0){ //保证有添加到正确答案
								    valuesList.add(values);

                                }
								j++;
								currentRow = j;

							}
						}
					}
					book.close();
					// Called once per uploaded file. msg keeps only the result from the last file.
					msg = edao.isImportRecords(id, eName, valuesList, info);
				} catch (Exception e) {
					e.printStackTrace();
					return "导入失败！（题型[ " + sName + " ]，第[ " + (currentRow + 1)
							+ " ]题格式不符合要求，请确认。）";
				}

			} else {

			    // 其它form字段的话，就当文本字段来处理  
                if (fileItem.getFieldName().equals("oldUrl")) {  

                    // The whole item list is read before returning, so oldUrl is picked up whether
                    // it comes before or after the file.
                    oldUrl = fileItem.getString();  

                }  
			}
		}
		if (msg.length() == 0) {
			// An empty msg means success. The caller then receives "#@#" followed by oldUrl.
			return msg+"#@#"+oldUrl;
		} else {
			return msg;
		}
	}

	/**
	 * Takes the string's ISO-8859-1 bytes and decodes them again as GBK. A null value is returned
	 * as is, and so is the input when decoding fails.
	 */
	public static String ChangeEncoding(String value) {
		try {
			if ((value != null))
				// 从请求中接受的参数，自动按照8859_1 编码方式去取。需要转换成GBK。
				value = new String(value.getBytes("8859_1"), "GBK");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
	
	 /**
	  * Removes all whitespace, including the ideographic space U+3000 (turned into an ordinary
	  * space first), then converts full-width characters to half-width.
	  */
	 public static String replaceBlank(String str) {
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        str= str.replace('\u3000',' ');
        Matcher m = p.matcher(str);
        String after = m.replaceAll("");
        after=QJToBJChange(after);
        return after;
    }

    /**
     * Sorts the characters in ascending order, so answers typed in any order compare equal, for
     * example "ca" becomes "ac". Strings of length 0 or 1 are returned unchanged.
     */
    public static String sort(String inString) {  
      if (inString.length() <= 1) {  
        return inString;  
      }  
      char[] chars = inString.toCharArray();  
      Arrays.sort(chars);  
      return new String(chars);  
    }  
    
 // 全角转半角的方法
    public static String QJToBJChange(String QJStr) {
		// Any character with code above 10000 is shifted down by 65248. For example full-width 'Ａ'
		// (65313) becomes 'A' (65).
		char[] chr = QJStr.toCharArray();
		String str = "";
		for (int i = 0; i < chr.length; i++) {
			if (chr[i] > 10000) {
				chr[i] = (char) (chr[i] - 65248);
			}
			str += chr[i];
		}
		return str;
	}
    
}
