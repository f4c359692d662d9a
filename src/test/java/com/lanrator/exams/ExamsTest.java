/*
 * Runs the exam pages through clients that each log in as the administrator, building .xls uploads
 * in memory with jxl and reading back the JavaScript paper files the pages point to under the web
 * root. ExamUtil.vcd is switched on for the whole class and off again after it. Several tests
 * delete the rows they add in finally blocks, because other tests count the rows of the same
 * tables. Files the server writes under the web root are deleted after reading, and xml.xml is
 * restored to its shipped bytes.
 */
package com.lanrator.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.examsys.ExamUtil;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exams E1-E7: question counts, papers, mock and Word papers, Excel imports/export, Flash XML, structure form. */
public class ExamsTest {

	/**
	 * Relative to the working directory, so the tests must run from the project root for the paper
	 * files and xml.xml to be found.
	 */
	static final File WEB = new File("src/main/webapp");

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		ExamUtil.vcd = true; // tests begin behind the licence gate: drawn questions are on
	}

	@AfterClass
	public static void gateBack() {
		// Switched back off so classes that run afterwards see the gate as it was.
		ExamUtil.vcd = false;
	}

	static TestApp.Client user() throws Exception {
		// Each call returns a new client with its own session, so tests do not share login state.
		return new TestApp.Client().login();
	}

	/**
	 * Collects the first column of every row as a string; the connection is closed in finally even
	 * when the query throws.
	 */
	static List<String> column(String sql) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		List<String> out = new ArrayList<String>();
		try {
			ResultSet rs = db.SelectDB(sql);
			while (rs.next()) {
				out.add(rs.getString(1));
			}
		} finally {
			db.close();
		}
		return out;
	}

	/** One .xls; each sheet is {name, row0 cells..., row1 cells ...}; null cells stay empty. */
	static byte[] xls(boolean mergeTitle, Object[]... sheets) throws Exception {
		// Element 0 of each sheet array is the sheet name and element r is written to row r-1; for
		// example, {"判断题", {"判断题"}, {header}, {"1","T1","对"}} fills rows 0 to 2.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableWorkbook wb = Workbook.createWorkbook(out);
		for (int s = 0; s < sheets.length; s++) {
			WritableSheet ws = wb.createSheet((String) sheets[s][0], s);
			// When mergeTitle is set, the first four cells of row 0 are merged into one title
			// cell.
			if (mergeTitle) {
				ws.mergeCells(0, 0, 3, 0);
			}
			for (int r = 1; r < sheets[s].length; r++) {
				String[] row = (String[]) sheets[s][r];
				for (int c = 0; c < row.length; c++) {
					if (row[c] != null) {
						ws.addCell(new Label(c, r - 1, row[c]));
					}
				}
			}
		}
		// The workbook is written and closed before the bytes are taken.
		wb.write();
		wb.close();
		return out.toByteArray();
	}

	/** A file the page links to, named by the id found in the page. */
	static String paperFile(String folder, String page) throws Exception {
		// Captures the numeric id folder from the link tm_<id>.js, reads that file as GBK, then
		// deletes it and its folder.
		Matcher m = Pattern.compile("/exam/" + folder + "/(\\d+)/tm_\\d+\\.js").matcher(page);
		assertTrue(page, m.find());
		File dir = new File(WEB, "exam/" + folder + "/" + m.group(1));
		File js = new File(dir, "tm_" + m.group(1) + ".js");
		String text = new String(Files.readAllBytes(js.toPath()), "GBK");
		js.delete();
		dir.delete();
		return text;
	}

	@Test
	public void e1CountsQuestionsOfATypeInOneOrSeveralFolders() throws Exception {
		TestApp.Client c = user();
		// Folders joined by "a" are counted together: folder 2 alone holds 3 questions of type 1,
		// and folders 2 and 3 together hold 4.
		assertEquals("3", c.get("/examajaxservlet?ajaxAction=getItemCount&tixing=1&tiku=2").body);
		assertEquals("4", c.get("/examajaxservlet?ajaxAction=getItemCount&tixing=1&tiku=2a3").body);
		assertEquals("2", c.get("/examajaxservlet?ajaxAction=getItemCount&tixing=3&tiku=0").body);
	}

	@Test
	public void e2CreatesAPaperThenEditsTheChosenFields() throws Exception {
		TestApp.Client c = user();
		String paper = "ExamName=E2paper&ExamTime=45&TotalAccount_val=3&TotalScore_val=3&PassFS=2"
				+ "&tixing=1-a-1-a-single-a-one-a-1-a-3-a-1&tiku=1a1-2-3&examPaperType=&workType=miner";
		assertTrue(c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&" + paper).body.contains("创建试卷成功"));
		// The new paper is found by its name together with ExamTypeDes, which holds the tiku value
		// as sent.
		List<String> ids = column("select id from dtExamPaper where ExamName='E2paper' and ExamTypeDes='1a1-2-3'");
		assertEquals(1, ids.size());
		// a name longer than its column is not saved, and the answer says so, for a mock paper too
		String tooLong = paper.replace("E2paper", "P".repeat(201));
		assertTrue(c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&" + tooLong.replace("Type=&", "Type=mockExam&")).body.contains("创建试卷失败"));
		assertTrue(c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&newCreate=1&recordId=" + ids.get(0) + "&" + tooLong).body.contains("修改失败"));

		// Only the fields named by editList are written: the row afterwards has the new name and
		// pass mark but still the old time of 45, and the tixing and tiku values sent along are
		// not applied.
		TestApp.Page edit = c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&recordId=" + ids.get(0)
				+ "&editList=1a3&ExamName=E2edited&ExamTime=99&PassFS=3&tixing=x&tiku=y");
		assertTrue(edit.body.contains("修改试卷成功"));
		assertEquals("E2edited|45|3", column("select ExamName+'|'+ExamTime+'|'+passFs from dtExamPaper where id=" + ids.get(0)).get(0));
	}

	@Test
	public void e2NamesWithAnApostropheAreSavedEditedAndOpened() throws Exception {
		TestApp.Client c = user();
		String paper = "&ExamTime=30&TotalAccount_val=2&TotalScore_val=2&PassFS=1&tixing=3-a-1-a-judge-a-tf-a-3-a-2-a-1&tiku=3a1-2-2&workType=miner";
		// %27 is an apostrophe; only the row this creates is checked, not the answer.
		c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&ExamName=O%27Brien" + paper);
		List<String> ids = column("select id from dtExamPaper where ExamName='O''Brien'");
		assertEquals(1, ids.size());
		String edit = "/examajaxservlet?ajaxAction=AjaxCreateExam&recordId=" + ids.get(0);
		assertTrue(c.get(edit + "&editList=1&ExamName=It%27s").body.contains("修改试卷成功"));
		assertEquals("[It's]", column("select ExamName from dtExamPaper where id=" + ids.get(0)).toString());
		// With newCreate=1 the paper is saved again from the full parameters, including the new
		// name.
		assertTrue(c.get(edit + "&newCreate=1&ExamName=Miner%27s" + paper).body.contains("修改成功"));
		String page = c.get("/examajaxservlet?ajaxAction=getExamPaper&id=" + ids.get(0)).body;
		assertTrue(page, page.contains("<h3>Miner's</h3>"));
		// In the paper script the apostrophe is escaped with a backslash so the single-quoted
		// string stays whole.
		assertTrue(paperFile("ExamTm", page).contains("var examName='Miner\\'s';"));
	}

	@Test
	public void e3PreviewKeepsNamesWhole() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		// Adds one question with apostrophes in its title and remark to folder 9, which the
		// finally block removes again.
		db.ExecuteDB("insert into dtitembank(ExamTypeId, subjectTypeId, subjectTitle, subjectOption, subjectAnswer, subjectRemark)"
				+ " values(9, 3, 'Miner''s lamp', '', '1', 'It''s lit')");
		db.close();
		try {
			TestApp.Client c = user();
			// %26 is an ampersand and + a space; the page title shows it as &amp;, while the
			// script keeps a plain ampersand and escapes only the apostrophe.
			String page = c.get("/examajaxservlet?ajaxAction=ajaxExamFlag&ExamName=Miner%27s+Q%26A&ExamTime=60&TotalAccount_val=1"
					+ "&TotalScore_val=1&PassFS=1&tixing=3-a-1-a-Data-a-true-false-a-3-a-1-a-1&tiku=3a9-9-1").body;
			assertTrue(page, page.contains("<title>Miner's Q&amp;A</title>"));
			String js = paperFile("mockExam", page);
			assertTrue(js, js.contains("var examName='Miner\\'s Q&A';"));
			assertTrue(js.contains("tx_arr[0]=['3','1','Data','true-false','3','1'];"));
			assertTrue(js.contains("'Miner\\'s lamp'") && js.contains("'It\\'s lit'"));
			// the preview opens in a window of its own: the user stays logged in
			assertEquals("3", c.get("/examajaxservlet?ajaxAction=getItemCount&tixing=1&tiku=2").body);
		} finally {
			db = new DBControl(TestApp.contextEvent());
			db.ExecuteDB("delete from dtitembank where ExamTypeId=9");
			db.close();
		}
	}

	@Test
	public void e3MockPreviewDrawsTheRequestedQuestions() throws Exception {
		// Two question types are separated by %7C, in both tixing and tiku, asking for two
		// questions of type 1 and one of type 3.
		String page = user().get("/examajaxservlet?ajaxAction=ajaxExamFlag&ExamName=Mock&ExamTime=60&TotalAccount_val=3"
				+ "&TotalScore_val=3&PassFS=2&tixing=1-a-1-a-single-a-one-a-1-a-2-a-1%7C3-a-1-a-judge-a-tf-a-3-a-1-a-2"
				+ "&tiku=1a1-2-2%7C3a1-2-1").body;
		assertTrue(page.contains("<title>Mock</title>"));
		String js = paperFile("mockExam", page);
		assertTrue(js, js.contains("tx_arr[1]=['3','1','judge','tf','3','1'];"));
		StringBuilder types = new StringBuilder();
		// Collects the type field of each drawn question in order, so "113" means two questions of
		// type 1 and then one of type 3, as requested.
		for (Matcher m = Pattern.compile("tm_arr\\[\\d+\\]=\\['\\d+','(\\d)'").matcher(js); m.find();) {
			types.append(m.group(1));
		}
		assertEquals("113", types.toString());
	}

	@Test
	public void e3OpensASavedPaper() throws Exception {
		TestApp.Client c = user();
		c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&ExamName=E3paper&ExamTime=30&TotalAccount_val=2&TotalScore_val=2"
				+ "&PassFS=1&tixing=3-a-1-a-judge-a-tf-a-3-a-2-a-1&tiku=3a1-2-2&examPaperType=&workType=miner");
		String id = column("select id from dtExamPaper where ExamName='E3paper'").get(0);
		String page = c.get("/examajaxservlet?ajaxAction=getExamPaper&id=" + id).body;
		assertTrue(page, page.contains("<h3>E3paper</h3>"));
		// The expected text uses full-width spaces between its fields.
		assertTrue(page.contains("考试时间：30分钟　总题量：2　总分：2　及格分：1"));
		assertTrue(page.contains("单位：示例单位　工作组：办公室　考生：管理员（admin）　排号：　岗位：miner"));
		String js = paperFile("ExamTm", page);
		assertTrue(js, js.contains("tx_arr[0]=['3','1','judge','tf','3','2'];"));
		// tm_arr[1] without tm_arr[2] means the paper holds exactly the two questions it asked
		// for.
		assertTrue(js.contains("tm_arr[1]=[") && !js.contains("tm_arr[2]"));
	}

	@Test
	public void e3MockPaperOpensInTheExamWindowAfterLoginAndAWrongPassword() throws Exception {
		TestApp.Client c = user();
		String created = c.get("/examajaxservlet?ajaxAction=AjaxCreateExam&ExamName=E3mock&ExamTime=20&TotalAccount_val=2"
				+ "&TotalScore_val=2&PassFS=1&tixing=3-a-1-a-judge-a-tf-a-3-a-2-a-1&tiku=3a1-2-2&examPaperType=mockExam").body;
		// A mock paper's create answer opens the exam window with its recordId; group 1 is the URL
		// and group 2 the paper id.
		Matcher m = Pattern.compile("window.open\\('(/adminlogin.do\\?action=examInfo&recordId=(\\d+))'").matcher(created);
		assertTrue(created, m.find());
		String paper = "location.href='/examajaxservlet?ajaxAction=getExamPaper&id=" + m.group(2) + "';";
		// Opened by the logged-in client, the exam window answers a script that moves on to the
		// paper page.
		assertTrue(c.get(m.group(1)).body.contains(paper));

		// A client without a login gets the login form with the paper's id kept in a hidden field,
		// and after a wrong password the form still keeps it.
		TestApp.Client candidate = new TestApp.Client();
		String hidden = "<input type=\"hidden\" name=\"recordId\" value=\"" + m.group(2) + "\">";
		String form = candidate.get(m.group(1)).body;
		assertTrue(form, form.contains(hidden));
		form = candidate.follow(candidate.post("/adminlogin.do?action=login", "admin_name", "admin", "admin_pwd", "wrong", "recordId", m.group(2))).body;
		assertTrue(form, form.contains(hidden));
		assertTrue(candidate.post("/adminlogin.do?action=login", "admin_name", "admin", "admin_pwd", "admin", "recordId",
				m.group(2)).body.contains(paper));
		String page = candidate.get("/examajaxservlet?ajaxAction=getExamPaper&id=" + m.group(2)).body;
		assertTrue(page, page.contains("<h3>E3mock</h3>"));
		assertTrue(paperFile("ExamTm", page).contains("tx_arr[0]=['3','1','judge','tf','3','2'];"));
	}

	@Test
	public void e3WordVersionOfAJobTypePaper() throws Exception {
		// createWd=1 asks for the Word version of job-type paper 1; its script holds five
		// questions, tm_arr[0] to tm_arr[4], and a DTExampaperWord row records the name.
		String page = user().get("/examajaxservlet?ajaxAction=getExamPaper&createWd=1&id=1").body;
		assertTrue(page.contains("<h3>" + StringEscapeUtils.escapeHtml("采煤工") + "试卷</h3>"));
		assertTrue(page.contains("单位：示例单位　工作组：办公室　制卷人：管理员"));
		String js = paperFile("ExamTm", page);
		assertTrue(js, js.contains("tm_arr[4]=[") && !js.contains("tm_arr[5]"));
		assertTrue(column("select examPaperName from DTExampaperWord where epId='1'").contains("采煤工"));
	}

	@Test
	public void e4ExportsTheQuestionBankIntoTheTemplate() throws Exception {
		TestApp.Client c = user();
		TestApp.Page all = c.get("/examexceldoservlet?action=itemBankExcelExport&ITNO=701");
		Sheet s = Workbook.getWorkbook(new ByteArrayInputStream(all.bytes)).getSheet(0);
		assertEquals("题库", s.getName());
		// Three rows above the data plus eight questions; the filter on subjectTypeId 3 below
		// leaves two questions.
		assertEquals(3 + 8, s.getRows());
		assertEquals("煤矿安全规程|单选题|易", s.getCell(1, 3).getContents() + "|" + s.getCell(2, 3).getContents() + "|"
				+ s.getCell(3, 3).getContents());

		TestApp.Page judged = c.get("/examexceldoservlet?action=itemBankExcelExport&ITNO=701&webCondition=subjectTypeId%3D3");
		assertEquals(3 + 2, Workbook.getWorkbook(new ByteArrayInputStream(judged.bytes)).getSheet(0).getRows());
	}

	@Test
	public void e4ImportNamesTheSheetAndQuestionOfABadAnswer() throws Exception {
		// The second sheet's name has an apostrophe, and its question S2 has the answer E while
		// only options A and B are given.
		byte[] book = xls(true,
				new Object[] { "判断题", new String[] { "判断题" }, new String[] { "序号", "题目", "答案" },
						new String[] { "1", "T1", "对" } },
				new Object[] { "Li's单选题", new String[] { "单选题" }, new String[] { "序号", "题目", "A", "B", "正确答案" },
						new String[] { "1", "S1", "x", "y", "A" }, new String[] { "2", "S2", "x", "y", "E" } });
		TestApp.Page p = user().upload("/examexceldoservlet?action=itemBankExcelImport&ITNO=701&isFirstExamType=2",
				"file", "bank.xls", book);
		// S2 sits in sheet row index 3 under the merged title, the header and S1, so the message
		// names it as question 4, with the sheet name's apostrophe escaped for the script.
		assertTrue(p.body, p.body.contains("导入失败！（题型[ Li\\'s单选题 ]，第[ 4 ]题格式不符合要求，请确认。）"));
		// the failure page goes back to the import page, the question bank's add page
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
		// Takes the address the failure page's script sends the browser to, then opens it with a
		// fresh client.
		Matcher m = Pattern.compile("location='([^']*)'").matcher(p.body);
		assertTrue(m.find());
		String form = user().get(m.group(1)).body;
		assertTrue(form, form.contains("itemBankExcelImport&ITNO=701&isFirstExamType=") && form.contains("<option value=\"3\">通风知识</option>"));
	}

	@Test
	public void importsReturnToTheListsOfTheirMenus() throws Exception {
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
		TestApp.Client c = user();
		try {
			// The list page is fetched first so its import form can supply the oldUrl value sent
			// with the upload.
			String plans = c.get("/generictableservlet?action=recordList&tableName=DTTrain_plan&ITNO=702").body;
			// follow goes on to the page the upload answer points to, which must be the plan list
			// showing the imported row.
			TestApp.Page list = c.follow(c.upload("/examexceldoservlet?action=planExcelImport&ITNO=702", "file", "plan.xls",
					plan("注意事项", new String[] { "1", "通风工", "7月", "礼堂", "8" }), "oldUrl", oldUrl(plans)));
			assertTrue(list.body, list.body.contains("<td>通风工</td><td>7月</td><td>礼堂</td><td>8</td>"));

			String staff = c.get("/generictableservlet?action=recordList&tableName=DTIndividual_Info_Excel&ITNO=703").body;
			// A staff sheet has three rows above its data: a title, a note and a header row.
			Object[] sheet = { "全员", new String[] { "全员信息" }, new String[] { "注意事项" }, new String[] { "序号", "档案号" },
					new String[] { "1", "L01", "三矿", "通风队", "赵六", "男", "通风", "工人", "通风工" } };
			list = c.follow(c.upload("/examexceldoservlet?action=indiExcelImport&ITNO=703", "file", "staff.xls", xls(false, sheet),
					"oldUrl", oldUrl(staff)));
			assertTrue(list.body, list.body.contains("<td>L01</td><td>赵六</td><td>通风队</td><td>通风工</td>"));

			byte[] bank = xls(true, new Object[] { "判断题", new String[] { "判断题" }, new String[] { "序号", "题目", "答案" },
					new String[] { "1", "列表判断题", "对" } });
			// The folder name travels GBK-encoded in the query string.
			list = c.follow(c.upload("/examexceldoservlet?action=itemBankExcelImport&ITNO=701&isFirstExamType=3&ExamTypeName="
					+ URLEncoder.encode("通风知识", "GBK"), "file", "bank.xls", bank));
			assertTrue(list.body, list.body.contains("<td>通风知识</td><td>判断题</td><td>列表判断题</td><td>1</td>"));
		} finally { // the other exam tests count these tables' rows
			DBControl db = new DBControl(TestApp.contextEvent());
			db.ExecuteDB("delete from DTTrain_plan where worktype='通风工'");
			db.ExecuteDB("delete from dtitembank where subjectTitle='列表判断题'");
			db.close();
		}
	}

	/** The list page's import form names the list as the page to return to. */
	static String oldUrl(String listPage) {
		// Takes the value of the oldUrl field; the test fails with the whole page as its message
		// when the form has no such field.
		Matcher m = Pattern.compile("name=\"oldUrl\" value=\"([^\"]*)\"").matcher(listPage);
		assertTrue(listPage, m.find());
		return m.group(1);
	}

	@Test
	public void e4ImportRaisesTheFolderCount() throws Exception {
		TestApp.Client c = user();
		// Folder 5 starts empty, so the two imported questions should raise the count from 0 to 2.
		String count = "/examajaxservlet?ajaxAction=getItemCount&tixing=1&tiku=5";
		assertEquals("0", c.get(count).body);
		byte[] book = xls(true, new Object[] { "单选题", new String[] { "单选题" }, new String[] { "序号", "题目", "A", "B", "正确答案" },
				new String[] { "1", "S1", "x", "y", "A" }, new String[] { "2", "S2", "x", "y", "b" } });
		try {
			TestApp.Page p = user().upload("/examexceldoservlet?action=itemBankExcelImport&ITNO=701&isFirstExamType=5"
					+ "&ExamTypeName=Miner%27s&%24TABLEKEYWORD=O%27Brien", "file", "bank.xls", book);
			assertTrue(p.body, p.body.contains("alert('题库导入成功！')") && p.body.contains("$TABLEKEYWORD=O\\'Brien'"));
			// Every imported question takes ExamTypeName as its examTypeDes.
			assertEquals("[Miner's, Miner's]", column("select examTypeDes from dtitembank where ExamTypeId=5").toString());
			assertEquals("2", c.get(count).body);
			// The second question keeps its lowercase answer b, and its answer description is
			// built from the answer's option.
			assertEquals("S2|b|1|未归档|1、y", column("select subjectTitle+'|'+subjectAnswer+'|'+subjectScore+'|'+status+'|'"
					+ "+subjectAnswerDes from dtitembank where ExamTypeId=5 order by id").get(1));
		} finally {
			DBControl db = new DBControl(TestApp.contextEvent());
			db.ExecuteDB("delete from dtitembank where ExamTypeId=5");
			db.close();
		}
	}

	static String[] planHead = { "序号", "工种", "培训时间", "培训地点", "计划人数" };

	static byte[] plan(String note, String[]... rows) throws Exception {
		// Layout of every plan sheet: its name, a title row, the note row, the header, then the
		// data rows.
		Object[] sheet = new Object[4 + rows.length];
		sheet[0] = "计划";
		sheet[1] = new String[] { "培训计划" };
		sheet[2] = new String[] { note };
		sheet[3] = planHead;
		System.arraycopy(rows, 0, sheet, 4, rows.length);
		return xls(false, sheet);
	}

	@Test
	public void e5PlanImportInsertsNewJobTypesAndUpdatesKnownOnes() throws Exception {
		TestApp.Client c = user();
		String url = "/examexceldoservlet?action=planExcelImport&ITNO=702";
		assertTrue(c.upload(url, "file", "plan.xls", plan("注意事项", new String[] { "1", "采煤工", "3月", "会议室", "30" },
				new String[] { "2", "掘进工", "4月", "井口", "20" })).body.contains("excel导入成功！"));
		// Importing a known job type again updates that row instead of adding another, so 采煤工
		// keeps its place in id order with the new time, site and count.
		assertTrue(c.upload(url, "file", "plan.xls", plan("注意事项", new String[] { "1", "采煤工", "5月", "礼堂", "35" }))
				.body.contains("excel导入成功！"));
		assertEquals("[采煤工|5月|礼堂|35, 掘进工|4月|井口|20]",
				column("select worktype+'|'+pxtime+'|'+site+'|'+jhrenshu from DTTrain_plan order by id").toString());
	}

	@Test
	public void e5PlanImportRefusesABlankRequiredColumnAndASheetWithoutTheNote() throws Exception {
		TestApp.Client c = user();
		String url = "/examexceldoservlet?action=planExcelImport&ITNO=702";
		// The null cell leaves the time blank; counting from 1, the data row is the fourth row
		// under title, note and header, and the time is its third column, which is what the
		// message names.
		TestApp.Page blank = c.upload(url, "file", "plan.xls", plan("注意事项", new String[] { "1", "支护工", null, "井口", "5" },
				new String[] { "2", "支护工", "6月", "井口", "5" }));
		assertTrue(blank.body, blank.body.contains("列名【培训时间】为必填项,第4行,第3列没有输入信息"));
		// A note cell with other text is taken for a sheet not made from the template.
		TestApp.Page noNote = c.upload(url, "file", "plan.xls", plan("说明", new String[] { "1", "支护工", "6月", "井口", "5" }));
		assertTrue(noNote.body.contains("请下载EXCEL模版，然后输入要导入的培训计划"));
		// Neither upload added its job type, including the second row of the first upload, which
		// had every field filled.
		assertFalse(column("select worktype from DTTrain_plan").contains("支护工"));
	}

	@Test
	public void e5ImportsRefuseAFileThatIsNotAWorkbook() throws Exception {
		TestApp.Client c = user();
		byte[] text = "not a workbook".getBytes("UTF-8");
		String staff = column("select count(*) from DTIndividual_Info_Excel").get(0);
		assertTrue(c.upload("/examexceldoservlet?action=planExcelImport&ITNO=702", "file", "plan.xls", text).body.contains("导入失败"));
		assertTrue(c.upload("/examexceldoservlet?action=indiExcelImport&ITNO=703", "file", "staff.xls", text).body.contains("导入失败"));
		// A failed staff import leaves the existing list's row count unchanged.
		assertEquals(staff, column("select count(*) from DTIndividual_Info_Excel").get(0));
	}

	@Test
	public void e5StaffImportReplacesTheWholeList() throws Exception {
		TestApp.Client c = user();
		String url = "/examexceldoservlet?action=indiExcelImport&ITNO=703";
		String[] head = { "序号", "档案号", "矿名", "部门", "姓名", "性别", "业务", "职称", "岗位" };
		// Two imports run one after the other; only the second's single row remains, so each
		// import replaces the whole list.
		for (String[][] rows : new String[][][] {
				{ { "1", "A01", "一矿", "采煤队", "张三", "男", "采煤", "技术员", "采煤工" },
						{ "2", "A02", "一矿", "掘进队", "李四", "男", "掘进", "工人", "掘进工" } },
				{ { "1", "A03", "二矿", "机电队", "王五", "女", "机电", "助工", "电工" } } }) {
			Object[] sheet = new Object[4 + rows.length];
			sheet[0] = "全员";
			sheet[1] = new String[] { "全员信息" };
			sheet[2] = new String[] { "注意事项" };
			sheet[3] = head;
			System.arraycopy(rows, 0, sheet, 4, rows.length);
			assertTrue(c.upload(url, "file", "staff.xls", xls(false, sheet)).body.contains("excel导入成功！"));
		}
		assertEquals("[A03|王五|电工]", column("select archivesid+'|'+name+'|'+postsort from DTIndividual_Info_Excel").toString());
	}

	@Test
	public void e6FlashXmlEditAddsAndDropsWorkFaces() throws Exception {
		File xml = new File(WEB, "xml.xml");
		// The shipped xml.xml is kept in memory so the finally block can write it back.
		byte[] shipped = Files.readAllBytes(xml.toPath());
		TestApp.Client c = user();
		String url = "/examexceldoservlet?action=flashEdit&ITNO=705";
		try {
			String dup = "<data><archive><title>F1</title><link>a</link></archive><archive><title>F1</title><link>b</link></archive></data>";
			// Two archives with the same title are refused.
			assertTrue(c.upload(url, "file", "flash.xml", dup.getBytes("UTF-8")).body.contains("有重复的情况出现"));

			String next = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><archive><title>二号工作面</title><link>x</link></archive></data>";
			assertTrue(c.upload(url, "file", "flash.xml", next.getBytes("UTF-8")).body.contains("设置成功！"));
			// After the upload DTWorkface holds only the uploaded face, its name followed by "|"
			// and its id.
			List<String> faces = column("select workfaceName+'|'+cast(id as varchar(10)) from DTWorkface");
			assertEquals(1, faces.size());
			assertTrue(faces.get(0).startsWith("二号工作面|"));
			String now = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
			// substring(6) skips the five-character face name and the "|", leaving the id that the
			// rewritten link must carry.
			assertTrue(now, now.contains("<link>/main.do?action=js&amp;wc=" + faces.get(0).substring(6) + "</link>"));
			// Reads the open file descriptors through /proc/self/fd, which exists only on Linux,
			// and checks none still points at a _flash.xml copy; a descriptor closed between the
			// listing and the read raises NoSuchFileException and is skipped.
			for (File fd : new File("/proc/self/fd").listFiles()) { // the rewritten upload is closed
				try {
					assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("_flash.xml"));
				} catch (NoSuchFileException closedMeanwhile) {
				}
			}

			// Truncated XML that cannot be parsed is answered with the cannot-read message.
			assertTrue(c.upload(url, "file", "flash.xml", "<data><archive>".getBytes("UTF-8")).body.contains("无法读取"));
			// With xml.xml deleted the sync fails, and the file is not created again.
			xml.delete();
			assertTrue(c.upload(url, "file", "flash.xml", next.getBytes("UTF-8")).body.contains("同步工作面时，操作失败！"));
			assertFalse(xml.exists());
		} finally {
			// Restores the shipped file and deletes the numbered _flash.xml copies left in the web
			// root.
			Files.write(xml.toPath(), shipped);
			for (File f : WEB.listFiles()) {
				if (f.getName().matches("\\d+_flash\\.xml.*")) {
					f.delete();
				}
			}
		}
	}

	@Test
	public void e7StructureFormBlankAndFilledFromAJobTypePaper() throws Exception {
		TestApp.Client c = user();
		// A blank form lists every question type with its score, every question bank folder as an
		// option, and zero in each count field.
		String blank = c.get("/exammanagerservlet?action=view&ITNO=704&CDNO=x").body;
		assertTrue(blank.contains("<th scope=\"col\">多选题(2分)</th>"));
		assertTrue(blank.contains("<option value=\"2\">煤矿安全规程</option><option value=\"3\">通风知识</option>"));
		assertTrue(blank.contains("name='timushu_1_4' class=\"input\" id='timushu_1_4' value='0'"));

		// The edit form of job-type paper 1 shows its job type, marks its folder selected and
		// fills in its counts and order.
		String filled = c.get("/exammanagerservlet?action=edit&ITNO=704&recordId=1").body;
		assertTrue(filled.contains("name=\"workType\" value=\"采煤工\""));
		assertTrue(filled.contains("<option value=\"2\" selected>煤矿安全规程</option>"));
		assertTrue(filled.contains("id='timushu_3_1' value='2'"));
		assertTrue(filled.contains("id=\"order_3\" type=\"text\" style=\"width: 30px\" class=\"input\" value=\"3\""));
	}

	@Test
	public void e7StructureFormWithoutQuestionBankFolders() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		// Moves the top-level folders under parent -1 so the forms find no folders, and moves them
		// back in the finally block.
		db.ExecuteDB("update DTExamType set parentId=-1 where parentId=0");
		try {
			TestApp.Client c = user();
			// Without folders, both the blank and the filled form carry an empty typeList.
			assertTrue(c.get("/exammanagerservlet?action=view&ITNO=704&CDNO=x").body.contains("name='typeList' value=''"));
			assertTrue(c.get("/exammanagerservlet?action=edit&ITNO=704&recordId=1").body.contains("name='typeList' value=''"));
		} finally {
			db.ExecuteDB("update DTExamType set parentId=0 where parentId=-1");
			db.close();
		}
	}
}
