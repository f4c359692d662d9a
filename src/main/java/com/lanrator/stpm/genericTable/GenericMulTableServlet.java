/*
 * Serves the add, edit, save and delete screens for a record made of one main-table row and a set
 * of sub-table rows, plus an attachment upload, choosing the handler by the action parameter. Each
 * request first passes the session login check, the ITNO check and a purview check in doGet. One
 * private handler then loads the MulTableData for mulId, calls GenericMulTableDao or
 * GenericTableDao, and either fills an HTML template with liboys Template or writes a short script
 * that alerts and redirects. Values placed into generated scripts go through jsEscape, redirect
 * targets taken from the request must pass isLocalUrl, and record values spliced into configured
 * SQL go through quoteSql.
 */
package com.lanrator.stpm.genericTable;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.genericTable.dao.GenericMulTableDao;
import com.lanrator.stpm.genericTable.dao.GenericTableDao;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.EditMoreSelectData;
import com.lanrator.stpm.genericTable.data.MulTableData;
import com.lanrator.stpm.genericTable.util.SaveFileUtil;
import com.lanrator.stpm.genericTable.util.XMLMulTablePar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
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

/**
 * Keeps no instance fields; everything a handler needs comes from the request, the session's
 * UserSession and the MulTableData loaded for that call.
 */
public class GenericMulTableServlet extends HttpServlet {

	/**
	 * Used as the response type for every action, and matches the GBK request encoding set in
	 * doGet.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=GBK";

	public void init() throws ServletException {
	}

	/**
	 * Process the HTTP Get request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// The request encoding must be set before the first getParameter call, or form bodies are
		// decoded with the container default and Chinese field values come out garbled.
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		java.io.PrintWriter out = response.getWriter();
		HttpSession session = request.getSession();
		// The login object lives under the session key userSession; gSearchCondition is read here
		// only so that the addRecord action can remove it.
		UserSession info = (UserSession) session.getAttribute("userSession");
		String searchCondition = (String) session.getAttribute("gSearchCondition");

		// Without a logged-in user the reply is only a script that alerts and sends the frame two
		// levels up (parent.parent) to the login form; no handler runs.
		if (info == null || "".equals(info)) {
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
			out.flush();
			out.close();
			out = null;
			return;
		}

		String ITNO = request.getParameter("ITNO");

		// A missing ITNO and the literal text null are both treated as absent, and the request
		// stops with an alert.
		if (ITNO == null || ITNO.equals("null")) {
			out.println("<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>");
			out.flush();
			out.close();
			out = null;
			return;
		}

		// Each known action runs its handler only when hasPurview returns true for this user, ITNO
		// and level 1; otherwise the page is sent to the noPurview action. An action that matches
		// no branch writes nothing before the writer is closed.
		String action = request.getParameter("action");

		PubFunction pf = new PubFunction();
		if (action.equals("addRecord")) {
			// Starting a fresh add drops any search condition stored in the session.
			if(searchCondition != null){
				session.removeAttribute("gSearchCondition");
			}
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.showAddRecord(request, info, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		} else if (action.equals("saveAddRecord")) {
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.saveAddRecord(request, info, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		} else if (action.equals("editRecord")) {
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.showEditRecord(request, info, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		} else if (action.equals("saveEditRecord")) {
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.saveEditRecord(request, info, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		} else if (action.equals("del")) {
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.deleteRecord(request, info, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		} else if (action.equals("saveFile")) {
			if (pf.hasPurview(info, ITNO, 1, request)) {
				this.saveFile(request, out);
			} else {
				out
						.println("<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>");
			}

		}

		// The writer is flushed and closed here for every action, so the handlers only print to
		// it.
		out.flush();
		out.close();
		out = null;
		pf = null;

	}

	// 文件上传
	private void saveFile(HttpServletRequest request, PrintWriter out) {
		// tableName, fieldName and ITNO are echoed back into the Upload.htm link, so a retry or a
		// second upload opens with the same target.
		String tableName = request.getParameter("tableName");
		String fieldName = request.getParameter("fieldName");
		String itno = request.getParameter("ITNO");
		
		// The current time in milliseconds is passed to upLoad as the record id and later prefixed
		// to the stored field value: id 12345 and file a.doc give 12345_a.doc.
		long recordId = System.currentTimeMillis();

		// On error the window alerts and reloads Upload.htm with the same three parameters. On
		// success the opener's element att plus fieldName gets the file name and a fresh upload
		// link, the opener's field named fieldName gets recordId_fileName, and this window closes.
		// The try block keeps a missing opener or element from stopping the close. Text inside the
		// innerHTML string is HTML-escaped and then JS-escaped, because it is parsed first as
		// script and then as markup.
		String msg = new SaveFileUtil(request).upLoad(tableName, recordId);
		// 错误信息以“附件”开头、带“！”；文件名也可以“附件”开头
		if (msg.indexOf("附件")==0 && msg.indexOf("！")>0)
			out
					.println("<script language='javascript'>alert('"
							+ jsEscape(msg)
							+ "');window.document.location='/htm/admin/Upload.htm"
							+ "?tableName="
							+ jsEscape(tableName)
							+ "&fieldName="
							+ jsEscape(fieldName)
							+ "&ITNO="
							+ jsEscape(itno)
							+ "';</script>");
		else
			out
					.println("<script language='javascript'>alert('上传成功！');try{window.opener.document.getElementById('att"
							+ jsEscape(fieldName)
							+ "').innerHTML='"
							+ jsEscape(htmlEscape(msg))
							+ "<a href=\"/htm/admin/Upload.htm"
							+ "?tableName="
							+ jsEscape(htmlEscape(tableName))
							+ "&fieldName="
							+ jsEscape(htmlEscape(fieldName))
							+ "&ITNO="
							+ jsEscape(htmlEscape(itno))
							+ "\" target=\"_blank\">点击上传附件</a>';"
							+ "window.opener.document.all('"
							+ jsEscape(fieldName)
							+ "').value='"
							+ recordId + "_"
							+ jsEscape(msg)
							+ "';}catch(error){}window.opener=null;window.close();"
							+ "</script>");
	}

	/**
	 * Deletes the record described by mulId and then redirects; on failure it alerts the DAO
	 * message and steps back one page in history.
	 */
	private void deleteRecord(HttpServletRequest request, UserSession info,
			java.io.PrintWriter out) {
		String mulId = request.getParameter("mulId");
		String itno = request.getParameter("ITNO");
		String cdno = request.getParameter("CDNO");
		String listUrl = request.getParameter("listUrl");
		String operate = request.getParameter("operate");
		String curPage = request.getParameter("curPage");
		String step = request.getParameter("step");
		// $TABLEKEYWORD is forwarded unchanged to the list URL.
		String tableWd = request.getParameter("$TABLEKEYWORD"); 

		// js is never assigned in this handler, so every redirect below starts directly with
		// location.href.
		String js = "";

		// A missing curPage sends the list back to page 0, while showEditRecord defaults to 1.
		if (curPage == null) {
			curPage = "0";
		}

		// The table configuration is looked up by mulId, using the real path of the web root.
		MulTableData tData = XMLMulTablePar.getXMLMulTableDataByMulId(
				this.getServletContext().getRealPath("/"), mulId);

		GenericMulTableDao dao = new GenericMulTableDao(request, info);

		BaseResult br = dao.delRecord(tData);

		// State 0 marks failure in every handler here; any other state counts as success.
		if (br.getState() == 0) {
			out
					.println("<script language='javascript'>alert('"
							+ jsEscape(br.getMessage())
							+ "');javascript:history.go(-1);</script>");
		} else {
			// Target order after a delete: a non-empty deleteGoUrl that isLocalUrl accepts, else
			// the workflow list when operate is present, else the generic list.
			String deleteGoUrl = request.getParameter("deleteGoUrl");

			if (deleteGoUrl != null && deleteGoUrl.length() > 0 && isLocalUrl(deleteGoUrl)) {
				out.println("<script language='javascript'>" + js
						+ "location.href='" + jsEscape(deleteGoUrl) + "';</script>");
			} else if (operate != null && !operate.equals("null")) {

				// Both branches build the same wfservlet URL, carrying listUrl as given, so the
				// presence of listUrl does not change the target.
				if (listUrl != null && !listUrl.equals("null")) {
					out.println("<script language='javascript'>" + js
							+ "location.href='wfservlet?action=recordList"
							+ "&tableName=" + tData.getMainTableName() + "&CDNO="
							+ jsEscape(cdno) + "&ITNO=" + jsEscape(itno) + "&operate=" + jsEscape(operate)
							+ "&listUrl=" + jsEscape(listUrl) + "&step=" + jsEscape(step) + "&page="
							+ jsEscape(curPage) + "&$TABLEKEYWORD=" + jsEscape(tableWd) + "';</script>");
				} else {
					out.println("<script language='javascript'>" + js
							+ "location.href='wfservlet?action=recordList"
							+ "&tableName=" + tData.getMainTableName() + "&CDNO="
							+ jsEscape(cdno) + "&ITNO=" + jsEscape(itno) + "&operate=" + jsEscape(operate)
							+ "&listUrl=" + jsEscape(listUrl) + "&step=" + jsEscape(step) + "&page="
							+ jsEscape(curPage) + "&$TABLEKEYWORD=" + jsEscape(tableWd) + "';</script>");
				}
			} else {
								
				out.println("<script language='javascript'>" + js
						+ "location.href='generictableservlet?action=recordList"
                                                + "&tableName=" + tData.getMainTableName() + "&CDNO="
						+ jsEscape(cdno) + "&ITNO=" + jsEscape(itno) + "&page=" + jsEscape(curPage) +"&$TABLEKEYWORD=" + jsEscape(tableWd) + "&listUrl="+jsEscape(listUrl)+"';</script>");
			}
		}
		tData = null;
		br.clear();
		br = null;
	}

	/**
	 * Saves the edited main row and sub rows through editRecord, then writes a script that alerts
	 * the DAO message and, depending on formFlag, refreshes or closes the popup and its opener
	 * before redirecting.
	 */
	private void saveEditRecord(HttpServletRequest request, UserSession info,
			PrintWriter out) {
		String mulId = request.getParameter("mulId");
		String itno = request.getParameter("ITNO");
		String cdno = request.getParameter("CDNO");
		String listUrl = request.getParameter("listUrl");
		String operate = request.getParameter("operate");
		String curPage = request.getParameter("curPage");
		String step = request.getParameter("step");
		String gotoNewUrl = request.getParameter("gotoNewUrl");
		String tableWd = request.getParameter("$TABLEKEYWORD"); 
		String formFlag = request.getParameter("formFlag");
		
		System.out.println("M editRecord $TABLEKEYWORD=" + tableWd);

		String js = "";

		if (curPage == null) {
			curPage = "0";
		}

		// searchRecord is used when the caller marks the list as a search result (isSearchList=y),
		// so the redirect reopens that kind of list.
		String getListType = "recordList";

		String isSearchList = request.getParameter("isSearchList");

		if (isSearchList != null && isSearchList.equals("y")) {
			getListType = "searchRecord";
		}

		MulTableData tData = XMLMulTablePar.getXMLMulTableDataByMulId(
				this.getServletContext().getRealPath("/"), mulId);

		GenericMulTableDao dao = new GenericMulTableDao(request, info);

		BaseResult br = dao.editRecord(tData);
		// The alert of the result message opens every success script; the failure branch writes
		// its own alert instead.
		js="alert('" + jsEscape(br.getMessage()) + "');";
		// Flag 1 refreshes the opener: if its URL contains searchRecord, the onclick of its button
		// labelled 查询 runs again through the opener's jQuery, otherwise the opener reloads. Flag 2
		// does the same and then closes this window. Flag 3 closes this window and leaves the
		// script ending in window.opener., so the location.href written by a later branch is
		// assigned on the opener, e.g. window.opener.location.href='generictableservlet?...'.
		if(formFlag != null){
			if(formFlag.equals("1")){
				js = js+"if(window.opener!=null){" +
		    			"var url=window.opener.location.href;" +
		    			"if(url.indexOf('searchRecord')>0){" +
		    			"eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}" +
		    			"else{" +
		    			"window.opener.location.reload();}" +
		    			"}";
			}else if(formFlag.equals("2")){
				js= js+"if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}window.close();";
			}else if(formFlag.equals("3")){
				js= js+"window.close();if(window.opener!=null) window.opener.";
			}
		}
		// Branch order: failure, then a local gotoNewUrl, then flags 1 and 2 with no redirect,
		// then the generic or workflow list. ITNO and $TABLEKEYWORD are appended to gotoNewUrl
		// with &, so gotoNewUrl must already contain a ? for them to be read as parameters.
		if (br.getState() == 0) {
			out
					.println("<script language='javascript'>alert('"
							+ jsEscape(br.getMessage())
							+ "');javascript:history.go(-1);</script>");
		} else if (gotoNewUrl != null && gotoNewUrl.length() > 0 && isLocalUrl(gotoNewUrl)) {
			// With flag 1 this window refreshes the opener and then moves to gotoNewUrl; with flag
			// 3 it closes and the opener moves there. Any other flag only runs js, and gotoNewUrl
			// is not used.
			if(formFlag!=null&&(formFlag.equals("1")||formFlag.equals("3")))
				out
					.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js
							+ "location.href='" + jsEscape(gotoNewUrl) + "&ITNO=" + jsEscape(itno) + "&$TABLEKEYWORD="
							+ jsEscape(tableWd) + "';</script>");
			else 
				out
				.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js + "</script>");

		} else if(formFlag!=null&&(formFlag.equals("1")||formFlag.equals("2"))){
			out
				.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js + "</script>");
		}
		else if (operate == null || operate.equals("null")) {
			// Without a workflow operate, the generic list opens at curPage; with one, wfservlet
			// also receives operate and step.
			out.println("<script language='javascript'>" + js
					+ "location.href='generictableservlet?action=" + getListType
					+ "&ITNO=" + jsEscape(itno) + "&page=" + jsEscape(curPage) + "&$TABLEKEYWORD=" + jsEscape(tableWd) + "';</script>");
		} else {
			
			out.println("<script language='javascript'>" + js
					+ "location.href='wfservlet?action=" + getListType
					+ "&ITNO=" + jsEscape(itno) + "&operate=" + jsEscape(operate) + "&step=" + jsEscape(step)
					+ "&page=" + jsEscape(curPage) + "&$TABLEKEYWORD=" + jsEscape(tableWd) + "';</script>");
		}
		tData = null;
		br.clear();
		br = null;

	}

	/**
	 * Renders the edit page for one main record and its sub rows. It loads them with getEditView,
	 * computes defaults, fills the main fields and one repeated row block per sub row, adds
	 * keyword and condition parameters, and writes the template.
	 */
	private void showEditRecord(HttpServletRequest request, UserSession info,
			PrintWriter out) {
		String mulId = request.getParameter("mulId");
		String subIsDef=request.getParameter("subIsDef");

		MulTableData tData = XMLMulTablePar.getXMLMulTableDataByMulId(
				this.getServletContext().getRealPath("/"), mulId);

		GenericMulTableDao mulDao = new GenericMulTableDao(request, info);
		
		BaseResult br = mulDao.getEditView(tData, subIsDef);

		// The sub-table rows arrive as the BaseData stored under data; the main record's fields
		// are read from the result itself by field name.
		BaseData bd = (BaseData) br.getValue("data");

		// With no sub rows the user is alerted and sent back, and no template is rendered.
		if (bd.rowSize() == 0) {
			out
					.println("<script language='javascript'>alert('没有记录可以加载，请确认或与管理员联系！');javascript:history.go(-1);</script>");
			bd.clear();
			br.clear();
			br = null;
			bd = null;
			tData = null;
		} else {

			// Placeholders in the HTML templates are delimited by { and }.
			Template mytpl = new Template(this.getServletContext().getRealPath(
					"/"), "{", "}");

			PubFunction pf = new PubFunction();

			String cdno = request.getParameter("CDNO");
			String itno = request.getParameter("ITNO");
			String listUrl = request.getParameter("listUrl");
			String operate = request.getParameter("operate");
			String curPage = request.getParameter("curPage"); // 从哪一页进入
			String returnCurPage = request.getParameter("returnCurPage"); // 从哪一页进入主表
			String step = request.getParameter("step");

			// curPage defaults to 1 here, whereas the save and delete handlers fall back to 0 or
			// pass it on unset.
			if (curPage == null) {
				curPage = "1";
			}

			String main_id = request.getParameter("id");

			String isSearchList = request.getParameter("isSearchList");
			// 判断是否为从1页进入主的编辑页,主要用于多个编辑页
			if (returnCurPage != null && !returnCurPage.equals("null")) {

				// A returnCurPage picks a numbered edit template: edit.htm with returnCurPage 2
				// becomes /htm/edit_2.htm. The pattern is a regex, so its dot matches any
				// character before htm.
				pf.startTemplate(mytpl, "/htm/"
						+ tData.getEditHtml().replaceAll(".htm",
								"_" + returnCurPage + ".htm"));

			} else {
				pf.startTemplate(mytpl, "/htm/" + tData.getEditHtml());
			}

			// 添加默认值
			HashMap hp = tData.getFieldDefaulValueList();
			// old_def maps each field that has a configured default to its default markup or text,
			// and it decides below how each main and sub field is filled; each default is also
			// exposed as the field name plus _old.
			HashMap old_def = new HashMap();
			if (hp != null && hp.size() > 0) {

				Set s = hp.keySet();
				Iterator i = s.iterator();

				while (i.hasNext()) {
					DefaultFieldData defData = (DefaultFieldData) hp.get(i
							.next());

					String fieldType = defData.getFieldType();

					// OPT defaults are built by select_Value with the user's branch name; any
					// other type takes its text from TXT_Value. Both receive the configured SQL.
					if (fieldType.equalsIgnoreCase("OPT")) {

						String defValue = mulDao.select_Value(defData.getSql(),
								defData.getFieldName(), defData.isIsUnit(), info.getBranchName(),defData.getOpttype(),false);
						mytpl.setParam(defData.getFieldName() + "_old", defValue);
						old_def.put(defData.getFieldName(), defValue);
					} else {
						String defValue = mulDao.TXT_Value(defData.getSql());
						mytpl.setParam(defData.getFieldName() + "_old", defValue);
						old_def.put(defData.getFieldName(), defValue);
					}
				}
			}

			// Field names serve both as template parameter names and as keys into the result, and
			// String.valueOf turns a missing value into the text null.
			ArrayList mainFieldList = tData.getMainFieldList(); //主表list
			ArrayList subFieldList = tData.getSubFieldList(); //子表list

			// For each main field: a field with a default and an EditMoreSelect entry gets an
			// option list from SQL whose placeholders are filled from the main record. A field
			// with only a default goes through applyFieldValue so its stored value is marked. A
			// field without a default gets its raw value.
			for (int i = 0; i < mainFieldList.size(); i++) {
				// 因为主表内容可能会出现下拉框，所以一定要替换${?}到指定字段值
				if (old_def.get((String) mainFieldList.get(i)) != null) {
					if(tData.getEditMoreSelectList() != null&&tData.getEditMoreSelectList().get(mainFieldList.get(i)) != null){
						EditMoreSelectData ed = (EditMoreSelectData)tData.getEditMoreSelectList().get(mainFieldList.get(i));
						String options = mulDao.select_Value(replaceEditSql(ed.getExeSql(),ed.getMainParList(),br), ed.getSelectField(), true,
								String.valueOf(br.getValue((String) mainFieldList.get(i))), "1",true);
						// The option list is stored under the configured select field name, not
						// under the main field's own name.
						mytpl.setParam(ed.getSelectField(), options);
					}else{
						mytpl.setParam((String) mainFieldList.get(i), this
							.applyFieldValue((String) old_def.get((String) mainFieldList.get(i)), String.valueOf(br.getValue((String) mainFieldList.get(i))),
									(String) mainFieldList.get(i), "",subIsDef));
					}
				} else {
					mytpl.setParam((String) mainFieldList.get(i),
							String.valueOf(br.getValue((String) mainFieldList.get(i))));
				}
			}

			// Each sub row fills one instance of the row block. flag is the 1-based row number and
			// sub_id is the row key. The same number goes to applyFieldValue, so input markup in
			// the second row named remark becomes remark2.
			for (int i = 0; i < bd.rowSize(); i++) {
				mytpl.setCycParam("row", i, "flag", String.valueOf(i + 1));
				mytpl.setCycParam("row", i, "sub_id", String.valueOf(bd.getField(i, "sub_id")));

					for (int j = 0; j < subFieldList.size(); j++) {
						if (old_def.get((String) subFieldList.get(j)) != null) {
							if(tData.getEditMoreSelectList() != null&&tData.getEditMoreSelectList().get(subFieldList.get(j)) != null){
								EditMoreSelectData ed = (EditMoreSelectData)tData.getEditMoreSelectList().get(subFieldList.get(j));
								// Placeholders in the sub-row SQL are filled from the main record
								// first and then from this row; sub values pass through pf.isNull
								// before use.
								String options = mulDao.select_Value(replaceSubSql(ed.getExeSql(),ed.getMainParList(),ed.getSubParList(),i,br,bd), ed.getSelectField(), true,
										pf.isNull(String.valueOf(bd.getField(i, (String) subFieldList.get(j)))), "1",true);
								mytpl.setCycParam("row", i, ed.getSelectField(), options);
							}else{
								mytpl
									.setCycParam("row", i, (String) subFieldList
											.get(j), this.applyFieldValue(
											(String) old_def.get((String) subFieldList.get(j)),
											String.valueOf(bd.getField(i, (String) subFieldList.get(j))),
											(String) subFieldList.get(j), String.valueOf(i
													+ 1),subIsDef));
							}
						} else {
								mytpl.setCycParam("row", i, (String) subFieldList
										.get(j), pf.isNull(String.valueOf(bd.getField(i, (String) subFieldList.get(j)))));
						}
					}

			}
					
			//替换新建的关键字
                        if(subIsDef!=null&&subIsDef.equals("1")){
                           	// With subIsDef=1, $KEYWORD is split on | into $KEYWORD1, $KEYWORD2
                           	// and so on, with no cap on the count: a|b gives $KEYWORD1=a and
                           	// $KEYWORD2=b.
                           	String keyWord=request.getParameter("$KEYWORD");
                                if(keyWord!=null){
                                StringTokenizer tokenizer = new StringTokenizer(keyWord,"|");
                                int t=0;
                                while(tokenizer.hasMoreTokens()){
                                t++;
                                mytpl.setParam("$KEYWORD"+t, tokenizer.nextToken());
                                }
                                }
                        }
		
			// Each configured condition field is copied from the request parameter named with a $
			// prefix into the template parameter of the same name, and only when that parameter is
			// present.
			if(tData.getEditConditionFieldList() != null){
				ArrayList eConditonList = tData.getEditConditionFieldList();
				for(int i=0;i<eConditonList.size();i++){
					if(request.getParameter("$"+eConditonList.get(i)) != null)
						mytpl.setParam("$"+eConditonList.get(i),request.getParameter("$"+eConditonList.get(i)));
				}
				eConditonList = null;
			}

			mytpl.setParam("mulId", mulId);
			// actorCount is the number of sub rows rendered into the row block.
			mytpl.setParam("actorCount", String.valueOf(bd.rowSize()));
			mytpl.setParam("listUrl", listUrl);
			mytpl.setParam("operate", operate);
			mytpl.setParam("ITNO", itno);
			mytpl.setParam("CDNO", cdno);
			mytpl.setParam("main_id", main_id);
			mytpl.setParam("step", step);
			mytpl.setParam("curPage", curPage);
			mytpl.setParam("isSearchList", isSearchList);
			mytpl.setParam("mainTableName", tData.getMainTableName());
			mytpl.setParam("subTableName", tData.getSubTableName());

			// Common session and keyword parameters are set last; the result objects are then
			// released, and endTemplate writes the page to out.
			this.setCommonParams(mytpl, info, request);
			bd.clear();
			br.clear();
			br = null;
			bd = null;
			tData = null;
			hp = null;
			old_def.clear();
			old_def = null;
			subFieldList = null;
			mainFieldList = null;
			pf.endTemplate(mytpl, out);
		}
	}
	
	/**
	 * Replaces each $name in the list with the main record's value for that name, with single
	 * quotes doubled; a null list returns sql unchanged. With list [DEPT] and DEPT = a'b,
	 * d='$DEPT' becomes d='a''b'. Matching is plain text, so $ID also matches the start of $IDX.
	 */
	private String replaceEditSql(String sql,ArrayList list,BaseResult br){
		if(list == null){
			return sql;
		}
		for(int i=0;i<list.size();i++){
			
			sql = replaceSubstring(sql,"$"+(String)list.get(i),quoteSql((String)br.getValue((String)list.get(i))));
		}
		return sql;
	}
	
	/**
	 * Fills main-list names from the main record and then sub-list names from the given row of bd.
	 * Because main names go first, a name in both lists takes the main value. A null sub value
	 * becomes the text null.
	 */
	private String replaceSubSql(String sql,ArrayList mlist, ArrayList slist,int row,BaseResult br,BaseData bd){
		
		if(mlist != null){
			for(int i=0;i<mlist.size();i++){
				sql = replaceSubstring(sql,"$"+(String)mlist.get(i),quoteSql((String)br.getValue((String)mlist.get(i))));
			}
		}
		
		if(slist!= null){
			for(int j=0;j<slist.size();j++){
				sql = replaceSubstring(sql,"$"+(String)slist.get(j),quoteSql(String.valueOf(bd.getField(row,(String)slist.get(j)))));
			}
		}
		
		return sql;
	}
	/**
	 * 
	 * @param str 原始字符串
	 * @param src 被替换的子串
	 * @param dest 替换的目的子串
	 * @return 替换后的字符串
	 */
	private String replaceSubstring(String str, String src, String dest){
		// 参数有效性检查
		if(null == str || 0 == str.length() || null == src || 0 == src.length() ||  null == dest || str.length() < src.length())
		{
			// Null or empty input, a null replacement, or a src longer than str returns str as it
			// is.
			return str;
		}
		
		// Scans every start index where src could still fit. On a full match it appends dest and
		// skips past the match; otherwise it copies one character, so a partial match copies only
		// its first character and the next index is tried again. With str $A=1, src $A and dest
		// '5': i=0 matches and jumps, i=2 copies =, and the tail copies 1, giving '5'=1.
		StringBuffer sb = new StringBuffer();
		
		int strL = str.length();		// 原始串长度
		int srcL = src.length();		// 被替换串长度
		int destL = dest.length();	// 替换串长度
		
		int compareL = strL - srcL + 1;
		boolean equals = false;
		int position = 0;
		for(int i=0;i<compareL;i++) 
		{
			equals = false;
			// 前面首字符相等
			if(str.charAt(i) == src.charAt(0))
			{
				position = i+1;
				if (srcL == 1)  //被替换的串为单个
					equals=true;
				for(int j=1;j<srcL;j++)
				{
					// 不是完整的串
					if(str.charAt(position) != src.charAt(j)) {
						equals = false;
						break;
					}
					else {
						equals = true;
						position++;
					}
						
				}
				
				// 匹配成功
				if(equals)
				{
					sb.append(dest); // 追加修改后的子串
					i = i + (srcL-1);
				}
				else sb.append(str.charAt(i)); // 直接追加原串首字符
			}
			else
				sb.append(str.charAt(i));
			
		}
		
		// 没有匹配
		if(!equals) {
			// The tail depends on the last index examined. If that index ended a match, copying
			// resumes at position, just past the match; otherwise it resumes at compareL, the
			// first index the loop never examined. For x=$A the match ends at the string's end, so
			// the tail is empty and the result is x='5'.
			for(int i=compareL;i<strL;i++){
				sb.append(str.charAt(i));			
			}			
		} else {
			for(int i=position;i<strL;i++){
				sb.append(str.charAt(i));
			}
		}

		return sb.toString();
	}
	/**
	 * Inserts a new main row and its sub rows with saveRecord, then alerts and redirects much like
	 * saveEditRecord. gotoNewUrl is honoured only without returnCurPage, and a returnCurPage
	 * reopens the new record in the numbered edit template.
	 */
	private void saveAddRecord(HttpServletRequest request, UserSession info,
			PrintWriter out) {

		String mulId = request.getParameter("mulId");
		String itno = request.getParameter("ITNO");
		String cdno = request.getParameter("CDNO");
		String listUrl = request.getParameter("listUrl");
		String operate = request.getParameter("operate");
		String returnCurPage = request.getParameter("returnCurPage");
		String gotoNewUrl = request.getParameter("gotoNewUrl");
		String tableWd = request.getParameter("$TABLEKEYWORD");
		String formFlag = request.getParameter("formFlag");
		System.out.println("M saveRecord $TABLEKEYWORD=" + tableWd);

		String js = "";

		String getListType = "recordList";

		String isSearchList = request.getParameter("isSearchList");

		if (isSearchList != null && isSearchList.equals("y")) {
			getListType = "searchRecord";
		}

		MulTableData tData = XMLMulTablePar.getXMLMulTableDataByMulId(
				this.getServletContext().getRealPath("/"), mulId);

		GenericMulTableDao dao = new GenericMulTableDao(request, info);

		// saveRecord also receives ITNO; main_id in its result is used when the record is reopened
		// below.
		BaseResult br = dao.saveRecord(tData, itno);
		js="alert('" + jsEscape(br.getMessage()) + "');";
		if(formFlag != null){
			if(formFlag.equals("1")){
				js = js+"if(window.opener!=null){" +
		    			"var url=window.opener.location.href;" +
		    			"if(url.indexOf('searchRecord')>0){" +
		    			"eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}" +
		    			"else{" +
		    			"window.opener.location.reload();}" +
		    			"}";
			}else if(formFlag.equals("2")){
				js= js+"if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));}else{window.opener.location.reload();}}window.close();";
			}else if(formFlag.equals("3")){
				js= js+"window.close();if(window.opener!=null) window.opener.";
			}
		}
		
		// Branch order: failure, a local gotoNewUrl with no returnCurPage, formFlag 1 or 2, a
		// workflow operate, a returnCurPage, then the generic list. So operate wins over
		// returnCurPage, and flags 1 and 2 end with only the refresh script.
		if (br.getState() == 0) {
			out
					.println("<script language='javascript'>alert('"
							+ jsEscape(br.getMessage())
							+ "');javascript:history.go(-1);</script>");
		} else if (returnCurPage == null && gotoNewUrl != null && gotoNewUrl.length() > 0 && isLocalUrl(gotoNewUrl)) {
			if (formFlag != null && (formFlag.equals("1") || formFlag.equals("3"))) 
				out
					.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js
							+ "location.href='" + jsEscape(gotoNewUrl) + "&ITNO=" + jsEscape(itno) + "&$TABLEKEYWORD="
							+ jsEscape(tableWd) + "';</script>");
			else 
				out
				.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js + "</script>");
		} else if (formFlag != null && (formFlag.equals("1") || formFlag.equals("2"))) {
			out
					.println("<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>" + js + "</script>");

		} else if (operate != null && !operate.equals("null")) {
			out.println("<script language='javascript'>" + js
					+ "location.href='wfservlet?action=" + getListType
					+ "&ITNO=" + jsEscape(itno) + "&operate=" + jsEscape(operate) + "&$TABLEKEYWORD="
					+ jsEscape(tableWd) + "';</script>");
		} else if (returnCurPage != null) {// 再编辑多表编辑页
			// Reopens the saved record through editRecord with its new main_id and returnCurPage,
			// so showEditRecord loads the matching numbered template.
			out.println("<script language='javascript'>" + js + 
					"location.href='/genericmultableservlet?action=editRecord&mulId=" + tData.getMulId() +  
					"&id=" + br.getValue("main_id") + "&ITNO=" + jsEscape(itno) + "&returnCurPage=" + jsEscape(returnCurPage) + 
					"&$TABLEKEYWORD=" + jsEscape(tableWd) + "'</script>");
		} else {
			out.println("<script language='javascript'>" + js
					+ "location.href='generictableservlet?action=" + getListType
					+ "&ITNO=" + jsEscape(itno) + "&$TABLEKEYWORD=" + jsEscape(tableWd) + "';</script>");
		}

		tData = null;
		br.clear();
		br = null;

	}

	/**
	 * Renders the blank add form from the add template. Defaults are set under each field's own
	 * name, not with _old. They come from GenericTableDao, whose results carry the text under
	 * data, rather than from the multi-table DAO that the edit page uses.
	 */
	private void showAddRecord(HttpServletRequest request, UserSession info,
			PrintWriter out) {
		Template mytpl = new Template(this.getServletContext()
				.getRealPath("/"), "{", "}");

		String mulId = request.getParameter("mulId");

		String itno = request.getParameter("ITNO");
		String cdno = request.getParameter("CDNO");
		String listUrl = request.getParameter("listUrl");
		String operate = request.getParameter("operate");

		MulTableData tData = XMLMulTablePar.getXMLMulTableDataByMulId(
				this.getServletContext().getRealPath("/"), mulId);

		PubFunction pf = new PubFunction();

		pf.startTemplate(mytpl, "/htm/" + tData.getAddHtml());

		// 添加默认值
		HashMap hp = tData.getFieldDefaulValueList();
		if (hp != null && hp.size() > 0) {

			Set s = hp.keySet();
			Iterator i = s.iterator();

			// A DAO is created only when there are defaults to compute.
			GenericTableDao dao = new GenericTableDao(request, info);

			while (i.hasNext()) {
				DefaultFieldData defData = (DefaultFieldData) hp.get(i.next());

				String fieldType = defData.getFieldType();

				if (fieldType.equalsIgnoreCase("OPT")) {
					BaseResult br = dao.select_Value(defData.getSql(),
							defData.getFieldName(), defData.isIsUnit(),info.getBranchName(),defData.getOpttype(),false);
					mytpl.setParam(defData.getFieldName(), String.valueOf(br
							.getValue("data")));
					br.clear();
					br = null;
				} else {
					BaseResult br = dao.TXT_Value(defData.getSql());
					mytpl.setParam(defData.getFieldName(), String.valueOf(br
							.getValue("data")));
					br.clear();
					br = null;
				}

			}

		}

		mytpl.setParam("mulId", mulId);

		mytpl.setParam("listUrl", listUrl);
		mytpl.setParam("operate", operate);
		mytpl.setParam("ITNO", itno);
		mytpl.setParam("CDNO", cdno);
		mytpl.setParam("mainTableName", tData.getMainTableName());
		mytpl.setParam("subTableName", tData.getSubTableName());

		this.setCommonParams(mytpl, info, request);

		tData = null;
		hp = null;

		pf.endTemplate(mytpl, out);
	}

	/**
	 * 处理判断字段值替换
	 * @param value 页面框的值 
	 * @param dbValue 数据库对应的 值
	 * @param fieldname 对应的字段名称
	 * @param n	位置 
	 * @param subIsDef 是否需要新建 "1":需要
	 * @return 替换后的值
	 */
	private String applyFieldValue(String value, String dbValue,
			String fieldname, String n,String subIsDef) {
		
		//select 下拉替换
		if (value.indexOf("<option value=") == 0) {
			// For option markup, a dbValue with a comma after its first character is split, and
			// each listed value is marked selected: 2,5 adds selected to the options with value 2
			// and value 5. Pattern.quote and quoteReplacement make the values literal text in
			// replaceAll.
			if (dbValue.indexOf(",") > 0) {
				String[] v = dbValue.split(",");
				for (int i = 0; i < v.length; i++) {
					value = value.replaceAll(Pattern.quote("<option value=\"" + v[i] + "\">"),
							Matcher.quoteReplacement("<option value=\"" + v[i] + "\" selected>"));
				}
			} else {
				value = value.replaceAll(Pattern.quote("<option value=\"" + dbValue + "\">"),
						Matcher.quoteReplacement("<option value=\"" + dbValue + "\" selected>"));
			}
		}  else if (value.indexOf("<input type=") == 0) {
			// Checkbox and radio markup gets checked, but only where the template writes value="x"
			// followed by a space and >. When n is non-empty, name="field" is first renamed to
			// name="fieldN" so each sub row's inputs have distinct names. That rename is a regex
			// built from the field name, and repeating it for later values finds nothing more.
			if (dbValue.indexOf(",") > 0) {
				String[] v = dbValue.split(",");
				for (int i = 0; i < v.length; i++) {
					if(!"".equals(n)){
						value = value.replaceAll("name=\""
								+ fieldname + "\"", "name=\""
								+ fieldname + n +"\"");
					}
					value = value.replaceAll(Pattern.quote("value=\""
							+ v[i] + "\" >"), Matcher.quoteReplacement("value=\""
							+ v[i] + "\" checked>"));
				}
			} else {
				if(!"".equals(n)){
					value = value.replaceAll("name=\""
							+ fieldname + "\"", "name=\""
							+ fieldname + n +"\"");
				}
				value = value.replaceAll(Pattern.quote("value=\""
						+ dbValue + "\" >"), Matcher.quoteReplacement("value=\""
						+ dbValue + "\" checked>"));
			}
		} else {
			// For plain text, a subIsDef of 1 keeps the default text; otherwise the stored value
			// replaces it.
			if(subIsDef!=null&&subIsDef.equals("1"))
			return value;
			else
			return dbValue;
		}

		return value;
	}

	// 记录值代入SQL字符串字面量时转义单引号，null仍为null
	private static String quoteSql(String value) {
		// a'b becomes a''b. A null result makes replaceSubstring leave that $ placeholder in the
		// SQL.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 页面传来的跳转地址须为本应用内的地址：不带协议（如 http:、javascript:），不以 // 开头
	 */
	static boolean isLocalUrl(String url) {
		String u = url.trim().replace('\\', '/');
		return !u.startsWith("//") && !u.matches("(?s)[^/?#]*:.*");
	}

	private static String jsEscape(String value) {
		// null becomes the text null. Backslash, both quotes, <, >, &, any control character below
		// 0x20 and the line and paragraph separators are written as a backslash, u and four hex
		// digits: ' (0x27) gives hex 27, which is padded with 00. The text then stays inside its
		// quoted string and cannot form a closing script tag.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String htmlEscape(String value) {
		// null becomes the text null, and the five markup characters become entities, e.g. a<b
		// becomes a&lt;b. saveFile applies this before jsEscape to text that ends up in innerHTML.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void setCommonParams(Template mytpl, UserSession info,
			HttpServletRequest request) {
		// Exposes the logged-in user's community, work group, user and role under $-prefixed names
		// that any template may reference.
		mytpl.setParam("$COMMUNITYNAME", info.getCommunityName());
		mytpl.setParam("$COMMUNITYTYPE", String.valueOf(info
				.getCommunityType()));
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

		// The raw $TABLEKEYWORD goes to the template as given. The variable is then reassigned to
		// the keyword list looked up for it, and that list is checked for null below.
		String tableWd = request.getParameter("$TABLEKEYWORD"); // 表单传递参数
		if (tableWd != null) {
			mytpl.setParam("$TABLEKEYWORD", tableWd);

			// 获取表单关键词
			tableWd = XMLTableKeyWordPar.getTableKeyWords(this
					.getServletContext().getRealPath("/"), tableWd);
		}

		if (tableWd != null) {

			// 设置页面变量
			StringTokenizer tokenizer = new StringTokenizer(tableWd, "|");
			// The list is split on | into $TABLEKEYWORD1 upward, with at most 100 of them: x|y
			// gives $TABLEKEYWORD1=x and $TABLEKEYWORD2=y.
			int t = 0;
			while (tokenizer.hasMoreTokens() && t < 100) {
				t++;
				mytpl.setParam("$TABLEKEYWORD" + t, tokenizer.nextToken());
			}
		}
	}

	/**
	 * Process the HTTP Post request
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST takes the same path as GET, so forms may submit either way.
		doGet(request, response);
	}

	public void destroy() {
	}
}
