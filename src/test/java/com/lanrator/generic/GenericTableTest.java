/*
 * Drives the generic table servlets over HTTP against the plan_item table (ITNO 200, and ITNO 201
 * for the keyword list), covering lists, searches, paging, add, edit, batch update, delete, Excel
 * import and export, Word collection and publishing, and downloads. One client logs in once and is
 * shared by every test, so its server session, including the last search, carries from one request
 * to the next. Before each test the table cache is rebuilt from table.xml, which undoes the gate
 * test's clearing of it. Most tests create rows with addPlan, then check page bodies, script
 * redirects followed through the client, and database values read with TestApp.value.
 */
package com.lanrator.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Generic tables T1-T7 (generictableservlet on table.xml's plan_item, ITNO 200/201) from behind the licence gate. */
public class GenericTableTest {

	/**
	 * Callers append the action name and any further query parameters to this prefix.
	 */
	private static final String G = "/generictableservlet?ITNO=200&action=";
	/**
	 * Set once in login and used by every test and helper; a fresh TestApp.Client is created only
	 * where a request must come from another user or no user.
	 */
	private static TestApp.Client c;

	@BeforeClass
	public static void login() throws Exception {
		TestApp.start();
		c = new TestApp.Client().login();
	}

	/** Test helper behind the gate: the parser's own build code on the shipped table.xml fills its static cache. */
	@Before
	public void fillTableCache() throws Exception {
		// Runs before every test because gateClearsParsedTablesWithoutTheHelper sets tableDataMap
		// to null, and later tests need plan_item parsed.
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
	}

	@Test
	public void gateClearsParsedTablesWithoutTheHelper() throws Exception {
		String realPath = TestApp.contextEvent().getServletContext().getRealPath("/");
		java.lang.reflect.Field cache = XMLTablePar.class.getDeclaredField("tableDataMap");
		cache.setAccessible(true);
		// With the cache emptied by reflection, neither a lookup under a missing path nor a reload
		// from the real path may bring plan_item back.
		cache.set(null, null);
		assertNull(XMLTablePar.getXMLTableDataByTableName(realPath + "/missing", "plan_item"));
		XMLTablePar.reloadXMLTables(realPath, null);
		assertNull(XMLTablePar.getXMLTableDataByTableName(realPath, "plan_item"));
		// Without a parsed table the list page must not show the P-001 record.
		assertFalse(c.get(G + "recordList").body.contains("P-001"));
	}

	@Test
	public void t1ListSearchAndSearchAll() throws Exception {
		String id = addPlan("T1-1", "列表事项");
		TestApp.Page list = c.get(G + "recordList");
		// The row's view link carries its own id and ITNO 200.
		assertTrue(list.body.contains("<td>T1-1</td>") && list.body.contains("viewRecord&recordId=" + id + "&ITNO=200"));
		assertTrue(list.body.contains("value=\"添加\""));
		assertTrue(list.body.contains("<option value=\"采购\">采购</option>"));
		// (?s) lets .* cross line breaks, so the amount total may appear anywhere in the page.
		assertTrue(list.body.matches("(?s).*金额合计：\\d+.*"));
		TestApp.Page found = c.post("/generictableservlet", "action", "searchRecord", "ITNO", "200", "searchFieldName", "title", "soperate", "like", "searchValue", "列表");
		// The matched part of the title comes back wrapped in red bold markup.
		assertTrue(found.body.contains("<font color=red><B>列表</B></font>事项"));
		assertFalse(found.body.contains("办公设备采购"));
		// A hidden isSearchList=y marks the page as a search result.
		assertTrue(found.body.contains("name=\"isSearchList\" value=\"y\""));
		TestApp.Page all = c.get(G + "search_all");
		// search_all, requested after the title search, still shows only the matching row.
		assertTrue(all.body.contains("列表事项") && !all.body.contains("办公设备采购"));
	}

	@Test
	public void searchConditionsPagingAndKeywords() throws Exception {
		addPlan("TP-1", "七月", "plan_date", "2031-07-15");
		addPlan("TP-2", "九月", "plan_date", "2031-09-01", "item_type", "培训");
		// A $DAT field searches by date range: TP-1 (2031-07-15) falls inside
		// 2031-07-01..2031-07-31, TP-2 (2031-09-01) does not.
		TestApp.Page range = c.post("/generictableservlet", "action", "searchRecord", "ITNO", "200", "searchFieldName", "plan_date$DAT", "soperate", "=", "beginTime", "2031-07-01", "endTime", "2031-07-31");
		assertTrue(range.body.contains("<td>TP-1</td>") && !range.body.contains("<td>TP-2</td>"));
		c.post("/generictableservlet", "action", "searchRecord", "ITNO", "200", "searchFieldName", "sNo", "soperate", "like", "searchValue", "TP-");
		// This GET sends no search value, so the highlighted TP- on page 2 shows that the search
		// posted just before is kept by the server for this client; with PageSize=1 the two TP
		// rows give two pages.
		TestApp.Page second = c.get(G + "searchRecord&PageSize=1&page=2");
		assertTrue(second.body.contains("共2条记录 第2/2页") && second.body.contains("<B>TP-</B></font>1</td>"));
		// Each listed row has one id checkbox, so one match means page 2 holds a single row.
		assertEquals(1, count(second.body, "name=\"id\" value="));
		// Paging links carry the table name and the condition number so the next page repeats the
		// same search.
		assertTrue(second.body.contains("page=1&action=searchRecord&tableName=plan_item&CDNO=plan_item_all"));
		TestApp.Page kw = c.get("/generictableservlet?ITNO=201&action=recordList&$TABLEKEYWORD=plan_type");
		// The keyword list shows TP-1 and leaves TP-2 out.
		assertTrue(kw.body.contains("<td>TP-1</td>") && !kw.body.contains("<td>TP-2</td>"));
	}

	@Test
	public void searchValuesWithAnApostropheOrABracket() throws Exception {
		// A title with an apostrophe and a bracket checks that both are passed to the LIKE search
		// as plain text.
		addPlan("TQ-1", "O'Neil设备(二期)");
		TestApp.Page quote = c.post("/generictableservlet", "action", "searchRecord", "ITNO", "200", "searchFieldName", "title", "soperate", "like", "searchValue", "O'Neil");
		assertTrue(quote.body, quote.body.contains("<td>TQ-1</td>") && !quote.body.contains("办公设备采购"));
		TestApp.Page bracket = c.post("/generictableservlet", "action", "searchRecord", "ITNO", "200", "searchFieldName", "title", "soperate", "like", "searchValue", "(二期");
		// An unbalanced bracket is matched and highlighted literally.
		assertTrue(bracket.body, bracket.body.contains("O'Neil设备<font color=red><B>(二期</B></font>)"));
	}

	@Test
	public void keywordListKeepsItsKeywordThroughSearchEditAndMarkDone() throws Exception {
		String id = addPlan("TK-1", "关键字服务器");
		addPlan("TK-2", "关键字服务器培训", "item_type", "培训");
		String list = c.get("/generictableservlet?ITNO=201&action=recordList&$TABLEKEYWORD=plan_type").body;
		// The keyword is read from the list's hidden field so it is posted back exactly as the
		// page renders it.
		String kw = hidden(list, "$TABLEKEYWORD");
		TestApp.Page found = c.post("/generictableservlet", "action", "searchRecord", "ITNO", "201", "$TABLEKEYWORD", kw, "searchFieldName", "title", "soperate", "like", "searchValue", "服务器");
		assertTrue(found.body, found.body.contains("<td>TK-1</td>") && !found.body.contains("<td>TK-2</td>"));
		// The edit link must carry further parameters after the record id; the whole href is
		// captured and requested as is.
		Matcher link = Pattern.compile("href=\"(generictableservlet\\?action=editRecord&ITNO=201&recordId=" + id + "&[^\"]*)\"").matcher(list);
		assertTrue(link.find());
		String edit = c.get("/" + link.group(1)).body;
		// Posting the edit form's own hidden operate, step, isSearchList and keyword fields is
		// what sends the redirect back to the keyword list rather than the full list.
		TestApp.Page edited = c.post("/generictableservlet", "action", "saveEditRecord", "ITNO", "201", "$TABLEKEYWORD", hidden(edit, "$TABLEKEYWORD"), "recordId", id,
				"title", "关键字服务器已改", "operate", hidden(edit, "operate"), "step", hidden(edit, "step"), "isSearchList", hidden(edit, "isSearchList"));
		String back = c.follow(edited).body;
		assertTrue(back.contains("<td>TK-1</td>") && !back.contains("<td>TK-2</td>"));
		// The batch update repeats the list's hidden fields so the redirect rebuilds the same
		// keyword list.
		TestApp.Page done = c.post("/generictableservlet", "action", "batUpdateRecord", "ITNO", "201", "$TABLEKEYWORD", kw, "tableName", hidden(list, "tableName"),
				"CDNO", hidden(list, "CDNO"), "listUrl", hidden(list, "listUrl"), "curPage", hidden(list, "curPage"), "updateFields", "status", "status", "已完成", "id", id);
		back = c.follow(done).body;
		assertTrue(back.contains("<td>TK-1</td>") && !back.contains("<td>TK-2</td>"));
		// Checks the stored value as well as the page the redirect led to.
		assertEquals("已完成", TestApp.value("select status from plan_item where id=" + id));
	}

	@Test
	public void t2AddRecordAndUniqueRefusal() throws Exception {
		TestApp.Page form = c.get(G + "addRecord");
		assertTrue(form.body.contains("<option value=\"培训\">培训</option>") && form.body.contains("value=\"新建\""));
		// The add form holds exactly three option elements.
		assertEquals(3, count(form.body, "<option value="));
		// An empty amount is accepted.
		TestApp.Page saved = c.post("/generictableservlet", "action", "saveAddRecord", "ITNO", "200", "sNo", "T2-1", "title", "新增事项", "item_type", "采购", "amount", "", "status", "新建");
		assertTrue(saved.body.contains("location.href='generictableservlet?action=recordList&ITNO=200"));
		// The row's creator, community and workgroup columns are filled from the logged-in user
		// (1, 1, 办公室); || is SQL string concatenation.
		assertEquals("1|1|办公室", TestApp.value("select CREATED_BY||'|'||COMMUNITYID||'|'||WORKGROUPNAME from plan_item where sNo='T2-1'"));
		TestApp.Page dup = c.post("/generictableservlet", "action", "saveAddRecord", "ITNO", "200", "sNo", "T2-1", "title", "重复");
		// A second save with the same sNo is refused with a message and a history.go(-1), and the
		// count below stays at one row.
		assertTrue(dup.body.contains("T2-1该记录已存在") && dup.body.contains("history.go(-1)"));
		assertEquals("1", TestApp.value("select count(*) from plan_item where sNo='T2-1'"));
		// addRecordPar with returnPar=sNo copies the sNo query value into the form.
		assertTrue(c.get(G + "addRecordPar&returnPar=sNo&sNo=G-020").body.contains("name=\"sNo\" value=\"G-020\""));
		TestApp.Page par = c.post("/generictableservlet", "action", "saveAddRecordPar", "ITNO", "200", "sNo", "T2-2", "title", "带参数新增");
		Matcher m = Pattern.compile("location.href=\"(generictableservlet\\?action=editRecordPar[^\"]*)\"").matcher(par.body);
		assertTrue(par.body, m.find());
		// The redirect URL may contain ' and $, so they are percent-encoded before the request is
		// made.
		TestApp.Page edit = c.get("/" + m.group(1).replace("'", "%27").replace("$", "%24"));
		assertTrue(edit.body.contains("value=\"带参数新增\""));
		m = Pattern.compile("location.href=\"(generictableservlet\\?action=editRecordPar[^\"]*)\"").matcher(
				c.post("/generictableservlet", "action", "saveAddRecordPar", "ITNO", "200", "sNo", "T2-3'A", "title", "撇号参数").body);
		assertTrue(m.find());
		assertTrue(c.get("/" + m.group(1).replace("'", "%27").replace("$", "%24")).body.contains("value=\"撇号参数\""));
	}

	@Test
	public void t3EditAndBatchUpdate() throws Exception {
		String id = addPlan("T3-1", "待编辑");
		String id2 = addPlan("T3-2", "待批量");
		TestApp.Page form = c.get(G + "editRecord&recordId=" + id);
		// The edit form fills the stored title and preselects the stored item type.
		assertTrue(form.body.contains("value=\"待编辑\"") && form.body.contains("<option value=\"采购\" selected>"));
		TestApp.Page saved = c.post("/generictableservlet", "action", "saveEditRecord", "ITNO", "200", "recordId", id, "title", "已编辑", "amount", "500", "curPage", "2");
		// The curPage posted with the edit is carried into the redirect as page=2.
		assertTrue(saved.body.contains("action=recordList&ITNO=200&page=2"));
		assertEquals("已编辑|500", TestApp.value("select title||'|'||amount from plan_item where id=" + id));
		TestApp.Page par = c.post("/generictableservlet", "action", "saveEditRecordPar", "ITNO", "200", "recordId", id, "sNo", "T3-1", "remark", "备注");
		// saveEditRecordPar redirects to the view page with the sNo and the record id.
		assertTrue(par.body.contains("generictableservlet?action=viewRecord&sNo=T3-1&recordId=" + id));
		// Repeating the id parameter updates both rows in one request.
		c.post("/generictableservlet", "action", "batUpdateRecord", "ITNO", "200", "tableName", "plan_item", "id", id, "id", id2, "updateFields", "status", "status", "已完成");
		assertEquals("2", TestApp.value("select count(*) from plan_item where status='已完成' and id in (" + id + "," + id2 + ")"));
		String mainId = TestApp.value("select id from plan_main where sNo='M-001'");
		// Naming plan_main under ITNO 200 is refused with noPurview, and the title read below is
		// left unchanged.
		TestApp.Page other = c.post("/generictableservlet", "action", "batUpdateRecord", "ITNO", "200", "tableName", "plan_main", "id", mainId, "updateFields", "title", "title", "改了别的表");
		assertTrue(other.body.contains("noPurview"));
		assertEquals("年度物资计划", TestApp.value("select title from plan_main where id=" + mainId));
	}

	@Test
	public void addAndEditFormsSaveBackToTheList() throws Exception {
		String add = c.get(G + "addRecord").body;
		// The add form's hidden operate value is posted back as a browser would send it.
		TestApp.Page added = c.post("/generictableservlet", "action", "saveAddRecord", "ITNO", "200", "operate", hidden(add, "operate"),
				"sNo", "TF-1", "title", "表单新增", "item_type", "采购");
		assertTrue(follow(added).contains("<td>TF-1</td>"));
		String id = TestApp.value("select id from plan_item where sNo='TF-1'");
		String edit = c.get(G + "editRecord&recordId=" + id).body;
		TestApp.Page edited = c.post("/generictableservlet", "action", "saveEditRecord", "ITNO", "200", "recordId", id, "title", "表单已改",
				"operate", hidden(edit, "operate"), "step", hidden(edit, "step"), "isSearchList", hidden(edit, "isSearchList"));
		assertTrue(follow(edited).contains("表单已改"));
	}

	@Test
	public void listSearchAllAndExportFillEveryPlaceholder() throws Exception {
		String id = addPlan("TF-2", "无附件");
		String list = c.get(G + "recordList").body;
		Matcher exp = Pattern.compile("href=\"(/downloadServlet[^\"]*)\"").matcher(c.get(G + "excelExport&excelDes=plan").body);
		assertTrue(exp.find());
		// Each page here, the exported file included, must have no {name} placeholder left
		// unfilled.
		for (String page : new String[] { list, c.get("/generictableservlet?ITNO=201&action=recordList&$TABLEKEYWORD=plan_type").body,
				c.get(G + "search_all").body, c.get(exp.group(1)).body })
			assertFalse(page, Pattern.compile("\\{[\\w$]+\\}").matcher(page).find());
		// The preview link must sit directly before the edit link of the new row.
		Matcher preview = Pattern.compile("href=\"(generictableservlet\\?action=excelTohtml[^\"]*)\">预览</a> <a href=\"generictableservlet\\?action=editRecord&ITNO=200&recordId=" + id + "&").matcher(list);
		assertTrue(preview.find());
		assertEquals(200, c.get("/" + preview.group(1)).status);
	}

	@Test
	public void t4ViewAndDelete() throws Exception {
		String id = addPlan("T4-1", "待查看");
		TestApp.Page view = c.get(G + "viewRecord&recordId=" + id);
		assertTrue(view.body.contains("<td>T4-1</td>") && view.body.contains("<td>待查看</td>"));
		assertTrue(c.post("/generictableservlet", "action", "deleteRecord", "ITNO", "200", "id", id + " or 1=1").body.contains("记录编号无效"));
		String away = c.post("/generictableservlet", "action", "deleteRecord", "ITNO", "200", "id", id, "deleteGoUrl", "http://example.com/").body;
		assertTrue(away, away.contains("location.href='generictableservlet?action=recordList") && !away.contains("example.com"));
		assertEquals("0", TestApp.value("select count(*) from plan_item where id=" + id));
	}

	@Test
	public void t5ExcelImportExportAndExcelToHtml() throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		// Builds a sheet with an sNo,title header row followed by two data rows.
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("s", 0);
		String[][] cells = { { "sNo", "title" }, { "X-1", "导入一" }, { "X-2", "导入二" } };
		for (int r = 0; r < cells.length; r++)
			for (int col = 0; col < 2; col++)
				sheet.addCell(new Label(col, r, cells[r][col]));
		book.write();
		book.close();
		// The Excel import reads the upload field named excelFile.
		TestApp.Page imp = c.upload(G + "excelImport&tableName=plan_item_excel", "excelFile", "plan.xls", xls.toByteArray());
		assertTrue(imp.body.contains("excel导入成功"));
		// Rows land in plan_item_excel with excelShowFlag=1, in sheet order by rowNo.
		assertEquals("X-1|导入一,X-2|导入二", TestApp.value("select listagg(sNo||'|'||title, ',') within group (order by rowNo) from plan_item_excel where excelShowFlag=1"));
		// Bytes that are no workbook are refused with 格式不对.
		assertTrue(c.upload(G + "excelImport&tableName=plan_item_excel", "excelFile", "plan.xls", "sNo,title".getBytes()).body.contains("格式不对"));
		// The failed upload leaves the two rows of the earlier import in place.
		assertEquals("2", TestApp.value("select count(*) from plan_item_excel where excelShowFlag=1"));

		// The attachment holds an HTML table, which excelTohtml is expected to show as cell-A1.
		write(PubUtil.getDataDir() + "upfile/upload/plan_item/77_book.xls", "<table><tr><td>cell-A1</td></tr></table>");
		String id = addPlan("T5-1", "附表", "att", "77_book.xls");
		TestApp.Page exp = c.get(G + "excelExport&excelDes=plan");
		// The exported file name is a number followed by _plan.xls, downloaded under tableName
		// plan_item.
		Matcher m = Pattern.compile("href=\"(/downloadServlet\\?filepath=\\d+_plan\\.xls&tableName=plan_item)\"").matcher(exp.body);
		assertTrue(exp.body, m.find());
		assertTrue(c.get(m.group(1)).body.contains("<td>T5-1</td>"));
		// excelTohtml writes under htm/eToh/plan_item; the finally block removes that folder and
		// its parent again.
		File eToh = new File("src/main/webapp/htm/eToh/plan_item");
		try {
			assertTrue(c.get(G + "recordList").body.contains("fileName=att" + id + "\""));
			assertTrue(c.get(G + "excelTohtml&tableName=plan_item&fileName=att" + id).body.contains("cell-A1"));
			write("src/main/webapp/htm/att" + id + ".htm", "page-above");
			// tableName=.. must not reach the att page written one folder up in htm.
			assertFalse(c.get(G + "excelTohtml&tableName=..&fileName=att" + id).body.contains("page-above"));
		} finally {
			new File("src/main/webapp/htm/att" + id + ".htm").delete();
			for (File f : eToh.listFiles())
				f.delete();
			eToh.delete();
			eToh.getParentFile().delete();
		}
	}

	@Test
	public void excelImportWithAnUnusableColumnNameReportsFailure() throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("s", 0);
		// A header with a space, plan date, gives a column the import cannot use.
		sheet.addCell(new Label(0, 0, "plan date"));
		sheet.addCell(new Label(0, 1, "2031-01-01"));
		book.write();
		book.close();
		TestApp.Page imp = c.upload(G + "excelImport&tableName=plan_item_excel", "excelFile", "plan.xls", xls.toByteArray());
		// The failure is reported and the script sends the browser back.
		assertTrue(imp.body, imp.body.contains("excel导入失败") && imp.body.contains("history.go(-1)"));
	}

	@Test
	public void t6WordDocumentsCollectReformatPublish() throws Exception {
		String dir = PubUtil.getDataDir() + "upfile/";
		// Labels for the Word templates; the title template holds [#T#] before them.
		String block = "[#A#]\r\n[#B#]\r\n[#C#]\r\n[#D#]\r\n[#E#]\r\n\r\n[#F1#]\r\n[#F2#]\r\n";
		write(dir + "templateDocName/DocTemplate.doc", "[#T#]\r\n" + block);
		write(dir + "templateDocName/DocTemplate_shrink.doc", "[#T#]\r\n" + block);
		write(dir + "upload/plan_item/100_tongzhi.doc", "关于开展安全培训的通知\r\n各部门：\r\n一、培训目的\r\n提高安全意识。\r\n二、培训安排\r\n（一）时间\r\n三月中旬。\r\n附件：1.培训名单\r\n2.日程表\r\n\r\n\f附件1 培训名单\r\n张三\r\n");
		write(dir + "upload/plan_item/101_fujian.doc", "日程安排表\r\n");
		// A file of the same name directly in upfile, so a tableName of .. would reach different
		// content.
		write(dir + "100_tongzhi.doc", "上级目录的通知\r\n");
		// A .. table name makes the collect return -1.
		assertEquals("-1", c.get(G + "collectDocsBySNo&sqlNo=P-001&tableName=..").body.trim());
		String mainId = c.get(G + "collectDocsBySNo&sqlNo=P-001&tableName=plan_item").body.trim();
		// The collect returns the id of the official_doc row made for 100_tongzhi.doc.
		assertEquals(TestApp.value("select id from official_doc where fileName='100_tongzhi.doc'"), mainId);
		// The labels stored per paragraph, in id order, must follow this exact sequence.
		assertEquals("[#T#]|[#B#]|[#A#]|[#B#]|[#A#]|[#C#]|[#B#]|[#F1#]|[#F2#]", TestApp.value("select listagg(labelKey, '|') within group (order by id) from doc_content where main_id=" + mainId));

		TestApp.Page re = c.get(G + "reFormatDocDown&filepath=100_tongzhi.doc&tableName=plan_item&fileType=C&main_id=" + mainId);
		// fileType C inserts C after the number before the first underscore: 100_tongzhi.doc
		// becomes 100C_tongzhi.doc.
		assertTrue(re.body, re.body.contains("location.href='/downloadServlet?filepath=100C_tongzhi.doc&tableName=plan_item'"));
		re = c.get(G + "reFormatDocDown&filepath=100_tong_zhi.doc&tableName=plan_item&fileType=C&main_id=" + mainId);
		// Only the first underscore is used, so 100_tong_zhi.doc becomes 100C_tong_zhi.doc.
		assertTrue(re.body, re.body.contains("filepath=100C_tong_zhi.doc&"));
		assertTrue(c.get(G + "reFormatDocDown&filepath=100_tongzhi.doc&tableName=..&fileType=C&main_id=" + mainId).body.contains("文件名不合法"));
		String doc = c.get("/downloadServlet?filepath=100C_tongzhi.doc&tableName=plan_item").body;
		assertTrue(doc, doc.startsWith("关于开展安全培训的通知\r\n各部门：\r\n一、培训目的\r\n提高安全意识。\r\n二、培训安排\r\n（一）时间\r\n三月中旬。"));
		// The reformatted file keeps the attachment list and the page break, and every [#..#]
		// label is replaced.
		assertTrue(doc.contains("附件：1.培训名单\r\n2.日程表") && doc.contains("\f附件1 培训名单") && !doc.contains("[#"));

		// publishDoc with a .. table name shows a message instead of a file.
		assertTrue(c.get(G + "publishDoc&sqlNo=P-001&tableName=..").body.contains("无法正常预览，请联系"));
		TestApp.Page pub = c.get(G + "publishDoc&sqlNo=P-001&tableName=plan_item");
		assertTrue(pub.body.contains("filepath=100C_tongzhi.doc&tableName=plan_item_publishDoc"));
		String published = c.get("/downloadServlet?filepath=100C_tongzhi.doc&tableName=plan_item_publishDoc").body;
		// The published file is saved under tableName plan_item_publishDoc, with 101_fujian.doc
		// appended after a form feed.
		assertTrue(published.startsWith("关于开展安全培训的通知") && published.endsWith("\f日程安排表\r\n"));
	}

	@Test
	public void t6MissingTemplateFailsAndSubItemNumberMayStandAlone() throws Exception {
		String dir = PubUtil.getDataDir() + "upfile/";
		write(dir + "upload/plan_item/101_fujian.doc", "安全规程\r\n1 范围\r\n适用于全厂。\r\n4.1\r\n检查要求。\r\n4.2 记录\r\n");
		// Both templates are deleted so that the default collect and the std collect each fail
		// with -1.
		new File(dir + "templateDocName/DocTemplate.doc").delete();
		new File(dir + "templateDocName/DocTemplate_sd.doc").delete();
		String collect = G + "collectDocsBySNo&sqlNo=P-001&tableName=plan_item&fileName=101_fujian.doc";
		assertEquals("-1", c.get(collect).body.trim());
		assertEquals("-1", c.get(collect + "&fileCollectType=std").body.trim());
		write(dir + "templateDocName/DocTemplate_sd.doc", "[#T#]\r\n[#A#]\r\n[#B#]\r\n[#C#]\r\n");
		String mainId = c.get(collect + "&fileCollectType=std").body.trim();
		// After DocTemplate_sd.doc is written, a std collect finds the items 4.1 and 4.2,
		// including 4.1, which stands alone on its line.
		assertEquals("4.1|4.2", TestApp.value("select listagg(trId, '|') within group (order by id) from doc_content where labelKey='[#C#]' and main_id=" + mainId));
	}

	@Test
	public void t7Downloads() throws Exception {
		write(PubUtil.getDataDir() + "upfile/upload/plan_item/5_note.txt", "下载内容");
		TestApp.Page stranger = new TestApp.Client().get("/downloadServlet?filepath=5_note.txt&tableName=plan_item");
		// A client that never logged in is sent to the login form.
		assertTrue(stranger.body.contains("adminlogin.do?action=loginForm"));
		TestApp.Page file = c.get("/downloadServlet?filepath=5_note.txt&tableName=plan_item&xiazaiwenjian=y");
		assertEquals("下载内容", file.body);
		// xiazaiwenjian=y sends the file as an attachment, named without its numeric prefix.
		assertTrue(file.connection.getHeaderField("Content-Disposition").startsWith("attachment; filename=\"note.txt"));
		assertTrue(c.get("/downloadServlet?filepath=6_none.txt&tableName=plan_item").body.contains("none.txt不存在"));
		// The apostrophe in a missing file's name is escaped inside the alert's single-quoted
		// string.
		assertTrue(c.get("/downloadServlet?filepath=6_it's.txt&tableName=plan_item").body.contains("alert('文件 ： it\\'s.txt不存在"));
		// downloadappservlet returns the template as stored, with {sNo} still in it.
		assertTrue(c.get("/downloadappservlet?docName=/htm/generic&fName=plan_item_view.htm").body.contains("{sNo}"));

		// One att value naming two files; the export below lists both names.
		addPlan("T7-1", "多附件", "att", "note_5.txta62bplan_6.xls");
		Matcher exp = Pattern.compile("href=\"(/downloadServlet[^\"]*)\"").matcher(c.get(G + "excelExport&excelDes=plan").body);
		assertTrue(exp.find() && c.get(exp.group(1)).body.contains("note.txt，plan.xls"));
		String list = c.get(G + "recordList").body;
		// The list links a name such as note_5.txt to smartDownloadServlet and shows it as
		// note.txt.
		assertTrue(list.contains("<a href=\"smartDownloadServlet.do?tableName=plan_item&fn=note_5.txt\"><font color=red>note.txt</font></a>"));
		write(PubUtil.getDataDir() + "upfile/upload/plan_item/note_5.txt", "多附件之一");
		assertEquals("多附件之一", c.get("/smartDownloadServlet.do?tableName=plan_item&fn=note_5.txt").body);

		// GBK bytes, so the downloads below can be compared byte for byte.
		byte[] data = "预算说明内容".getBytes("GBK");
		Matcher up = Pattern.compile("value='(\\d+_预算说明\\.txt)'")
				.matcher(c.upload("/genericmultableservlet?action=saveFile&tableName=plan_item&fieldName=att&ITNO=200", "file", "预算说明.txt", data).body);
		assertTrue(up.find());
		// A client path in the upload name is cut to its last part: docs/plan.txt is saved as a
		// number followed by _plan.txt.
		assertTrue(c.upload("/genericmultableservlet?action=saveFile&tableName=plan_item&fieldName=att&ITNO=200", "file", "docs/plan.txt", data).body.matches("(?s).*value='\\d+_plan\\.txt'.*"));
		addPlan("T7-2", "中文附件", "att", up.group(1));
		Matcher link = Pattern.compile("href=\"(/downloadServlet\\?filepath=" + Pattern.quote(up.group(1)) + "[^\"]*)\"").matcher(c.get(G + "recordList").body);
		assertTrue(link.find());
		// The Chinese part of the link is URL-encoded in GBK before the request, and the bytes
		// must come back unchanged.
		assertArrayEquals(data, c.get(link.group(1).replace("预算说明", URLEncoder.encode("预算说明", "GBK"))).bytes);
		assertArrayEquals(data, c.get("/smartDownloadServlet.do?tableName=plan_item&fn=" + URLEncoder.encode(up.group(1), "GBK")).bytes);
	}

	private static String addPlan(String sNo, String title, String... more) throws Exception {
		// Name/value pairs for saveAddRecord; the extra pairs from the caller follow them.
		String[] pairs = { "action", "saveAddRecord", "ITNO", "200", "sNo", sNo, "title", title };
		String[] all = new String[pairs.length + more.length + 2];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		// item_type 采购 is always added as the last pair, after any item_type the caller passed.
		all[all.length - 2] = "item_type";
		all[all.length - 1] = "采购";
		c.post("/generictableservlet", all);
		// The id is read back by sNo, so each test uses its own sNo prefix.
		return TestApp.value("select id from plan_item where sNo='" + sNo + "'");
	}

	/** The value of a form's hidden field, as the browser posts it back. */
	private static String hidden(String form, String name) {
		// Pattern.quote keeps the $ in names such as $TABLEKEYWORD literal.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(form);
		// Fails with the whole form as message when the field is missing.
		assertTrue(form, m.find());
		return m.group(1);
	}

	/** Follows a save's script redirect, which must lead back to the generic table's list. */
	private static String follow(TestApp.Page saved) throws Exception {
		// Asserts the redirect target before following it, so a save that went elsewhere fails
		// here.
		assertTrue(saved.body, saved.body.contains("location.href='generictableservlet?action=recordList"));
		return c.follow(saved).body;
	}

	private static void write(String path, String text) throws Exception {
		// Creates any missing folders first, since the data and template folders may not exist
		// yet.
		new File(path).getParentFile().mkdirs();
		// GBK is the encoding the download assertions compare against.
		Files.write(new File(path).toPath(), text.getBytes("GBK"));
	}

	private static int count(String text, String part) {
		int n = 0;
		// Searching again from at + 1 counts overlapping matches too: "aa" in "aaa" counts 2.
		for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1))
			n++;
		return n;
	}
}
