/*
 * Serves the exam setup pages for a logged-in UserSession: action "view" renders an empty grid,
 * action "edit" renders the grid filled from a saved record, and any other action writes nothing.
 * Each path takes a BaseResult from ExamManagerDAO, turns its "subject" table and "examType" list
 * into HTML strings, and sets them into an HTML template with the request parameters run through
 * escapeHtml. The grid has one column per subject and one row per top-level exam type, whose
 * select lists that type's child types. In edit mode ExamTypeDesUtil and SubjectUtil parse the
 * stored ExamTypeDes and subjectList strings to prefill counts, orders and the selected child
 * type. POST requests are handled exactly like GET.
 */
package com.lanrator.stpm.examsys.exam;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

public class ExamManagerServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=GBK";

	public void init() throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		HttpSession session = request.getSession();
		PrintWriter out = response.getWriter();
		UserSession info=(UserSession) session.getAttribute("userSession");
		// Without a session the response is only a script sending the browser to the login form.
		if(info==null || "".equals(info)){
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");		
		}else{
			String action = request.getParameter("action");
			if("view".equals(action)){
				writeView(request,info,out);
			}else if("edit".equals(action)){
				writeEdit(request,info,out);
			}
		}
		// The writer is flushed and closed on every path, including an unknown or missing action.
		out.flush();
	    out.close();
	    out=null;
	}
	
	/**
	 * buildTableEdit runs before buildOrderEdit because buildOrderEdit clears the shared "subject"
	 * table when it finishes.
	 */
	private void writeEdit(HttpServletRequest request, UserSession info,
			PrintWriter out) {
		Template mytpl = new Template(getServletContext().getRealPath("/"),"{","}");
		PubFunction pf = new PubFunction();
		BaseResult br = new BaseResult();
		String ITNO = request.getParameter("ITNO");
		String recordId = request.getParameter("recordId");
		pf.startTemplate(mytpl, "/htm/skins/Default/subjectType/subjectType_list_stEdit.html");
		ExamManagerDAO dao = new ExamManagerDAO(request,info);
		br=dao.getEditExamValue();
		// String.valueOf turns a key that was never set, for example when recordId is not numeric,
		// into the text "null" on the page.
		mytpl.setParam("totalAccount",String.valueOf(br.getValue("totalAccount")));
		mytpl.setParam("totalScore",String.valueOf(br.getValue("totalScore")));
		mytpl.setParam("passFs",String.valueOf(br.getValue("passFs")));
		mytpl.setParam("ExamTime",String.valueOf(br.getValue("ExamTime")));
		mytpl.setParam("workType",String.valueOf(br.getValue("workType")));
		mytpl.setParam("table",buildTableEdit(br));
		mytpl.setParam("order",buildOrderEdit(br));
		mytpl.setParam("ExamTypeDes",String.valueOf(br.getValue("ExamTypeDes")));
		mytpl.setParam("subjectList",String.valueOf(br.getValue("subjectList")));
		br.clear();
		br=null;
		mytpl.setParam("ITNO",escapeHtml(ITNO));
		mytpl.setParam("recordId",escapeHtml(recordId));
		
		pf.endTemplate(mytpl, out);
	
	}

	/**
	 * For each subject this emits a name cell and an order input whose value comes from the saved
	 * subjectList, or "0" when none is saved. orderList gathers one
	 * "id-a-defaultScore-a-name-a-subjectRemark-a-basicType|" entry per subject; subject 3 with
	 * score 2, name X, remark R and type 1 gives "3-a-2-a-X-a-R-a-1|". bd.first() rewinds the
	 * cursor that buildTableEdit already moved, and i is kept as the row index in step with it.
	 */
	private String buildOrderEdit(BaseResult br) {
		StringBuffer sb = new StringBuffer();
		StringBuffer orderList = new StringBuffer();
		BaseData bd = (BaseData) br.getValue("subject");
		String subjectList = String.valueOf(br.getValue("subjectList"));
		SubjectUtil sjUtil = new SubjectUtil();
		sjUtil.initUtil(subjectList);
		int i = 0;
		bd.first();
		while (bd.next()) {
			sb.append("<td width=\"60\" height=\"40\" >" + bd.getField(i, "name")
					+ "</td>\n");
			sb
					.append("<td height=\"40\"><input name=\"order_"
							+ bd.getField(i, "id")
							+ "\" id=\"order_"
							+ bd.getField(i, "id")
							+ "\" type=\"text\" style=\"width: 30px\" class=\"input\" value=\""
							+ orderValueOrZero(sjUtil.getOrder(String.valueOf(bd.getField(i, "id"))))
							+ "\" /></td>\n");
			orderList.append(bd.getField(i, "id") + "-a-"
							+ bd.getField(i, "defaultScore") + "-a-"
							+ bd.getField(i, "name") + "-a-"
							+ bd.getField(i, "subjectRemark") + "-a-"
							+ bd.getField(i, "basicType") + "" + "|");
			i++;
		}
		// Clearing bd empties the table still held in br, so any later reader of "subject" sees no
		// rows.
		bd.clear();
		bd = null;
		orderList.substring(0, orderList.length() - 1);
		sb.append("<input type='hidden' name='orderList' value='"
				+ orderList.toString() + "'>");
		return sb.toString();
	}

	/**
	 * The table has two header rows: the first names each subject with its default score, and the
	 * second has a total input per subject named timushu_<subjectId>. Each top-level type then
	 * gets a row with a select named Tm_tx_<typeId>x and one count input per subject named
	 * timushu_<subjectId>_<typeId>. Hidden fields carry comma-joined type ids (typeList), subject
	 * ids (timuList), default scores (fsList) and the subject count (timushu).
	 */
	private String buildTableEdit(BaseResult br) {
		StringBuffer sb = new StringBuffer();
		PubFunction pf = new PubFunction();
		BaseData bd = (BaseData) br.getValue("subject");
		ArrayList list = (ArrayList) br.getValue("examType");
		String examTypeDes = String.valueOf(br.getValue("ExamTypeDes"));
		String subjectList = String.valueOf(br.getValue("subjectList"));
		
		ExamTypeDesUtil etUtil = new ExamTypeDesUtil();
		etUtil.initUtil(examTypeDes);
		SubjectUtil sjUtil = new SubjectUtil();
		sjUtil.initUtil(subjectList);

		String typeList = "";
		String timuList = "";
		String fsList = "";
		// The subject count comes from rowSize, which the cursor loops below do not change.
		int timushu = bd.rowSize();
		sb.append("<table class=\"tab_table\" cellspacing=\"0\" cellpadding=\"1\" rules=\"all\" "
						+ "border=\"1\" id=\"ExamTXGridView\" style=\"width:100%;border-collapse:collapse;\">\n");
		sb.append("<tr class=\"tab_label\">\n");
		sb.append("<th colspan=\"1\" rowspan=\"2\" scope=\"col\">题库类别</th>\n");
		sb.append("<th rowspan=\"2\" scope=\"col\">题库列表</th>\n");
		int i = 0;
		// No rewind comes before this first pass, so it relies on the cursor of the freshly filled
		// table; each later pass calls bd.first().
		while (bd.next()) {
			sb.append("<th scope=\"col\">" + bd.getField(i, "name") + "(" + bd.getField(i, "defaultScore")+ "分)" + "</th>\n");
			i++;
		}
		sb.append("</tr>\n");
		sb.append("<tr class=\"tab_label\">\n");
		
		i = 0;
		bd.first();
		while (bd.next()) {
			sb.append("<th scope=\"col\"><input type=\"text\" style=\"width: 80px\" name='timushu_"
					+ bd.getField(i, "id")
					+ "' class=\"input\" id='timushu_"
					+ bd.getField(i, "id")
					+ "' value='"
					+ valueOrZero(sjUtil.getTimushu(bd.getField(i, "id")))
					+ "'/></th>\n");
			timuList += bd.getField(i, "id") + ",";
			fsList += bd.getField(i, "defaultScore") + ",";
			i++;
		}
		sb.append("</tr>\n");
		
		for (int j = 0; j < list.size(); j++) {
			sb.append("<tr class=\"tab_tr1\">\n");
			ExamTypeUtil util = (ExamTypeUtil) list.get(j);
			typeList += util.getID() + ",";
			sb.append("<td style=\"width:100px;\">" + util.getTypeDes()
					+ "</td>\n");
			sb.append("<td style=\"width:300px;\">\n");
			sb.append("<select name=\"Tm_tx_" + util.getID() + "x\" id=\"Tm_tx_"
					+ util.getID() + "x\" onChange=\"checkTimuValue("
					+ util.getID() + ");\">\n");
			sb.append("<option value=\"0\">请选择题型</option>");
			ArrayList childTypes = util.getChildType();
			for (int k = 0; k < childTypes.size(); k++) {
				ExamTypeUtil childType = (ExamTypeUtil) childTypes.get(k);
				sb.append("<option value=\""
						+ childType.getID()
						+ "\" "
						+ selectedIf(String.valueOf(childType.getID()),etUtil.getExamTypeChildId(String.valueOf(childType.getID())))
						+ ">" + childType.getTypeDes() + "</option>");
			}
			sb.append("</select>\n");
			sb.append("</td>\n");
			i = 0;
			bd.first();
			while (bd.next()) {
				sb.append("<td align=\"center\">\n");
				sb.append("<input type=\"text\" style=\"width: 50px\" name='timushu_"
						+ bd.getField(i, "id")
						+ "_"
						+ util.getID()
						+ "' class=\"input\" id='timushu_"
						+ bd.getField(i, "id")
						+ "_"
						+ util.getID()
						+ "' value='"
						+ valueOrZero(etUtil.getTimushu(bd.getField(i, "id")
								+ "x" + util.getID()))
						+ "' onChange=\"checkHaveRecords("
						+ bd.getField(i, "id")
						+ ",this,"
						+ util.getID()
						+ ");checktimushu('timushu_"
						+ bd.getField(i, "id") + "'," + util.getID() + ");\"/>\n");
				sb.append("</td>\n");
				i++;
			}
			sb.append("</tr>\n");

		}
		// Dropping the last character removes the trailing comma, so types 1 and 4 give "1,4," and
		// then "1,4".
		sb.append("</table>\n");
		// These calls drop the trailing comma; a list stays empty when there are no types or no
		// subjects.
		if (typeList.length() > 0)
			typeList = typeList.substring(0, typeList.length() - 1);
		if (timuList.length() > 0) {
			timuList = timuList.substring(0, timuList.length() - 1);
			fsList = fsList.substring(0, fsList.length() - 1);
		}

		sb.append("<input type='hidden' name='typeList' value='" + typeList
				+ "'>\n");
		sb.append("<input type='hidden' name='timuList' value='" + timuList
				+ "'>\n");
		sb.append("<input type='hidden' name='fsList' value='" + fsList
				+ "'>\n");
		sb.append("<input type='hidden' name='timushu' value='" + timushu
				+ "'>\n");
		return sb.toString();
	}

	/**
	 * The text "null" is treated like null, because lookups built with String.valueOf return
	 * "null" for keys that are absent.
	 */
	private String valueOrZero(String value){
		if(null==value || "null".equals(value)){
			return "0";
		}else{
			return value;
		}
	}

	
	/**
	 * value must not be null.
	 */
	private String selectedIf(String value,String savedValue){
		if(value.equals(savedValue)){
			return "selected";
		}else{
			return "";
		}
	}
	

	/**
	 * Follows the same template flow as writeEdit, but fills the list page with defaults only and
	 * passes CDNO instead of recordId.
	 */
	private void writeView(HttpServletRequest request,UserSession info,PrintWriter out) {
		Template mytpl = new Template(getServletContext().getRealPath("/"),"{","}");
		PubFunction pf = new PubFunction();
		BaseResult br = new BaseResult();
		String ITNO = request.getParameter("ITNO");
		String CDNO = request.getParameter("CDNO");
		pf.startTemplate(mytpl, "/htm/skins/Default/subjectType/subjectType_list_st.html");
		ExamManagerDAO dao = new ExamManagerDAO(request,info);
		br=dao.getViewExamValue();
		mytpl.setParam("table",buildTableView(br));
		mytpl.setParam("order",buildOrderView(br));
		br.clear();
		br=null;
		mytpl.setParam("ITNO",escapeHtml(ITNO));
		mytpl.setParam("CDNO",escapeHtml(CDNO));
		pf.endTemplate(mytpl, out);
	
	}

	/**
	 * Order inputs are numbered 1, 2, 3… in subject order, so the third subject gets 3. orderList
	 * uses the same entry format as buildOrderEdit.
	 */
	private String buildOrderView(BaseResult br) {
		StringBuffer sb = new StringBuffer();
		StringBuffer orderList = new StringBuffer();
		BaseData bd = (BaseData) br.getValue("subject");
		int i = 0;
		bd.first();
		while (bd.next()) {
			sb.append("<td width=\"60\" height=\"40\" >" + bd.getField(i, "name")
					+ "</td>\n");
			sb
					.append("<td height=\"40\"><input name=\"order_"
							+ bd.getField(i, "id")
							+ "\" id=\"order_"
							+ bd.getField(i, "id")
							+ "\" type=\"text\" style=\"width: 30px\" class=\"input\" value=\""
							+ (i+1) + "\" /></td>\n");
			orderList.append(bd.getField(i, "id") + "-a-"
							+ bd.getField(i, "defaultScore") + "-a-"
							+ bd.getField(i, "name") + "-a-"
							+ bd.getField(i, "subjectRemark") + "-a-"
							+ bd.getField(i, "basicType") + "" + "|");
			i++;
		}
		bd.clear();
		bd = null;
		orderList.substring(0, orderList.length() - 1);
		sb.append("<input type='hidden' name='orderList' value='"
				+ orderList.toString() + "'>");
		return sb.toString();
	}

	/**
	 * Builds the same layout and field names as buildTableEdit, but every count input starts at
	 * '0' and no option is preselected.
	 */
	private String buildTableView(BaseResult br) {
		StringBuffer sb = new StringBuffer();
		BaseData bd = (BaseData) br.getValue("subject");
		ArrayList list = (ArrayList) br.getValue("examType");
		String typeList = "";
		String timuList = "";
		String fsList = "";
		int timushu = bd.rowSize();
		sb.append("<table class=\"tab_table\" cellspacing=\"0\" cellpadding=\"1\" rules=\"all\" "
						+ "border=\"1\" id=\"ExamTXGridView\" style=\"width:100%;border-collapse:collapse;\">\n");
		sb.append("<tr class=\"tab_label\">\n");
		sb.append("<th colspan=\"1\" rowspan=\"2\" scope=\"col\">题库类别</th>\n");
		sb.append("<th rowspan=\"2\" scope=\"col\">题库列表</th>\n");
		int i = 0;
		// As in buildTableEdit, this first pass has no rewind before it, and the later passes each
		// call bd.first().
		while (bd.next()) {
			sb.append("<th scope=\"col\">" + bd.getField(i, "name") + "(" + bd.getField(i, "defaultScore")+ "分)" + "</th>\n");
			i++;
		}
		sb.append("</tr>\n");
		sb.append("<tr class=\"tab_label\">\n");
		
		i = 0;
		bd.first();
		while (bd.next()) {
			sb.append("<th scope=\"col\"><input type=\"text\" style=\"width: 80px\" name='timushu_"
					+ bd.getField(i, "id")
					+ "' class=\"input\" id='timushu_"
					+ bd.getField(i, "id")
					+ "' value='0'/></th>\n");
			timuList += bd.getField(i, "id") + ",";
			fsList += bd.getField(i, "defaultScore") + ",";
			i++;
		}
		sb.append("</tr>\n");
		
		for (int j = 0; j < list.size(); j++) {
			sb.append("<tr class=\"tab_tr1\">\n");
			ExamTypeUtil util = (ExamTypeUtil) list.get(j);
			typeList += util.getID() + ",";
			sb.append("<td style=\"width:100px;\">" + util.getTypeDes()
					+ "</td>\n");
			sb.append("<td style=\"width:300px;\">\n");
			sb.append("<select name=\"Tm_tx_" + util.getID() + "x\" id=\"Tm_tx_"
					+ util.getID() + "x\" onChange=\"checkTimuValue("
					+ util.getID() + ");\">\n");
			sb.append("<option value=\"0\">请选择题型</option>");
			ArrayList childTypes = util.getChildType();
			for (int k = 0; k < childTypes.size(); k++) {
				ExamTypeUtil childType = (ExamTypeUtil) childTypes.get(k);
				sb.append("<option value=\""
						+ childType.getID()
						+ "\">"
						+ childType.getTypeDes() + "</option>");
			}
			sb.append("</select>\n");
			sb.append("</td>\n");
			i = 0;
			bd.first();
			while (bd.next()) {
				sb.append("<td align=\"center\">\n");
				sb.append("<input type=\"text\" style=\"width: 50px\" name='timushu_"
						+ bd.getField(i, "id")
						+ "_"
						+ util.getID()
						+ "' class=\"input\" id='timushu_"
						+ bd.getField(i, "id")
						+ "_"
						+ util.getID()
						+ "' value='0' onChange=\"checkHaveRecords("
						+ bd.getField(i, "id")
						+ ",this,"
						+ util.getID()
						+ ");checktimushu('timushu_"
						+ bd.getField(i, "id") + "'," + util.getID() + ");\"/>\n");
				sb.append("</td>\n");
				i++;
			}
			sb.append("</tr>\n");

		}
		sb.append("</table>\n");
		if (typeList.length() > 0)
			typeList = typeList.substring(0, typeList.length() - 1);
		if (timuList.length() > 0) {
			timuList = timuList.substring(0, timuList.length() - 1);
			fsList = fsList.substring(0, fsList.length() - 1);
		}

		sb.append("<input type='hidden' name='typeList' value='" + typeList
				+ "'>\n");
		sb.append("<input type='hidden' name='timuList' value='" + timuList
				+ "'>\n");
		sb.append("<input type='hidden' name='fsList' value='" + fsList
				+ "'>\n");
		sb.append("<input type='hidden' name='timushu' value='" + timushu
				+ "'>\n");
		return sb.toString();
	}	
	
	/**
	 * Replaces the five HTML-significant characters and copies the rest unchanged, so a"b becomes
	 * a&quot;b; null is returned as null.
	 */
	private String escapeHtml(String value){
		if(value == null){
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the same results as valueOrZero, with the test written the other way round.
	 */
	private String orderValueOrZero(String value){
		if(value !=null && !value.equals("null")){
			return value;
		}else{
			return "0";
		}
	}
	
	/**
	 * Sends POST requests through doGet, so the session check and action dispatch are identical
	 * for both methods.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
							throws ServletException, IOException {
		doGet(request,response);
	}
	public void destroy() {
	}
}
