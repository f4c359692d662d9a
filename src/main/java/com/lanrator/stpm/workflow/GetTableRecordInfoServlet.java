/*
 * Serves the workflow table records for one template in three forms: an HTML view page, an Excel
 * export of that page, and a generated Word document sent as a download. doGet checks the session
 * user, the ITNO parameter and the action, and checks purview level 1 through PubFunction before
 * it dispatches. For each ViewData in the template's table list, the view and Word paths read the
 * record through GetTableRecordInfoDao into one shared BaseResult. Multi-row tables fill numbered
 * placeholders and single-record tables fill named ones. The Excel and Word paths drive the
 * desktop Office applications through Jacob COM calls, and each releases the COM thread when it
 * finishes.
 */
package com.lanrator.stpm.workflow;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.GeneralData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.report.util.ReportUtil;
import com.lanrator.stpm.workflow.dao.GetTableRecordInfoDao;
import com.lanrator.stpm.workflow.data.ViewData;
import com.lanrator.stpm.workflow.data.WFTableTemplateData;
import com.lanrator.stpm.workflow.util.WFTablePar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

import org.apache.commons.lang.StringEscapeUtils;

public class GetTableRecordInfoServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	/**
	 * Root folder for generated Word files. createWord writes into a subfolder named after the
	 * template id, and the downWord action only serves paths that isInFolder resolves to somewhere
	 * under this root.
	 */
	private static final String WORD_PATH = PubUtil.getDataDir() + "upfile/word/";
	public void init() throws ServletException {
	}
	/**
	 * Getting the writer is left to each branch because a servlet response cannot use both
	 * getWriter and getOutputStream. Where createWord or downloadFile stream binary data, the
	 * writer must not have been taken first. An action that matches no branch leaves out null and
	 * writes nothing.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		
		HttpSession session = request.getSession();
		PrintWriter out = null;
		UserSession info = (UserSession) session.getAttribute("userSession");
		if (info != null && !"".equals(info)) {
			String ITNO = request.getParameter("ITNO");
			// Both a missing parameter and the literal text "null" count as an absent ITNO.
			if(ITNO !=null && !ITNO.equals("null")){
				String action = request.getParameter("action");
				PubFunction pf = new PubFunction();
				//浏览系统档案信息
				if (action.equals("viewDocInfo")){
					// The writer is taken before the purview check because both outcomes of this
					// branch write HTML script.
					out = response.getWriter();
					if(pf.hasPurview(info, ITNO, 1, request)){
						this.showViewDocInfo(request, info, out, ITNO);
					}else{
						out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
					}
				}
				else if (action.equals("createWord")){
					// No writer is taken on the allowed path, because createWord ends in
					// downloadFile, which writes through the output stream.
					if(pf.hasPurview(info, ITNO, 1, request)){
						String tId = request.getParameter("templateId");
						String recordId = request.getParameter("recordId");
						this.createWord(request, response, info, tId, recordId);
					}else{
						out = response.getWriter();
						out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
					}
				}
				//文件下载
				else if(action.equals("downWord")){
					if(pf.hasPurview(info, ITNO, 1, request)){
						String fullFilePath = request.getParameter("fullFilePath");
						// The requested path must resolve, after canonicalization, to a file
						// inside WORD_PATH. Any other path gets the same no-purview redirect as a
						// failed purview check.
						if(this.isInFolder(WORD_PATH, fullFilePath)){
							this.downloadFile(request, response, fullFilePath, null);
						}else{
							out = response.getWriter();
							out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
						}
					}else{
						out = response.getWriter();
						out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
					}
				}
			}
			else{
				out = response.getWriter();
				out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
			}
		}
		else {
			out = response.getWriter();
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
		}
		
			
			// Only branches that wrote HTML have a writer to flush and close. The download
			// branches leave out null.
			if(out != null){
			out.flush();out.close();out = null;
			}
		
	}
	
	/**
	 * Runs the same per-table loop as showViewDocInfo. It sets recordId on every ViewData so the
	 * DAO reads that record, then uses a non-blank row name to choose between a cycle fill and a
	 * single-record fill.
	 */
	public void getWfInfo(HttpServletRequest request, UserSession info, PrintWriter out, Template mytpl, WFTableTemplateData tData,
			BaseResult br, String recordId){
		
		ArrayList list = tData.getTableList();//表格列表
		for(int i=0;i<list.size();i++){
			ViewData vdata = (ViewData)list.get(i);
			vdata.setRecordId(recordId);
			if(vdata.getRowName() != null && vdata.getRowName().trim().length() != 0) //多条记录，需要填充循环cyc循环缓存
				this.fillRowList(request, info, out, mytpl, vdata, br, vdata.getRowName());
			else //单条记录
				this.fillSingleRecord(request, info, out, mytpl, vdata, br);
		}
	}
	
	/**
	 * Resolves the list URL, CDNO and button ids for ITNO, picks and fills the HTML template for
	 * templateId, and then either writes the page or, for an "excelTemplate" list URL, exports it
	 * to Excel and redirects the browser to the download.
	 */
	private void showViewDocInfo(HttpServletRequest request, UserSession info, PrintWriter out, 
			String ITNO){
		Template mytpl = new Template(getServletContext().getRealPath("/"), "{","}");
		
		String tId = request.getParameter("templateId");
		String recordId = request.getParameter("recordId");
		String listUrl = "";
		String cdno = "";
		RoleJurisdictionData rjdd = null;
		String combId = "";
		String combName = "";
		String btnIds = null;
		
		// An underscore after the first character marks an inner item, read through
		// getInnerItnoRoleData. Otherwise the role's comb id gives the buttons, list URL, CDNO and
		// comb name. For example, "12_3" takes the inner branch, while "12" and "_12" take the
		// comb branch.
		if(ITNO.indexOf("_") > 0){
			rjdd = ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.getCommunityType()), ITNO);
			if(rjdd != null){
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}else{
			combId = ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()), String.valueOf(info.getRoleId()), ITNO);
			
			if(combId != null){
				CombData comb = ItnoDataHash.getCombData(String.valueOf(info.getCommunityType()), combId);
				if(comb != null){
					btnIds = comb.getBtnIds();
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
					combName = comb.getCombName();
				}
				comb = null;
				
			}
			
		}
	
		System.out.println("templateId=" + tId+"|listUrl=" + listUrl + "|cdno=" + cdno+"|combId="+combId);
		
		WFTableTemplateData tData = WFTablePar.getXMLTableDataByTemplateId(getServletContext().getRealPath("/"), tId);
		
		PubFunction pf = new PubFunction();
		if(listUrl != null && !listUrl.equals("null") && listUrl.trim().length() != 0){
			// Picks a list-specific page when listUrl is set. For example, a template "view.htm"
			// with listUrl "a" loads "/htm/view_a.htm".
			String filePath = tData.getSingleness().replaceAll(".htm", "_" + listUrl + ".htm");
			pf.startTemplate(mytpl, "/htm/" + filePath);
		}else
			pf.startTemplate(mytpl, "/htm/" + tData.getSingleness());
		 
		// The same BaseResult is handed to every fill call, so each DAO read runs against this one
		// result object.
		BaseResult br = new BaseResult();
		ArrayList list = tData.getTableList();//表格列表
		for(int i=0;i<list.size();i++){
			ViewData vdata = (ViewData)list.get(i);
			vdata.setRecordId(recordId);
			if(vdata.getRowName() != null && vdata.getRowName().trim().length() != 0) //多条记录，需要填充循环cyc循环缓存
				this.fillRowList(request, info, out, mytpl, vdata, br, vdata.getRowName());
			else //单条记录
				this.fillSingleRecord(request, info, out, mytpl, vdata, br);
		}
		this.fillButtonParams(mytpl, btnIds, info, ITNO);
		fillUserParams(mytpl, info, request);
		// In export mode the parsed page text becomes the workbook. It is written as an HTML
		// ".xls" temp file, then Excel re-saves it, and the browser is sent to downloadServlet
		// instead of receiving the page.
		if(listUrl!=null && listUrl.indexOf("excelTemplate")==0){
			String path = PubUtil.getDataDir() + "upfile/upload/viewDocInfoExcel/" + tId;
			
			mytpl.parse("main");
			String temp = mytpl.getText("main");
			
			if(!(new File(path).exists()))
				new File(path).mkdirs(); 
		
			// The millisecond timestamp prefix keeps repeated exports with the same title apart
			// inside the template's export folder.
			long t = System.currentTimeMillis();
			String downFTitle = tData.getDownFileTitle();

			// The pipe-separated $KEYWORD value fills numbered tokens in the title. For example,
			// "A|B" turns "$KEYWORD1-$KEYWORD2" into "A-B".
			if(request.getParameter("$KEYWORD") != null){//下载文件名称
				String keyWord = request.getParameter("$KEYWORD");
				StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
				int q = 0;
				while(tokenizer.hasMoreTokens()){
					q++;
					String tval = tokenizer.nextToken();
					downFTitle = this.replaceText(downFTitle, "$KEYWORD"+q, tval);
				}
			}
			
			// The raw value is first resolved through XMLTableKeyWordPar. Its pipe-separated
			// result then replaces $TABLEKEYWORD1, $TABLEKEYWORD2 and so on in order.
			if(request.getParameter("$TABLEKEYWORD") != null){//下载文件名称
				String tableWd = request.getParameter("$TABLEKEYWORD");
				tableWd = XMLTableKeyWordPar.getTableKeyWords(this.getServletContext().getRealPath("/"), tableWd);
				StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");

				int q = 0;
				while(tokenizer.hasMoreTokens()){
					q++;
					String tval = tokenizer.nextToken();
					downFTitle = this.replaceText(downFTitle, "$TABLEKEYWORD"+q, tval);
				}
			}
			
			downFTitle = new File(String.valueOf(downFTitle)).getName(); //文件名留在导出目录内
			try {
				// A write failure is only printed, and conversion is still attempted on whatever
				// is at the temp path.
				new ReportUtil().toFilebyByte(temp, path+"/"+String.valueOf(t)+"_"+downFTitle+"_temp.xls");
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			// The temp file is deleted only when htmlToExcel reports success, so a failed
			// conversion leaves it on disk.
			if(this.htmlToExcel(path+"/"+String.valueOf(t)+"_"+downFTitle+"_temp.xls", path+"/"+String.valueOf(t)+"_"+downFTitle+".xls"))
				this.deleteFile(path+"/"+String.valueOf(t)+"_"+downFTitle+"_temp.xls");
			
			// The title and template id are escaped for a JavaScript string because they are
			// placed inside the inline script's URL. The presence of xiazaiwenjian is passed on as
			// the flag y.
			if(request.getParameter("xiazaiwenjian")!=null)
				out.println("<script language='javascript'>window.location.href='/downloadServlet?filepath="+String.valueOf(t)+"_"+StringEscapeUtils.escapeJavaScript(downFTitle)+".xls&tableName=viewDocInfoExcel/" + StringEscapeUtils.escapeJavaScript(tId)+"&xiazaiwenjian=y';</script>");
			else
				out.println("<script language='javascript'>window.location.href='/downloadServlet?filepath="+String.valueOf(t)+"_"+StringEscapeUtils.escapeJavaScript(downFTitle)+".xls&tableName=viewDocInfoExcel/" + StringEscapeUtils.escapeJavaScript(tId)+"';</script>");
		}
		
		else{
			// In page mode these parameters go in just before endTemplate writes the page to out.
			mytpl.setParam("ITNO", ITNO);
			mytpl.setParam("CDNO", cdno);
			mytpl.setParam("listUrl", listUrl);
			mytpl.setParam("recordId", recordId);
			
			pf.endTemplate(mytpl, out);
		}
		mytpl.setParam("$combName", combName);
		
		tData = null;
		br.clear();br = null;
	}

	
	 /**
	  * Opens the file in a hidden Excel instance and saves it to newFile with the given format
	  * code. It returns false only when a COM call throws. The workbook is closed without saving,
	  * and Excel is quit, on every path.
	  */
	 public boolean htmlToExcel(String execlFile, String newFile) {   
	  ActiveXComponent app = null;    
	  Dispatch doc = null;
	    try {
	      app = new ActiveXComponent("Excel.Application");
	      
	      app.setProperty("Visible", new Variant(false));   // true: 可见，显示这个动件
	      Dispatch docs = app.getProperty("Workbooks").toDispatch();
	      doc = Dispatch.invoke(docs,
	        					"Open",
	        					1, 
	        					new Object[]{execlFile, new Variant(false), new Variant(true)},
	        					new int[1]).toDispatch();
	      Dispatch.invoke(doc, "SaveAs", 1, new Object[] {newFile, new Variant(1)}, new int[1]);
	      
	    } catch (Exception e) {
	      e.printStackTrace();
    	  return false;
	    } finally {
	      if (doc != null) {
	        Dispatch.call(doc, "Close", new Variant(false));
	        doc = null;
	      }
	      if (app != null) { 
	    	  app.invoke("Quit", new Variant[] {});
	      }  
	      // The COM thread is released whether conversion succeeded or not. Without this, repeated
	      // exports would keep COM state on the request thread.
	      ComThread.Release();
	    } 
	    return true;
	  } 
	 
	 
  /**  
   * 删除单个文件  
   * @param   fileName    被删除文件的文件名  
   * @return 文件删除成功返回true，否则返回false  
   */   
	public static boolean deleteFile(String fileName) {   
		File file = new File(fileName);   
		// Only an existing regular file is deleted. A directory or a missing path returns false
		// without any change.
		if (file.exists() && file.isFile()) {   
			if (file.delete()) { 
				System.out.println("删除单个文件" + fileName + "成功！");   
				return true;   
			} else {
				System.out.println("删除单个文件" + fileName + "失败！");     
				return false;   
			}   
		} else {
			System.out.println("删除单个文件失败：" + fileName + "不存在！");   
			return false;   
		}
		
	}   
	
	/**
	 * Fills a repeating Word table by numbered placeholders. Field "name" in the first record
	 * replaces "#name1#", in the second "#name2#", and so on.
	 */
	private void fillWordRowList(HttpServletRequest request, UserSession info, ViewData vdata, BaseResult br, ActiveXComponent app){
		int i = 0;GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request, this.getServletContext().getRealPath("/"));
		dao.getRecordListWord(vdata, info, br);
		BaseData bd = (BaseData)br.getValue("data");
		ArrayList list = vdata.getViewFieldList();
		if(bd !=null){
			while(bd.next()){
				for(int ii = 0; ii < list.size(); ii++){
					// The i passed to getField is the running record index that moves with each
					// next(). objectOrEmpty keeps a null field from printing as "null".
					this.repWord("#" + (String)list.get(ii) + (i + 1) + "#", String.valueOf(this.objectOrEmpty(bd.getField(i, (String)list.get(ii)))), app);
					
				}
				i++;
			}
			bd.clear();bd = null;
		}
		// Rows beyond the data, up to the template's configured count, are blanked with a space.
		// For example, a count of 5 with 2 records clears "#field3#" through "#field5#".
		if(i < vdata.getWordRecordCount()){ //记录数不足，填充为空白
			for(int ii = i; ii < vdata.getWordRecordCount(); ii++){
				for(int j = 0; j < list.size(); j++){
					this.repWord("#" + (String)list.get(j) + (ii + 1) + "#", " ", app);

				}
			}
		}
	}
	
	/**
	 * Reads one record into br and sets one template parameter per view field. It then rewrites
	 * attachment fields into download markup.
	 */
	private void fillSingleRecord(HttpServletRequest request, UserSession info, PrintWriter out, Template mytpl, ViewData vData, BaseResult br){
		PubFunction pf = new PubFunction();
		
		GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request, this.getServletContext().getRealPath("/"));
		dao.getOneRecordInfo(vData, br,info);
		ArrayList list = vData.getViewFieldList();
		for(int i = 0; i < list.size(); i++){
			mytpl.setParam((String)list.get(i), pf.isNull(String.valueOf(br.getValue((String)list.get(i)))));
		}
		
		// Attachment values take one of three forms. A value containing the marker "a62b" after
		// its first character becomes a block of links. A value with an underscore becomes a
		// single downloadServlet link. A blank value becomes a non-breaking space.
		if(!vData.getAttList().isEmpty()){
			ArrayList attList = vData.getAttList();
			for(int t = 0; t < attList.size(); t++){
				String field = (String)attList.get(t);
				String fieldValue = String.valueOf(br.getValue(field));
				String attFile = "";
				
				if(fieldValue.indexOf("a62b") > 0){
					fieldValue = buildAttachmentHtml(request.getParameter("attTableName") != null ? request.getParameter("attTableName") : vData.getTableName(), fieldValue);
				    
				}else if(fieldValue != null && fieldValue.indexOf("_") > 0){
					// The link text is the part between the first underscore and the next dot. For
					// example, "123_report.pdf" shows as "report". The value must contain a dot
					// after the underscore for the second substring to succeed.
					attFile = fieldValue.substring(fieldValue.indexOf("_") + 1); 
					attFile = attFile.substring(0, attFile.indexOf(".")); 
					
					fieldValue	= "<a href=\"/downloadServlet?filepath=" + this.urlEncode(fieldValue) + "&tableName=" + vData.getTableName() + 
									"\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>";
					
				}else if(fieldValue != null && "".equals(fieldValue.trim()))
					fieldValue = "&nbsp;";
				
				mytpl.setParam(field, fieldValue);
				// The companion "_V" parameter is an onclick link carrying the same display name.
				// It stays empty for the multi-attachment and blank cases.
				mytpl.setParam(field + "_V",
				        	"<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>");
			}
		}
	}
	
	/**
	 * Fills one cycle block, rowName, with one entry per DAO row. Each entry gets the row id, a
	 * 1-based sNo, every view field and the attachment markup. The br entry "data" must be
	 * present, because bd is used without a null check.
	 */
	private void fillRowList(HttpServletRequest request, UserSession info, PrintWriter out, Template mytpl, ViewData vData, BaseResult br,String rowName){
		int i = 0;GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request, this.getServletContext().getRealPath("/"));
		dao.getRecordList(vData, info, br);
		BaseData bd = (BaseData)br.getValue("data");
		ArrayList list = vData.getViewFieldList();
		
		boolean noAtt = vData.getAttList().isEmpty();
		ArrayList attList = null;
		if(!noAtt)
			attList = vData.getAttList();
		
		while(bd.next()){
			
			
			mytpl.setCycParam(rowName,i, "id", String.valueOf(bd.getField(i, "id")));
			mytpl.setCycParam(rowName,i, "sNo", String.valueOf(i + 1));
			
			for(int a = 0; a < list.size(); a++){
				
				// Only the field named excl_html is passed through cleanExcelHtml. Every other
				// field is set as its String.valueOf.
				if("excl_html".equals((String)list.get(a)))
					mytpl.setCycParam(rowName, i, (String)list.get(a), cleanExcelHtml(String.valueOf(bd.getField(i, (String)list.get(a)))));
				else
					mytpl.setCycParam(rowName, i, (String)list.get(a), String.valueOf(bd.getField(i, (String)list.get(a))));
			}
			
			if(!noAtt){
				for(int t = 0; t < attList.size(); t++){
					String field = (String)attList.get(t);
					String fieldValue = String.valueOf(bd.getField(i, field));
					String attFile = "";
			
					if(fieldValue.indexOf("a62b") > 0){
						fieldValue = buildAttachmentHtml(request.getParameter("attTableName") != null ? request.getParameter("attTableName") : vData.getTableName(), fieldValue);
					}else if(fieldValue != null && fieldValue.indexOf("_") > 0){
						attFile = fieldValue.substring(fieldValue.indexOf("_") + 1); 
						attFile = attFile.substring(0, attFile.indexOf(".")); 
						
						// When the view converts Excel to HTML, .xls and .doc attachments get an
						// "_E" key made of the field name and recordId, and other files get "n#o".
						// These values go into the cycle named "row".
						if(vData.isExcelTohtml()){
							if(fieldValue.indexOf(".xls") > 0 || fieldValue.indexOf(".doc") > 0){
								mytpl.setCycParam("row", i, field + "_E", field + String.valueOf(bd.getField(i, "recordId")));
							}
							else
								mytpl.setCycParam("row", i, field + "_E", "n#o");
						}
						
						fieldValue	= "<a href=\"/downloadServlet?filepath=" + this.urlEncode(fieldValue) + "&tableName=" + vData.getTableName() + 
							"\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>";
					}
					else if(fieldValue != null && "".equals(fieldValue.trim()))
						fieldValue = "&nbsp;";
					
					mytpl.setCycParam(rowName, i, field, fieldValue);
					mytpl.setCycParam(rowName, i, field + "_V",
						        	"<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>");
					
				}
			}
			i++;
		}
		// With no rows, a single empty entry at index 0 is still set, with href "\"#\"", so the
		// template's cycle has values to show as a blank row.
		if(i == 0){//空
			mytpl.setCycParam(rowName, i, "id", "");
			mytpl.setCycParam(rowName, i, "href", "\"#\"");
			mytpl.setCycParam(rowName, i, "sNo", "");
			for(int a = 0; a < list.size(); a++)
				mytpl.setCycParam(rowName, i, (String)list.get(a), "");
		}
		mytpl.setParam("tableName", vData.getTableName());
	
		bd.clear();bd = null;
	}
	
	public void createWord(HttpServletRequest request, HttpServletResponse response, UserSession info, String tId,
			String recordId) {
		WFTableTemplateData tData = WFTablePar.getXMLTableDataByTemplateId(this.getServletContext().getRealPath("/"), tId);
		
		
		String path = WORD_PATH + tId +"/";
		String wordProjectName = null;
		
		if(!(new File(path).exists()))
			new File(path).mkdirs(); 

		// The output is named from recordId's last path component and the project title. For
		// example, recordId 42 and title "Plan" give WORD_PATH/tId/42_Plan.doc, which a later run
		// for the same record saves over.
		String tpFile = path + new File(String.valueOf(recordId)).getName() + "_" + tData.getProjectTitle() + ".doc";
		File tpF = new File(tpFile);
		
		
		//名称赋值
		BaseResult br = new BaseResult();
		
		String downFTitle = tData.getDownFileTitle();
		if(request.getParameter("$KEYWORD") != null){//下载文件名称
			String keyWord = request.getParameter("$KEYWORD");
			StringTokenizer tokenizer = new StringTokenizer(keyWord, "|");
			int q = 0;
			while(tokenizer.hasMoreTokens()){
				q++;
				String tval = tokenizer.nextToken();
				downFTitle = this.replaceText(downFTitle, "$KEYWORD"+q, tval);
			}
		}
		
		if(request.getParameter("$TABLEKEYWORD") != null){//下载文件名称
			String tableWd = request.getParameter("$TABLEKEYWORD");
			tableWd = XMLTableKeyWordPar.getTableKeyWords(this.getServletContext().getRealPath("/"), tableWd);
			StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");

			int q = 0;
			while(tokenizer.hasMoreTokens()){
				q++;
				String tval = tokenizer.nextToken();
				downFTitle = this.replaceText(downFTitle, "$TABLEKEYWORD"+q, tval);
			}
		}
		// The keyword-filled title is kept in br because fillWordSingle replaces further "$field"
		// tokens in it with record values.
		br.putValue("wordProjectName", downFTitle);
		
		ArrayList list = tData.getTableList();//表格列表
	    // 获取word文件句柄
	    ActiveXComponent app = null;
	    Dispatch doc = null;
	    try {
	      // The Word template comes from WEB-INF/conf/wordTemplate/<projectTitle>.doc. repWord and
	      // repImage act on the application's Selection, so they edit this opened document.
	      app = new ActiveXComponent("Word.Application");
	      String inFile = this.getServletContext().getRealPath("/") + "/WEB-INF/conf/wordTemplate/"+tData.getProjectTitle()+".doc";
	      System.out.println("file name : " + inFile);
	      boolean visible = false;
	      app.setProperty("Visible", new Variant(visible));
	      System.out.println("设置word不可见成功!");
	      Dispatch docs = app.getProperty("Documents").toDispatch();
	      doc = Dispatch.invoke(docs,
	        					"Open",
	        					1, 
	        					new Object[]{inFile, new Variant(false), new Variant(true)},
	        					new int[1]).toDispatch();
	      for(int i = 0; i < list.size(); i++){
	    	  ViewData vdata = (ViewData)list.get(i);
	    	  vdata.setRecordId(recordId);
	    	  if(vdata.getRowName() != null && vdata.getRowName().trim().length() != 0) //多条记录
	    		  this.fillWordRowList(request, info, vdata, br, app);
	    	  else //单条记录
	    		  this.fillWordSingle(request, info, vdata, br, app);
	      }
	      
	      // The title is read only after all fills, because fillWordSingle rewrites it.
	      wordProjectName = (String)br.getValue("wordProjectName"); //下载文件名称
	      
	      // The filled document is saved to tpFile and closed without further saving. doc is set
	      // to null so the finally block does not close it a second time.
	      Dispatch.invoke(doc, "SaveAs", 1, new Object[] {tpFile, new Variant(0)}, new int[1]);
	      //调用Document对象的Close方法来关闭打开的Word文档
	      Variant f = new Variant(false); 
	      Dispatch.call(doc, "Close", f);
	      doc = null;
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      // After an exception the document may still be open. It is closed unsaved here before
	      // Word is quit and released, and br is cleared on every path.
	      if (doc != null) {
	    	    Variant f = new Variant(false); 
	    	    Dispatch.call(doc, "Close", f);
		        doc = null;
		      }
		      if (app != null) { 
			      //调用Word的Quit方法结束Word应用程序
		    	app.invoke("Quit", new Variant[] {});  
		    	app.safeRelease();
		      } 
		      ComThread.Release();
		      app = null;br.clear();br = null;
	    
	    } 
	    
	    // The download runs after any outcome of the generation. downloadFile answers with an
	    // alert when tpFile does not exist.
	    this.downloadFile(request, response, tpFile, wordProjectName);
	}
	
	/**
	 * Streams a file as an attachment. With no name given, the file name after its first
	 * underscore is used, so "42_Plan.doc" downloads as "Plan.doc".
	 */
	private void downloadFile(HttpServletRequest request, HttpServletResponse response, String fullFilePath, String filename){
		String contentType = "application/x-msdownload"; // 设置输出的格式

	    String enc = "utf-8";  
		System.out.println("fullFilePath = " + fullFilePath);			
	    File file = new File(fullFilePath);
	    InputStream inStream = null;
	    ServletOutputStream servletOS = null;
	    try {
	    	if(file.exists()){
	    		if(filename == null || filename.length() == 0){
		    		filename = file.getName();
		    		
		    		if(filename != null && filename.indexOf("_") > 0)
		            filename = filename.substring(filename.indexOf("_") + 1);
	    		}

	    		// The GBK bytes of the name are reinterpreted as ISO-8859-1, so the header carries
	    		// the raw GBK bytes of a Chinese file name.
	    		filename = new String(filename.getBytes("GBK"), "8859_1");
		        //设置输出的格式
		        response.reset();
		        response.setContentType(contentType);
		        response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		        int fileLength = (int) file.length();
		        response.setContentLength(fileLength);//设置文件的大小 
		        // A zero-length file gets headers and a zero Content-Length but no body, and the
		        // output stream is never opened.
		        if (fileLength != 0) {
		          inStream = new FileInputStream(file);
	
					byte[] buf = new byte[4096];
		            servletOS = response.getOutputStream();
		            int readLength;  
		            while(((readLength = inStream.read(buf))) != -1){  
		              servletOS.write(buf, 0, readLength);  
		            }  
		            inStream.close();  
		            servletOS.flush();  
		            servletOS.close();  
		        }  
	    	}
	    	else{
	    		// A missing file is reported by a script alert, using the name after its first
	    		// underscore when one was passed in.
	    		if(filename != null && filename.indexOf("_") > 0)
	    	      filename = filename.substring(filename.indexOf("_") + 1); 
	    	      
	              response.setContentType("text/html; charset=GBK");
	              PrintWriter out = response.getWriter();
	              out.println("<script language='javascript'>alert('文件 ： " + filename + "不存在！');</script>");
	              out.flush();out.close();out = null;
	    	}
	    } 
	    catch (IOException ioe) {
	      // On an I/O error the streams are closed quietly. Any exception during cleanup,
	      // including one from a stream that was never opened, is swallowed.
	      try {
	        inStream.close();
	        servletOS.flush();
	        servletOS.close();
	      }
	      catch (Exception ex) {
	      }
	    }
		catch (Exception e) {
		  e.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces "#field#" placeholders from one record, with text for most fields and pictures for
	 * the fields named in the view's image list. It also substitutes every "$field" token in the
	 * stored download name.
	 */
	private void fillWordSingle(HttpServletRequest request, UserSession info, ViewData vdata,
			BaseResult br, ActiveXComponent app){
		GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request, this.getServletContext().getRealPath("/"));
		dao.getOneRecordInfoWord(vdata, br, info);
		ArrayList list = vdata.getViewFieldList();
		String proName = (String)br.getValue("wordProjectName");
		boolean noImageList = vdata.getImageList() == null || vdata.getImageList().trim().length() == 0;//为空
		boolean multiImageList = vdata.getImageList() != null && vdata.getImageList().indexOf("|") > 0;//为多字段
		for(int i = 0; i < list.size(); i++){
			String value = String.valueOf(this.objectOrEmpty(br.getValue((String)list.get(i))));
			
			// A field is treated as text when there is no image list, when a pipe-separated list
			// lacks "|" plus the field name, or when a single-entry list does not contain the
			// name. Otherwise the value names an image.
			if(noImageList || multiImageList && vdata.getImageList().indexOf("|" + (String)list.get(i)) < 0
					|| !multiImageList && vdata.getImageList().indexOf((String)list.get(i)) < 0){ //文字字段非图片字段
				this.repWord("#" + (String)list.get(i) + "#", value, app);
			}else{ //图片加密名称字段
				// By default the image is the stored upload file. When the value is HTML holding
				// an img tag, the src path is taken instead. For example, <img
				// src="/uploadImg/a.png" alt="x" /> yields "/uploadImg/a.png", which is resolved
				// under the web root.
				String path = PubUtil.getDataDir() + "upfile/upload/" + vdata.getTableName() + "/" + value;
				
				if(value.indexOf("src=\"/uploadImg") > 0){
					System.out.println("src==" + value.indexOf("src=\"/uploadImg") + "|alt=" + value.indexOf(" alt=") + "|height=" + value.indexOf(" />") + "|" + value);
					// The src path ends just before the quote that precedes " alt=" when alt
					// follows src. Otherwise it ends before the quote that precedes " />".
					if(value.indexOf("src=\"/uploadImg") < value.indexOf(" alt=")){ //多字段规则
						path = this.getServletContext().getRealPath("/") + value.substring(value.indexOf("src=\"/uploadImg") + 5, value.indexOf(" alt=") - 1);
					}else{ //单字段规则
						path = this.getServletContext().getRealPath("/") + value.substring(value.indexOf("src=\"/uploadImg") + 5, value.indexOf(" />") - 1);
					}
				}
				
				// A blank value, or one holding a non-breaking space but no uploaded image, clears
				// the placeholder instead of inserting a picture.
				if((value != null && value.trim().length() == 0) || (value.indexOf("&nbsp;") >= 0 && value.indexOf("src=\"/uploadImg") < 0)){ //空字段或者字段中含有&nbsp;且不是图片字段
					this.repWord("#" + (String)list.get(i) + "#", "", app);
				}else{
					this.repImage("#" + (String)list.get(i) + "#", path, app);
				}
			}
			
			// Every field, image or text, also fills "$field" in the download name. For example,
			// "$title_report" with title "Q1" becomes "Q1_report".
			proName = this.replaceText(proName, "$"+(String)list.get(i), value);
		}
		br.putValue("wordProjectName", proName);
		
	}
	
	
	/**
	 * Turns null into an empty string so that String.valueOf does not produce the text "null" in
	 * the document.
	 */
	private Object objectOrEmpty(Object value){
		if(value == null)
			return "";
		return value;
	}
	
	/**
	 * Replaces every occurrence of oldText across the active document. Each Execute selects the
	 * next match, the selection's text is overwritten, and MoveRight collapses the selection past
	 * the new text so the next search continues forward.
	 */
	public void repWord(String oldText, String newText, ActiveXComponent app) {

    	Dispatch selection = app.getProperty("Selection").toDispatch();
    	Dispatch.call(selection, "HomeKey", new Variant(6));// 全文
        System.out.println("Selection");
        
		Dispatch find = ActiveXComponent.call(selection,"Find").toDispatch(); 
		Dispatch.call(find, "ClearFormatting");
		
		Dispatch.put(find, "Text", oldText);       //要查找的字符串
		boolean isReplaceFlag = Dispatch.call(find, "Execute").getBoolean();
		while(isReplaceFlag){
			Dispatch.put(selection, "Text", newText);//不需要增加其他的替换格式   
	        Dispatch.call(selection, "MoveRight");
			
			System.out.println("replace oldText *" + oldText + "*  newText = " + newText+"|isReplaceFlag="+isReplaceFlag);
	        
			isReplaceFlag = Dispatch.call(find, "Execute").getBoolean(); 
		}
 }

     /**
      * Only the first occurrence is handled. When Execute finds it, the picture is added through
      * the selection's InlineShapes at the found text.
      */
     public void repImage(String oldText, String imagePath, ActiveXComponent app) {
    	 
    	 Dispatch selection = app.getProperty("Selection").toDispatch();
     	 Dispatch.call(selection, "HomeKey", new Variant(6));
     	 
 		Dispatch find = ActiveXComponent.call(selection,"Find").toDispatch(); 

 		Dispatch.put(find, "Text", oldText);	
 		System.out.println("imagePath *"+imagePath);
 		if(Dispatch.call(find,"Execute").getBoolean()){ 
 			Dispatch inLineShapes = Dispatch.get(selection,"InLineShapes").toDispatch(); 
 			Dispatch.call(inLineShapes,"AddPicture",imagePath); 
 		} 
     System.out.println("replace oldText *" + oldText + "*  imagePath = " + imagePath);
     
     }
     
 	
 	/**
 	 * Builds one link box per part after splitting on the marker. The shown name drops everything
 	 * from the last underscore up to the extension, so "plan_123.pdf" is shown as "plan.pdf". The
 	 * table name is HTML-escaped.
 	 */
 	private String buildAttachmentHtml(String rtableName, String fileValue){
 		String showDivStr = "";
	
 		if(fileValue != "" && fileValue != "无附件"){
 			String[] realFileNameStr = fileValue.split("a62b");
 			for(int i = 1; i <= realFileNameStr.length; i++){
	
 				showDivStr += "<div class=\"attBox\"><span>" +
 						"<a href=\"smartDownloadServlet.do?tableName=" + StringEscapeUtils.escapeHtml(rtableName) + "&fn=" + realFileNameStr[i - 1] + "\"><font color=red>"+realFileNameStr[i - 1].substring(0, realFileNameStr[i - 1].lastIndexOf("_"))+realFileNameStr[i - 1].substring(realFileNameStr[i - 1].lastIndexOf("."), realFileNameStr[i - 1].length())+"</font></a></span></div>";
 			}
 		}
 		return showDivStr;
 	}
 	
 	/**
 	 * Replaces every non-overlapping occurrence of src with dest, scanning left to right. For a
 	 * null or empty str or src, a null dest, or a str shorter than src, str is returned unchanged.
 	 */
 	private String replaceText(String str, String src, String dest){ 
		if(str == null || str.length() == 0 || src == null || src.length() == 0 || dest == null) 
			return str;
		if(str.length() < src.length()) 
			return str;
		
		StringBuffer sb = new StringBuffer(); 
		int strL = str.length(); 
		int srcL = src.length(); 
		int destL = dest.length(); 
		// Only positions where a full match could still fit are compared. For example, "$K1-$K1"
		// with src "$K1" checks indexes 0 to 4 and yields "A-A" for dest "A".
		int compareL = strL - srcL + 1; 
		boolean matched = false; 
		int position = 0;
		for(int i = 0;i < compareL;i++){
			matched = false; //标志是否该位置匹配开始查看是否非匹配，如果每一位置都不匹配自然进行下一个循环
			if(str.charAt(i) == src.charAt(0)){
				position = i + 1;
				
				if(srcL == 1) //单字符搜索
					matched = true;
				
				for(int j = 1; j < srcL; j++){
					if(str.charAt(position) != src.charAt(j)){ //判断源字符当前位置后移和要查找的字符是不是相同
						matched = false;
						break;
					}else{
						matched = true;
						position++;//移动位置
					}
				}
				if(matched){ //判断是否处理
					sb.append(dest);
					// Skips the rest of the matched text so that matches never overlap and matched
					// characters are not copied.
					i += srcL - 1; //直接跳过匹配的字符串
					
				}else{
					sb.append(str.charAt(i));
				}
			}else{
				sb.append(str.charAt(i));
			}
		}
		
		// Copies the tail that the loop did not reach. After a final match the copy resumes just
		// past that match; otherwise it resumes at the first position too close to the end to
		// start a match.
		if(!matched){
			for(int i = compareL; i < strL; i++)
				sb.append(str.charAt(i));
		}else{
			for(int i = position; i < strL; i++)
				sb.append(str.charAt(i));
		}
		return sb.toString(); 
	}
	
 	/**
 	 * Exposes the session user's community, branch, user and role as "$" template parameters. The
 	 * raw $TABLEKEYWORD is set first, then its resolved pipe list is split into $TABLEKEYWORD1
 	 * onward, capped at 100 entries.
 	 */
 	private void fillUserParams(Template mytpl, UserSession info, HttpServletRequest request){
		mytpl.setParam("$COMMUNITYNAME", info.getCommunityName());
		mytpl.setParam("$COMMUNITYTYPE", String.valueOf(info.getCommunityType()));
		mytpl.setParam("$COMMUNITYID", String.valueOf(info.getCommunityId()));
		mytpl.setParam("$SHORTNAME", info.getCommunityShortName());
		mytpl.setParam("$WORKGROUPID", String.valueOf(info.getBranchId()));
		mytpl.setParam("$WORKGROUP", info.getBranchName());
		mytpl.setParam("$USERID", String.valueOf(info.getUserId()));
		mytpl.setParam("$USERNAME", String.valueOf(info.getLoginName()));
		mytpl.setParam("$REALNAME", info.getRealName());
		mytpl.setParam("$ROLEID", String.valueOf(info.getRoleId()));
		mytpl.setParam("$ROLENAME", info.getRoleName());
		mytpl.setParam("$COMMUNITYTRADETYPE", info.getTradeType());
		
		String tableWd = request.getParameter("$TABLEKEYWORD");
		if(tableWd != null){//加载表格关键字到占位符
			mytpl.setParam("$TABLEKEYWORD", tableWd);
			tableWd = XMLTableKeyWordPar.getTableKeyWords(this.getServletContext().getRealPath("/"), tableWd);
		}
		
		if(tableWd != null){
			StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");
			int t = 0;
			while(tokenizer.hasMoreTokens() && t < 100){
				t++;
				mytpl.setParam("$TABLEKEYWORD" + t, tokenizer.nextToken());
			}
		}
	}
	
    private String urlEncode(String str){
        if(str == null || str.length() == 0)
            return "";

        // The percent sign is escaped first so that the "%xx" sequences added by later steps are
        // not escaped again. For example, "a b/c" becomes "a%20b%2Fc". Characters not listed here
        // pass through unchanged.
        if(str.indexOf("%") >= 0)
            str = this.replaceText(str, "%", "%25");

        if(str.indexOf("+") >= 0)
            str = this.replaceText(str, "+", "%2B");

        if(str.indexOf(" ") >= 0)
            str = this.replaceText(str, " ", "%20");

        if(str.indexOf("/") >= 0)
            str = this.replaceText(str, "/", "%2F");

        if(str.indexOf("#") >= 0)
            str = this.replaceText(str, "#", "%23");

        if(str.indexOf("&") >= 0)
            str = this.replaceText(str, "&", "%26");

        if(str.indexOf("=") >= 0)
            str = this.replaceText(str, "=", "%3D");
        
        return str;
    }
	
	/**
	 * Probes button keys itno-1, itno-2 and so on until one is missing or has an empty sub id,
	 * stopping at 99. Each found button is shown with its value or hidden with an empty value.
	 */
	private void fillButtonParams(Template mytpl, String btnIds, UserSession info, String itno) {
		btnIds = this.stringOrEmpty(btnIds);
		for(int i = 1; i < 100; i++){
			GeneralData gd = ItnoDataHash.getBtnData(String.valueOf(info.getCommunityType()), itno + "-" + i);
			if (gd == null || "".equals(gd.getAdminPurviewSubId()))
				break;
			
			// Commas wrap both sides so that only whole ids match. With btnIds "1,12", sub id "2"
			// is not found in ",1,12,".
			if(("," + btnIds + ",").indexOf("," + gd.getAdminPurviewSubId() + ",") >= 0){ //在可显示按钮集合中
				mytpl.setParam(gd.getOperateName(), gd.getOperateValue());
				mytpl.setParam(gd.getOperateName() + "_show", "block");
			}else{
				mytpl.setParam(gd.getOperateName(), "");
				mytpl.setParam(gd.getOperateName() + "_show", "none");
			}
			
		}
	}
	
	private String stringOrEmpty(String str){
		if(str == null)
			return "";
		return str;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * rejects sibling folders that share the prefix, such as "word2" against "word", as well as
	 * the base folder itself.
	 */
	private boolean isInFolder(String base, String path){
		if(path == null || path.length() == 0)
			return false;
		try{
			String basePath = new File(base).getCanonicalPath() + File.separator;
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Reduces stored table HTML to bare rows for the Excel page. It drops the table, thead and
	 * anchor tags, strips tr attributes, and maps centred header and data cells to tds with Excel
	 * style classes.
	 */
	private String cleanExcelHtml(String str){
		
		
		str = str.replaceAll("<table([^>])*>", "");
		str = str.replaceAll("<table([^>])*>", "");
		str = str.replaceAll("<thead([^>])*>", "");
		str = str.replaceAll("</table([^>])*>", "");
		str = str.replaceAll("<a([^>])*>", "");
		str = str.replaceAll("</a>", "");
		
		str = str.replaceAll("<tr([^>])*>", "<tr>");
		// The th and td replacements must run before the generic style replacement below.
		// Otherwise that replacement would rewrite their style first, and headers would never
		// become td cells.
		str = str.replace("<th style=\"text-align:center\"", "<td class=\"xl24\" height=\"19\"");
		str = str.replace("</table>", "");
		str = str.replace("<td style=\"text-align:center\"", "<td class=\"xl25\" height=\"19\"");
		str = str.replace("style=\"text-align:center\"", " class=\"xl25\" height=\"19\"");
		return str;
		
	}
	
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST requests are handled exactly like GET requests.
		this.doGet(request, response);
	}

	public void destroy() {
	}

}
