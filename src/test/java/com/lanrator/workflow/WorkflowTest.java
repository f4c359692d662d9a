/*
 * Exercises the workflow servlet and the record-view servlet over HTTP for plan_item records:
 * listing and searching, stepwise processing, signatures, batch approval, attachments, and Excel
 * and Word export. Before every test the workflow cache is refilled and a fresh client logs in,
 * because some tests change or empty cached workflow data. Records come from WfTestData.addPlan
 * with an sNo made unique by System.nanoTime. The save helper posts processSave for one record and
 * step. Assertions read back both the page text and the stored row through TestApp.value.
 */
package com.lanrator.workflow;

import static com.lanrator.workflow.WfTestData.addPlan;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.util.XMLTablePar;
import com.lanrator.stpm.workflow.SoftKey;
import com.lanrator.stpm.workflow.util.WFTablePar;
import com.lanrator.stpm.workflow.util.WfXMLPar;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Before;
import org.junit.Test;

/** Workflow jobs W1-W5 over HTTP, logged in, with the workflow cache filled from behind the licence gate. */
public class WorkflowTest {

	/**
	 * A new client is made for each test by setUp.
	 */
	private TestApp.Client c;

	@Before
	public void setUp() throws Exception {
		// Refilled every time because w2MultiSelect edits the cached step data and w2Parsers
		// empties the parser caches.
		WfTestData.fillWorkflowCache();
		c = new TestApp.Client().login();
	}

	/**
	 * Posts processSave to /wfservlet for ITNO 500 and plan_item, with the record id and step
	 * first and then the caller's extra pairs, and returns the response body. For more =
	 * {"wf_opinion","ok"}, the form gets 12 entries.
	 */
	private static String save(TestApp.Client c, String id, String step, String... more) throws Exception {
		// The first ten entries are the five fixed name/value pairs; more must hold whole pairs.
		String[] pairs = new String[10 + more.length];
		String[] base = { "action", "processSave", "ITNO", "500", "tableName", "plan_item", "recordId", id, "step", step };
		System.arraycopy(base, 0, pairs, 0, 10);
		System.arraycopy(more, 0, pairs, 10, more.length);
		return c.post("/wfservlet", pairs).body;
	}

	@Test
	public void w1ListAndSearchWithHighlight() throws Exception {
		// The token, unique per run, is both the sNo suffix and a title word. A like search on it
		// must therefore find this row only.
		String token = "Zq" + System.nanoTime();
		String id = addPlan("W1-" + token, "plan " + token, "wf", "1");
		String list = c.get("/wfservlet?action=recordList&ITNO=500&operate=do").body;
		assertTrue(list.contains("W1-" + token));
		// Each list row links to the step form at the record's current next_step (1 here) and to
		// the read-only view.
		assertTrue(list.contains("wfservlet?action=processInfo&templateId=plan_view&tableName=plan_item&recordId=" + id + "&step=1&ITNO=500"));
		assertTrue(list.contains("gettablerecordinfoservlet?action=viewDocInfo&templateId=plan_view&recordId=" + id));
		assertTrue(list.contains("共"));

		String found = c.post("/wfservlet", "action", "searchRecord", "ITNO", "500", "operate", "do",
				"searchFieldName", "title", "soperate", "like", "searchValue", token).body;
		// The matched part of the title is highlighted in red bold, and the seeded record P-001
		// must not match.
		assertTrue(found.contains("plan <font color=red><B>" + token + "</B></font>"));
		assertFalse(found.contains("P-001"));

		// A date field is searched through the $DAT suffix with a begin and end value. The total
		// shown must equal the database count for the plan date addPlan writes.
		String range = c.post("/wfservlet", "action", "searchRecord", "ITNO", "500", "operate", "do",
				"searchFieldName", "plan_date$DAT", "soperate", "=", "beginTime", "2026-05-01", "endTime", "2026-05-01").body;
		assertTrue(range.contains("W1-" + token));
		assertTrue(range.contains("共" + TestApp.value("select count(*) from plan_item where del=0 and plan_date='2026-05-01'") + "条记录"));
		// searchByMoreFieldName passes a prebuilt condition fragment covering the same range.
		assertTrue(c.post("/wfservlet", "action", "searchRecord", "ITNO", "500", "operate", "do",
				"searchByMoreFieldName", " and (plan_date>= '2026-05-01' and plan_date<= '2026-05-01') ").body.contains("W1-" + token));
	}

	@Test
	public void w1SearchValuesWithAnApostropheOrAParenthesis() throws Exception {
		String token = "Zp" + System.nanoTime();
		addPlan("W1Q-" + token, "O'Neil (" + token + ")", "wf", "1");
		// Search text holding an apostrophe and an opening parenthesis must match literally:
		// exactly one record is found.
		String quoted = c.post("/wfservlet", "action", "searchRecord", "ITNO", "500", "operate", "do",
				"searchFieldName", "title", "soperate", "like", "searchValue", "O'Neil (" + token).body;
		assertTrue(quoted.contains("W1Q-" + token) && quoted.contains("共1条记录"));
		// Only the searched part is wrapped in the highlight, leaving the closing parenthesis
		// outside.
		assertTrue(quoted.contains("<font color=red><B>O'Neil (" + token + "</B></font>)"));
		// A search starting with a parenthesis must still be highlighted as plain text.
		String paren = c.post("/wfservlet", "action", "searchRecord", "ITNO", "500", "operate", "do",
				"searchFieldName", "title", "soperate", "like", "searchValue", "(" + token).body;
		assertTrue(paren.contains("O'Neil <font color=red><B>(" + token + "</B></font>)"));
	}

	@Test
	public void w1PlanAddedOnTheGenericPageStartsAtStepOne() throws Exception {
		// The generic table page reads XMLTablePar's cache, which setUp does not fill.
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
		String sNo = "W1G-" + System.nanoTime();
		// ITNO 200 is the generic add page for plan_item; the new row must show up at step 1 in
		// the workflow list.
		c.post("/generictableservlet", "action", "saveAddRecord", "ITNO", "200", "sNo", sNo, "title", "页面新增", "item_type", "采购");
		String id = TestApp.value("select id from plan_item where sNo=?", sNo);
		assertTrue(c.get("/wfservlet?action=recordList&ITNO=500&operate=do").body.contains("&recordId=" + id + "&step=1&ITNO=500"));
		// Processing step 1 moves next_step to 2.
		assertTrue(save(c, id, "1", "wf_opinion", "ok", "wf_user", "u", "wf_dept", "d", "att", "").contains("处理成功"));
		assertEquals("2", TestApp.value("select next_step from plan_item where id=?", id));
	}

	@Test
	public void w2ProcessTwoStepsAndRefuseARepeatedStep() throws Exception {
		String id = addPlan("W2-" + System.nanoTime(), "两步审批", "wf", "1");
		String form = c.get("/wfservlet?action=processInfo&templateId=plan_view&tableName=plan_item&recordId=" + id + "&step=1&ITNO=500").body;
		// The step 1 form shows its heading, the record title, the user's name and the office
		// preselected.
		assertTrue(form.contains("<h3>部门审核</h3>"));
		assertTrue(form.contains("两步审批"));
		assertTrue(form.contains("value=\"管理员\""));
		assertTrue(form.contains("<option value=\"办公室\" selected>办公室</option>"));

		// Saving stores the opinion, rewrites the list row's status cell through its wf_status id,
		// and moves to step 2.
		String ok = save(c, id, "1", "wf_opinion", "同意上报", "wf_user", "管理员", "wf_dept", "办公室", "att", "");
		assertTrue(ok.contains("alert('处理成功！')"));
		assertTrue(ok.contains("wf_status" + id + "').innerHTML='已审核'"));
		assertEquals("2", TestApp.value("select next_step from plan_item where id=?", id));
		assertEquals("同意上报", TestApp.value("select wf_opinion from plan_item where id=?", id));

		// Repeating step 1 is refused, and the stored opinion is left as it was.
		assertTrue(save(c, id, "1", "wf_opinion", "again").contains("该流程您已经处理过了"));
		assertEquals("同意上报", TestApp.value("select wf_opinion from plan_item where id=?", id));

		// The step 2 page carries a confirm prompt listing the sNo; the \\n is the JS escape
		// written into the page.
		assertTrue(c.get("/wfservlet?action=processInfo&templateId=plan_view&tableName=plan_item&recordId=" + id + "&step=2&ITNO=500").body
				.contains("confirm('审批：\\nW2-"));
		// agree=0 sends the record back: status becomes 退回 and next_step returns to 1.
		assertTrue(save(c, id, "2", "wf_opinion", "金额过高", "agree", "0").contains("处理成功"));
		assertEquals("退回", TestApp.value("select status from plan_item where id=?", id));
		assertEquals("1", TestApp.value("select next_step from plan_item where id=?", id));
	}

	@Test
	public void w2MultiSelectDefaultSelectsOnlyTheWholeBranchName() throws Exception {
		// This changes the object held in the workflow cache itself, so the next request reads the
		// changed default.
		DefaultFieldData dept = (DefaultFieldData) WfXMLPar.getXMLWorkFlowDataByTableName(null, "plan_item").getStepDataFromMap("1")
				.getStepDefaulValueList().get("wf_dept");
		dept.setOpttype("2");
		// Puts an option 办公 ahead of the stored query's rows. The assertion then checks that only
		// the whole branch name 办公室 is selected, not its prefix 办公.
		dept.setSql("select '办公', '办公' union all " + dept.getSql());
		String id = addPlan("W2M-" + System.nanoTime(), "多选", "wf", "1");
		String form = c.get("/wfservlet?action=processInfo&templateId=plan_view&tableName=plan_item&recordId=" + id + "&step=1&ITNO=500").body;
		assertTrue(form.contains("<option value=\"办公\">办公</option>") && form.contains("<option value=\"办公室\" selected>"));
	}

	@Test
	public void w2ParsersAnswerNullWhenTheirConfigIsMissing() throws Exception {
		for (String[] cache : new String[][] { { "com.lanrator.stpm.workflow.util.WfXMLPar", "workFlowMap" },
				{ "com.lanrator.stpm.workflow.util.WFTablePar", "templateCache" } }) {
			// Empties both parsers' static caches by reflection, so the next lookup has to load
			// from the path it is given.
			java.lang.reflect.Field f = Class.forName(cache[0]).getDeclaredField(cache[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// With the path target/none, both lookups return null instead of throwing.
		assertNull(WfXMLPar.getXMLWorkFlowDataByTableName("target/none", "plan_item"));
		assertNull(WFTablePar.getXMLTableDataByTemplateId("target/none", "plan_view"));
	}

	@Test
	public void w2SignatureAndMissingRecordIdAreRefused() throws Exception {
		String id = addPlan("W2S-" + System.nanoTime(), "签名", "wf", "2");
		String rnd = c.get("/wfservlet?action=ajaxGetRnd&ITNO=500").body.trim();
		assertTrue(rnd.matches("\\d+"));
		// A ciphertext that is not the encrypted random is refused, and next_step stays 2.
		String wrong = save(c, id, "2", "agree", "1", "wf_opinion", "x", "ukey_id", "UK-0001", "ciphertext", "BAD");
		assertTrue(wrong.contains("签名失败"));
		assertEquals("2", TestApp.value("select next_step from plan_item where id=?", id));

		// The signature is the random from ajaxGetRnd encrypted with SoftKey.StrEnc under the key
		// string used here. With it, step 2 approves the record.
		String signed = new SoftKey().StrEnc(rnd, "wf-secret-0001");
		assertTrue(save(c, id, "2", "agree", "1", "wf_opinion", "x", "ukey_id", "UK-0001", "ciphertext", signed).contains("处理成功"));
		assertEquals("已批准", TestApp.value("select status from plan_item where id=?", id));

		// processSave without recordId is refused with its own message.
		String noId = c.post("/wfservlet", "action", "processSave", "ITNO", "500", "tableName", "plan_item", "step", "1").body;
		assertTrue(noId.contains("记录ID没能正确得到"));
	}

	@Test
	public void w3BatchApprovesTwoRecords() throws Exception {
		String a = addPlan("W3A-" + System.nanoTime(), "批量一", "wf", "2");
		String b = addPlan("W3B-" + System.nanoTime(), "批量二", "wf", "2");
		// The ITNO 501 list at step 2 is a batch form, and each row carries its sNo in a
		// multi-line prompt.
		String list = c.get("/wfservlet?action=recordList&ITNO=501&operate=do&step=2").body;
		assertTrue(list.contains("name=\"action\" value=\"batchProcessSave\""));
		assertTrue(list.contains("批量一") && list.contains("\\n" + TestApp.value("select sNo from plan_item where id=?", b)));

		// One agree and opinion are posted with both ids under allSameUpdates.
		String done = c.post("/wfservlet", "action", "batchProcessSave", "ITNO", "501", "CDNO", "wf_plan_batch", "tableName", "plan_item",
				"step", "2", "allSameUpdates", "y", "id", a, "id", b, "agree", "1", "wf_opinion", "同意").body;
		assertTrue(done.contains("批处理完成"));
		// A third record with an opinion 501 characters long makes the batch fail.
		String tooLong = c.post("/wfservlet", "action", "batchProcessSave", "ITNO", "501", "CDNO", "wf_plan_batch", "tableName", "plan_item",
				"step", "2", "allSameUpdates", "y", "id", addPlan("W3C-" + System.nanoTime(), "批量三", "wf", "2"), "agree", "1",
				"wf_opinion", new String(new char[501]).replace('\0', '长')).body;
		assertTrue(tooLong.contains("批处理失败"));
		// The count query binds a and b, so 2 means both rows ended approved with next_step 0.
		assertEquals("2", TestApp.value("select count(*) from plan_item where id in (?, ?) and status='已批准' and next_step='0'", a, b));
	}

	@Test
	public void w4AttachmentUploadThenSavedWithTheStep() throws Exception {
		String id = addPlan("W4-" + System.nanoTime(), "附件", "wf", "1");
		// The file name mixes Chinese text, an apostrophe and a unique number, so both escaping
		// and storage are exercised.
		String name = "附件O'Neil电梯报价" + System.nanoTime() + ".txt";
		String page = c.upload("/wfservlet?action=saveWfAtt&tableName=plan_item&fieldName=att&recordId=" + id + "&ITNO=500", "file", name,
				"hello".getBytes()).body;
		assertTrue(page.contains("上传成功"));
		// The page writes id_name into the att field, JS-escaped, and the file is stored under
		// that name in the plan_item upload folder.
		assertTrue(page.contains("document.all('att').value='" + StringEscapeUtils.escapeJavaScript(id + "_" + name) + "'"));
		File file = new File(PubUtil.getDataDir() + "upfile/upload/plan_item/" + id + "_" + name);
		assertEquals("hello", new String(Files.readAllBytes(file.toPath())));

		// Saving step 1 with that value stores it in att, and the list then links it for download.
		save(c, id, "1", "wf_opinion", "ok", "wf_user", "u", "wf_dept", "d", "att", id + "_" + name);
		assertEquals(id + "_" + name, TestApp.value("select att from plan_item where id=?", id));
		assertTrue(c.get("/wfservlet?action=recordList&ITNO=500&operate=do").body.contains("filepath=" + id + "_" + name + "&CDNO=wf_plan&tableName=plan_item"));
		// The name is URL-encoded as GBK before being passed, and the same bytes must come back.
		assertEquals("hello", c.get("/downloadServlet?filepath=" + URLEncoder.encode(id + "_" + name, "GBK") + "&tableName=plan_item").body);
	}

	@Test
	public void w5ViewExcelWordAndDownWord() throws Exception {
		String sNo = "W5-" + System.nanoTime();
		String id = addPlan(sNo, "查看导出", "wf5", "1");
		// ITNO 500 shows the record as HTML, including one detail row of sNo, title and amount.
		String view = c.get("/gettablerecordinfoservlet?action=viewDocInfo&templateId=plan_view&recordId=" + id + "&ITNO=500").body;
		assertTrue(view.contains("<td>" + sNo + "</td>") && view.contains("查看导出") && view.contains("2026-05-01"));
		assertTrue(view.contains("<tr><td>1</td><td>" + sNo + "</td><td>查看导出</td><td>500</td></tr>"));

		String excel = c.get("/gettablerecordinfoservlet?action=viewDocInfo&templateId=plan_view&recordId=" + id + "&ITNO=502").body;
		// Cuts the Excel file name from the page, from after "filepath=" through ".xls". For
		// …filepath=7_a.xls&… this gives 7_a.xls.
		String xls = excel.substring(excel.indexOf("filepath=") + 9, excel.indexOf(".xls&") + 4);
		assertTrue(excel.contains("tableName=viewDocInfoExcel/plan_view"));
		File xlsFile = new File(PubUtil.getDataDir() + "upfile/upload/viewDocInfoExcel/plan_view/" + xls);
		assertTrue(new String(Files.readAllBytes(xlsFile.toPath()), "GBK").contains("查看导出"));

		TestApp.Page word = c.get("/gettablerecordinfoservlet?action=createWord&templateId=plan_view&recordId=" + id + "&ITNO=500");
		// The download name carries the record's sNo after plan-.
		assertTrue(word.connection.getHeaderField("Content-Disposition").contains("plan-" + sNo));
		assertTrue(word.body.contains("名称：查看导出\r\n"));
		// The template placeholder #planNo2# must be replaced by the detail line.
		assertTrue(word.body.contains(sNo + " 查看导出 500\r\n") && !word.body.contains("#planNo2#"));
		// createWord also saves the file as id_plan_item.doc under upfile/word/plan_view. downWord
		// of that path must return identical bytes.
		String saved = PubUtil.getDataDir() + "upfile/word/plan_view/" + id + "_plan_item.doc";
		assertArrayEquals(word.bytes, c.get("/gettablerecordinfoservlet?action=downWord&ITNO=500&fullFilePath=" + saved).bytes);
		// A path under the upload folder instead is answered with the no-purview redirect.
		assertTrue(c.get("/gettablerecordinfoservlet?action=downWord&ITNO=500&fullFilePath=" + PubUtil.getDataDir() + "upfile/upload/plan_item/x")
				.body.contains("noPurview"));
	}
}
