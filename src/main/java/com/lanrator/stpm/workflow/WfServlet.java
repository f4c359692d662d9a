/*
 * Answers workflow requests for table records, dispatching on the action parameter after checking
 * for a logged-in UserSession and an ITNO parameter, and running PubFunction.hasPurview before
 * every action except ajaxGetRnd. Both list actions work out the table name, list-template suffix
 * and CDNO from ItnoDataHash. They prepend the XML-configured base condition to any search
 * condition, query through GenericWorkFlowDao, and fill a Template's repeated "row" block before
 * rendering it to the response. processInfo renders a step's form from the table's workflow XML.
 * processSave may first verify a ciphertext against the random value that ajaxGetRnd left in the
 * session under "rnd_"+userId, so ajaxGetRnd must run before a signed save. searchRecordList keeps
 * its last condition in the session attribute gSearchCondition, which recordList removes.
 */
package com.lanrator.stpm.workflow;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.GeneralData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.genericTable.data.CountData;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.workflow.dao.GenericWorkFlowDao;
import com.lanrator.stpm.workflow.dao.GetTableRecordInfoDao;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.workflow.data.StepData;
import com.lanrator.stpm.workflow.data.ViewData;
import com.lanrator.stpm.workflow.data.WFTableTemplateData;
import com.lanrator.stpm.workflow.data.WorkFlowData;
import com.lanrator.stpm.workflow.util.UpLoadWfFileUtil;
import com.lanrator.stpm.workflow.util.WFTablePar;
import com.lanrator.stpm.workflow.util.WfXMLPar;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 功能 ：
 * 档案信息处理流程控制servlet
 */

public class WfServlet extends HttpServlet {
	  /**
	   * Output is declared as GBK, the same charset that doGet uses to decode the request, so
	   * Chinese text round-trips unchanged.
	   */
	  private static final String CONTENT_TYPE = "text/html; charset=GBK";
	 
	  /**
	   * Nothing is set up here; each request creates its own templates, DAOs and PubFunction
	   * helpers.
	   */
	  public void init() throws ServletException {
	  }
	  
	  /** 处理Get请求 */
	  /**
	   * 功能：
	   * 主要网页控制，权限控制部分根据业务或用户角色修改
	   */	  
	  public void doGet(HttpServletRequest request, 
	                    HttpServletResponse response) throws ServletException, 
	      IOException {
		  
	    response.setContentType(CONTENT_TYPE);
	    // This must run before the first getParameter call, otherwise the container decodes
	    // parameters with its default charset.
	    request.setCharacterEncoding("GBK");

	    HttpSession session = request.getSession();
	    PrintWriter out = response.getWriter();
	    
	    // A missing userSession attribute means no login or an expired session; the script then
	    // sends the outermost frame to the login form.
	    UserSession info =(UserSession)session.getAttribute("userSession");
	    // This is read before dispatch so that the searchRecord branch can reuse the condition an
	    // earlier search stored.
	    String searchCondition =(String)session.getAttribute("gSearchCondition");
	    if ( info == null || "".equals(info) ) {
	      out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
	    }
	    else {
	      String ITNO = request.getParameter("ITNO");
	      // The literal text "null" is rejected as well, since it is what a null value becomes
	      // when concatenated into a link.
	      if ( ITNO == null || ITNO.equals("null") ) {
	        out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
	      }
	      else {
	      // A request that has ITNO must also carry action, because equals is called on it
	      // directly.
	      String action = request.getParameter("action");
	      PubFunction pf = new PubFunction();
	      if (action.equals("recordList")) { //档案信息动态列表
	    	  // The recordList branch drops any saved search, so a plain list is never filtered by
	    	  // an earlier searchRecord call.
	    	  if(searchCondition!=null){
	    		  session.removeAttribute("gSearchCondition");
	    	  }
	    	  //权限控制
	          if (pf.hasPurview(info,ITNO,1,request)) {
	              // Every guarded branch calls hasPurview with the same argument 1; on refusal the
	              // browser is sent to the noPurview page.
	              showRecordList(request, info, out, ITNO);
	          }else{
	              out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
	          }	        	  
	      }
	      else if (action.equals("searchRecord")) { //档案信息动态列表搜索
	          //权限控制
		      if (pf.hasPurview(info,ITNO,1,request)) {
		    	  searchRecordList(request, info, out,searchCondition,session, ITNO);
		      }
		      else {
		          out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
		      }
	      }
	      else if (action.equals("processInfo")) { //流程处理表单
	          //权限控制
	          if (pf.hasPurview(info,ITNO,1,request)) {
	              showProcessInfo(request, info, out, ITNO);
	          }else{
	              out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
	          }
	      }	    
	      else if (action.equals("processSave")) { //档案流程处理保存
	          //权限控制
	          if (pf.hasPurview(info,ITNO,1,request)) {
	    	      saveProcess(request, info, out);
	          }else{
	              out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
	          }
	      }	
	      else if (action.equals("batchProcessSave")) { //批保存
	          //权限控制
	          if (pf.hasPurview(info,ITNO,1,request)) {
	    	      saveBatchProcess(request, info, out);
	          }else{
	              out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
	          }
	      }	
	      else if (action.equals("saveWfAtt")) { //保存档案信息附件
	          //权限控制
	          if (pf.hasPurview(info,ITNO,1,request)) {
	    	      saveWfAttachment(request, info, out);
	          }else{
	              out.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
	          }
	      }	
	      else if (action.equals("ajaxGetRnd")) { //返回随机数
	    	  // Only the login check guards this branch; it returns the random challenge used by a
	    	  // signed processSave.
	    	  writeRandomKey(session,info,out);
	      }
	      }
	    }
	    // The writer is flushed and closed whichever branch ran; an unknown action sends an empty
	    // body.
	    out.flush();
	    out.close();
	    out = null;
	  }

	  private void writeRandomKey(HttpSession session, UserSession info,
			PrintWriter out) {
		 // Each of the two numbers is nextInt(65535)+1, so it lies in 1..65535 and is never zero.
		 // The numbers are joined in decimal with no separator, for example 123 and 45678 give
		 // "12345678", so the string is 2 to 10 digits long.
		 SecureRandom random = new SecureRandom();
		 int number_1  =  random.nextInt(65535) + 1;
		 int number_2  =  random.nextInt(65535) + 1;
		 String s_rnd = new Integer(number_1).toString()+new Integer(number_2).toString();
		 // The value is stored per user id and replaces any earlier challenge; saveProcess reads
		 // the same key.
		 session.setAttribute("rnd_"+info.getUserId(),s_rnd);
		 // The body is just the digits, with no markup, for the Ajax caller to read.
		 out.write(s_rnd);
	}

	private void saveWfAttachment(HttpServletRequest request, UserSession info,
			PrintWriter out) {
	    // fieldName names both the opener's display element ("att"+fieldName) and its form field,
	    // which receives the stored value.
	    String tableName = request.getParameter("tableName");
	    String fieldName = request.getParameter("fieldName"); //附件字段名
	    String recordId = request.getParameter("recordId");
	    
	    UpLoadWfFileUtil upl = new UpLoadWfFileUtil(request);
	    // upLoad returns either an error text or the saved file name; the two are told apart only
	    // by the text itself.
	    String msg = upl.upLoad(recordId,tableName); //保存文件
	    // An error is recognised by starting with 附件 and containing ！ after that; a file name that
	    // merely starts with 附件 but has no ！ is treated as success.
	    if(msg.indexOf("附件")==0 && msg.indexOf("！")>0){ //返回错误信息（以“附件”开头、带“！”；文件名也可以“附件”开头）
		    out.println("<script language='javascript'>alert('" + StringEscapeUtils.escapeJavaScript(msg) + "');" +
	          "window.document.location='/htm/wf_att/Upload.htm';</script>"); 
	    }else{
	    	// On success the opener's display shows the name plus an upload link, and the hidden
	    	// field receives recordId_name. The try/catch lets the window close even when the
	    	// opener or element is gone.
	    	StringBuffer sbf = new StringBuffer();
	    	sbf.append("<script language='javascript'>alert('上传成功！');");
	    	sbf.append("try{");
	    	sbf.append("window.opener.document.getElementById('att").append(StringEscapeUtils.escapeJavaScript(fieldName)).append("')");
	    	sbf.append(".innerHTML='").append(StringEscapeUtils.escapeJavaScript(msg)).append("<a href=\"/htm/wf_att/Upload.htm\" target=\"_blank\">上传附图</a>';");
	    	// The recordId + "_" + name form is what the list and view fillers later split at the
	    	// first "_" to show a link.
	    	sbf.append("window.opener.document.all('").append(StringEscapeUtils.escapeJavaScript(fieldName)).append("').value='").append(StringEscapeUtils.escapeJavaScript(recordId + "_" + msg)).append("';");
	    	sbf.append("}catch(error){}");
	    	
		    sbf.append("window.opener=null;window.close();</script>"); //关闭窗口
	    	out.println(sbf.toString());
	    }  
	}
	
	private void saveProcess(HttpServletRequest request, UserSession info,
			PrintWriter out) {
	    // The save runs in two stages: an optional signature check that can clear flag, then the
	    // step save itself.
	    String tableName = request.getParameter("tableName"); //表名称
	    String recordId = request.getParameter("recordId");
	    boolean flag = true;
	    GenericWorkFlowDao dao = new GenericWorkFlowDao(request,info);
	    /**
	     * 进行保存加密处理，由于安全性，此错误不重定向。
	     */
	    if(request.getParameter("ukey_id")!=null&&request.getParameter("ciphertext")!=null&&request.getSession().getAttribute("rnd_"+info.getUserId())!=null){
		    // The check runs only when ukey_id, ciphertext and a session challenge are all
		    // present; otherwise it is skipped and flag stays true.
		    String ukey_id = request.getParameter("ukey_id").trim();
		    String ciphertext = request.getParameter("ciphertext").trim();
		    String rnd = (String)request.getSession().getAttribute("rnd_"+info.getUserId());
		    // A stored value of "error" from the DAO fails the check outright. Otherwise the
		    // posted ciphertext must equal SoftKey.StrEnc of the session challenge and the stored
		    // value.
		    String dbCipherText = dao.getCiphertextInfo(info.getUserId(),ukey_id);
		    if("error".equals(dbCipherText)||!ciphertext.equals(new SoftKey().StrEnc(rnd,dbCipherText))){
		    	flag = false;
		        // Failure is logged with the posted ciphertext and key id. The window then
		        // refreshes its opener and closes without saving.
		        dao.checkCiphertextInfo_log("签名失败！","["+ciphertext+"|"+ukey_id+"]", tableName, recordId);
	    	    // If the opener's URL contains searchRecord, its 查询 button's onclick is re-run
	    	    // through the opener's jQuery so the search results stay; otherwise the opener
	    	    // simply reloads.
	    	    out.println("<script language='javascript'>alert('签名失败，请与管理员联系，谢谢！');" +
				"if(window.opener!=null){" +
				"var url=window.opener.location.href;" +
				"if(url.indexOf('searchRecord')>0){" +
				"eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" +
				"}else{window.opener.location.reload();}}" +
				"window.opener=null;window.close();</script>");
		    }else{
		    	// A successful check is logged too, before the save goes ahead.
		    	dao.checkCiphertextInfo_log("签名成功！","", tableName, recordId);
		    }
	    }
	    
	    if(flag){
		    // A recordId with "}" after its first character is treated as not properly obtained,
		    // because the page templates use { and } as placeholder delimiters; the user is asked
		    // to refresh.
		    if(recordId==null||recordId.indexOf("}")>0){
			    out.println("<script language='javascript'>alert('由于网络的原因，记录ID没能正确得到，请刷新页面后再进行流程处理！');" +
				    		"if(window.opener!=null){" +
		                    "var url=window.opener.location.href;" +
		                    "if(url.indexOf('searchRecord')>0){" +
		                    "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" +
		                    "}else{window.opener.location.reload();}}" +
				    		"window.opener=null;window.close();</script>");
		    }else{
			    String step = request.getParameter("step");  //流程步骤	
			    // The step parameter must name a step configured in this table's workflow XML,
			    // because its StepData supplies every list passed to processSave.
			    WorkFlowData wData = WfXMLPar.getXMLWorkFlowDataByTableName(getServletContext().getRealPath("/"),tableName); //流程配置信息数据
			    StepData sdata = wData.getStepDataFromMap(step); //流程单步信息数据
	
			    // The DAO receives the step's attachment fields, to-do list, fields to update, the
			    // record, the table and the step's cantodo value.
			    BaseResult br = dao.processSave(sdata.getAttList(),
					  								sdata.getStepTodoList(),
					  								sdata.getUpdateFieldList(),
					  								recordId, 
					  								tableName,
					  								sdata.getCantodo());
	
			    // Success is judged by 成功 appearing after the first character of the message, for
			    // example "流程处理成功！" has it at index 4.
			    if(br.getMessage().indexOf("成功")>0){
				    StringBuffer sbf = new StringBuffer();
				    sbf.append("<script type=\"text/javascript\" src=\"js/jquery.js\"></script>");
				    sbf.append("<script language='javascript'>alert('").append(br.getMessage()).append("');");
				    sbf.append("try{");
				    sbf.append("window.opener.document.getElementById('wf_status").append(StringEscapeUtils.escapeJavaScript(recordId)).append("')");
				    // The opener's status cell gets the step's next status, and its icons switch
				    // to the processed pair used by the list pages.
				    sbf.append(".innerHTML='").append(sdata.getNextStatus()).append("';");
				    sbf.append("window.opener.document.getElementById('wf_status_icon").append(StringEscapeUtils.escapeJavaScript(recordId)).append("')");
				    sbf.append(".innerHTML='<IMG SRC=\"/images/wfimg3.gif\" BORDER=\"0\" ALT=\"处理流程\">&nbsp;&nbsp;<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">';");
				    sbf.append("}catch(error){}");
	
				    // A grand-opener is reloaded first, then the opener is refreshed with the same
				    // search-preserving rule as on failure.
				    sbf.append("if(window.opener.opener){window.opener.opener.location.reload();}"); //父窗口刷新
				    sbf.append("if(window.opener!=null){" +
				    			"var url=window.opener.location.href;" +
				    			"if(url.indexOf('searchRecord')>0){" +
				    			"eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" +
				    			"}else{window.opener.location.reload();}}");
				    // Opening '' into _self before close() is a common way to let a script close a
				    // window that it did not open itself.
				    sbf.append("window.opener=null;window.open('','_self');window.close();</script>"); //关闭窗口
				    out.println(sbf.toString());
			    }else{
				    StringBuffer sbf = new StringBuffer();
				    // On failure only the status cell is changed, to 流程处理失败, before the window
				    // closes.
				    sbf.append("<script language='javascript'>alert('").append(br.getMessage()).append("');");
				    sbf.append("try{");
				    sbf.append("window.opener.document.getElementById('wf_status").append(StringEscapeUtils.escapeJavaScript(recordId)).append("')");
				    sbf.append(".innerHTML='流程处理失败';");
				    sbf.append("}catch(error){}");
	
				    sbf.append("window.opener=null;window.close();</script>"); //关闭窗口
				    out.println(sbf.toString());
			    }
			    sdata = null;
			    wData = null;
			    br.clear();
			    br = null;
			}
		}
	    dao = null;
	}
	
	private void saveBatchProcess(HttpServletRequest request, UserSession info,
			PrintWriter out) {
		String tableName = request.getParameter("tableName"); //表名称
	    String step = request.getParameter("step");  //流程步骤 
	    String CDNO = request.getParameter("CDNO");
	    String ITNO = request.getParameter("ITNO");
	    // The step configuration is loaded once and shared by every record in the batch.
	    WorkFlowData wData = WfXMLPar.getXMLWorkFlowDataByTableName(getServletContext().getRealPath("/"),tableName); //流程配置信息数据
	    StepData sdata = wData.getStepDataFromMap(step); //流程单步信息数据
	    GenericWorkFlowDao dao = new GenericWorkFlowDao(request,info);
	    /**
	     * 更新表记录
	     */
	    boolean updateInfo = updateBatchRecords(request,
	              dao, tableName, sdata);
	    // On failure the method returns at once, leaving the alert as the whole response.
	    if (!updateInfo) {
	       out.println("<script language='javascript'>alert('批处理失败，如有问题请与系统管理员联系！');</script>");
	       return;
	    }else {
	       // On success the browser returns to recordList with listUrl=batch and operate=do. That
	       // makes showRecordList load the batch template and this step's data again. Each value
	       // is JavaScript-escaped because it sits inside a single-quoted string.
	       out.println("<script language='javascript'>alert('批处理完成！');location.href='wfservlet?action=recordList&tableName=" 
	                    + StringEscapeUtils.escapeJavaScript(tableName) + "&CDNO="+StringEscapeUtils.escapeJavaScript(CDNO) +"&listUrl=batch&operate=do&ITNO="
	                    +StringEscapeUtils.escapeJavaScript(ITNO)+"&step="+StringEscapeUtils.escapeJavaScript(step)+"';</script>");
	    }
	    sdata = null;
	    wData = null;
	}
	
	/**
	 * updateBatchRecords 批处理更新数据表中的相关字段
	 * 
	 * @param request HttpServletRequest
	 * @param dao GenericWorkFlowDao
	 * @param tableName String
	 * @param sdata StepData
	 * @return boolean
	 */
	private boolean updateBatchRecords(HttpServletRequest request,GenericWorkFlowDao dao, String tableName, StepData sdata) {
	   //按记录ID号取得相关批处理过程中会更新的字段
	   ArrayList updatefieldlist;
	   // Record ids come from the repeated rid parameter, or from id when rid is absent; with
	   // neither, nothing is saved and false is returned.
	   String[] ids = request.getParameterValues("rid"); //得到需批处理的记录id号
	   if(ids==null){
		   ids = request.getParameterValues("id");
	   }
	
	   if (ids == null) {
	       System.out.println(
	           "WfServlet updateRecords 批量流程处理没有记录获取到记录！");
	       return false;
	   }
	
	   // Without allSameUpdates, every record has its own inputs named field plus id; for example
	   // field "remark" and id 42 read parameter "remark42". With allSameUpdates present, whatever
	   // its value, all records use the plain field names.
	   String allSameUpdates = request.getParameter("allSameUpdates"); //是否所有相应记录的更新字段值均相同
	   boolean allSaved = true;
	   for (int i = 0; i < ids.length; i++) {
	       // A fresh list per record keeps one record's suffixed names from leaking into the next.
	       updatefieldlist = new ArrayList();
	
	       //以记录号为后缀参数形式获取修改字段值
	       if (allSameUpdates == null) {
	          for (int j = 0; j < sdata.getUpdateFieldList().size(); j++) {
	            updatefieldlist.add(((String) sdata.getUpdateFieldList().get(j)) + ids[i]);
	          }
	       }else {
	          // In the shared case the StepData's own list is passed; it is only read here.
	          updatefieldlist = sdata.getUpdateFieldList();
	       }
	
	       //批量保存流程处理操作信息
	       if (!dao.batchProcessSave(sdata.getStepTodoList(),
	                                sdata.getUpdateFieldList(),
	                                ids[i],
	                                tableName,
	                                updatefieldlist)) {
	          // A failed record does not stop the loop, so later records are still saved, and the
	          // result is false if any single save failed.
	          allSaved = false;
	       }
	   }
	
	   return allSaved;
	}
	
	/**
	 * 功能 ：
	 * 各步骤处理html表单内容展示
	 */
	  private void showProcessInfo(HttpServletRequest request, UserSession info,
	                          PrintWriter out, String ITNO) {
	    // Template placeholders are delimited by { and }, and file paths are resolved from the web
	    // application root.
	    Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
	    String tableName = request.getParameter("tableName");
	    String recordId = request.getParameter("recordId");
	    String step = request.getParameter("step");
	    String templateId = request.getParameter("templateId");
	
	    // templateId selects the view sections to show, while tableName selects the workflow whose
	    // step supplies the form page.
	    WFTableTemplateData tData = WFTablePar.getXMLTableDataByTemplateId(getServletContext().getRealPath("/"), templateId);
	    WorkFlowData wData = WfXMLPar.getXMLWorkFlowDataByTableName(getServletContext().getRealPath("/"),tableName);
	
	    PubFunction pf = new PubFunction();
	    System.out.println("viewRecordList tData.getListHtml() : "+ wData.getListHtml());
	    // One BaseResult is handed to every filler and default-value lookup in turn; each call
	    // puts its own values into it.
	    BaseResult br = new BaseResult();
	    StepData sdata = wData.getStepDataFromMap(step); //流程单步信息数据
	    //选择附加的note信息菜单内容
	    if(sdata.getNoteInfo()!=null){
	    	GenericWorkFlowDao dao = new GenericWorkFlowDao(request, info);
	 	    // The note menu is built only for steps that configure note info, from the step's SQL,
	 	    // its parameter count and the record id.
	 	    mytpl.setParam("NoteInfo",dao.getNoteInfo(sdata.getNoteSql(),sdata.getParaNum(),sdata.getNoteInfo(),recordId));
	    }
	    // The form page is the step's htmUrl under /htm/.
	    pf.startTemplate(mytpl,"/htm/" + sdata.getHtmUrl());
	
	    // The record's view sections are filled before the default values, so a default with the
	    // same name as a view field replaces the view value.
	    getWfInfo(request, info, out, mytpl, tData, br,recordId); //获取相关列表信息
	    
	    //填充默认值（即当前用户信息）
	    HashMap hp = sdata.getStepDefaulValueList(); 
	    System.out.println("step = " + step + " getStepDefaulValueList size() = "+hp.size());
	    // Each default field is resolved by the DAO. Type OPT (any case) goes through select_Value
	    // with the unit flag, the user's branch name and opttype; any other type runs TXT_Value on
	    // its SQL. The "data" value is stored under the field name, and String.valueOf turns a
	    // missing value into "null".
	    if(hp.size()>0){
	    	Set keys = hp.keySet();
	    	Iterator it = keys.iterator();
	    	while(it.hasNext()){
	    		DefaultFieldData defData = (DefaultFieldData)hp.get(it.next());
	    		String fieldType = defData.getFieldType();
	    		GenericWorkFlowDao dao = new GenericWorkFlowDao(request,info);
	    		//是转换sql语句 直接获得默认值string
	    		if(fieldType.equalsIgnoreCase("OPT")){
	    			System.out.println("defData.isIsUnit() = "+defData.isIsUnit());
	    	    	br = dao.select_Value(defData.getSql(),
	    	    								defData.getFieldName(),
	    	    								defData.isIsUnit(),
	    	    								info.getBranchName(),
	    	    								defData.getOpttype());
	    	    	mytpl.setParam(defData.getFieldName(),String.valueOf(br.getValue("data")));
	    		}else{
	    	    	br = dao.TXT_Value(defData.getSql());
	    	    	mytpl.setParam(defData.getFieldName(),String.valueOf(br.getValue("data")));
	    		}
	    	}
	    }
	    
	    // Identity parameters are set after the defaults, so they win over any default with the
	    // same name.
	    mytpl.setParam("tableName", tableName);
	    mytpl.setParam("step", step);
	    mytpl.setParam("ITNO", ITNO);
	
	    mytpl.setParam("recordId", recordId);
	    mytpl.setParam("processTitle", sdata.getTitle());
	    // Session-wide user and keyword placeholders are added last, just before rendering.
	    setCommonParams(mytpl, info, request);
	
	    hp = null;
	    sdata = null;
	    wData = null;
	    tData = null;
	    br.clear();
	    br = null;
	    // endTemplate writes the page, so every parameter must already be set.
	    pf.endTemplate(mytpl, out);
	  }
	
	  /**
	   * 返回记录所有需要展示的html列表信息
	   * @param out PrintWriter
	   * @param mytpl Template
	   * @param tData WFTableTemplateData
	   */
	  public void getWfInfo(HttpServletRequest request, UserSession info,
	                         PrintWriter out, Template mytpl,
	                         WFTableTemplateData tData, BaseResult br,
	                         String recordId )
	  {
	    // Each view section is stamped with the record id before its DAO query. A section without
	    // a rowName fills plain placeholders from one record; one with a rowName fills a repeated
	    // block of that name.
	    ArrayList  list = tData.getTableList();
	    for(int i = 0;i < list.size();i++){
	        ViewData vdata = (ViewData)list.get(i);
	        vdata.setRecordId(recordId);
	        if(vdata.getRowName()==null||vdata.getRowName().trim().length()==0){
	          //一般item TABLE
	          fillOneRecord(request, info, out, mytpl, vdata, br);//填充单条记录
	        }else {
	          //列表item_list TABLE
	          fillViewRecords(request, info, out, mytpl, vdata, br,vdata.getRowName());//填充多条记录
	        }
	    }
	  }
	
	  /**
	 * 填充多条记录
	 * @param mytpl Template
	 * @param vData ViewData
	 * @param br BaseResult
	 * @param rowName String
	 */
	private void fillViewRecords(HttpServletRequest request, UserSession info,
	                                 PrintWriter out, Template mytpl,
	                                 ViewData vData, BaseResult br,
	                                 String rowName) { //viewRecords
	   // i is both the template row index and the row number passed to getField, so it must
	   // advance exactly once per next().
	   int i = 0;
	   GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request,getServletContext().getRealPath("/"));
	
	   // getRecordList leaves the rows in br under "data".
	   dao.getRecordList(vData, info, br);
	
	   BaseData bd = (BaseData) br.getValue("data");
	   ArrayList list = vData.getViewFieldList();
	   String fieldValue = "";
	
	   // The attachment field list is fetched once; per-row processing is skipped when it is
	   // empty.
	   boolean noAtt = vData.getAttList().isEmpty();
	   ArrayList attList = null;
	   if(!noAtt){
		   attList = vData.getAttList();
	   }
	
	   while (bd.next()) {
	       // sNo is 1-based, while the row index starts at 0.
	       mytpl.setCycParam(rowName, i, "id", String.valueOf(bd.getField(i, "id")));
	       mytpl.setCycParam(rowName, i, "sNo", String.valueOf(i + 1));
	
	       for (int col = 0; col < list.size(); col++) {
	          mytpl.setCycParam(rowName, i, (String) list.get(col),
	                            String.valueOf(bd.getField(i, (String)list.get(col))));
	       }
	       if(!noAtt){
	    	   for(int k=0;k<attList.size();k++){
	    		   String field = (String)attList.get(k);
	    		   fieldValue = String.valueOf(bd.getField(i,field));
	        	   String attFile = "";
	               // An attachment value is shown in one of three ways. If it contains a62b after
	               // the first character, it is a multi-file list built by buildAttachmentLinks,
	               // using attTableName when the request gives one. If it has "_" after the first
	               // character, it is a single recordId_name file. If it is blank, it is shown as
	               // &nbsp;.
	               if(fieldValue.indexOf("a62b")>0){
	            	    String rtableName = request.getParameter("attTableName")!=null?request.getParameter("attTableName"):vData.getTableName();
	       	    	   	fieldValue = buildAttachmentLinks(rtableName,fieldValue);
	       	    	   	
	               }else if(fieldValue!=null&&fieldValue.indexOf("_")>0){
	               	  // The link text runs from just after the first "_" up to the first "." after
	               	  // it; for example "15_plan.v2.doc" shows "plan".
	               	  attFile = fieldValue.substring(fieldValue.indexOf("_")+1);
	               	  attFile = attFile.substring(0,attFile.indexOf("."));
	            	  
	            	  if(vData.isExcelTohtml()){
	 	              	  // When the section converts Excel to HTML, .xls and .doc files get an _E
	 	              	  // value of field name plus recordId, and other files get "n#o".
	 	              	  if(fieldValue.indexOf(".xls")>0||fieldValue.indexOf(".doc")>0){
	 	        		      mytpl.setCycParam("row", i, field+"_E", field+String.valueOf(bd.getField(i, "recordId")));
	 	              	  }else{
	 	        		      mytpl.setCycParam("row", i, field+"_E", "n#o");
	 	              	  }	  
	 	              }
	               	  // The stored value goes into the download URL through encodeFilePath, so
	               	  // characters such as & and = cannot split the query string.
	               	  fieldValue = "<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&tableName="+vData.getTableName() + 
	               			       "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>"; 
	               	  
	               }else if(fieldValue!=null&&"".equals(fieldValue.trim())){
	               	  fieldValue = "&nbsp;";
	               }
	               mytpl.setCycParam(rowName, i, field, fieldValue);
	               // The _V companion is a downInfo() link whose text stays empty for multi-file
	               // and blank values, because attFile is only set in the single-file case.
	               mytpl.setCycParam(rowName, i, field+"_V", "<a href=\"javascript:void(0);\" "+"onclick=\"downInfo()\" >"+attFile+"</a>");
	    	   }
	       }
	       i++;
	   }
	   
	   // When there are no rows, one blank row keeps the block's placeholders from showing in the
	   // page.
	   if(i==0){
		      mytpl.setCycParam(rowName, i, "id", "");
		      mytpl.setCycParam(rowName, i, "href", "\"#\"");
		      mytpl.setCycParam(rowName, i, "sNo", "");
		      for (int col = 0; col < list.size(); col++) {
		         mytpl.setCycParam(rowName, i, (String) list.get(col), "");
		      }
	   }
	   // With several list sections, the tableName placeholder ends up holding the last section's
	   // table.
	   mytpl.setParam("tableName", vData.getTableName());
	   bd.clear();
	   bd = null;
	}
	
	  /**
	 * 填充单条档案信息记录
	 * @param mytpl Template
	 * @param vData ViewData
	 * @param br BaseResult
	 */
	private void fillOneRecord(HttpServletRequest request, UserSession info,
	                               PrintWriter out, Template mytpl,
	                               ViewData vData, BaseResult br) { //viewRecord
	   PubFunction pf = new PubFunction();
	   GetTableRecordInfoDao dao = new GetTableRecordInfoDao(request,getServletContext().getRealPath("/"));
	   
	   // getOneRecordInfo puts each field straight into br under its own name, so values are read
	   // by field name and not through "data".
	   dao.getOneRecordInfo(vData, br, info);
	
	   ArrayList list = vData.getViewFieldList();
	   for (int i = 0; i < list.size(); i++) {
		      // String.valueOf turns an absent field into "null" before pf.isNull handles it.
		      mytpl.setParam((String) list.get(i), pf.isNull(String.valueOf(br.getValue((String) list.get(i)))));
	   }
	   
	   //处理附件模板填值
	   if(!vData.getAttList().isEmpty()){
		   ArrayList attList = vData.getAttList();

		   for(int k=0;k<attList.size();k++){
			   String field = (String)attList.get(k);
			   String fieldValue = String.valueOf(br.getValue(field));
			   String attFile = "";
	           // The same three attachment forms as in the list filler apply here, written to
	           // plain placeholders.
	           if(fieldValue.indexOf("a62b")>0){
	        	   String rtableName = request.getParameter("attTableName")!=null?request.getParameter("attTableName"):vData.getTableName();
	       	    	fieldValue = buildAttachmentLinks(rtableName,fieldValue);
	       	    	
	           }else if(fieldValue!=null&&fieldValue.indexOf("_")>0){
	           	  attFile = fieldValue.substring(fieldValue.indexOf("_")+1);
	           	  attFile = attFile.substring(0,attFile.indexOf("."));
	           	  fieldValue = "<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&tableName="+vData.getTableName() +
	           	               "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>"; 
	           }else if(fieldValue!=null&&"".equals(fieldValue.trim())){
	           	  fieldValue = "&nbsp;";
	           }
	           mytpl.setParam(field, fieldValue);
	           // The _V link text stays empty unless the value was a single recordId_name file.
	           mytpl.setParam(field+"_V", "<a href=\"javascript:void(0);\" "
	        		         +"onclick=\"downInfo()\" >"+attFile+"</a>");
		   }
	   }
	   
	}
	
	private void searchRecordList(HttpServletRequest request, UserSession info,
			PrintWriter out,String condition,HttpSession session, String ITNO) {
	    // This follows showRecordList, but also builds or reuses a search condition and highlights
	    // the searched values in the listed cells.
	    Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
	    String tableName = "";
	    PubFunction pf = new PubFunction();
	    String cdno = "";
	    String listUrl = "";
	    String operate = request.getParameter("operate"); //按钮操作性质
	    String step = request.getParameter("step"); //流程步骤
	
	    RoleJurisdictionData rjdd = null;
	    String combId = "";
	    String combName = "";
	    String btnIds = null;
	
	    // An ITNO with "_" after its first character is looked up as inner role data; any other
	    // ITNO resolves its table, and the role's button set, through the user's community type
	    // and role id.
	    if (ITNO.indexOf("_") > 0) {
	       rjdd = ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.
	           getCommunityType()),
	           ITNO);
	       if (rjdd != null) {
	          tableName = rjdd.getTableName();
	          listUrl = rjdd.getInnerlistUrl(); //找流程列表界面内容样式
	          cdno = rjdd.getInnerCdno();
	       }
	    }
	    else {
	       tableName = ItnoDataHash.getTableName(String.valueOf(info.
	           getCommunityType()),
	                                             ITNO);
	       combId = ItnoDataHash.getItnoRoleData(String.valueOf(info.
	           getCommunityType()),
	                                             String.valueOf(info.getRoleId()),
	                                             ITNO);
	       // Without a matching combination, btnIds stays null (no buttons shown) and listUrl and
	       // cdno stay "".
	       if(combId!=null) {
	          CombData comb = ItnoDataHash.getCombData(String.valueOf(info.
	              getCommunityType()),
	              combId);
	          if(comb!=null){
	              btnIds = comb.getBtnIds();
	              listUrl = comb.getListUrl(); //找流程列表界面内容样式
	              cdno = comb.getCdno();
	              combName = comb.getCombName();
	          }
	          comb = null;
	       }
	    }
	
	    System.out.println("tableName="+tableName+"|listUrl="+listUrl+"|cdno="+cdno+"|combId="+combId);
	    //基本信息数据
	    WorkFlowData tData = WfXMLPar.getXMLWorkFlowDataByTableName(getServletContext()
	        .getRealPath("/"),
	        tableName);
	
	    // A non-blank listUrl chooses a variant page; for example listHtml "wf_list.htm" with
	    // listUrl "batch" loads /htm/wf_list_batch.htm. The first argument of replaceAll is a
	    // regular expression.
	    if (listUrl != null && !listUrl.equals("null") && listUrl.trim().length() != 0) {
	       String filePath = tData.getListHtml().replaceAll(".htm", "_" + listUrl + ".htm");
	       pf.startTemplate(mytpl, "/htm/" + filePath);
	       System.out.println(tableName+" viewRecordList tData.getListHtml() : " + "/htm/"+filePath);
	    }
	    else {
	       pf.startTemplate(mytpl, "/htm/" + tData.getListHtml());
	    }
	
	    //档案信息筛选查询
	    String searchFieldName = request.getParameter("searchFieldName");
	    String searchByMoreFieldName = request.getParameter("searchByMoreFieldName");
	    // A non-empty searchByMoreFieldName carries a complete condition, with @mohu turned into
	    // the SQL wildcard %. The special value SBMFN keeps the condition passed in from the
	    // session, so paging and refreshes repeat the last search.
	    if( searchByMoreFieldName!=null&&!searchByMoreFieldName.equals(""))
	    {
	        //如果参数为SBMFN则不处理condition,多次刷新查询依然有效。
	        if(!searchByMoreFieldName.equals("SBMFN")){
	        	condition = searchByMoreFieldName;
	        	condition = condition.replaceAll("@mohu","%"); //处理模糊查询
		        session.setAttribute("gSearchCondition", condition);
	        }
	    } else if(request.getParameter("soperate")!=null //是单条件查询：字段名与操作符只收列名和已知操作符
	    		&& searchFieldName.matches("(?U)[\\w.]+(\\$DAT|\\$OPT)?") && request.getParameter("soperate").matches("like|=|<>|!=|>|<|>=|<=")){
	    	// A single-field search is built only when searchFieldName is word or dot characters
	    	// with an optional $DAT or $OPT suffix, and soperate is one of the listed operators.
	    	// Quotes in user values are doubled by replaceSubstring.
	    	String soperator = request.getParameter("soperate"); //获得操作符
	        // A $DAT field drops its four-character suffix and becomes a range. For example
	        // "d$DAT" with begin B and end E gives " and (d >= 'B' and d <= 'E') ".
	        if (searchFieldName.indexOf("$DAT") > 0) { //筛选字段为时间段
	        	searchFieldName = searchFieldName.substring(0,
	                searchFieldName.length() - 4);
	            condition = " and (" + searchFieldName +
	                  " >= '"
	                  + replaceSubstring(request.getParameter("beginTime"), "'", "''") +
	                  "' and " + searchFieldName +
	                  " <= '" + replaceSubstring(request.getParameter("endTime"), "'", "''") + "') ";
	        }
	        else if(soperator.equals("like")){
	        	// like wraps the value in %; for example "ab'c" gives " and f like '%ab''c%' ".
	        	condition = " and " + searchFieldName +" " + soperator +" '%"
	                    + replaceSubstring(request.getParameter("searchValue"), "'", "''") +"%' ";
	        }
	        else { //其他单个查询条件
	        	// Any other operator compares the value directly, after removing an $OPT suffix if
	        	// one is present.
	        	if (searchFieldName.indexOf("$OPT") > 0) {
	        		searchFieldName = searchFieldName.substring(0,searchFieldName.length() - 4);
	            }
	        	condition = " and " + searchFieldName +" " + soperator +" '"
	                    + replaceSubstring(request.getParameter("searchValue"), "'", "''") + "' ";
	        }
	        // When neither search form applies, the condition passed in from the session is kept
	        // unchanged.
	        session.setAttribute("gSearchCondition", condition);
	    }
	
	    int i = 0;
	    GenericWorkFlowDao dao = new GenericWorkFlowDao(request,info);
	    SelectData sData = tData.getSdata();
	    
	    if(condition==null)condition="";
	    //解析老版本关键字
	    ArrayList searchedFields = parseConditionKeywords(condition);
	    //解析新数据库版关键字
	    condition = " "+replaceTableKeywords(XMLTableConditionPar.getTableConditions(getServletContext()
	                                         .getRealPath("/"), cdno),request)+condition;
	    // The highlight fields come from the user part of the condition alone. The table's XML
	    // condition for this cdno, with keywords substituted, is put in front of it only
	    // afterwards, so its terms are never highlighted.
	    BaseResult br =
	    dao.getSearchRecordList(sData,
	                                tableName, condition,
	                                cdno, listUrl, operate,
	                                ITNO); //按档号和工作组重新查询列表
	    BaseData bd = (BaseData) br.getValue("data");
	    ArrayList list = tData.getSdata().getSelectFieldList();
	
	    boolean noAtt = tData.getAttList().isEmpty();
	    ArrayList attList = null;
	    String fieldValue = "";
	    if(!noAtt){
	    	attList = tData.getAttList();
	    }
	
	    // Each row gets its recordId, a view link, a 1-based number and its selected fields.
	    while (bd.next()) {
	        mytpl.setCycParam("row", i, "recordId",
	                          String.valueOf(bd.getField(i, "recordId")));
	
	        // A non-blank view template opens the document view; otherwise the generic record view
	        // is used. The href value is wrapped in single quotes for the template.
	        if ((tData.getViewTemplateId()) != null&&tData.getViewTemplateId().trim().length() != 0) {
	            mytpl.setCycParam("row", i, "href",
	                              "'gettablerecordinfoservlet?action=viewDocInfo&templateId=" +
	                              tData.getViewTemplateId() +
	                              "&recordId="
	                              + String.valueOf(bd.getField(i, "recordId")) +
	                              "&ITNO=" + ITNO + "'");
	        }else {
	            mytpl.setCycParam("row", i, "href",
	                              "'generictableservlet?action=viewRecord&tableName=" +
	                              tableName + "&recordId="
	                              + String.valueOf(bd.getField(i, "recordId")) +
	                              "&ITNO=" + ITNO + "'");
	        }
	
	        mytpl.setCycParam("row", i, "sNo", String.valueOf(i + 1));
	        for (int col = 0; col < list.size(); col++) {
	          // Each cell is checked against the searched-field entries and the first match wins.
	          // An entry that holds the marker must start with the column name, and only the
	          // searched text inside the cell is wrapped in red bold. An entry equal to the column
	          // name bolds the whole cell.
	          boolean deal = false;
	          for(int sIdx=0;sIdx<searchedFields.size();sIdx++){ //替换高亮标识，搜索值按原文匹配
	              String searchedField = (String)searchedFields.get(sIdx);
	              if(searchedField.indexOf("-lanrator-")>0&&searchedField.indexOf((String)list.get(col))==0){
	                  // The offset of 10 skips the ten-character marker that
	                  // parseConditionKeywords puts between the field name and the value.
	                  String sInfoVal = searchedField.substring(searchedField.indexOf("-lanrator-")+10);
	                  // Pattern.quote and quoteReplacement make the searched text literal, so "."
	                  // in the search marks only real dots; "a.b" becomes a, a red bold ".", then
	                  // b.
	                  mytpl.setCycParam("row", i, (String) list.get(col),
	                                  String.valueOf(bd.getField(i, (String)list.get(col))).replaceAll(Pattern.quote(sInfoVal),  //原文模式
	                                  		Matcher.quoteReplacement("<font color=red><B>"+sInfoVal+"</B></font>"))); //原文结果
	                  deal = true;
	                  break;
	              }else if(searchedField.equals((String)list.get(col))){
	            	  mytpl.setCycParam("row", i, (String) list.get(col),
	                               "<font color=red><B>"+String.valueOf(bd.getField(i, (String)list.get(col)))+"</B></font>");
	            	  deal = true;
	                  break;
	              }
	          }
	          if(!deal){
	        	  mytpl.setCycParam("row", i, (String) list.get(col),
		                                String.valueOf(bd.getField(i, (String)list.get(col))));
	          }
	        }
	        //流程处理还是查看超链接显示
	        if(tData.getStepDataFromMap(String.valueOf(bd.getField(i, "next_step"))) !=null){
	          // The workflow column has three states. If next_step names a configured step and
	          // operate is present without "view", it links to processInfo with icon wfimg1. If
	          // the step exists but operate is absent or contains "view", it shows wfimg3 with no
	          // link. If next_step is not a configured step, it shows wfimg4 as finished.
	          if ( operate !=null && operate.indexOf("view") < 0) {
	        	  // The link carries next_step so that the form page and the save that follows
	        	  // both load the same StepData.
	        	  mytpl.setCycParam("row", i, "wf_status_href", "<a href=\"wfservlet?action=processInfo&templateId=" + tData.getViewTemplateId() + "&tableName=" + tData.getTableName() +
		                  "&recordId=" + String.valueOf(bd.getField(i, "recordId")) + "&step="+
		                  String.valueOf(bd.getField(i, "next_step"))+"&ITNO="+ITNO+ "\" target=\"_blank\" class=\"font_a\">");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "</a>");
		          mytpl.setCycParam("row", i, "step", String.valueOf(bd.getField(i,"next_step")));
		          mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg1.gif\" BORDER=\"0\" ALT=\"处理流程\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	        	  
	          }else{
	        	  mytpl.setCycParam("row", i, "wf_status_href", "");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "");
	        	  mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg3.gif\" BORDER=\"0\" ALT=\"已处理流程\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	          }
	        }else {
	        	  mytpl.setCycParam("row", i, "wf_status_href", "");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "");
	        	  mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg4.gif\" BORDER=\"0\" ALT=\"流程处理完成\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	        }
	        
	        //List属性附件字段处理
	        if(!noAtt){
	     	   // These are the same attachment rules as in the single-record view, except that the
	     	   // download link also carries CDNO.
	     	   for(int k=0;k<attList.size();k++){
	     		   String field = (String)attList.get(k);
	     		   fieldValue = String.valueOf(bd.getField(i,field));
	         	   String attFile = "";
	                if(fieldValue.indexOf("a62b")>0){
	                	String rtableName = request.getParameter("attTableName")!=null?request.getParameter("attTableName"):tableName;
	        	    	fieldValue = buildAttachmentLinks(rtableName,fieldValue);	        	    	   	
	                }else if(fieldValue!=null&&fieldValue.indexOf("_")>0){
	                	  attFile = fieldValue.substring(fieldValue.indexOf("_")+1);
	                	  attFile = attFile.substring(0,attFile.indexOf("."));
	                	  
	               	      if(tData.isExcelTohtml()){
	    	              	  if(fieldValue.indexOf(".xls")>0||fieldValue.indexOf(".doc")>0){
	    	        		      mytpl.setCycParam("row", i, field+"_E", field+String.valueOf(bd.getField(i, "recordId")));
	    	        		  }else{
	    	        		      mytpl.setCycParam("row", i, field+"_E", "n#o");
	    	        		  }	 
	    	              }
	                	  fieldValue = "<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&CDNO="+cdno+"&tableName="+
	                	           tableName + "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>"; 
	                	  
	                }else if(fieldValue!=null&&"".equals(fieldValue.trim())){
	                	  fieldValue = "&nbsp;";
	                }
	                mytpl.setCycParam("row", i, field, fieldValue);
	                mytpl.setCycParam("row", i, field+"_V", "<a href=\"javascript:void(0);\" "+"onclick=\"downInfo()\" >"+attFile+"</a>");
	     	   }
	        }
	        
	        i++;
	    }
	    // 判断是否加入无数据行
	    if (i == 0) {
	       // The blank row hides its text through isDisPlayTxt "none" and clears the workflow link
	       // and icon placeholders.
	       mytpl.setCycParam("row", i, "id", "");
	       mytpl.setCycParam("row", i, "href", "\"#\"");
	       mytpl.setCycParam("row", i, "sNo", "");
	       mytpl.setCycParam("row", i, "isDisPlayTxt", "none");
	       for (int col = 0; col < list.size(); col++) {
	          mytpl.setCycParam("row", i, (String) list.get(col), "");
	       }
	       mytpl.setCycParam("row", i, "wf_status_href", "");
    	   mytpl.setCycParam("row", i, "wf_status_href_a", "");
    	   mytpl.setCycParam("row", i, "IMG1", "");
    	   mytpl.setCycParam("row", i, "IMG2", "");
	    }
	    //刷新filterOption
	    if(tData.getFilterSql()!=null){
	    	// The first filter SQL always fills filterOptions1, and also fills filterOptions when
	    	// it is the only one. The SQL at index k fills filterOptions(k+1); for example three
	    	// SQLs fill filterOptions1 to filterOptions3.
	    	ArrayList filterSqlList = tData.getFilterSql();
	    	String fStr = dao.getFilterListOption((String)filterSqlList.get(0),null);
	    	if(filterSqlList.size()==1){
	    		mytpl.setParam("filterOptions",fStr);
	    	}
	    	mytpl.setParam("filterOptions1",fStr);
	    	for(int k=1;k<filterSqlList.size();k++){
	        	mytpl.setParam("filterOptions"+(k+1),dao.getFilterListOption((String)filterSqlList.get(k),null));
	        }
	    	filterSqlList = null;
	    	fStr = null;
	      }
	    
	    //统计列表
	    if(tData.getCountList()!=null){
	    	ArrayList countList = tData.getCountList();
	    	for(int k=0;k<countList.size();k++){
	    		CountData cd = (CountData)countList.get(k);
	    		// Each configured count becomes a placeholder named "count" plus its countName.
	    		mytpl.setParam("count"+cd.getCountName(),dao.getCount(cd.getCountSql()));
	    	}
	    }
	
	    if (tData.getViewTemplateId() == null||tData.getViewTemplateId().trim().length() == 0) {
	        // This runs only when the view template id is null or blank, so only that empty value
	        // is passed on.
	        mytpl.setParam("viewTemplateId", tData.getViewTemplateId());
	    }
	    mytpl.setParam("tableName", tableName);
	    mytpl.setParam("CDNO",cdno);
	    mytpl.setParam("ITNO", ITNO);
	    // Sort and page-size values are echoed back HTML-escaped, and only when they contain no
	    // "}", which is the template's closing delimiter.
	    if(request.getParameter("OrderKey")!=null&&request.getParameter("OrderKey").indexOf("}")<0){
	        mytpl.setParam("OrderKey", StringEscapeUtils.escapeHtml(request.getParameter("OrderKey")));
	    }
	    if(request.getParameter("OrderBy")!=null&&request.getParameter("OrderBy").indexOf("}")<0){
	        mytpl.setParam("OrderBy", StringEscapeUtils.escapeHtml(request.getParameter("OrderBy")));
	    }
	    if(request.getParameter("PageSize")!=null&&request.getParameter("PageSize").indexOf("}")<0){
	        mytpl.setParam("PageSize", StringEscapeUtils.escapeHtml(request.getParameter("PageSize"))); 
	    }
	    mytpl.setParam("listUrl",listUrl);
	    mytpl.setParam("$combName",combName);
	
	    // 调用按钮表示过程
	    setButtonParams(mytpl, btnIds, info, ITNO);
	    // 调用公共表示过程
	    setCommonParams(mytpl, info, request);
	    // An explicit curCommunityId parameter takes priority over the user's own community.
	    mytpl.setParam("curCommunityId", request.getParameter("curCommunityId") ==
	                   null ?
	                   String.valueOf(info.getCommunityId()) :
	                   request.getParameter("curCommunityId"));
	    mytpl.setParam("operate", operate);
	    mytpl.setParam("curPage", (String) br.getValue("curPage"));
	    // The hidden isSearchList=y field lets the paging form stay in search mode; the plain list
	    // writes n instead.
	    mytpl.setParam("page",
	                   String.valueOf(br.getValue("page")) +
	                   "<input type=\"hidden\" name=\"isSearchList\" value=\"y\">"
	                   +
	                   "<input type=\"hidden\" name=\"step\" value=\"" + StringEscapeUtils.escapeHtml(step) +
	                   "\">"); //页码
	
	    sData = null;
	    tData = null;
	    list = null;
	    attList = null;
	    bd.clear();
	    br.clear();
	    bd = null;
	    br = null;
	    rjdd = null;
	    pf.endTemplate(mytpl, out);
	}

	/**
	   * 功能 ：
	   * 档案信息列表产生
	   */
	  private void showRecordList(HttpServletRequest request, UserSession info, PrintWriter out, String ITNO) {
	    // The plain list applies no user search. It queries only when cdno resolves to a
	    // configured XML condition, and a batch listUrl also loads the requested step's data for
	    // the DAO.
	    Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
	    String tableName = "";
	    String cdno = "";
	    String listUrl = "";
	    String operate = request.getParameter("operate"); //按钮操作性质
	    String step = request.getParameter("step"); //流程步骤
	    
	    RoleJurisdictionData rjdd = null;
	    String combId = "";
	    String combName = "";
	    String btnIds = null;
	    
	    if(ITNO.indexOf("_")>0){
	    	rjdd =ItnoDataHash.getInnerItnoRoleData(String.valueOf(info.getCommunityType()), ITNO);
	        if(rjdd!=null){
	          tableName = rjdd.getTableName();
	          listUrl = rjdd.getInnerlistUrl(); //找列表界面内容样式
	          cdno = rjdd.getInnerCdno(); 
	        }
	    }else{
	    	tableName = ItnoDataHash.getTableName(String.valueOf(info.getCommunityType()), ITNO);
	    	combId = ItnoDataHash.getItnoRoleData(String.valueOf(info.getCommunityType()),
	    										   String.valueOf(info.getRoleId()), ITNO);
	    	if(combId!=null){
	    		CombData comb = ItnoDataHash.getCombData(String.valueOf(info.getCommunityType()), combId);
	    		if(comb!=null){
	    			btnIds = comb.getBtnIds();
	    			listUrl = comb.getListUrl(); //找列表界面内容样式
	    			cdno = comb.getCdno(); 
	    			combName = comb.getCombName();
	    		}
	    		comb = null;
	    	}
	    } 
	    
	    System.out.println("tableName="+tableName+"|listUrl="+listUrl+"|cdno="+cdno+"|combId="+combId);
	    //基本信息数据
	    WorkFlowData tData = WfXMLPar.getXMLWorkFlowDataByTableName(getServletContext().getRealPath("/"),tableName);
	    PubFunction pf = new PubFunction();
	    StepData sdata = null;
	    if (listUrl != null && !listUrl.equals("null") && listUrl.trim().length() != 0) {
	       String filePath = tData.getListHtml().replaceAll(".htm", "_" + listUrl + ".htm");
	       pf.startTemplate(mytpl, "/htm/" + filePath);
	       System.out.println("viewRecordList tData.getListHtml() : " + "/htm/"+filePath);
	       // Only the batch variant loads StepData; every other list passes null to getRecordList.
	       if(listUrl.equals("batch")){ //批处理列表附加信息
	          sdata = tData.getStepDataFromMap(step);
	       }
	    }
	    else {
	       pf.startTemplate(mytpl, "/htm/" + tData.getListHtml());
	    }
	
	    int i = 0;
	
	    boolean cdnoflag = true;
	    String condition = null;
	    // An empty cdno, or one with no XML condition, leaves condition null, so no query runs and
	    // the page shows one blank row.
	    if (!"".equals(cdno)) {
	        condition = XMLTableConditionPar.getTableConditions(getServletContext().getRealPath("/"),cdno);
	    }
	    if (condition == null) {
	        cdnoflag = false;
	    }
	    //替换table关键字
	    condition = replaceTableKeywords(condition,request);
	    
	    ArrayList list = tData.getSdata().getSelectFieldList();
	
	    boolean noAtt = tData.getAttList().isEmpty();
	    ArrayList attList = null;
	    String fieldValue = "";
	    if(!noAtt){
	    	attList = tData.getAttList();
	    }
	
	    BaseResult br = null;
	    BaseData bd = null; //部分部门档案用户无权限看到全部档号，由此设定为空
	    GenericWorkFlowDao dao = new GenericWorkFlowDao(request,info);
	    if (cdnoflag) {
	      br =
	          dao.getRecordList(tData.getSdata(),
	                                tableName, condition,
	                                cdno, listUrl, operate, ITNO,sdata);
	
	      // Rows are filled as in searchRecordList, but without highlighting.
	      bd = (BaseData) br.getValue("data");
	      while (bd.next()) {
	        mytpl.setCycParam("row", i, "recordId",
	                          String.valueOf(bd.getField(i, "recordId")));
	
	        if ((tData.getViewTemplateId()) != null&&tData.getViewTemplateId().trim().length() != 0) {
	            mytpl.setCycParam("row", i, "href",
	                              "'gettablerecordinfoservlet?action=viewDocInfo&templateId=" +
	                              tData.getViewTemplateId() +
	                              "&recordId="
	                              + String.valueOf(bd.getField(i, "recordId")) +
	                              "&ITNO=" + ITNO + "'");
	        }
	        else {
	            mytpl.setCycParam("row", i, "href",
	                              "'generictableservlet?action=viewRecord&tableName=" +
	                              tableName + "&recordId="
	                              + String.valueOf(bd.getField(i, "recordId")) +
	                              "&ITNO=" + ITNO + "'");
	        }
	
	        mytpl.setCycParam("row", i, "sNo", String.valueOf(i + 1));
	        for (int col = 0; col < list.size(); col++) {
	          mytpl.setCycParam("row", i, (String) list.get(col),
	                  String.valueOf(bd.getField(i, (String) list.get(col))));
	        }
	
	        //流程处理还是查看超链接显示
	        if(tData.getStepDataFromMap(String.valueOf(bd.getField(i, "next_step"))) !=null){
	           // The three workflow states match searchRecordList: processable with a link,
	           // processed with no link, or finished.
	           if ( operate !=null && operate.indexOf("view") < 0) {
		          mytpl.setCycParam("row", i, "wf_status_href", 
		        		                      "<a href=\"wfservlet?action=processInfo&templateId=" + 
		        		                      tData.getViewTemplateId() + "&tableName=" + tData.getTableName() +
		                                      "&recordId=" + String.valueOf(bd.getField(i, "recordId")) + "&step="+
		                                      String.valueOf(bd.getField(i, "next_step"))+"&ITNO="+ITNO+ "\" target=\"_blank\" class=\"font_a\">");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "</a>");
		          mytpl.setCycParam("row", i, "step", String.valueOf(bd.getField(i,"next_step")));
		          mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg1.gif\" BORDER=\"0\" ALT=\"处理流程\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	           }else{
	        	  mytpl.setCycParam("row", i, "wf_status_href", "");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "");
	        	  mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg3.gif\" BORDER=\"0\" ALT=\"已处理流程\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	           }
	        }else {
	        	  mytpl.setCycParam("row", i, "wf_status_href", "");
		          mytpl.setCycParam("row", i, "wf_status_href_a", "");
	        	  mytpl.setCycParam("row", i, "IMG1","<IMG SRC=\"/images/wfimg4.gif\" BORDER=\"0\" ALT=\"流程处理完成\">");
	        	  mytpl.setCycParam("row", i, "IMG2","<IMG SRC=\"/images/wfimg2.gif\" BORDER=\"0\" ALT=\"查看流程\">");
	        }
	        
	        //List属性附件字段处理
	        if(!noAtt){
	     	   for(int k=0;k<attList.size();k++){
	     		   String field = (String)attList.get(k);
	     		   fieldValue = String.valueOf(bd.getField(i,field));
	         	   String attFile = "";
	                // The attachment handling is the same as in the search list, with CDNO in the
	                // download link.
	                if(fieldValue.indexOf("a62b")>0){
	                	   String rtableName = request.getParameter("attTableName")!=null?request.getParameter("attTableName"):tableName;
		       	    	   fieldValue = buildAttachmentLinks(rtableName,fieldValue);
	                }else if(fieldValue!=null&&fieldValue.indexOf("_")>0){
	                	  attFile = fieldValue.substring(fieldValue.indexOf("_")+1);
	                	  attFile = attFile.substring(0,attFile.indexOf("."));
	                	  
	               	      if(tData.isExcelTohtml()){
	    	              	  if(fieldValue.indexOf(".xls")>0||fieldValue.indexOf(".doc")>0){
	    	        		      mytpl.setCycParam("row", i, field+"_E", field+String.valueOf(bd.getField(i, "recordId")));
	    	              	  }else{
	    	        		      mytpl.setCycParam("row", i, field+"_E", "n#o");
	    	              	  }	 
	    	              }
	                	  fieldValue = "<a href=\"/downloadServlet?filepath=" + encodeFilePath(fieldValue) + "&CDNO="+cdno+"&tableName="
	                	               +tableName + "\" target=\"_blank\" class=\"font_a\">"+ attFile + "</a>";          	  
	                }else if(fieldValue!=null&&"".equals(fieldValue.trim())){
	                	  fieldValue = "&nbsp;";
	                }
	          	 mytpl.setCycParam("row", i, field, fieldValue);
	             mytpl.setCycParam("row", i, field+"_V", "<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >"+attFile+"</a>");
	     	   }
	        }
	
	        i++;
	      }
	    }
	    // The blank row is also used when no query ran at all.
	    if (i == 0) {
	       mytpl.setCycParam("row", i, "id", "");
	       mytpl.setCycParam("row", i, "href", "\"#\"");
	       mytpl.setCycParam("row", i, "sNo", "");
	       mytpl.setCycParam("row", i, "isDisPlayTxt", "none");
	       for (int col = 0; col < list.size(); col++) {
	          mytpl.setCycParam("row", i, (String) list.get(col), "");
	       }
    	   mytpl.setCycParam("row", i, "wf_status_href", "");
    	   mytpl.setCycParam("row", i, "wf_status_href_a", "");
    	   mytpl.setCycParam("row", i, "IMG1", "");
    	   mytpl.setCycParam("row", i, "IMG2", "");
	    }
	    //刷新filterOption
	    if(tData.getFilterSql()!=null){
	    	ArrayList filterSqlList = tData.getFilterSql();
	    	String fStr = dao.getFilterListOption((String)filterSqlList.get(0),null);
	    	if(filterSqlList.size()==1){
	    		mytpl.setParam("filterOptions",fStr);
	    	}
	    	mytpl.setParam("filterOptions1",fStr);
	    	for(int k=1;k<filterSqlList.size();k++){
	        	mytpl.setParam("filterOptions"+(k+1),dao.getFilterListOption((String)filterSqlList.get(k),null));
	        }
	    	filterSqlList = null;
	    	fStr = null;
	      }
	    
	    //统计列表
	    if(tData.getCountList()!=null){
	    	ArrayList countList = tData.getCountList();
	    	for(int k=0;k<countList.size();k++){
	    		CountData cd = (CountData)countList.get(k);
	    		mytpl.setParam("count"+cd.getCountName(),dao.getCount(cd.getCountSql()));
	    	}
	    }
	    
	    if (tData.getViewTemplateId() == null||tData.getViewTemplateId().trim().length() == 0) {
	        mytpl.setParam("viewTemplateId", tData.getViewTemplateId());
	    }
	    mytpl.setParam("tableName", tableName);
	    mytpl.setParam("CDNO",cdno);
	    mytpl.setParam("ITNO", ITNO);
	    mytpl.setParam("listUrl",listUrl);
	    mytpl.setParam("$combName",combName);
	    
	    // 调用按钮表示过程
	    setButtonParams(mytpl, btnIds, info, ITNO);
	    // 调用公共表示过程
	    setCommonParams(mytpl, info, request);
	    mytpl.setParam("curCommunityId", request.getParameter("curCommunityId") ==
	                   null ?
	                   String.valueOf(info.getCommunityId()) :
	                   request.getParameter("curCommunityId"));
	    mytpl.setParam("operate", operate);
	
	    tData = null;
	    list = null;
	    attList = null;
	    if (bd != null) {
	       bd.clear();
	    }
	    if (br != null) {
	       // NoteInfo, curPage and page come from the DAO result; when no query ran they are set
	       // to "" so their placeholders stay empty.
	       mytpl.setParam("NoteInfo", (String) br.getValue("NoteInfo")); //选择附加的note信息菜单内容
	       mytpl.setParam("curPage", (String) br.getValue("curPage"));
	       mytpl.setParam("page",
	           String.valueOf(br.getValue("page")) +
	           "<input type=\"hidden\" name=\"isSearchList\" value=\"n\">" +
	           "<input type=\"hidden\" name=\"step\" value=\"" + StringEscapeUtils.escapeHtml(step) +"\">"); //页码
	       br.clear();
	    }
	    else {
	        mytpl.setParam("NoteInfo", "");
	        mytpl.setParam("curPage", "");
	        mytpl.setParam("page", "");
	    }
	    bd = null;
	    br = null;
	    rjdd = null;
	    pf.endTemplate(mytpl, out);
	  }
	  
	private String replaceSubstring(String str, String src, String dest) {
		    // The input comes back unchanged when it or src is null or empty, when dest is null,
		    // or when str is shorter than src.
		    if (str == null || str.length() == 0 || src == null ||
		        src.length() == 0 || dest == null || str.length() < src.length()) {
		        return str;
		    }
		
		    StringBuffer sb = new StringBuffer();
		    int strL = str.length();
		    int srcL = src.length();
		    int destL = dest.length();
		
		    // Matches can only start where src still fits, so the scan stops at strL-srcL+1 start
		    // positions and the tail is copied afterwards. For example, replacing "'" with "''" in
		    // "ab'c" gives "ab''c".
		    int compareL = strL - srcL + 1;
		    boolean equals = false;
		    int position = 0;
		    for (int i = 0; i < compareL; i++) {
		      equals = false;
		      if (str.charAt(i) == src.charAt(0)) {
		          position = i + 1;
		
		          // A one-character src matches on its first character alone, because the inner
		          // loop does not run.
		          if (srcL == 1) {
		              equals = true;
		          }
		
		
		          // Further characters are compared from position onward; when all match, position
		          // ends just past the match.
		          for (int j = 1; j < srcL; j++) {
		              if (str.charAt(position) != src.charAt(j)) {
		                  equals = false;
		                  break;
		              }
		              else {
		                  equals = true;
		                  position++;
		                  continue;
		              }
		          }
		
		          if (equals) {
		              sb.append(dest);
		              // Skipping srcL-1 characters, plus the loop's own increment, moves the scan
		              // past the match, so matches never overlap.
		              i = i + (srcL - 1);
		          }
		          else {
		              sb.append(str.charAt(i));
		          }
		      }
		      else {
		          sb.append(str.charAt(i));
		      }
		    }
		    // The tail start depends on the last start checked. If it matched, copying resumes at
		    // position; otherwise it resumes at compareL. For example "xab" with src "ab" and dest
		    // Z gives "xZ", and "axb" gives "axb" unchanged.
		    if (!equals) {
		        for (int i = compareL; i < strL; i++) {
		          sb.append(str.charAt(i));
		        }
		    }
		    else {
		      for (int i = position; i < strL; i++) {
		        sb.append(str.charAt(i));
		      }
		    }
		    return sb.toString();
	}
	
	  /**
	   * 功能 ：
	   * 设定jsp页面中相关标示的值-公共部分
	   *
	   * @param mytpl Template
	   * @param info UserSession
	   * @param request HttpServletRequest
	   */
	  private void setCommonParams(Template mytpl, UserSession info, HttpServletRequest request) {
	    //设定当前商区及用户信息
	    mytpl.setParam("$COMMUNITYNAME", info.getCommunityName());
	    // Session user details are exposed as $-prefixed placeholders, with numbers turned into
	    // text.
	    mytpl.setParam("$COMMUNITYTYPE",String.valueOf(info.getCommunityType()));
	    mytpl.setParam("$COMMUNITYID",String.valueOf(info.getCommunityId()));
	    mytpl.setParam("$SHORTNAME", info.getCommunityShortName());
	    mytpl.setParam("$WORKGROUPID",String.valueOf(info.getBranchId()));
	    mytpl.setParam("$WORKGROUP",info.getBranchName());
	    mytpl.setParam("$USERID",String.valueOf(info.getUserId()));
	    mytpl.setParam("$USERNAME",String.valueOf(info.getLoginName()));
	    mytpl.setParam("$REALNAME",info.getRealName());
	    mytpl.setParam("$ROLEID",String.valueOf(info.getRoleId()));
	    mytpl.setParam("$ROLENAME",info.getRoleName());
	    mytpl.setParam("$COMMUNITYTRADETYPE",info.getTradeType());
	
	    //模板关键字替换
	    String tableWd = request.getParameter("$TABLEKEYWORD");
	    // The raw $TABLEKEYWORD parameter is echoed, then looked up in the keyword XML. The result
	    // is split on "|" into $TABLEKEYWORD1, $TABLEKEYWORD2 and so on, up to 100; for example
	    // "x|y" sets 1 to x and 2 to y.
	    if(tableWd!=null){ //设定列表条中关键字变量
	     	mytpl.setParam("$TABLEKEYWORD",tableWd);
	     	tableWd = XMLTableKeyWordPar.getTableKeyWords(getServletContext().getRealPath("/"), tableWd);
	    }
	    // When the parameter is absent, or the lookup returns null, no numbered keywords are set.
	    if(tableWd!=null){ //设定时间或地点等变量
	 	  StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");
	      int count = 0;
	      while (tokenizer.hasMoreTokens()&&count<100) {
	    	  count++;
	    	  mytpl.setParam("$TABLEKEYWORD" + count, tokenizer.nextToken());
	      }
	    }
	  }
	
	  /**
	   * 传入的条件字符串若包含 '$TABLEKEYWORD1'..'$TABLEKEYWORD100',则先进行替换
	   * 返回替换后的字符串
	   *
	   * @param cd String
	   * @param request HttpServletRequest
	   * @return String
	   */
	  private String replaceTableKeywords(String cd,HttpServletRequest request) {
	    String tableWd = request.getParameter("$TABLEKEYWORD");
	    // The keyword lookup runs even when the request has no $TABLEKEYWORD parameter.
	    tableWd = XMLTableKeyWordPar.getTableKeyWords(getServletContext().getRealPath("/"), tableWd);
	    if (cd != null && tableWd != null) {
	      StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");
	      int count = 0;
	      // Token n replaces the quoted text '$TABLEKEYWORDn'. The closing quote keeps
	      // '$TABLEKEYWORD1' from matching inside '$TABLEKEYWORD10'. For example "north|south"
	      // turns area='$TABLEKEYWORD1' into area='north'.
	      while (tokenizer.hasMoreTokens() && count < 100) {
	        count++;
	        cd = replaceSubstring(cd, "'$TABLEKEYWORD" + count + "'",
	                              "'" + tokenizer.nextToken() + "'");
	      }
	    }
	    return cd;
	  }
	  
	  /**
	   * 功能 ：
	   * 建造附件的链接（统一规则）
	   */	
	private String buildAttachmentLinks(String rtableName,String fileValue) {
		String showDivStr = "";
		if(fileValue == "" || fileValue == "无附件")
			return showDivStr ;
		// Each piece between separators is one stored file name. It is passed raw as fn to
		// smartDownloadServlet.do, and the table name is HTML-escaped.
		String[] realFileNameStr = fileValue.split("a62b");
		for(int i = 1;i <= realFileNameStr.length;i++){
		// The shown name drops the part from the last "_" up to the last "."; for example
		// "plan_17.pdf" shows "plan.pdf".
		showDivStr += "<div class=\"attBox\">"+
		 				 "<span><a href=\"smartDownloadServlet.do?tableName="+StringEscapeUtils.escapeHtml(rtableName)+"&fn="+realFileNameStr[i - 1]+"\">"+
		                        "<font color=red>"+realFileNameStr[i - 1].substring(0,realFileNameStr[i - 1].lastIndexOf("_"))+realFileNameStr[i - 1].substring(realFileNameStr[i - 1].lastIndexOf("."),realFileNameStr[i - 1].length())+"</font>"+
		                        "</a></span>"+
		                      "</div>";
		}
		return showDivStr;
	}
	
	/**
	 * encodeFilePath 编码处理一下文件路径名字中的特殊字符，包括% 空格
	 * @param str String
	 * @return String
	 */
	private String encodeFilePath(String str) {
	    // Null or empty input gives "".
	    if (str == null || str.length() == 0) {
	        return "";
	    }
	    // The % sign is encoded first so that the % signs added by the later replacements are not
	    // encoded again; for example "a b+c" becomes "a%20b%2Bc".
	    if (str.indexOf("%") >= 0) {
	        str = replaceSubstring(str, "%", "%25");
	    }
	    if (str.indexOf("+") >= 0) {
	        str = replaceSubstring(str, "+", "%2B");
	    }
	    if (str.indexOf(" ") >= 0) {
	        str = replaceSubstring(str, " ", "%20");
	    }
	    if (str.indexOf("/") >= 0) {
	        str = replaceSubstring(str, "/", "%2F");
	    }
	    if (str.indexOf("#") >= 0) {
	        str = replaceSubstring(str, "#", "%23");
	    }
	    if (str.indexOf("&") >= 0) {
	        str = replaceSubstring(str, "&", "%26");
	    }
	    if (str.indexOf("=") >= 0) {
	        str = replaceSubstring(str, "=", "%3D");
	    }
	    return str;
	}
	  
	  /**
	   * 此方法用来解析搜索条件，取出 与 搜索值相关的字段名
	   * @param cd String
	   * @return ArrayList
	   */
	  private ArrayList parseConditionKeywords(String cd){
		  // The condition is split on " and " and blank pieces are skipped. A like piece records
		  // field, marker and value with doubled quotes restored; for example "f like '%ab''c%'"
		  // gives f, the marker and ab'c.
		  ArrayList searchedFields = new ArrayList();
		  String[] acd = cd.split(" and ");
		  for(int i=0;i<acd.length;i++){
			  if(acd[i].trim().length()==0)continue;
			  String t = acd[i].trim();
			  if(acd[i].indexOf(" like '%")>=0){
				  t = t.substring(0,t.indexOf(" like "))+"-lanrator-"+t.substring(t.indexOf("'%")+2,t.indexOf("%'")).replace("''", "'");
				  searchedFields.add(t);
			  }else if(acd[i].indexOf(" >= '")>0){
				  // A ">= '" piece is the first half of a $DAT range, so the leading "(" is
				  // dropped; "(d >= 'B'" gives d. The "<=" half matches none of the branches and
				  // adds nothing.
				  t = t.substring(1,t.indexOf(" >= '"));
				  searchedFields.add(t);
			  }else if(acd[i].indexOf(" = '")>0){
				  // An equality piece records only the field, so the whole cell is highlighted.
				  t = t.substring(0,t.indexOf(" = '"));
				  searchedFields.add(t);
			  }else if(acd[i].indexOf("(")==0){
				  // A piece that begins with "(" records the text before its first <, > or =,
				  // minus the parenthesis.
				  Pattern p=Pattern.compile("[<>=]");
				  Matcher m=p.matcher(t);
				  if(m.find()){
					  t = t.substring(1,m.start());
					  searchedFields.add(t);
				  }
			  }  
		  }
		  // Pieces using other operators such as <> or > without a parenthesis add no entry.
		  return searchedFields;
	  }
	  
	  /**
	   * 功能 ：
	   * 设定jsp页面中相关标示的显示-按钮部分
	   */
	  private void setButtonParams(Template mytpl, String btnIds, UserSession info,String itno) {
	    // btnIds is the comma-separated set of button sub-ids allowed for the user's combination;
	    // null means none.
	    btnIds = nullToEmpty(btnIds); //所有相关角色的按钮编号
	    // Buttons are looked up under keys itno-1 to itno-99 in order. The loop stops at the first
	    // missing key or the first button with an empty sub-id.
	    for(int i=1;i<100;i++){
	        GeneralData gd = ItnoDataHash.getBtnData(String.valueOf(info.getCommunityType()),itno+"-"+i);
	        if(gd!=null){
	            if (!"".equals(gd.getAdminPurviewSubId())) {
	               // Commas are added on both sides so that sub-id 1 does not match inside "3,12";
	               // a matched button gets its value and display block, and any other gets "" and
	               // none.
	               if (("," + btnIds + ",").indexOf("," + gd.getAdminPurviewSubId() +
	                                            ",") >= 0) {
	                 mytpl.setParam(gd.getOperateName(), gd.getOperateValue());
	                 mytpl.setParam(gd.getOperateName() + "_show", "block");
	               }
	               else {
	                 mytpl.setParam(gd.getOperateName(), "");
	                 mytpl.setParam(gd.getOperateName() + "_show", "none");
	               }
	            }
	            else {
	               break;
	            }
	        }else{
	        	break;
	        }
	    }
	  }
	  
	  /**
	   * 返回转换为empty的输入字符串
	   * @param str String
	   * @return String
	   */
	  private String nullToEmpty(String str) {
	    if (str == null) {
	        return "";
	    }
	    return str;
	  }
	 
	  /** 处理Post请求 */
	  public void doPost(HttpServletRequest request,
	                     HttpServletResponse response) throws ServletException,
	      IOException {
	    // POST is handled exactly like GET.
	    doGet(request,response);
	  }
	
	  /** 清除资源 */
	  public void destroy() {
	  }
}
