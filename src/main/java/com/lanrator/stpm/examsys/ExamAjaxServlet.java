/*
 * Handles the exam module's AJAX requests, choosing a branch by the ajaxAction parameter once the
 * session is known to hold a UserSession. One branch counts the items in the chosen question
 * banks. One inserts or updates a dtExamPaper row built from request fields. Two branches parse
 * the same "|"-separated tiku and tixing strings into TkData and TxData objects and write them as
 * JavaScript variables into a buffer, to which getItemBankList may add bank content. That buffer
 * is saved as a GBK .js file under the web root before an HTML template is rendered. Most replies
 * are inline scripts that alert, reload the opener or close the window.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.genericTable.util.ExcelImportUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no per-request fields; all work happens in doGet, and doPost forwards to it, so GET and
 * POST behave the same.
 */
public class ExamAjaxServlet extends HttpServlet {
	/**
	 * GBK here matches the charset used when writeExamTmFile and writeMockExamFile save the
	 * generated scripts.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	Logger logger = Logger.getLogger(ExamAjaxServlet.class);

	public void init() throws ServletException {
	}

	/**
	 * Writes one of three kinds of result: plain text (the item count), an inline script (login
	 * redirect or save result), or a filled HTML template (the paper views); an unknown or missing
	 * ajaxAction writes nothing.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		HttpSession session = request.getSession();
		UserSession info = (UserSession) session.getAttribute("userSession");

		// The action name is printed to standard output on every request, including ones that fail
		// the session check.
		String ajaxAction = request.getParameter("ajaxAction");
		System.out.println("ajaxAction=" + ajaxAction);
		// Without a UserSession in the session, the client only gets a script that alerts and
		// sends the grandparent frame to the login form, and no action branch runs.
		if (info == null || "".equals(info)) {
			// 未登录或Session已失效
			PrintWriter out = response.getWriter();
			out.println("<script language='javascript'>" + "alert('您还没有登陆或帐号闲置过久！请重新登陆');"
					+ "parent.parent.location.href='adminlogin.do?action=loginForm';" + "</script>");
			out.flush();
			out.close();
			out = null;
		} else {

			// tixing must parse as an int and tiku must be non-null, or an exception is thrown
			// before anything is written.
			if (ajaxAction != null && ajaxAction.equals("getItemCount")) {// 得到试题库中的题目数量
				String tixing = request.getParameter("tixing");
				String tiku = request.getParameter("tiku");
				String cd = "";
				// Examples: "3a5a7" matches and becomes " and ExamTypeId in(3,5,7)"; "4" gives "
				// and ExamTypeId =4"; "0" leaves cd empty, so no bank filter applies; "x" gives "
				// and 1=0", so the count is zero.
				if (!tiku.matches("\\d+(a\\d+)*")) {// 题库号只能是以a分隔的数字，否则不统计
					cd = " and 1=0";
				} else if (!tiku.equals("0") && tiku.indexOf("a") > 0) {
					tiku = replaceSubstring(tiku, "a", ",");
					cd = " and ExamTypeId in(" + tiku + ")";
				} else if (!tiku.equals("0") && tiku.indexOf("a") < 0) {
					cd = " and ExamTypeId =" + tiku + "";
				}

				// Both branches below write the same decimal text, so a zero count comes back as
				// "0".
				long t = new ExamAjaxDAO(request, info).getItemCount(Integer.parseInt(tixing), cd);
				if (t == 0) {
					response.getWriter().write("0");
				} else {
					response.getWriter().write(String.valueOf(t));
				}
			} else if (ajaxAction != null && ajaxAction.equals("AjaxCreateExam")) {// 创建考试（存储）
				// 以下取值只拼入SQL，先转义单引号
				String examName = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("ExamName")));
				String examTime = ExamAjaxDAO.quoteLiteral(request.getParameter("ExamTime"));
				String totalAccount = ExamAjaxDAO.quoteLiteral(request.getParameter("TotalAccount_val"));
				String totalScore = ExamAjaxDAO.quoteLiteral(request.getParameter("TotalScore_val"));
				String passFs = ExamAjaxDAO.quoteLiteral(request.getParameter("PassFS"));
				String tixing = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("tixing")));
				String tiku = ExamAjaxDAO.quoteLiteral(request.getParameter("tiku"));
				String recordId = request.getParameter("recordId");
				String editList = request.getParameter("editList");
				String newCreate = request.getParameter("newCreate");// 是否为创建选项
				String examPaperType = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("examPaperType")));
				String trainClassDocumentNo = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("trainClassDocumentNo")));
				String trainClassName = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("trainClassName")));
				String resultType = ExamAjaxDAO.quoteLiteral(request.getParameter("resultType"));
				String workType = ExamAjaxDAO.quoteLiteral(ExcelImportUtil.ChangeEncoding(request.getParameter("workType")));
				String examBeginTime = ExamAjaxDAO.quoteLiteral(request.getParameter("examBeginTime"));
				String examEndTime = ExamAjaxDAO.quoteLiteral(request.getParameter("examEndTime"));
				
				// This one Timestamp goes into DATE_CREATED and is later the only key that idSql
				// uses to find the new row, so the two must use the same object.
				Timestamp time = new Timestamp(System.currentTimeMillis());
				// sql
				String sql = "insert into dtExamPaper(ExamName,ExamTime,ExamTypeDes,subjectList,totalAccount,"
						+ "totalScore,passFs,workGroupName,CREATED_BY,DATE_CREATED,workGroupId,communityId,communityName,"
						+ "examPaperType,trainClassDocumentNo,trainClassName,resultType,workType,examBeginTime,examEndTime) " + "values('" + examName + "','"
						+ examTime + "','" + tiku + "','" + tixing + "','" + totalAccount + "','" + totalScore + "','"
						+ passFs + "','" + ExamAjaxDAO.quoteLiteral(info.getBranchName()) + "','" + info.getUserId() + "','" + time + "','"
						+ info.getBranchId() + "','" + info.getCommunityId() + "','" + ExamAjaxDAO.quoteLiteral(info.getCommunityShortName())
						+ "','" + examPaperType + "','" + trainClassDocumentNo + "','" + trainClassName + "','"
						+ resultType + "','" + workType + "','" + examBeginTime + "','" + examEndTime +"')";
				// Ends as recordId when editing, or as the id that insertExamPaper returns, where
				// "0" means nothing was written.
				String sjId = "";// 记录id
				String msg = "";
				// A recordId turns the save into an edit: newCreate "1" rewrites every field, and
				// any other value rewrites only the fields listed in editList.
				if (recordId != null) {//修改考试
					sjId = recordId;
					if (newCreate != null && newCreate.equals("1")) {// 修改所有
						// Besides the paper fields, this full update also resets WorkGroupName,
						// CREATED_BY and DATE_CREATED to the current user and time.
						sql = "update DTExamPaper set  ExamName='" + examName + "'," + "ExamTime='" + examTime
								+ "'," + "ExamTypeDes='" + tiku + "'," + "subjectList='" + tixing + "',"
								+ "totalAccount='" + totalAccount + "'," + "totalScore='" + totalScore + "',"
								+ "passFs='" + passFs + "'," + "WorkGroupName='" + ExamAjaxDAO.quoteLiteral(info.getBranchName()) + "',"
								+ "CREATED_BY='" + info.getUserId() + "'," + "DATE_CREATED='" + time + "',"
								+ "examPaperType='" + examPaperType + "'," + "trainClassDocumentNo='"
								+ trainClassDocumentNo + "'," + "trainClassName='" + trainClassName + "',"
								+ "resultType='" + resultType + "'," 								
								+ "workType='" + workType + "',"
								+ "examBeginTime='" + examBeginTime + "',"
								+ "examEndTime='" + examEndTime + "'"
								+ " where id='" + ExamAjaxDAO.quoteLiteral(recordId) + "'";
						if (new ExamAjaxDAO(request, info).getUpdateInfo(sql)) {// 修改成功
							msg = "修改成功！";
						} else {
							msg = "修改失败！";
						}
					} else {// 修改选中项
						// editList holds field codes separated by "a"; for example "1a3" gives
						// ",ExamName='…',passFs='…'". Codes other than 1, 2 and 3 are ignored, and
						// a repeated code appends its assignment again.
						String editL = "";
						if (editList != null) {
							StringTokenizer el = new StringTokenizer(editList, "a");
							while (el.hasMoreTokens()) {
								String tem = el.nextToken();
								if (tem.equals("1"))
									editL += ",ExamName='" + examName + "'";
								if (tem.equals("2"))
									editL += ",examTime='" + examTime + "'";
								if (tem.equals("3"))
									editL += ",passFs='" + passFs + "'";
							}
						}
						// Drops the leading comma left by the first assignment appended.
						if (!editL.equals(""))
							editL = editL.substring(1, editL.length());
						// The group, user and time assignments are always appended, whichever
						// fields were chosen.
						sql = "update DTExamPaper set " + editL + ",WorkGroupName='" + ExamAjaxDAO.quoteLiteral(info.getBranchName())
								+ "'," + "CREATED_BY='" + info.getUserId() + "'," + "DATE_CREATED='" + time
								+ "' where id='" + ExamAjaxDAO.quoteLiteral(recordId) + "'";
						if (new ExamAjaxDAO(request, info).getUpdateInfo(sql))
						// 修改成功
						{
							msg = "修改试卷成功！";
						} else {
							msg = "修改试卷失败！";
						}
					}
				} else {//新创建考试
					// The new row is found again by matching its creation timestamp to the one
					// written by the insert.
					String idSql = "select id from dtExamPaper where DATE_CREATED='" + time + "'";
					sjId = new ExamAjaxDAO(request, info).insertExamPaper(sql, idSql, info.getRealName());
					// insertExamPaper signals a failed insert with "0".
					if ("0".equals(sjId)) {// 未写入
						msg = "创建试卷失败！";
					} else {
						msg = "创建试卷成功！";
					}
				}

				PrintWriter out = response.getWriter();
				// A saved mock exam opens its examInfo page full screen for sjId (recordId when
				// editing) and closes this window; every other case alerts msg, reloads any opener
				// and closes.
				if("mockExam".equals(examPaperType) && !"0".equals(sjId)){//模拟考试（未写入时提示失败）
					out.println("<script language='javascript'>"
						+ "window.open('/adminlogin.do?action=examInfo&recordId=" + StringEscapeUtils.escapeJavaScript(sjId)
						+ "','','toolbar=no, menubar=no,status=no,location=no,fullscreen=yes,resizable=yes,scrollbars=yes');"
						+ "window.close();"
						+ "</script>");
				}else{
					
					out.println("<script language='javascript'>"
							+ "alert('"+msg+"');"
							+ "if(window.opener!=null) window.opener.location.reload();"
							+ "window.close();"
						+ "</script>");
				}
				out.flush();
				out.close();
				out = null;

			}

			// ExamPaper.html

			else if ("ajaxExamFlag".equals(ajaxAction)) {
				// Builds a preview paper from form values without reading or writing dtExamPaper;
				// the raw values are escaped separately for each output, for JavaScript in the
				// buffer and for HTML in the template.
				String examName = ExcelImportUtil.ChangeEncoding(request.getParameter("ExamName"));
				String examTime = request.getParameter("ExamTime");
				String totalAccount = request.getParameter("TotalAccount_val");
				String totalScore = request.getParameter("TotalScore_val");
				String passFs = request.getParameter("PassFS");
				String tixing = ExcelImportUtil.ChangeEncoding(request.getParameter("tixing"));
				String tiku = request.getParameter("tiku");
				StringBuffer sb = new StringBuffer();
				sb.append("var examName='" + StringEscapeUtils.escapeJavaScript(examName) + "';\n");
				sb.append("var examTime='" + StringEscapeUtils.escapeJavaScript(examTime) + "';\n");
				sb.append("var totalAccount='" + StringEscapeUtils.escapeJavaScript(totalAccount) + "';\n");
				sb.append("var totalScore='" + StringEscapeUtils.escapeJavaScript(totalScore) + "';\n");
				sb.append("var passFs='" + StringEscapeUtils.escapeJavaScript(passFs) + "';\n");
				sb.append("var tx_arr = new Array();\n");

				// Collects one TkData per bank entry; getItemBankList later reads it.
				ArrayList tkList = new ArrayList();// 题库列表

				// Each "|" segment is a type id followed by "a"-separated "folder-banks-count"
				// entries. Example "5a2-3,4-10" gives txId "5" and one TkData with folder "2",
				// condition " and ExamTypeId in(3,4)" and requestNum "10".
				StringTokenizer tks = new StringTokenizer(tiku, "|");
				while (tks.hasMoreTokens()) {
					String tx_tk = tks.nextToken();
					// The pattern ensures every entry after the type id splits on "-" into exactly
					// three numeric parts, so tkL[1] and tkL[2] always exist and the conditions
					// hold only digits and commas.
					if (!tx_tk.matches("\\d+(a\\d+-\\d+(,\\d+)*-\\d+)*"))// 题库串只能是数字，否则不抽题
						continue;
					StringTokenizer tkBya = new StringTokenizer(tx_tk, "a");
					// t counts tokens within the segment; only the first token (t == 0) is read as
					// the type id.
					int t = 0;
					String txId = "0";// 题型号
					while (tkBya.hasMoreTokens()) {
						if (t == 0) {
							txId = tkBya.nextToken();
						} else {
							TkData td = new TkData();
							td.setTxId(txId);
							String[] tkL = tkBya.nextToken().split("-");// 试题库内容
							// 根据Tk
							if (tkL[1].indexOf(",") > 0)// 多树和子树
							{
								td.setTkCondition(" and ExamTypeId in(" + tkL[1] + ")");
							} else {
								td.setTkCondition(" and ExamTypeId =" + tkL[1] + "");
							}

							td.setTkFolderId(tkL[0]);
							td.setRequestNum(tkL[2]);
							tkList.add(td);
						}
						t++;
					}
				}
				// Each "|" entry of tixing must hold at least seven fields joined by "-a-", in the
				// order id, default score, name, remark, base type, requested count, sequence
				// number; fewer fields throw ArrayIndexOutOfBoundsException.
				StringTokenizer tokenizer = new StringTokenizer(tixing, "|");
				int t = 0;
				// txId,txDefScore,displayName,remark,baseType
				while (tokenizer.hasMoreTokens()) {
					String tval = tokenizer.nextToken();
					// The -1 limit keeps trailing empty fields, so a blank remark or sequence
					// number still occupies its slot.
					String[] tz = tval.split("-a-", -1);
					TxData td = new TxData();
					td.setTxId(tz[0]);
					td.setTxDefScore(tz[1]);
					td.setDisplayName(tz[2]);
					td.setRemark(tz[3]);
					td.setBaseType(tz[4]);
					td.setRequestNum(tz[5]);
					td.setSNo(tz[6]);
					// Each tx_arr row has six values; the sequence number is stored on TxData but
					// not written. CR and LF are removed from the name and remark before escaping.
					sb.append("tx_arr[" + t + "]=['" + StringEscapeUtils.escapeJavaScript(td.getTxId()) + "','" + StringEscapeUtils.escapeJavaScript(td.getTxDefScore()) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getDisplayName().replaceAll("\n", "").replaceAll("\r", "")) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getRemark().replaceAll("\n", "").replaceAll("\r", "")) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getBaseType()) + "','" + StringEscapeUtils.escapeJavaScript(td.getRequestNum()) + "'];\n");
					t++;
				}
				// The current time in milliseconds serves as the temporary paper id and as the
				// folder and file name for the script.
				long sjId = System.currentTimeMillis();

				sb.append("var sjId=" + sjId + ";\n");
				sb.append("var image_arr = new Array();\n");

				// Bank content is appended only when ExamUtil.getBlank returns true for the web
				// root; the buffer getItemBankList returns replaces sb.
				if (ExamUtil.getBlank(getServletContext().getRealPath("/")))
					sb = new ExamAjaxDAO(request, info).getItemBankList(tkList, sb);
				// The boolean result is not checked, so the page is rendered whether or not the
				// file was written.
				writeMockExamFile(sb, String.valueOf(sjId), getServletContext().getRealPath("/"));

				// Placeholders in the template are delimited by "{" and "}"; startTemplate must
				// run before setParam, and endTemplate writes the filled page to out.
				Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
				PubFunction pf = new PubFunction();
				pf.startTemplate(mytpl, "/htm/framework4/ExamPaper.html");
				PrintWriter out = response.getWriter();

				mytpl.setParam("id", String.valueOf(sjId));// 临时试卷ID
				mytpl.setParam("ExamName", StringEscapeUtils.escapeHtml(examName));// 试卷名称
				mytpl.setParam("ExamTime", StringEscapeUtils.escapeHtml(examTime));
				mytpl.setParam("ExamTypeDes", StringEscapeUtils.escapeHtml(tiku));
				mytpl.setParam("subjectList", StringEscapeUtils.escapeHtml(tixing));
				mytpl.setParam("totalAccount", StringEscapeUtils.escapeHtml(totalAccount));
				mytpl.setParam("totalScore", StringEscapeUtils.escapeHtml(totalScore));
				mytpl.setParam("passFs", StringEscapeUtils.escapeHtml(passFs));

				pf.endTemplate(mytpl, out);

			}
			// 获得考试内容
			else if ("getExamPaper".equals(ajaxAction)) {
				// Loads a saved paper by id. Without createWd it renders the exam view; with
				// createWd it loads the Word data, records the temporary id against rid and the
				// paper name f[1], and renders the Word view.
				String rid = request.getParameter("id");
				long sjId = System.currentTimeMillis();

				Template mytpl = new Template(getServletContext().getRealPath("/"), "{", "}");
				String[] f = null;
				PubFunction pf = new PubFunction();
				if (request.getParameter("createWd") == null) {// 考试页面
					f = new ExamAjaxDAO(request, info).getExamPaperById(info, rid);
					pf.startTemplate(mytpl, "/htm/skins/Default/ExamPaper/ExamPaper_view_ks.html");
				} else {// 生成word文档
					f = new ExamAjaxDAO(request, info).getExamPaperWordById(info, rid);
					new ExamAjaxDAO(request, info).insertDTExampaperWord(rid, String.valueOf(sjId), f[1]);
					pf.startTemplate(mytpl, "/htm/skins/Default/ExamPaper/ExamPaper_view_word.html");
				}
				// The positions of the array fields are set by the DAO method that filled f; the
				// parsing below matches the preview branch step for step.
				String examName = f[1];// 试卷名称
				String examTime = f[2];// 考试时间
				String totalAccount = f[5];// 总题量
				String totalScore = f[6];// 总分值
				String passFs = f[7];// 通过分数线
				String tixing = f[4];// 题型
				String tiku = f[3];// 题库

				StringBuffer sb = new StringBuffer();
				sb.append("var examName='" + StringEscapeUtils.escapeJavaScript(examName) + "';\n");
				sb.append("var examTime='" + StringEscapeUtils.escapeJavaScript(examTime) + "';\n");
				sb.append("var totalAccount='" + StringEscapeUtils.escapeJavaScript(totalAccount) + "';\n");
				sb.append("var totalScore='" + StringEscapeUtils.escapeJavaScript(totalScore) + "';\n");
				sb.append("var passFs='" + StringEscapeUtils.escapeJavaScript(passFs) + "';\n");
				sb.append("var tx_arr = new Array();\n");

				ArrayList tkList = new ArrayList();// 题库列表

				StringTokenizer tks = new StringTokenizer(tiku, "|");
				while (tks.hasMoreTokens()) {
					String tx_tk = tks.nextToken();
					if (!tx_tk.matches("\\d+(a\\d+-\\d+(,\\d+)*-\\d+)*"))// 题库串只能是数字，否则不抽题
						continue;
					StringTokenizer tkBya = new StringTokenizer(tx_tk, "a");
					int t = 0;
					String txId = "0";// 题型号
					while (tkBya.hasMoreTokens()) {
						if (t == 0) {
							txId = tkBya.nextToken();
						} else {
							TkData td = new TkData();
							td.setTxId(txId);
							String[] tkL = tkBya.nextToken().split("-");// 试题库内容
							// 根据Tk
							if (tkL[1].indexOf(",") > 0)// 多树和子树
							{
								td.setTkCondition(" and ExamTypeId in(" + tkL[1] + ")");
							} else {
								td.setTkCondition(" and ExamTypeId =" + tkL[1] + "");
							}

							td.setTkFolderId(tkL[0]);
							td.setRequestNum(tkL[2]);
							tkList.add(td);
						}
						t++;
					}
				}
				StringTokenizer tokenizer = new StringTokenizer(tixing, "|");
				int t = 0;
				// txId,txDefScore,displayName,remark,baseType
				while (tokenizer.hasMoreTokens()) {
					String tval = tokenizer.nextToken();
					String[] tz = tval.split("-a-", -1);
					TxData td = new TxData();
					td.setTxId(tz[0]);
					td.setTxDefScore(tz[1]);
					td.setDisplayName(tz[2]);
					td.setRemark(tz[3]);
					td.setBaseType(tz[4]);
					td.setRequestNum(tz[5]);
					td.setSNo(tz[6]);
					sb.append("tx_arr[" + t + "]=['" + StringEscapeUtils.escapeJavaScript(td.getTxId()) + "','" + StringEscapeUtils.escapeJavaScript(td.getTxDefScore()) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getDisplayName().replaceAll("\n", "").replaceAll("\r", "")) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getRemark().replaceAll("\n", "").replaceAll("\r", "")) + "','"
							+ StringEscapeUtils.escapeJavaScript(td.getBaseType()) + "','" + StringEscapeUtils.escapeJavaScript(td.getRequestNum()) + "'];\n");
					t++;
				}

				sb.append("var sjId=" + sjId + ";\n");
				sb.append("var image_arr = new Array();\n");

				if (ExamUtil.getBlank(getServletContext().getRealPath("/")))
					sb = new ExamAjaxDAO(request, info).getItemBankList(tkList, sb);

				// Saved under exam/ExamTm rather than exam/mockExam, in the folder named by this
				// request's temporary id.
				writeExamTmFile(sb, String.valueOf(sjId), getServletContext().getRealPath("/"));

				PrintWriter out = response.getWriter();

				// id is the stored paper id, while sjId is the temporary id used in the generated
				// script's folder and file name.
				mytpl.setParam("id", rid);// 试卷ID
				mytpl.setParam("sjId", String.valueOf(sjId));// 临时试卷ID
				mytpl.setParam("ExamName", StringEscapeUtils.escapeHtml(examName));// 试卷名称
				mytpl.setParam("ExamTime", StringEscapeUtils.escapeHtml(examTime));
				mytpl.setParam("ExamTypeDes", StringEscapeUtils.escapeHtml(tiku));
				mytpl.setParam("subjectList", StringEscapeUtils.escapeHtml(tixing));
				mytpl.setParam("totalAccount", StringEscapeUtils.escapeHtml(totalAccount));
				mytpl.setParam("totalScore", StringEscapeUtils.escapeHtml(totalScore));
				mytpl.setParam("passFs", StringEscapeUtils.escapeHtml(passFs));
				mytpl.setParam("ph", f[9]);// 排号
				mytpl.setParam("wName", f[10]);// 工作组名称
				mytpl.setParam("cName", f[11]);// 小区名字
				mytpl.setParam("uName", f[12]);// 用户名称
				mytpl.setParam("examPaperType", StringEscapeUtils.escapeHtml(f[13]));// 试卷类型
				mytpl.setParam("trainClassDocumentNo", StringEscapeUtils.escapeHtml(f[14]));// 内部培训-文件编号
				mytpl.setParam("trainClassName", StringEscapeUtils.escapeHtml(f[15]));// 内部培训-培训计划名称
				mytpl.setParam("archivesid", f[16]);// 档案id  外部用户查询成绩所用
				mytpl.setParam("pictures", f[8]);// 图片
				mytpl.setParam("workType", StringEscapeUtils.escapeHtml(f[17]));// 岗位
				mytpl.setParam("loginName", info.getLoginName());// 登录用户名
				pf.endTemplate(mytpl, out);

			}

		}
	}

	/**
	 * Saves the buffer as <root>/exam/ExamTm/<sjId>/tm_<sjId>.js in GBK, first deleting any file
	 * already at that path. Returns true on success; any exception is printed and gives false.
	 */
	private boolean writeExamTmFile(StringBuffer sb, String sjId, String path) {
		OutputStream fo = null;
		OutputStreamWriter osw = null;
		try {

			// createFolder makes only the last directory level, so exam/ExamTm must already exist
			// under the root, or the FileOutputStream below fails and false is returned.
			createFolder(path + "/exam/ExamTm/" + sjId);
			File f = new File(path + "/exam/ExamTm/" + sjId + "/tm_" + sjId + ".js");
			if (f.exists()) {
				f.delete();
			}
			fo = new FileOutputStream(path + "/exam/ExamTm/" + sjId + "/tm_" + sjId + ".js");
			osw = new OutputStreamWriter(fo, "GBK");
			BufferedWriter bfw = new BufferedWriter(osw);
			bfw.write(sb.toString());
			System.out.println(path + "/exam/ExamTm/" + sjId + "/tm_" + sjId + ".js");
			bfw.flush();
			// Closing the BufferedWriter also closes the writer and stream beneath it.
			bfw.close();
			fo.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Does the same as writeExamTmFile, but under exam/mockExam, the folder used by the preview
	 * branch.
	 */
	private boolean writeMockExamFile(StringBuffer sb, String sjId, String path) {
		OutputStream fo = null;
		OutputStreamWriter osw = null;
		try {

			createFolder(path + "/exam/mockExam/" + sjId);
			File f = new File(path + "/exam/mockExam/" + sjId + "/tm_" + sjId + ".js");
			if (f.exists()) {
				f.delete();
			}
			fo = new FileOutputStream(path + "/exam/mockExam/" + sjId + "/tm_" + sjId + ".js");
			osw = new OutputStreamWriter(fo, "GBK");
			BufferedWriter bfw = new BufferedWriter(osw);
			bfw.write(sb.toString());
			System.out.println(path + "/exam/mockExam/" + sjId + "/tm_" + sjId + ".js");
			bfw.flush();
			bfw.close();
			fo.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses mkdir, which creates at most one directory and reports failure through its return
	 * value, which is not read here. An existing path is left alone.
	 */
	public void createFolder(String parentPath) {
		File f = new File(parentPath);
		if (!f.exists()) {
			try {
				f.mkdir();
			} catch (Exception e) {
				System.out.println(" create fail " + e.getMessage());
			}
		}
	}

	/**
	 * Replaces each non-overlapping occurrence of src with dest, scanning left to right. Example:
	 * "3a5a7" with "a" and "," becomes "3,5,7". A null or empty str or src, a null dest, or a str
	 * shorter than src is returned unchanged.
	 */
	private String replaceSubstring(String str, String src, String dest) {
		if (str == null || str.length() == 0 || src == null || src.length() == 0 || dest == null
				|| str.length() < src.length()) {
			return str;
		} else {
			StringBuffer sb = new StringBuffer();
			int strL = str.length();
			int srcL = src.length();
			int destL = dest.length();
			// The number of start positions where src still fits; for "xabc" and "ab" that is 3.
			int compareL = strL - srcL + 1;
			boolean equals = false;
			int position = 0;
			for (int i = 0; i < compareL; i++) {
				equals = false;
				if (str.charAt(i) == src.charAt(0)) {
					position = i + 1;
					if (srcL == 1) {
						equals = true;
					}
					// For a multi-character src, position moves past each matched character; after
					// a full match, i skips the rest of src.
					for (int j = 1; j < srcL; j++) {
						if (str.charAt(position) != src.charAt(j)) {
							equals = false;
							break;
						} else {
							equals = true;
							position++;
						}
					}
					if (equals) {
						sb.append(dest);
						i += srcL - 1;
					} else {
						sb.append(str.charAt(i));
					}
				} else {
					sb.append(str.charAt(i));
				}
			}

			// Copies the characters after the last position checked: from position if the final
			// check matched, otherwise from compareL. Example: "xabc" with "ab" matches at 1,
			// leaving position 3, so "c" is appended after dest.
			if (!equals) {
				for (int i = compareL; i < strL; i++) {
					sb.append(str.charAt(i));
				}
			} else {
				for (int i = position; i < strL; i++) {
					sb.append(str.charAt(i));
				}
			}

			return sb.toString();
		}
	}

	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doGet(request, response);
	}

	public void destroy() {
	}
}
