/*
 * Exercises the report servlet over HTTP. A preview request in the same session comes before each
 * createReport, and afterwards the tests check the REPORT row, the saved .xls and .htm files, and
 * the list, view, download and delete pages. One plan row with a time-based sNo is seeded once for
 * the class, while each test gets a freshly logged-in client. create previews and then posts, and
 * file locates the saved files through the FILE_NAME column.
 */
package com.lanrator.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.report.data.ReportTableTemplateData;
import com.lanrator.stpm.report.util.ReportTablePar;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Report jobs R1-R4 over HTTP, logged in, on the shipped report.xml template plan_report. */
public class ReportTest {

	/**
	 * Time-based so that each run seeds a new plan row, which the assertions then match exactly.
	 */
	private static String sNo = "R-" + System.nanoTime();
	/** Pages write the title HTML-escaped (its Chinese as numeric character references). */
	private static final String TITLE = StringEscapeUtils.escapeHtml("计划汇总(rtype)");
	/**
	 * Replaced before every test, and replaced once more inside r2TitleFieldsAndNumberCells after
	 * the user's real name is changed.
	 */
	private TestApp.Client c;

	@BeforeClass
	public static void addPlan() throws Exception {
		// Started here too, because the @BeforeClass method runs before the first setUp.
		TestApp.start();
		// Seeds one plan of type rtype, which is the type the no-argument preview uses.
		com.lanrator.workflow.WfTestData.addPlan(sNo, "报表样例", "rtype", "0");
	}

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		c = new TestApp.Client().login();
	}

	private String preview() throws Exception {
		return preview("rtype");
	}

	private String preview(String pType) throws Exception {
		// pType chooses which plans the preview lists and is substituted into the title, so rtype
		// gives 计划汇总(rtype).
		return c.post("/reportinfoservlet", "action", "getReportInfo", "templateId", "plan_report", "ITNO", "600", "pType", pType).body;
	}

	/** Previews and saves a report with the note given; returns the page. */
	private String create(String note, String... more) throws Exception {
		// The preview page is discarded; it is requested only so that the createReport that
		// follows has data to save.
		preview();
		String[] pairs = { "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", note };
		// Appends the extra name/value pairs after the fixed ones, for example dynamicFieldsReport
		// and its column list.
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return c.post("/reportinfoservlet", all).body;
	}

	private static File file(String note, String ext) throws Exception {
		// FILE_NAME holds the base name, and ext selects the .xls, .htm or _excel.htm file next to
		// it. The file may not exist, which callers check where needed.
		return new File(PubUtil.getDataDir() + "upfile/report/plan_report/" + TestApp.value("select FILE_NAME from REPORT where REPORT_NOTE=?", note) + ext);
	}

	@Test
	public void r2PreviewThenSaveExcelAndPage() throws Exception {
		String page = preview();
		// Only rtype plans are listed, so the seeded row appears numbered 1 and the P-001 row is
		// absent.
		assertTrue(page.contains("<td>1</td><td>" + sNo + "</td><td>报表样例</td><td>500</td><td>2026-05-01</td>"));
		assertFalse(page.contains("P-001"));

		String note = "r2-" + System.nanoTime();
		page = c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", note).body;
		assertTrue(page.contains("alert('报表保存成功！');window.opener.reloadOpener();"));
		// the app runs in this JVM: the saved .xls is not left open
		String xls = file(note, ".xls").getCanonicalPath();
		// Scans this process's open descriptors under the Linux /proc directory to confirm that
		// the saved workbook is no longer held open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(xls.equals(fd.getCanonicalPath()));
		}
		assertTrue(page.contains("<h3>" + TITLE + "</h3>") && page.contains("备注 " + note));
		assertEquals("计划汇总(rtype)", TestApp.value("select REPORT_TITLE from REPORT where REPORT_NOTE=?", note));

		// Row 0 holds the title with the note, and data starts at row 2; jxl's getCell takes the
		// column first, then the row.
		Sheet sheet = Workbook.getWorkbook(file(note, ".xls")).getSheet(0);
		assertEquals("计划汇总", sheet.getName());
		assertEquals("rtype计划汇总 " + note, sheet.getCell(0, 0).getContents());
		assertEquals("1|" + sNo + "|报表样例|500|2026-05-01", sheet.getCell(0, 2).getContents() + "|" + sheet.getCell(1, 2).getContents() + "|"
				+ sheet.getCell(2, 2).getContents() + "|" + sheet.getCell(3, 2).getContents() + "|" + sheet.getCell(4, 2).getContents());
		assertTrue(new String(Files.readAllBytes(file(note, ".htm").toPath()), "GBK").contains("备注 " + note));
	}

	/** A title holding a report field is filled with its value as typed, in both variants, by a user named O'Neil; an empty number cell keeps the row. */
	@Test
	public void r2TitleFieldsAndNumberCells() throws Exception {
		// The parsed template is changed in place, and the reports saved below reflect that
		// change, so the finally block restores both settings for the other tests.
		ReportTableTemplateData t = new ReportTablePar().getXMLReportDataByTemplateId("src/main/webapp", "plan_report");
		// REPORT_NOTE in the title is replaced by the note as typed; the notes below contain $5
		// and $1 to check that it is inserted literally.
		t.setReportTitle("计划汇总(pType)REPORT_NOTE");
		// Marks amount as a number column: a null amount gives an empty cell while the row is
		// still written, and a filled amount gives a NUMBER cell.
		t.getExcelData().getExcelFieldsData().setNumberFields("amount");
		String n = "N-" + System.nanoTime();
		com.lanrator.workflow.WfTestData.addPlan(n, "空金额", "ntype", "0");
		com.lanrator.workflow.WfTestData.addPlan(n + "b", "金额", "ntype", "0");
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			// Only the first of the two new plans has its amount set to null; the b plan keeps its
			// amount for the NUMBER check.
			db.prepareDB("update plan_item set amount=null where sNo=?");
			db.setString(1, n);
			db.preparedExeDB();
			// Stores a real name containing an apostrophe, which is later read back as the
			// report's creator; the client logs in again after the change.
			db.ExecuteDB("update admin set realname='O''Neil' where admin_name='admin'");
			c = new TestApp.Client().login();
			String note = "cost $5 " + System.nanoTime();
			preview("ntype");
			assertTrue(c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", note).body.contains("报表保存成功"));
			assertEquals("计划汇总(ntype)" + note, TestApp.value("select REPORT_TITLE from REPORT where REPORT_NOTE=?", note));
			Sheet sheet = Workbook.getWorkbook(file(note, ".xls")).getSheet(0);
			// Reads columns 1, 3 and 4 of row 2: the sNo, the empty amount cell and the date.
			assertEquals(n + "||2026-05-01", sheet.getCell(1, 2).getContents() + "|" + sheet.getCell(3, 2).getContents() + "|" + sheet.getCell(4, 2).getContents());
			assertEquals(CellType.NUMBER, sheet.getCell(3, 3).getType());

			String dyn = "O'Neil $1 " + System.nanoTime();
			preview("O'Neil");
			// The dynamic-fields variant must apply the same literal substitution when pType and
			// the note hold an apostrophe and $1.
			assertTrue(c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", dyn, "dynamicFieldsReport", "编号").body.contains("报表保存成功"));
			assertEquals("计划汇总(O'Neil)" + dyn, TestApp.value("select REPORT_TITLE from REPORT where REPORT_NOTE=?", dyn));
			// The creator name is checked on the first report saved after the new login.
			assertEquals("O'Neil", TestApp.value("select CREATED_NAME from REPORT where REPORT_NOTE=?", note));
		} finally {
			// Runs even when an assertion fails: it restores the admin name first, then the
			// template's title and number fields.
			db.ExecuteDB("update admin set realname='管理员' where admin_name='admin'");
			db.close();
			t.setReportTitle("计划汇总(pType)");
			t.getExcelData().getExcelFieldsData().setNumberFields(null);
		}
	}

	/**
	 * Checks that the dynamic-fields variant writes an HTML table into the .xls and no _excel.htm
	 * file, and that createReport without a new preview fails in both variants and stores no row.
	 */
	@Test
	public void r2DynamicFieldsVariantAndMissingPreview() throws Exception {
		String note = "r2d-" + System.nanoTime();
		assertTrue(create(note, "dynamicFieldsReport", "编号|名称|金额|日期").contains("报表保存成功"));
		String xls = new String(Files.readAllBytes(file(note, ".xls").toPath()), "GBK");
		assertTrue(xls.contains("<tr><td>编号</td><td>名称</td><td>金额</td><td>日期</td></tr>") && xls.contains("<td>" + sNo + "</td>"));
		assertFalse(file(note, "_excel.htm").exists());

		String lost = "r2x-" + System.nanoTime();
		// No preview follows the one used by create above, so the reply is an error alert instead
		// of a save message.
		String page = c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", lost).body;
		assertFalse(page.contains("报表保存"));
		assertTrue(page.contains("alert('系统出错"));
		page = c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", lost, "dynamicFieldsReport", "编号").body;
		assertTrue(page.contains("alert('系统出错"));
		assertNull(TestApp.value("select ID from REPORT where REPORT_NOTE=?", lost));
	}

	@Test
	public void r1ListWithExcelDownload() throws Exception {
		String note = "r1-" + System.nanoTime();
		create(note);
		String fNo = TestApp.value("select FILE_NAME from REPORT where REPORT_NOTE=?", note);
		String list = c.get("/reportinfoservlet?action=reportList&templateId=plan_report&CDNO=report_plan&ITNO=600").body;
		assertTrue(list.contains("<td>" + note + "</td><td>管理员</td>"));
		assertTrue(list.contains("<a href=\"/exceldownloadservlet?templateId=plan_report&fNo=" + fNo + "&reportTitle=" + URLEncoder.encode("计划汇总(rtype)", "GBK") + "\">导出Excel</a>"));
		assertTrue(list.contains("共"));

		// a title with markup characters is shown as text
		preview("R&D");
		c.post("/reportinfoservlet", "action", "createReport", "templateId", "plan_report", "ITNO", "600", "REPORT_NOTE", "rd-" + note);
		list = c.get("/reportinfoservlet?action=reportList&templateId=plan_report&CDNO=report_plan&ITNO=600").body;
		// The ampersand appears escaped in the link text and URL-encoded in the query, and never
		// raw.
		assertTrue(list.contains(">" + StringEscapeUtils.escapeHtml("计划汇总(R&D)") + "</a>") && !list.contains("(R&D)"));
		assertTrue(list.contains("&reportTitle=" + URLEncoder.encode("计划汇总(R&D)", "GBK") + "\">"));

		// the link's title goes out as the page's charset (GBK) encodes it
		TestApp.Page xls = c.get("/exceldownloadservlet?" + TestApp.form("templateId", "plan_report", "fNo", fNo, "reportTitle", "计划汇总(R&D)"));
		// The header holds the GBK bytes of the file name, read back as ISO-8859-1 with one char
		// per byte.
		assertEquals("attachment; filename=\"" + new String("计划汇总(R&D).xls".getBytes("GBK"), "ISO-8859-1") + "\"",
				xls.connection.getHeaderField("Content-Disposition"));
		assertArrayEquals(Files.readAllBytes(file(note, ".xls").toPath()), xls.bytes);
		// An fNo containing path segments gets a 404 instead of a file.
		assertEquals(404, c.get("/exceldownloadservlet?templateId=plan_report&fNo=../../x&reportTitle=x").status);
	}

	@Test
	public void r3ViewSavedReport() throws Exception {
		String note = "r3-" + System.nanoTime();
		create(note);
		String fNo = TestApp.value("select FILE_NAME from REPORT where REPORT_NOTE=?", note);
		// The view page renders the saved title, the note and the seeded row again.
		String page = c.get("/reportinfoservlet?action=viewReportInfo&templateId=plan_report&fNo=" + fNo + "&ITNO=600").body;
		assertTrue(page.contains("<h3>" + TITLE + "</h3>") && page.contains("备注 " + note) && page.contains("<td>" + sNo + "</td>"));
	}

	/**
	 * Deletion accepts only numeric ids: an id followed by an SQL clause gives the no-id-list
	 * message and keeps the row, while a plain id removes it.
	 */
	@Test
	public void r4DeleteReportsOnlyByNumericIds() throws Exception {
		String note = "r4-" + System.nanoTime();
		create(note);
		String id = TestApp.value("select ID from REPORT where REPORT_NOTE=?", note);
		String none = c.get("/reportinfoservlet?action=delReportRecord&templateId=plan_report&CDNO=report_plan&ITNO=600&id=" + id + "%20or%201=1").body;
		assertTrue(none.contains("删除记录操作失败，接收不到RecordId列表"));
		assertEquals(id, TestApp.value("select ID from REPORT where ID=?", id));

		String done = c.get("/reportinfoservlet?action=delReportRecord&templateId=plan_report&CDNO=report_plan&ITNO=600&id=" + id).body;
		assertTrue(done.contains("记录删除成功") && done.contains("location.href='/reportinfoservlet?action=reportList&templateId=plan_report"));
		assertNull(TestApp.value("select ID from REPORT where ID=?", id));

		// the list's table keyword goes back into the script's string as typed
		done = c.get("/reportinfoservlet?action=delReportRecord&templateId=plan_report&CDNO=report_plan&ITNO=600&id=" + id + "&$TABLEKEYWORD=O%27Neil").body;
		// The apostrophe is backslash-escaped inside the redirect script's single-quoted string.
		assertTrue(done.contains("&$TABLEKEYWORD=O\\'Neil';</script>"));
	}
}
