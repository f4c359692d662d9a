/*
 * Drives the master/detail servlet end to end through one logged-in client. Each test posts add,
 * edit, delete or upload requests, then checks the returned page and reads rows back from
 * plan_main and plan_sub through TestApp.value. Login happens once per class, but the
 * master/detail definitions are reloaded before every test, because one test sets that static
 * cache to null through reflection. The save and subRows helpers carry most tests: save posts a
 * three-row add form, and subRows flattens a master's detail rows, in id order, into one
 * comparable string.
 */
package com.lanrator.multable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.util.XMLMulTablePar;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Master/detail tables M1-M4 (genericmultableservlet on mulTable.xml's plan_main/plan_sub, ITNO 300) from behind the licence gate. */
public class MulTableTest {

	/**
	 * Every master/detail request goes to this path, while the redirects after saving or deleting
	 * point at generictableservlet instead.
	 */
	private static final String M = "/genericmultableservlet";
	/**
	 * Shared session for every test, created once in login; requests made after the branch rename
	 * use a separate, newly logged-in client.
	 */
	private static TestApp.Client c;

	@BeforeClass
	public static void login() throws Exception {
		// The app has to be running before a client can log in against it.
		TestApp.start();
		c = new TestApp.Client().login();
	}

	/** Test helper behind the gate: the parser's own build code on the shipped mulTable.xml fills its static cache. */
	@Before
	public void fillMulTableCache() throws Exception {
		// Runs before each test, so the null cache left by
		// gateClearsParsedMulTablesWithoutTheHelper never reaches the next test; without this
		// refill the plan_main definition would not resolve.
		TestApp.fillCache(XMLMulTablePar.class, "mulTableMap", "buildMulTableData", "mulTable.xml", "mulTable", "mulId");
	}

	/**
	 * Sets the static cache to null, then checks that neither a lookup under a missing directory
	 * nor a reload from the real web root yields a plan_main entry, so only the test helper
	 * refills it.
	 */
	@Test
	public void gateClearsParsedMulTablesWithoutTheHelper() throws Exception {
		String realPath = TestApp.contextEvent().getServletContext().getRealPath("/");
		java.lang.reflect.Field cache = XMLMulTablePar.class.getDeclaredField("mulTableMap");
		cache.setAccessible(true);
		// The target is null because mulTableMap is a static field.
		cache.set(null, null);
		assertNull(XMLMulTablePar.getXMLMulTableDataByMulId(realPath + "/missing", "plan_main"));
		// Even after this reload with a null second argument, plan_main stays unresolved, as the
		// next assertion checks.
		XMLMulTablePar.reloadXMLMulTables(realPath, null);
		assertNull(XMLMulTablePar.getXMLMulTableDataByMulId(realPath, "plan_main"));
	}

	/**
	 * Covers adding a record: the blank form's defaults, a two-row save, defaults under a branch
	 * name with an apostrophe, the duplicate sNo refusal, an sNo holding a quote, and a save with
	 * no detail rows.
	 */
	@Test
	public void m1AddMasterWithDetailRowsAndRefusals() throws Exception {
		TestApp.Page form = c.get(M + "?action=addRecord&mulId=plan_main&ITNO=300");
		assertTrue(form.body.contains("name=\"title\" value=\"办公室物资计划\"") && form.body.contains("<option value=\"财务部\">财务部</option>"));
		assertTrue(form.body.contains("<select name=\"item_name2\"><option value=\"\"></option><option value=\"打印纸\">打印纸</option>"));
		TestApp.Page saved = save("M1-1", "凭证纸", "50", "计算器", "2");
		// After saving, the reply script redirects to the generic list for ITNO 300, not back to
		// this servlet.
		assertTrue(saved.body, saved.body.contains("记录保存成功") && saved.body.contains("location.href='generictableservlet?action=recordList&ITNO=300"));
		String id = TestApp.value("select id from plan_main where sNo='M1-1'");
		// These master fields are not on the form and are filled server-side: Created_by and
		// communityId become 1. plan_year is checked against the database's current year on the
		// next line.
		assertEquals("财务部|1|1|示例", TestApp.value("select dept||'|'||Created_by||'|'||communityId||'|'||communityName from plan_main where id=" + id));
		assertEquals(TestApp.value("select year(getdate())"), TestApp.value("select plan_year from plan_main where id=" + id));
		// Rows 1 and 2 were posted and row 3 was empty, so only two rows are stored. Row 1's empty
		// remark becomes sNo plus its row number (M1-1-1), and row 2 keeps the remark it was
		// given.
		assertEquals("1|凭证纸|50|M1-1-1,2|计算器|2|含税", subRows(id));
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			// Renames a branch and its plan_goods rows to a name with an apostrophe, which is
			// doubled inside the SQL literal. This checks that the default title and the default
			// detail rows still render.
			db.ExecuteDB("update branch set branch_name='O''Neil部' where branch_name='办公室'");
			db.ExecuteDB("update plan_goods set dept='O''Neil部' where dept='办公室'");
			TestApp.Client o = new TestApp.Client().login();
			assertTrue(o.get(M + "?action=addRecord&mulId=plan_main&ITNO=300").body.contains("name=\"title\" value=\"O'Neil部物资计划\""));
			// subIsDef=1 shows the branch's plan_goods defaults instead of the stored rows, so row
			// 2 holds an item and a quantity of 20 that were never saved for this master.
			TestApp.Page def = o.get(M + "?action=editRecord&mulId=plan_main&ITNO=300&subIsDef=1&id=" + id);
			assertTrue(def.body, def.body.contains("<option value=\"打印纸\" selected>") && def.body.contains("name=\"quantity2\" value=\"20\""));
		} finally {
			// Restores both names even when an assertion fails, because later tests assert on the
			// original branch defaults.
			db.ExecuteDB("update branch set branch_name='办公室' where branch_name='O''Neil部'");
			db.ExecuteDB("update plan_goods set dept='办公室' where dept='O''Neil部'");
			db.close();
		}

		// A second save with the same sNo is refused with a go-back script and leaves exactly one
		// master row.
		TestApp.Page dup = save("M1-1", "墨盒", "1", "", "");
		assertTrue(dup.body.contains("输入信息为：M1-1该记录已存在！") && dup.body.contains("history.go(-1)"));
		assertEquals("1", TestApp.value("select count(*) from plan_main where sNo='M1-1'"));
		// A quote inside sNo must carry into the derived remark as M1'3-1. The lookup binds the
		// value as a parameter rather than putting it into the SQL text.
		TestApp.Page quoted = save("M1'3", "凭证纸", "5", "", "");
		assertTrue(quoted.body, quoted.body.contains("记录保存成功"));
		assertEquals("1|凭证纸|5|M1'3-1", subRows(TestApp.value("select id from plan_main where sNo=?", "M1'3")));
		// When every detail row is empty, the save is refused and no master row is written.
		assertTrue(save("M1-2", "", "", "", "").body.contains("请填写从表数据！"));
		assertEquals("0", TestApp.value("select count(*) from plan_main where sNo='M1-2'"));
	}

	@Test
	public void m2EditMasterAndDetails() throws Exception {
		save("M2-1", "凭证纸", "50", "计算器", "2");
		String id = TestApp.value("select id from plan_main where sNo='M2-1'");
		String sub1 = TestApp.value("select id from plan_sub where flag=1 and main_id=" + id);
		TestApp.Page form = c.get(M + "?action=editRecord&mulId=plan_main&ITNO=300&id=" + id);
		// actorCount on the edit form equals the number of stored detail rows, here 2.
		assertTrue(form.body.contains("name=\"main_id\" value=\"" + id + "\"") && form.body.contains("name=\"actorCount\" value=\"2\""));
		assertTrue(form.body.contains("name=\"sub_id1\" value=\"" + sub1 + "\"") && form.body.contains("<option value=\"财务部\" selected>"));
		// The edit form's item options do not include the default item that the add form offered,
		// as the next line confirms.
		assertTrue(form.body.contains("<select name=\"item_name2\"><option value=\"\"></option><option value=\"凭证纸\">凭证纸</option><option value=\"计算器\" selected>"));
		assertFalse(form.body.contains("打印纸"));

		// Posting one row with actorCount 1 replaces both stored detail rows, and curPage 2 comes
		// back as page=2 in the redirect.
		TestApp.Page saved = c.post(M, "action", "saveEditRecord", "mulId", "plan_main", "ITNO", "300", "main_id", id, "actorCount", "1", "curPage", "2",
				"title", "已修改", "dept", "财务部", "item_name1", "计算器", "quantity1", "3", "remark1", "改");
		assertTrue(saved.body.contains("记录修改成功") && saved.body.contains("generictableservlet?action=recordList&ITNO=300&page=2"));
		assertEquals("已修改", TestApp.value("select title from plan_main where id=" + id));
		assertEquals("1|计算器|3|改", subRows(id));
		// With isAddSub=1 the posted row is appended, so the detail rows are the earlier one plus
		// the new one, both with flag 1.
		c.post(M, "action", "saveEditRecord", "mulId", "plan_main", "ITNO", "300", "main_id", id, "actorCount", "1", "isAddSub", "1",
				"item_name1", "凭证纸", "quantity1", "9", "remark1", "加");
		assertEquals("1|计算器|3|改,1|凭证纸|9|加", subRows(id));
		TestApp.Page todo = c.post(M, "action", "saveEditRecord", "mulId", "plan_main", "ITNO", "300", "main_id", id, "actorCount", "1", "todo", "1",
				"sNo", "M2-1", "item_name1", "It's纸", "quantity1", "4", "remark1", "");
		assertTrue(todo.body, todo.body.contains("记录修改成功"));
		assertEquals("1|It's纸|4|M2-1-1", subRows(id));
		// An item name that is not among the options still yields a select that starts with the
		// empty option.
		assertTrue(c.get(M + "?action=editRecord&mulId=plan_main&ITNO=300&id=" + id).body.contains("<select name=\"item_name1\"><option value=\"\"></option><option value=\"凭证纸\">"));

		// subIsDef=1 on an existing master shows the default title and the two default detail
		// rows, not the saved ones.
		TestApp.Page def = c.get(M + "?action=editRecord&mulId=plan_main&ITNO=300&subIsDef=1&id=" + id);
		assertTrue(def.body.contains("name=\"title\" value=\"办公室物资计划\"") && def.body.contains("name=\"actorCount\" value=\"2\""));
		assertTrue(def.body.contains("<option value=\"打印纸\" selected>") && def.body.contains("name=\"quantity2\" value=\"20\""));
	}

	/**
	 * An option value containing parentheses, once stored, must still be marked selected on the
	 * edit form.
	 */
	@Test
	public void editFormSelectsAStoredOptionWithBrackets() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		// This insert is never undone, so the extra dept option stays for later tests.
		assertTrue(db.ExecuteDB("insert into field_option(option_id, table_name, field, value, name) values (300, 'plan_main', 'dept', '后勤部(二)', '后勤部(二)')"));
		db.close();
		save("M5-1", "凭证纸", "1", "", "");
		String id = TestApp.value("select id from plan_main where sNo='M5-1'");
		c.post(M, "action", "saveEditRecord", "mulId", "plan_main", "ITNO", "300", "main_id", id, "actorCount", "1", "dept", "后勤部(二)", "item_name1", "凭证纸", "quantity1", "1");
		assertTrue(c.get(M + "?action=editRecord&mulId=plan_main&ITNO=300&id=" + id).body.contains("<option value=\"后勤部(二)\" selected>"));
	}

	/**
	 * Covers deletion: an id with extra text is rejected, a missing id list is reported, a real
	 * delete removes the master and its details, and the soft variant only flags the master.
	 */
	@Test
	public void m3DeleteRealAndSoftAndBadIds() throws Exception {
		save("M3-1", "凭证纸", "1", "计算器", "1");
		save("M3-2", "凭证纸", "1", "计算器", "1");
		String id = TestApp.value("select id from plan_main where sNo='M3-1'");
		String id2 = TestApp.value("select id from plan_main where sNo='M3-2'");
		// An id followed by extra SQL text is refused as a whole, so neither record is deleted, as
		// the count of 2 below shows.
		TestApp.Page bad = c.post(M, "action", "del", "mulId", "plan_main", "ITNO", "300", "id", id + " or 1=1");
		assertTrue(bad.body.contains("删除记录操作失败，记录编号无效！") && bad.body.contains("history.go(-1)"));
		assertTrue(c.post(M, "action", "del", "mulId", "plan_main", "ITNO", "300").body.contains("接收不到RecordId列表"));
		assertEquals("2", TestApp.value("select count(*) from plan_main where del=0 and id in (" + id + "," + id2 + ")"));

		// The external deleteGoUrl is ignored, and the reply redirects to the plan_main list
		// instead.
		TestApp.Page del = c.post(M, "action", "del", "mulId", "plan_main", "ITNO", "300", "id", id, "deleteGoUrl", "http://example.com/");
		assertTrue(del.body.contains("location.href='generictableservlet?action=recordList&tableName=plan_main") && !del.body.contains("example.com"));
		assertEquals("0|0", TestApp.value("select (select count(*) from plan_main where id=" + id + ")||'|'||(select count(*) from plan_sub where main_id=" + id + ")"));
		// The plan_main_soft definition works on the same table: it sets del to 1 and keeps both
		// detail rows, which gives 1|2.
		c.post(M, "action", "del", "mulId", "plan_main_soft", "ITNO", "300", "id", id2);
		assertEquals("1|2", TestApp.value("select del||'|'||(select count(*) from plan_sub where main_id=" + id2 + ") from plan_main where id=" + id2));
	}

	/**
	 * Follows each redirect to the generic list and checks the rendered rows, so the single-table
	 * cache must be filled as well.
	 */
	@Test
	public void saveEditAndDeleteReturnToThePlanMainList() throws Exception {
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
		TestApp.Page list = c.follow(save("ML-1", "凭证纸", "1", "", ""));
		assertTrue(list.body, list.body.contains("<td>ML-1</td><td>计划ML-1</td><td>财务部</td>"));
		String id = TestApp.value("select id from plan_main where sNo='ML-1'");
		list = c.follow(c.post(M, "action", "saveEditRecord", "mulId", "plan_main", "ITNO", "300", "main_id", id, "actorCount", "1",
				"title", "改名计划", "dept", "财务部", "item_name1", "计算器", "quantity1", "1"));
		assertTrue(list.body, list.body.contains("<td>ML-1</td><td>改名计划</td>"));
		list = c.follow(c.post(M, "action", "del", "mulId", "plan_main", "ITNO", "300", "id", id));
		// After the delete, the list still shows the seeded M-001 row but no longer shows ML-1.
		assertTrue(list.body, list.body.contains("<td>M-001</td>") && !list.body.contains("ML-1"));
	}

	/**
	 * Uploads a 5000-byte file, checks that it is stored under the data directory with a numeric
	 * prefix, and downloads identical bytes; then checks that a zero-byte upload is refused.
	 */
	@Test
	public void m4UploadAttachmentAndDownloadIt() throws Exception {
		assertTrue(c.get("/htm/admin/Upload.htm?tableName=plan_main&fieldName=att&ITNO=300").body.contains("action=saveFile"));
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + i % 26);
		TestApp.Page up = c.upload(M + "?action=saveFile&tableName=plan_main&fieldName=att&ITNO=300", "file", "附件采购清单.txt", data);
		// The reply writes the stored name (digits, an underscore, then the original name) into
		// the att field.
		Matcher m = Pattern.compile("document.all\\('att'\\).value='(\\d+_附件采购清单\\.txt)'").matcher(up.body);
		assertTrue(up.body, up.body.contains("上传成功") && m.find());
		assertTrue(new File(PubUtil.getDataDir() + "upfile/upload/plan_main/" + m.group(1)).isFile());
		// The stored Chinese file name goes into the query encoded as GBK.
		assertArrayEquals(data, c.get("/downloadServlet?filepath=" + URLEncoder.encode(m.group(1), "GBK") + "&tableName=plan_main").bytes);

		// An empty file is refused, and the reply sends the browser back to the upload page.
		TestApp.Page empty = c.upload(M + "?action=saveFile&tableName=plan_main&fieldName=att&ITNO=300", "file", "none.txt", new byte[0]);
		assertTrue(empty.body.contains("附件大小为零") && empty.body.contains("location='/htm/admin/Upload.htm?tableName=plan_main"));
	}

	/** Posts the add form: master sNo (dept 财务部) with up to two detail rows and an empty third row. */
	private static TestApp.Page save(String sNo, String item1, String qty1, String item2, String qty2) throws Exception {
		return c.post(M, "action", "saveAddRecord", "mulId", "plan_main", "ITNO", "300", "todo", "1", "actorCount", "3",
				"sNo", sNo, "title", "计划" + sNo, "dept", "财务部", "remark", "", "att", "",
				"item_name1", item1, "quantity1", qty1, "remark1", "", "item_name2", item2, "quantity2", qty2, "remark2", "含税",
				"item_name3", "", "quantity3", "", "remark3", "");
	}

	/**
	 * Produces flag|item_name|quantity|remark for each row, comma-joined in id order. mainId is
	 * concatenated into the SQL, so callers pass only ids read back from the database.
	 */
	private static String subRows(String mainId) throws Exception {
		return TestApp.value("select listagg(flag||'|'||item_name||'|'||quantity||'|'||remark, ',') within group (order by id) from plan_sub where main_id=" + mainId);
	}

}
