package com.lanrator.excelimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportMultiPar;
import com.lanrator.stpm.genericExcelImport.util.XMLExcelImportSinglePar;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** X1 single-table import (singleExcel.xml planItem) and X2 master/detail import (multiExcel.xml planMain). */
public class ExcelImportTest {

	private static final String SINGLE = "/excelimportsingledoservlet?action=excelImport&ITNO=800&excelName=planItem";
	private static final String MULTI = "/excelimportmultidoservlet?action=excelImport&ITNO=801&excelName=planMain";
	private static final String[] HEAD = { "编号", "标题", "类别", "金额", "计划日期", "备注" };
	private static TestApp.Client client;

	@BeforeClass
	public static void login() throws Exception {
		TestApp.start();
		client = new TestApp.Client().login();
	}

	/** A sheet: title in A1, then the rows given (null = empty cell). */
	private static byte[] xls(String title, String[]... rows) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableWorkbook book = Workbook.createWorkbook(out);
		WritableSheet sheet = book.createSheet("Sheet1", 0);
		sheet.addCell(new Label(0, 0, title));
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				if (rows[r][c] != null)
					sheet.addCell(new Label(c, r + 1, rows[r][c]));
		book.write();
		book.close();
		return out.toByteArray();
	}

	private static String importSingle(String importType, String[]... rows) throws Exception {
		String[][] all = new String[rows.length + 1][];
		all[0] = HEAD;
		System.arraycopy(rows, 0, all, 1, rows.length);
		return client.upload(SINGLE + (importType == null ? "" : "&importType=" + importType), "file", "plan.xls",
				xls("计划项目导入", all)).body;
	}

	private static List<String> rows(String sql) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			List<String> list = new ArrayList<String>();
			ResultSet rs = db.SelectDB(sql);
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				list.add(sb.toString());
			}
			return list;
		} finally {
			db.close();
		}
	}

	private static void exec(String sql) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		assertTrue(db.ExecuteDB(sql));
		db.close();
	}

	private static final String ITEM = "select title, item_type, amount, cast(plan_date as date), remark, CREATED_BY, COMMUNITYID from plan_item where sNo='";

	@Test
	public void updatesExistingRowsAndInsertsNewOnes() throws Exception {
		exec("insert into plan_item(sNo, title, item_type, amount, del) values ('XU-1', '旧标题', '采购', 1, 0)");
		String body = importSingle(null,
				new String[] { "XU-1", "新标题", "培训", "500", "2026-05-01", "改" },
				new String[] { "XU-2", "新增项目", "维修", "", "2026/6/2", null });
		assertTrue(body, body.contains("excel导入成功！"));
		assertEquals("[新标题|培训|500|2026-05-01|改|null|null]", rows(ITEM + "XU-1'").toString());
		// a blank int cell is stored as 0, a yyyy/m/d date is taken; insert fills the user's columns
		assertEquals("[新增项目|维修|0|2026-06-02||1|1]", rows(ITEM + "XU-2'").toString());
	}

	@Test
	public void delAndInsertReplacesTheMatchingRow() throws Exception {
		exec("insert into plan_item(sNo, title, item_type, amount, del) values ('XD-1', '旧', '采购', 1, 0)");
		String oldId = rows("select id from plan_item where sNo='XD-1'").get(0);
		String body = importSingle("delAndInsert", new String[] { "XD-1", "重导", "采购", "7", "2026-07-01", "r" });
		assertTrue(body, body.contains("excel导入成功！"));
		List<String> now = rows("select id, title, amount from plan_item where sNo='XD-1'");
		assertEquals(1, now.size());
		assertTrue(now.toString(), !now.get(0).startsWith(oldId + "|") && now.get(0).endsWith("|重导|7"));
	}

	@Test
	public void aRowThatCannotBeUpdatedOrAFileThatCannotBeReadFailsTheImport() throws Exception {
		exec("insert into plan_item(sNo, title, item_type, amount, del) values ('XF-1', '旧', '采购', 1, 0)");
		String body = importSingle(null, new String[] { "XF-1", "新", "采购", "1", "2026-02-30", "" });
		assertTrue(body, body.contains("alert(\"导入失败，请重新导入！\")"));
		body = client.upload(SINGLE, "file", "plan.xls", "no workbook".getBytes()).body;
		assertTrue(body, body.contains("alert(\"导入失败，请重新导入！\")"));
	}

	@Test
	public void onlyDelDeletesTheListedRowsOnly() throws Exception {
		exec("insert into plan_item(sNo, title, item_type, amount, del) values ('XO-1', 'a', '采购', 1, 0), ('XO-2', 'b', '采购', 2, 0)");
		String body = importSingle("onlyDel", new String[] { "XO-1", "a", "采购", "1", "2026-01-01", "" });
		assertTrue(body, body.contains("excel导入成功！"));
		assertEquals("[XO-2]", rows("select sNo from plan_item where sNo like 'XO-%'").toString());
	}

	@Test
	public void refusesWrongTitleBlankRequiredCellAndValuesOutsideTheList() throws Exception {
		String[] ok = { "XR-1", "好", "采购", "1", "2026-01-01", "" };
		String wrongTitle = client.upload(SINGLE, "file", "plan.xls", xls("别的表格", HEAD, ok)).body;
		assertTrue(wrongTitle, wrongTitle.contains("请下载EXCEL模版，然后输入要导入的计划项目导入，再进行上传，谢谢！"));

		String blank = importSingle(null, ok, new String[] { "XR-2", null, "采购", "1", "2026-01-01", "x" });
		assertTrue(blank, blank.contains("列名【标题】为必填项,第4行,第2列没有输入信息"));

		String outside = importSingle(null, ok, new String[] { "XR-3", "c", "装修", "1", "2026-01-01", "" });
		assertTrue(outside, outside.contains("列名【类别】,第4行,第3列  的数据【装修】不在\\n采购\\n培训\\n维修\\n中，请确认"));
		// a cell value with a double quote keeps the alert's string literal whole
		String quoted = importSingle(null, ok, new String[] { "XR-4", "c", "24\" 显示器", "1", "2026-01-01", "" });
		assertTrue(quoted, quoted.contains("的数据【24\\u0022 显示器】不在\\n采购"));
		assertEquals("[]", rows("select sNo from plan_item where sNo like 'XR-%'").toString());

		// master/detail: a master cell checked against its list
		String dept = client.upload(MULTI, "file", "m.xls", xls("物资计划导入",
				new String[] { "编号", "XR-M", "标题", "t" }, new String[] { "部门", "后勤", "年度", "2026" },
				new String[] { "物品名称", "数量", "备注" }, new String[] { "笔", "1", "" })).body;
		assertTrue(dept, dept.contains("的数据【后勤】不在\\n办公室\\n财务部\\n中，请确认"));
		dept = client.upload(MULTI, "file", "m.xls", xls("物资计划导入", new String[] { "编号", "XR-M", "标题", "t" },
				new String[] { "部门", "24\" 后勤", "年度", "2026" }, new String[] { "物品名称", "数量", "备注" }, new String[] { "笔", "1", "" })).body;
		assertTrue(dept, dept.contains("的数据【24\\u0022 后勤】不在"));
		assertEquals("[]", rows("select id from plan_main where sNo='XR-M'").toString());
	}

	@Test
	public void importsReturnToListsShowingTheImportedRows() throws Exception {
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
		TestApp.Page single = client.follow(client.upload(SINGLE, "file", "plan.xls", xls("计划项目导入", HEAD,
				new String[] { "XL-1", "列表导入", "维修", "9", "2026-08-01", "" })));
		assertTrue(single.body, single.body.contains("<td>XL-1</td>") && single.body.contains(">列表导入</a></td><td>维修</td>"));
		TestApp.Page multi = client.follow(client.upload(MULTI, "file", "m.xls", xls("物资计划导入",
				new String[] { "编号", "XL-M", "标题", "列表计划" }, new String[] { "部门", "财务部", "年度", "2026" },
				new String[] { "物品名称", "数量", "备注" }, new String[] { "笔", "1", "" })));
		assertTrue(multi.body, multi.body.contains("<td>XL-M</td><td>列表计划</td><td>财务部</td>"));
	}

	@Test
	public void importsMasterWithDetailsAndReplacesItOnReimport() throws Exception {
		String[] head = { "物品名称", "数量", "备注" };
		String body = client.upload(MULTI, "file", "m.xls", xls("物资计划导入",
				new String[] { "编号", "XM-1", "标题", "二季度计划" }, new String[] { "部门", "财务部", "年度", "2026" }, head,
				new String[] { "订书机", "3", "蓝色" }, new String[] { "文件夹", "", null })).body;
		assertTrue(body, body.contains("excel导入成功！"));
		List<String> main = rows("select id, title, dept, plan_year, Created_by, communityId from plan_main where sNo='XM-1'");
		assertEquals(1, main.size());
		String id = main.get(0).split("\\|")[0];
		assertEquals(id + "|二季度计划|财务部|2026|1|1", main.get(0));
		assertEquals("[1|订书机|3|蓝色, 2|文件夹|0|]",
				rows("select flag, item_name, quantity, remark from plan_sub where main_id=" + id + " order by flag").toString());

		body = client.upload(MULTI, "file", "m.xls", xls("物资计划导入",
				new String[] { "编号", "XM-1", "标题", "改" }, new String[] { "部门", "办公室", "年度", "2027" }, head,
				new String[] { "胶水", "9", "" })).body;
		assertTrue(body, body.contains("excel导入成功！"));
		main = rows("select id, title from plan_main where sNo='XM-1'");
		assertEquals(1, main.size());
		String newId = main.get(0).split("\\|")[0];
		assertEquals("[]", rows("select id from plan_sub where main_id=" + id).toString());
		assertEquals("[胶水|9]", rows("select item_name, quantity from plan_sub where main_id=" + newId).toString());
	}

	/** Adds the entry given, built by the parser's own code, to its cache (after the shipped file is loaded). */
	private static void addConfig(Class<?> parser, String cache, String xml) throws Exception {
		parser.getMethod("getXMLExcelDataByExcelName", String.class, String.class).invoke(null, "src/main/webapp", "");
		Element e = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		Method build = parser.getDeclaredMethod("buildExcelData", Element.class, String.class);
		build.setAccessible(true);
		Field f = parser.getDeclaredField(cache);
		f.setAccessible(true);
		((java.util.HashMap) f.get(null)).put(e.getAttributeValue("excelName"), build.invoke(null, e, e.getAttributeValue("excelName")));
	}

	@Test
	public void masterImportKeysOnSerialsWithApostropheAndFailsWhenARowIsNotStored() throws Exception {
		String[] head = { "物品名称", "数量", "备注" }, dept = { "部门", "财务部", "年度", "2026" };
		for (int i = 0; i < 2; i++) {
			String body = client.upload(MULTI + "&$TABLEKEYWORD=it%27s", "file", "m.xls", xls("物资计划导入",
					new String[] { "编号", "XA'1", "标题", "t" }, dept, head, new String[] { "笔", "1", "" })).body;
			assertTrue(body, body.contains("excel导入成功！") && body.contains("&$TABLEKEYWORD=it\\'s'"));
		}
		List<String> main = rows("select id from plan_main where sNo='XA''1'");
		assertEquals(1, main.size());
		// a year that is no number: the master is not stored, and its rows join no other plan
		String body = client.upload(MULTI, "file", "m.xls", xls("物资计划导入", new String[] { "编号", "XA-2", "标题", "t" },
				new String[] { "部门", "财务部", "年度", "2026年" }, head, new String[] { "纸", "1", "" })).body;
		assertTrue(body, body.contains("alert(\"导入失败，请重新导入！\")"));
		assertEquals("[笔]", rows("select item_name from plan_sub where main_id=" + main.get(0)).toString());
		// a detail row too long for its column
		body = client.upload(MULTI, "file", "m.xls", xls("物资计划导入", new String[] { "编号", "XA-3", "标题", "t" }, dept, head,
				new String[] { "纸", "1", "很长".repeat(300) })).body;
		assertTrue(body, body.contains("alert(\"导入失败，请重新导入！\")"));
		assertEquals("[]", rows("select id from plan_main where sNo='XA-3'").toString());
		body = client.upload(MULTI + "&importType=onlyDel", "file", "m.xls", "no workbook".getBytes()).body;
		assertTrue(body, body.contains("alert(\"导入失败，请重新导入！\")"));
	}

	@Test
	public void masterImportChecksShorterDetailColumnsAndRunsItsSqlOnSerialsWithApostrophe() throws Exception {
		addConfig(XMLExcelImportMultiPar.class, "excelDataMap", "<multiExcel excelName='xSub' excelTitle='物资计划导入' titleCoordinate='0,0' beginCoordinate='0,4'>"
				+ "<excelFields excelMainfields='sNo|1|1|yn,title|3|1|yn'/><mainTable mainTableName='plan_main' mainFields='sNo,title' conditionMainFields='sNo'/>"
				+ "<subTable subTableName='plan_sub' subFields='item_name,quantity,remark' mrFields='0' intFields='1,2'/>"
				+ "<beforeSql>select 1</beforeSql><afterSql execAfterPar='$sNo'>update plan_main set remark='已导入' where sNo='$sNo'</afterSql></multiExcel>");
		String url = "/excelimportmultidoservlet?action=excelImport&ITNO=801&excelName=xSub";
		String[] main = { "编号", "XS'1", "标题", "t" }, head = { "物品名称", "数量", "备注" };
		String body = client.upload(url, "file", "m.xls", xls("物资计划导入", main, new String[0], head,
				new String[] { "笔", "1", "蓝" }, new String[] { "纸", "2" })).body;
		assertTrue(body, body.contains("列名【备注】为数字类型，不含小数,第5行,第3列格式不正确"));
		body = client.upload(url, "file", "m.xls", xls("物资计划导入", main, new String[0], head, new String[] { "笔", "1", "3" })).body;
		assertTrue(body, body.contains("excel导入成功！"));
		assertEquals("[已导入]", rows("select remark from plan_main where sNo='XS''1'").toString());
		// a master with no detail rows, and an afterSql with $main_id and no parameter attribute
		addConfig(XMLExcelImportMultiPar.class, "excelDataMap", "<multiExcel excelName='xId' excelTitle='物资计划导入' titleCoordinate='0,0' beginCoordinate='0,4'>"
				+ "<excelFields excelMainfields='sNo|1|1|yn'/><mainTable mainTableName='plan_main' mainFields='sNo' conditionMainFields='sNo'/>"
				+ "<subTable subTableName='plan_sub' subFields='item_name,quantity,remark'/><afterSql>update plan_main set remark='主键' where id=$main_id</afterSql></multiExcel>");
		body = client.upload(url.replace("xSub", "xId"), "file", "m.xls", xls("物资计划导入", new String[] { "编号", "XS-2" }, new String[0], head)).body;
		assertTrue(body, body.contains("excel导入成功！"));
		assertEquals("[主键|0]", rows("select remark, (select count(*) from plan_sub s where s.main_id=m.id) from plan_main m where sNo='XS-2'").toString());
	}

	@Test
	public void configuredImportOfABranchWithApostropheChecksShorterColumnsAndKeysOnTheCommunityTable() throws Exception {
		exec("create table plan_x1(id int identity primary key, sNo nvarchar(20), d1 nvarchar(20), d2 nvarchar(20), i1 nvarchar(20), i2 nvarchar(20),"
				+ " f1 nvarchar(20), f2 nvarchar(20), l1 nvarchar(20), l2 nvarchar(20), dept nvarchar(50), remark nvarchar(50), del int default 0,"
				+ " CREATED_BY varchar(50), DATE_CREATED datetime, WORKGROUPID int, WORKGROUPNAME nvarchar(100), COMMUNITYID int, COMMUNITYNAME nvarchar(100))");
		exec("insert into branch(branch_name, community_id) values ('O''Neil组', 1)");
		exec("insert into admin(admin_name, admin_pwd, realname, admrole_id, branch_id, commId) select 'oneil', 'pw', '欧', 1, max(branch_id), 1 from branch");
		addConfig(XMLExcelImportSinglePar.class, "excelCache", "<singleExcel excelName='xCfg' excelTitle='配置导入' titleCoordinate='0,0' beginCoordinate='0,3' paramUrl='note'>"
				+ "<table tableName='plan_x$COMMUNITYID' fields='sNo,d1,d2,i1,i2,f1,f2,l1,l2' conditionFields='sNo|1' dateFields='1,2' intFields='3,4'"
				+ " doubleFields='5,6' filterOPTFields='t|7,t|8' excelFields='dept|3|1|sql' paramUrlFields='remark|note'/><FilterValueList>"
				+ "<filterValue field='t'>select value from field_option where option_id=200</filterValue>"
				+ "<filterValue field='dept'>select branch_name from branch where branch_name='$WORKGROUP'</filterValue></FilterValueList></singleExcel>");
		TestApp.Client oneil = new TestApp.Client();
		oneil.post("/adminlogin.do?action=login", "admin_name", "oneil", "admin_pwd", "pw");
		for (int i = 0; i < 2; i++) {
			String body = oneil.upload("/excelimportsingledoservlet?action=excelImport&ITNO=800&excelName=xCfg&note=EXEC%20weekly", "file", "x.xls",
					xls("配置导入", new String[] { null, null, null, "O'Neil组" }, new String[] { "编号", "d1", "d2", "i1", "i2", "f1", "f2", "l1", "l2" },
							new String[] { "XC-1", "2026-01-01", "2026-01-02", "1", "2", "1.5", "2.5", "采购", "培训" },
							new String[] { "XC-2", "2026-01-03", null, "3", null, "3.5", null, "维修" })).body;
			assertTrue(body, body.contains("excel导入成功！"));
			// the second import updates the rows the first inserted
			assertEquals("[XC-1|2|O'Neil组|EXEC weekly|O'Neil组, XC-2|0|O'Neil组|EXEC weekly|O'Neil组]",
					rows("select sNo, i2, dept, remark, WORKGROUPNAME from plan_x1 order by sNo").toString());
		}
	}
}
