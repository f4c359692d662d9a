/*
 * Drives the AJAX endpoints through one logged-in client shared by every test, comparing the exact
 * XML, HTML, JSON, script and Excel bodies they return against the seeded plan_item rows and
 * stored statements. Tests that change rows or stored statements put the seeded values back in
 * finally blocks, because later assertions here and in other classes compare against them. Tests
 * whose pages read table definitions first refill XMLTablePar's cache through fillTableCache. The
 * class setup must run before any helper, since get, save and excel all go through the shared
 * client c.
 */
package com.lanrator.ajaxSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.ajaxSave.util.FileCacheHash;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Inline AJAX helpers A1-A6, over HTTP as the seeded administrator. */
public class AjaxTest {

	/**
	 * One session for the whole class: every helper sends its request through this client, so all
	 * tests run as the same logged-in user.
	 */
	private static TestApp.Client c;

	@BeforeClass
	public static void login() throws Exception {
		// The application is started before the client logs in, because the login is itself a
		// request to it.
		TestApp.start();
		c = new TestApp.Client().login();
	}

	/**
	 * Fails the test unless the status is 200, passing the body as the assertion message so a
	 * server error page shows up in the failure report.
	 */
	private static String get(String pathAndQuery) throws Exception {
		TestApp.Page p = c.get(pathAndQuery);
		assertEquals(p.body, 200, p.status);
		return p.body;
	}

	/** A1 posts the cell: name, value, name, value ... */
	private static String save(String... pairs) throws Exception {
		// The arguments alternate field name and value, so an odd count leaves the last name
		// without a value; the reply must still come back with status 200.
		TestApp.Page p = c.post("/ajaxsaveinfoaction", pairs);
		assertEquals(p.body, 200, p.status);
		return p.body;
	}

	/** A value as a GBK page's form sends it. */
	private static String gbk(String s) throws Exception {
		// Encodes with GBK rather than UTF-8, so Chinese characters become the GBK byte escapes
		// the server expects when a value is pasted into a query string by hand.
		return URLEncoder.encode(s, "GBK");
	}

	private static void execute(String sql) throws Exception {
		// ExecuteDB must return true, so a setup or cleanup statement that fails also fails the
		// test instead of leaving changed data unnoticed.
		DBControl db = new DBControl(TestApp.contextEvent());
		assertTrue(db.ExecuteDB(sql));
		db.close();
	}

	/** Fills XMLTablePar's cache, which the licence gate empties, with the parser's own build code on the shipped table.xml. */
	private static void fillTableCache() throws Exception {
		// Hands the cache field name, the build method name, the XML file and the element and key
		// attribute names to TestApp.fillCache.
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
	}

	@Test
	public void a1SavesOneCellAndAnswersXml() throws Exception {
		// The finally block puts the seeded remark back on row 2 even when an assertion fails,
		// because a1RefusesBadKeyAndReportsFailedUpdate reads that exact value.
		try {
			String xml = save("tableName", "plan_item", "recordId", "2", "fieldName", "remark", "fieldValue", "改到五楼", "tableKey", "id", "ITNO", "200");
			assertTrue(xml.contains("<ajaxSafeInfo fieldName=\"remark\" returnInfo=\"true\" >"));
			// The view page reads table definitions, so the cache is filled between the save and
			// the view.
			fillTableCache();
			assertTrue(get("/generictableservlet?action=viewRecord&ITNO=200&recordId=2").contains("<td>改到五楼</td>"));
			// Sent with type=sub and ITNO 400, the same field comes back as remark2 in the reply;
			// only the reply is checked, and the finally block restores the row either way.
			assertTrue(save("tableName", "plan_item", "recordId", "2", "fieldName", "remark", "fieldValue", "x", "tableKey", "id", "type", "sub", "ITNO", "400")
					.contains("fieldName=\"remark2\" returnInfo=\"true\""));
		} finally {
			execute("update plan_item set remark='安全培训' where id=2");
		}
	}

	@Test
	public void a1RefusesBadKeyAndReportsFailedUpdate() throws Exception {
		// A tableKey carrying SQL text instead of a bare column name gets an empty body, not the
		// XML answer.
		assertEquals("", save("tableName", "plan_item", "recordId", "2", "fieldName", "remark", "fieldValue", "x", "tableKey", "id=2 or 1", "ITNO", "200"));
		// The same save sent as GET is answered with 405, so the action accepts this request only
		// as a POST.
		assertEquals(405, c.get("/ajaxsaveinfoaction?tableName=plan_item&recordId=2&fieldName=remark&fieldValue=x&tableKey=id&ITNO=200").status);
		// menu 101 is the admin's right on the role table, not on plan_item
		assertTrue(save("tableName", "plan_item", "recordId", "2", "fieldName", "remark", "fieldValue", "x", "tableKey", "id", "ITNO", "101")
				.contains("returnInfo=\"false\""));
		// After the refused saves, row 2 still holds its seeded remark, so neither the bad key nor
		// the menu without rights on plan_item wrote anything.
		assertEquals("安全培训", TestApp.value("select remark from plan_item where id=2"));
		// An unknown column makes the update fail inside the action; the answer is still status
		// 200 XML, with returnInfo false.
		assertTrue(save("tableName", "plan_item", "recordId", "2", "fieldName", "no_such_column", "fieldValue", "x", "tableKey", "id", "ITNO", "200")
				.contains("returnInfo=\"false\""));
	}

	@Test
	public void a2AutoFillStoredQueryAndJson() throws Exception {
		// Looking up P-001 yields one ajaxFieldInfo element per field, with fieldType 0 on title
		// and 1 on item_type, and the values taken from the seeded row.
		String xml = get("/autogetinfoaction?tableName=plan_item&keyWord=P-001");
		assertTrue(xml, xml.contains("<ajaxFieldInfo fieldName=\"title\" fieldType=\"0\" value=\"办公设备采购\" >"));
		assertTrue(xml.contains("<ajaxFieldInfo fieldName=\"item_type\" fieldType=\"1\" value=\"采购\" >"));
		// An unknown keyword yields ajaxFieldNoInfo elements with empty values rather than an
		// error.
		assertTrue(get("/autogetinfoaction?tableName=plan_item&keyWord=P-404")
				.contains("<ajaxFieldNoInfo fieldName=\"title\" fieldType=\"0\" value=\"\" >"));
		assertEquals("培训计划", get("/autogetinfoaction?sqlNo=402&$KEYWORD=P-002"));
		// jsonId 401 answers a JSON array with one object per matching row, keyed by the
		// statement's configured fields.
		assertEquals("[{\"sNo\":\"P-001\",\"title\":\"办公设备采购\"}]", get("/autogetinfoaction?jsonId=401&$KEYWORD=5000"));
		// An unknown statement number answers the failure text, still with status 200.
		assertEquals("操作失败！", get("/autogetinfoaction?sqlNo=499"));
		// %7C decodes to "|", which splits $KEYWORD into several values; with an empty first value
		// the answer is empty.
		assertEquals("", get("/autogetinfoaction?sqlNo=402&$KEYWORD=%7CP-002")); // the first value is empty
	}

	@Test
	public void a2ValuesWithQuotesBracketsAndBreaks() throws Exception {
		// Registers a JSON statement numbered 402 in sysJson; doubled apostrophes keep the quotes
		// around $KEYWORD1 inside the SQL literal.
		execute("insert into sysJson(id, fields, excuteSql) values (402, 'title', 'select title from plan_item where sNo=''$KEYWORD1''')");
		// Puts double quotes, an ampersand, angle brackets, a newline (char(10)) and a backslash
		// into row 1's title.
		execute("update plan_item set title='\"五一\"采购&维修<二期>' || char(10) || 'C:\\d' where id=1");
		try {
			// The JSON answer escapes the quotes, the newline and the backslash but leaves the
			// ampersand and the angle brackets as they are.
			assertEquals("[{\"title\":\"\\\"五一\\\"采购&维修<二期>\\nC:\\\\d\"}]", get("/autogetinfoaction?jsonId=402&$KEYWORD=P-001"));
			// The XML attribute escapes the quotes, the ampersand and the angle brackets as
			// entities, while the raw newline and the single backslash stay.
			assertTrue(get("/autogetinfoaction?tableName=plan_item&keyWord=P-001").contains("value=\"&quot;五一&quot;采购&amp;维修&lt;二期&gt;\nC:\\d\""));
		} finally {
			// Restores the title and removes the JSON statement, so 402 in sysJson is free for the
			// next run.
			execute("update plan_item set title='办公设备采购' where id=1");
			execute("delete from sysJson where id=402");
		}
	}

	@Test
	public void a2a3SessionNameWithApostrophe() throws Exception {
		// Stored option statement 406 filters admin rows by $REALNAME, a placeholder the server
		// fills from the logged-in user's session.
		execute("insert into OptListSql(id, sql, noteInfo, logInfo) values (406, 'select realname,realname from admin where realname=''$REALNAME''', '', '')");
		// The temp user's real name contains an apostrophe; the test expects the row to be found,
		// so the substituted name must not end the SQL literal early.
		execute("update admin set realname='O''Neil' where admin_name='temp'");
		try {
			// A second client logs in as temp, so $REALNAME comes from temp's session and not from
			// the administrator's.
			TestApp.Client temp = new TestApp.Client();
			temp.post("/adminlogin.do?action=login", "admin_name", "temp", "admin_pwd", "temp");
			assertEquals("O'Neil", temp.get("/autogetinfoaction?sqlNo=406").body);
			// The option list uses the statement's two columns as the option value and the option
			// text.
			assertEquals("<OPTION value=\"O'Neil\">O'Neil</OPTION>", temp.get("/ajaxgetoptionlist?sqlNo=406").body);
		} finally {
			execute("update admin set realname='临时用户' where admin_name='temp'");
			execute("delete from OptListSql where id=406");
		}
	}

	@Test
	public void a3OptionListsWidgetsAndFolderTree() throws Exception {
		// Given a table and a field instead of a statement number, the answer is the whole search
		// cell, a select wrapped in a td.
		assertEquals("<TD align=right id=\"searchHtml2\"><SELECT size=\"1\" name=\"searchValue\"><OPTION value=\"采购\">采购</OPTION>"
				+ "<OPTION value=\"培训\">培训</OPTION><OPTION value=\"维修\">维修</OPTION></select></td>", get("/ajaxgetoptionlist?tableName=plan_item&fieldName=item_type"));
		assertEquals("<OPTION value=\"采购\">采购</OPTION><OPTION value=\"培训\">培训</OPTION><OPTION value=\"维修\">维修</OPTION>", get("/ajaxgetoptionlist?sqlNo=401"));
		// The selected value is sent GBK-encoded; it has to match an option's value exactly for
		// that option to get the selected attribute.
		assertTrue(get("/ajaxgetoptionlist?sqlNo=401&fieldName=item_type&selectedValue=" + gbk("培训")).contains("<OPTION value=\"培训\" selected>"));
		// With checkboxNum=1 each checkbox closes its own table row, and the markup ends with the
		// table close.
		String box = get("/ajaxgetoptionlist?sqlNo=401&fieldName=item_type&checkboxNum=1");
		assertTrue(box.contains("<td><input type=\"checkbox\" name=\"item_type\" value=\"采购\">采购&nbsp;</td></tr><tr><td>"));
		assertTrue(box.endsWith("维修&nbsp;</td></tr>  </table>"));
		// With radioNum=2, two radio buttons share a row, so the second option follows the first
		// inside the same tr.
		assertTrue(get("/ajaxgetoptionlist?sqlNo=401&fieldName=item_type&radioNum=2")
				.contains("value=\"采购\">采购&nbsp;</td><td><input type=\"radio\" name=\"item_type\" value=\"培训\">"));
		// Expected script: a root folder, one folder per type, and one document per record linking
		// to its view page with the ITNO taken from $KEYWORD, each statement ending in CRLF.
		String tree = "foldersTree=gFld(\"计划目录\",\"\",1);\r\nfld2=gFld(\"采购计划\",\"\",1);\r\ninsFld(foldersTree,fld2)\r\n"
				+ "doc3=gFld(\"办公设备采购\",\"generictableservlet?action=viewRecord&tableName=plan_item&recordId=1&ITNO=400\",2);\r\n"
				+ "insFld(fld2,doc3)\r\ninitializeTreeView();\r\n";
		assertEquals(tree, get("/ajaxgetoptionlist?ajaxAction=fTree&treeType=plan&treeSort=id&$KEYWORD=400"));
		// Leaving out treeSort still gives the same tree for the seeded data.
		assertEquals(tree, get("/ajaxgetoptionlist?ajaxAction=fTree&treeType=plan&$KEYWORD=400"));
	}

	@Test
	public void a4UniqueAnswersEmptyDuplicateAnswersMarker() throws Exception {
		// The uniqueness check needs the table definitions, so the cache is filled first.
		fillTableCache();
		assertEquals("", get("/ajaxcheckuniqueaction?tableName=plan_item&fieldName=sNo&fieldValue=P-009"));
		// A value already in the table answers the field name followed by the marker string;
		// passing id=1 on the next call excludes that row's own value.
		assertEquals("sNo|m@o#r$e", get("/ajaxcheckuniqueaction?tableName=plan_item&fieldName=sNo&fieldValue=P-001"));
		assertEquals("", get("/ajaxcheckuniqueaction?tableName=plan_item&fieldName=sNo&fieldValue=P-001&id=1"));
		// Comma-separated fields are checked together: P-001 with 12000 matches a seeded row on
		// both columns, while P-001 with 3000 matches no row, so the second call answers empty.
		assertEquals("sNo,amount|m@o#r$e", get("/ajaxcheckuniqueaction?tableName=plan_item&fieldName=sNo,amount&fieldValue=P-001,12000"));
		assertEquals("", get("/ajaxcheckuniqueaction?tableName=plan_item&fieldName=sNo,amount&fieldValue=P-001,3000"));
	}

	@Test
	public void a5NoticeStoredStatementReloadsAndPermissionCache() throws Exception {
		// AjaxUpdateInfoAction compiles once the workflow area's WfXMLPar/WFTablePar do
		try {
			// When the action class cannot be loaded, Assume.assumeTrue(false) marks the test as
			// skipped instead of failed.
			Class.forName("com.lanrator.stpm.ajaxSave.view.action.AjaxUpdateInfoAction");
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(false);
		}
		// PUB_INFO on notice 1 answers "1" and fills in that notice's PronunceDate.
		assertEquals("1", get("/ajaxupdateinfoaction?ajaxAction=PUB_INFO&key=1"));
		assertNotNull(TestApp.value("select PronunceDate from DTPronunce where id=1"));
		try {
			// $KEYWORD is split on %7C into two values, here P-002 and the new status that
			// statement 403 writes.
			assertEquals("处理完成", get("/ajaxupdateinfoaction?ajaxAction=AjaxDeal&sqlNo=403&$KEYWORD=P-002%7Cdone"));
			assertEquals("done", TestApp.value("select status from plan_item where sNo='P-002'"));
			// Statement 404 fails on the server and answers the failure text; the finally block
			// then restores P-002's status.
			assertEquals("操作失败！", get("/ajaxupdateinfoaction?ajaxAction=AjaxDeal&sqlNo=404&$KEYWORD=P-002%7Cx"));
		} finally {
			execute("update plan_item set status='新建' where sNo='P-002'");
		}

		get("/ajaxsearchaction?action=ajaxSearch&tableName=plan_item&CDNO=$400&ITNO=400");
		// The page cache is keyed by the web root's canonical path plus the page's path under htm,
		// and the search request just before it puts the page in.
		String page = new File("src/main/webapp").getCanonicalPath() + "/htm/ajaxSearch/plan_item_search.htm";
		assertTrue(FileCacheHash.fileCache.containsKey(page));
		// delPageCache takes the page path relative to htm and removes exactly that cache key.
		assertEquals("", get("/ajaxupdateinfoaction?ajaxAction=delPageCache&PageUrl=ajaxSearch/plan_item_search.htm"));
		assertFalse(FileCacheHash.fileCache.containsKey(page));
		for (String action : new String[] { "delAllPageCache", "reloadCdno", "reloadKword", "reloadAutoGetInfo", "reloadSearch", "reloadAmchar" }) {
			// Each action answers an empty body; the action name is the assertion message, so a
			// failure shows which one broke.
			assertEquals(action, "", get("/ajaxupdateinfoaction?ajaxAction=" + action + "&reloadName=plan_item"));
		}
		// After reloadAutoGetInfo, stored query 402 still answers, so the reload rebuilds that
		// cache rather than leaving it empty.
		assertEquals("培训计划", get("/autogetinfoaction?sqlNo=402&$KEYWORD=P-002"));

		// The four steps that follow clear, reload and clear again the same cached entry, checking
		// each time through ItnoDataHash.getItnoRoleData.
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=deleteReloadRoleItnoByRoleId&reloadName=1-400"));
		assertNull(ItnoDataHash.getItnoRoleData("1", "1", "400"));
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=reloadRoleItno&reloadName=1-400"));
		assertEquals("-1", ItnoDataHash.getItnoRoleData("1", "1", "400"));
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=deleteReloadRoleItno&reloadName=400"));
		assertNull(ItnoDataHash.getItnoRoleData("1", "1", "400"));
		// An empty reloadName answers "2" rather than "0".
		assertEquals("2", get("/ajaxupdateinfoaction?ajaxAction=deleteReloadRoleItno&reloadName="));
		// Adding community rights of type 1 brings the entry for 400 back; deleting them clears
		// the entry under "1".
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=addCommunityRoleInfo&CommunityType=1&cId=1"));
		assertEquals("-1", ItnoDataHash.getItnoRoleData("1", "1", "400"));
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=deleteCommunityRoleInfo&cId=1"));
		assertNull(ItnoDataHash.getItnoRoleData("1", "1", "1"));
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=addCommunityRoleInfo&CommunityType=1&cId=1"));
		assertEquals("-1", ItnoDataHash.getItnoRoleData("1", "1", "1"));
		// Type 2 answers "1" because no rights table of that type exists.
		assertEquals("1", get("/ajaxupdateinfoaction?ajaxAction=addCommunityRoleInfo&CommunityType=2&cId=1")); // no rights table of type 2

		// The reloadName fields are separated by %7C: table name, "-", $400 and the inner key
		// 400_1.
		assertEquals("1", get("/ajaxupdateinfoaction?ajaxAction=addInnerInfo&reloadName=plan_item%7C-%7C$400%7C400_1"));
		assertEquals("plan_item", ItnoDataHash.getInnerItnoRoleData("1", "400_1").getTableName());
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=deleteInnerInfo&reloadName=400_1"));
		assertNull(ItnoDataHash.getInnerItnoRoleData("1", "400_1"));
		// The session count taken before looking up an inner page that is not cached must equal
		// the count afterwards, so the lookup leaves no extra database session open.
		String sessions = TestApp.value("select count(*) from information_schema.sessions");
		get("/ajaxsearchaction?action=ajaxSearch&tableName=plan_item&CDNO=$400&ITNO=400_9"); // an inner page not in the cache is looked up
		assertEquals(sessions, TestApp.value("select count(*) from information_schema.sessions"));
		assertEquals("0", get("/ajaxupdateinfoaction?ajaxAction=reloadBtnCombInfo"));
		assertEquals("", get("/ajaxupdateinfoaction?ajaxAction=deleteCache"));
	}

	@Test
	public void a6SearchPageListPagerAndListByMouse() throws Exception {
		String form = get("/ajaxsearchaction?action=ajaxSearch&tableName=plan_item&CDNO=$400&ITNO=400");
		assertTrue(form.contains("<option value=\"\">全部</option><option value=\"采购\">采购</option>"));
		assertTrue(form.contains("action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&"));
		// The generated script must not contain "encodeURIComponent(cd".
		assertFalse(form.contains("encodeURIComponent(cd"));
		// Cuts the record-list URL out of the form, up to and including "webCondition=" (13
		// characters), so the condition appended below takes the place of the form's value.
		String url = form.substring(form.indexOf("/ajaxsearchaction?action=ajaxRecordList"), form.indexOf("webCondition=") + 13);
		String found = get(url + gbk("item_type = '培训'"));
		assertTrue(found.contains("<td>培训计划</td>") && !found.contains("办公设备采购"));

		// Both seeded sNo values contain "00", but the first page shows only P-001 with its match
		// in red bold, and the pager reports 2 records on 2 pages, so this list shows one record a
		// page.
		String list = get("/ajaxsearchaction?action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&okey=n&otype=n&webCondition="
				+ gbk("sNo like '@mohu00@mohu'"));
		assertTrue(list.contains("<td><input type=\"checkbox\" name=\"id\" value=1></td><td><a href='generictableservlet?action=viewRecord"
				+ "&tableName=plan_item&recordId=1&ITNO=400&listUrl=advancedSearch'>P-<font color=red><B>00</B></font>1</a></td><td>办公设备采购</td>"));
		assertFalse(list.contains("P-002"));
		// The next-page link carries page=2 and total=2.
		String next = "/ajaxsearchaction?page=2&action=ajaxRecordList&tableName=plan_item&CDNO=$400&okey=n&otype=n&ITNO=400&total=2";
		assertTrue(list.contains("共2条记录 第1/2页 首页 上一页 <a href=\"javascript:ajaxRoll('" + next + "')\">下一页</a>"));
		assertTrue(list.contains("<a href=\"/ajaxsearchaction?action=excelExport&tableName=plan_item&CDNO=$400&okey=n&otype=n&ITNO=400\">导出Excel</a>"));
		String second = get(next);
		assertTrue(second.contains("<td>培训计划</td>"));
		assertTrue(second.contains("第2/2页"));
		assertTrue(get("/ajaxsearchaction?action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&okey=title&otype=desc&webCondition="
				+ gbk("sNo like '@mohuP-@mohu'")).contains("<td>培训计划</td>"));
		// that sort is not kept for the next list in the configured order
		assertTrue(get("/ajaxsearchaction?action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&okey=n&otype=n&webCondition=1=1").contains("P-001"));
		// Both rows match one clause or the other, yet this condition lists 0 records.
		assertTrue(get("/ajaxsearchaction?action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&okey=n&otype=n&webCondition="
				+ gbk("sNo = 'P-001' or sNo = 'P-002'")).contains("共0条记录"));
		// A title containing parentheses checks that the matched text, parentheses included, is
		// highlighted as a whole.
		execute("update plan_item set title='培训计划(一期)' where id=2");
		try {
			assertTrue(get("/ajaxsearchaction?action=ajaxRecordList&tableName=plan_item&CDNO=$400&ITNO=400&okey=n&otype=n&webCondition="
					+ gbk("title like '@mohu(一期)@mohu'")).contains("<td>培训计划<font color=red><B>(一期)</B></font></td>"));
		} finally {
			execute("update plan_item set title='培训计划' where id=2");
		}

		fillTableCache();
		// Each record begins with "-$@-" and is followed by its fields in FieldNames order, each
		// one closed by "-|$-"; with okey n, row 2 comes before row 1.
		assertEquals("-$@-2-|$-P-002-|$-培训计划-|$--$@-1-|$-P-001-|$-办公设备采购-|$-",
				get("/ajaxsearchaction?action=ajaxRecordListByMouse&tableName=plan_item&CDNO=$400&ITNO=400&OrderKey=n&OrderBy=n&FieldNames=id,sNo,title"));
		assertTrue(get("/ajaxsearchaction?action=ajaxRecordListByMouse&tableName=plan_item&CDNO=$400&ITNO=400&OrderKey=&OrderBy=&FieldNames=id,sNo,title")
				.contains("P-002"));
		// An ITNO the user holds no rights to answers a page containing noPurview.
		assertTrue(get("/ajaxsearchaction?action=ajaxSearch&tableName=plan_item&ITNO=98765").contains("noPurview"));
	}

	private static Workbook excel(String pathAndQuery) throws Exception {
		TestApp.Page p = c.get(pathAndQuery);
		// The content type must be the Excel type before the bytes are handed to jxl.
		assertEquals("application/vnd.ms-excel", p.connection.getContentType());
		return Workbook.getWorkbook(new ByteArrayInputStream(p.bytes));
	}

	@Test
	public void a6ExcelExports() throws Exception {
		Sheet list = excel("/ajaxsearchaction?action=excelExport&tableName=plan_item&CDNO=$400&okey=n&otype=n&ITNO=400&webCondition="
				+ gbk("item_type = '培训'")).getSheet(0);
		assertEquals("planItem", list.getName());
		assertEquals("序号", list.getCell(0, 1).getContents());
		assertEquals("1|P-002|培训计划|培训|3000", String.join("|", new String[] { list.getCell(0, 2).getContents(),
				list.getCell(1, 2).getContents(), list.getCell(2, 2).getContents(), list.getCell(3, 2).getContents(), list.getCell(4, 2).getContents() }));
		assertEquals(3, list.getRows());
		// Empty okey and otype still export the same single record.
		assertEquals("P-002", excel("/ajaxsearchaction?action=excelExport&tableName=plan_item&CDNO=$400&okey=&otype=&ITNO=400&webCondition="
				+ gbk("item_type = '培训'")).getSheet(0).getCell(1, 2).getContents());

		// rows of all three types: one sheet a type, titled from statement 405, and no sheet of the template left
		execute("insert into plan_item(sNo, title, item_type, amount, del) values ('A6-W', '设备维修', '维修', 800, 0)");
		Workbook sheets;
		try {
			// The workbook is already in memory once excel returns, so the inserted row can be
			// removed in the finally block before the assertions run.
			sheets = excel("/ajaxsearchaction?action=excelExportMoreSheet&sqlNo=405&excelTitle=plan&st_index=1&ITNO=400");
		} finally {
			execute("delete from plan_item where sNo='A6-W'");
		}
		// One sheet for each item_type present, three in all now that the inserted row adds a
		// repair type.
		assertEquals("[培训, 维修, 采购]", java.util.Arrays.toString(sheets.getSheetNames()));
		// Row 1 column 0 holds the type title, and row 3 column 1 holds the first record's sNo.
		assertEquals("类别:维修|A6-W", sheets.getSheet(1).getCell(0, 1).getContents() + "|" + sheets.getSheet(1).getCell(1, 3).getContents());
		assertEquals("类别:采购|P-001", sheets.getSheet(2).getCell(0, 1).getContents() + "|" + sheets.getSheet(2).getCell(1, 3).getContents());
		// An unknown statement sends no workbook, only a page with the nothing-to-export message,
		// so it is read with c.get rather than excel.
		assertTrue(c.get("/ajaxsearchaction?action=excelExportMoreSheet&sqlNo=499&excelTitle=plan&st_index=1&ITNO=400").body
				.contains("没有可以导出的记录"));

		// Branch is a comma-separated list sent GBK-encoded, and the export makes one sheet per
		// branch, so two names give two sheets.
		Workbook labor = excel("/ajaxsearchaction?action=excelExportMoreSheetLabor&battime=2026-06&excelTitle=labor&st_index=1&ITNO=400&Branch="
				+ gbk("一部,二部"));
		assertEquals(2, labor.getNumberOfSheets());
		Sheet one = labor.getSheet("一部");
		assertEquals("单位:一部  (2026-06)", one.getCell(0, 1).getContents());
		// Row 3 holds the totals line, with the label in column 2 and the sums in columns 3 and 4.
		assertEquals("合计|300|100", one.getCell(2, 3).getContents() + "|" + one.getCell(3, 3).getContents() + "|" + one.getCell(4, 3).getContents());
		// Row 4 holds the first person's name.
		assertEquals("张三", one.getCell(2, 4).getContents());
		assertEquals("夜班费", one.getCell(4, 2).getContents());
		assertEquals("签名", labor.getSheet("二部").getCell(4, 2).getContents());
	}
}
