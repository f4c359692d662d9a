/*
 * Drives the role and menu-rights servlets over HTTP with logged-in TestApp clients and checks
 * both the returned page text and the database rows behind it. The class hook starts the shared
 * app once. Each test then opens its own client, posts forms, and reads results back through
 * helpers that open a DBControl, query it, and close it in finally. Tests that load generic list
 * or edit pages fill XMLTablePar's table cache first. Tests that add roles leave their rows
 * behind, so each test uses role names no other test uses.
 */
package com.lanrator.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.genericTable.util.XMLTablePar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles and menu rights (P1-P5) through /purviewservlet and /roleztreeservlet, logged in as the
 * seeded admin (role 1: rights 100-103 of 20-roles.sql).
 */
public class RolesTest {

	/**
	 * Script the servlets write when no session is logged in: it alerts and sends the top frame to
	 * the login form. It is matched with contains, so its exact punctuation must stay in step with
	 * the servlet output.
	 */
	private static final String LOGIN = "alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';";
	/**
	 * Redirect written when the logged-in session lacks the menu right named by ITNO.
	 */
	private static final String NO_PURVIEW = "location.href='adminlogin.do?action=noPurview';";
	/**
	 * Common prefix of the redirect back to a generic table list after a role action. Tests append
	 * the table name and the query the servlet echoes back.
	 */
	private static final String LIST = "location.href='/generictableservlet?action=recordList&tableName=";

	@BeforeClass
	public static void startApp() throws Exception {
		// Runs once for the whole class; every helper and client below needs the context and
		// server it sets up.
		TestApp.start();
	}

	/**
	 * Returns what DBControl.countRow gives for the SQL. The connection is closed in finally, so a
	 * query that throws still releases it.
	 */
	private static int count(String sql) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			return db.countRow(sql);
		} finally {
			db.close();
		}
	}

	/** A stored name as the menu tree writes it into its script: HTML text inside a JS string. */
	private static String js(String name) {
		// Escapes HTML first and JavaScript second, in the order the tree script is matched. Under
		// this library's escapeHtml, Chinese characters become numeric character references, so
		// expected tree text has to be built through this helper rather than written literally.
		return StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(name));
	}

	/**
	 * Looks up a role id by exact name with a bound parameter, so names holding quotes or
	 * apostrophes work unchanged. It returns the id from the first row the query returns.
	 */
	private static String roleId(String name) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			db.prepareDB("select role_ad_id from admin_role where role_name=?");
			db.setString(1, name);
			java.sql.ResultSet rs = db.preparedQuery();
			// Fails the calling test at once when no role has that name, instead of returning
			// null.
			assertTrue(rs.next());
			return rs.getString(1);
		} finally {
			db.close();
		}
	}

	/**
	 * Saves a role with right 100 ticked at group level and right 101 with its combination radio.
	 * It then checks that the edit page ticks both, checks the full-operation radio, and leaves
	 * the top group (value 1) unticked.
	 */
	@Test
	public void p1AddRolePageAndAddRole() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		TestApp.Page form = c.get("/purviewservlet?action=addRolePage&ITNO=101&CDNO=c1&tableName=admin_role");
		assertTrue(form.body.contains("<input type=\"hidden\" name=\"action\" value=\"addRole\">"));
		assertTrue(form.body.contains("name=\"ITNO\" value=\"101\""));
		assertTrue(form.body.contains("<input type=\"checkbox\" name=\"s0_0_0\" value=\"101\""));
		assertTrue(form.body.contains("<select name=\"community\"><option value=\"1\" selected>示例</option></select>"));

		// values, values1 and values2 list checkbox names per tree level (s0, s0_0, s0_0_0). The
		// named checkboxes are then posted with their right ids, and combRadio101 carries the
		// chosen operation set for right 101.
		TestApp.Page saved = c.post("/purviewservlet?action=addRole", "ITNO", "101", "CDNO", "c1", "tableName",
				"admin_role", "community", "1", "role_name", "新角色", "about", "说明", "values", "s0", "values1",
				"s0_0,", "values2", "s0_0_0", "s0_0", "100", "s0_0_0", "101", "combRadio101", "101");
		// On success the servlet redirects to the list of the table posted as tableName and echoes
		// CDNO and ITNO, with a literal null as the keyword.
		assertTrue(saved.body, saved.body.contains("alert('增加角色成功');" + LIST
				+ "admin_role&CDNO=c1&ITNO=101&$TABLEKEYWORD=null';"));
		String edit = c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + roleId("新角色")).body;
		assertTrue(edit.contains("value=\"100\" onClick=\"selectAllRole(this,'s0_0');\" checked>角色与权限"));
		assertTrue(edit.contains("value=\"101\" onClick=\"selectAllRole(this,'s0_0_0');\"checked>角色管理"));
		assertTrue(edit.contains("name='combRadio101' value='101'checked >全部操作"));
		// s0 is named in values but posted with no value, and the assertion shows that group right
		// 1 is not granted.
		assertFalse(edit.contains("value=\"1\" onClick=\"selectAllSubRole(this,'s0',12);\" checked"));

		// A second add with an existing name is refused with the already-exists alert, even when
		// no rights are posted.
		TestApp.Page dup = c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name",
				"新角色", "values", "", "values1", "", "values2", "");
		assertTrue(dup.body, dup.body.contains("alert('角色名称：新角色 已存在');"));
		// Posts O'Neil twice so that the second post meets the duplicate branch. The regex rejects
		// a raw apostrophe between O and Neil, so the name must come back in a form without one
		// inside the single-quoted alert, followed by the list redirect.
		for (int i = 0; i < 2; i++) {
			dup = c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name", "O'Neil", "values", "",
					"values1", "", "values2", "");
		}
		assertTrue(dup.body, dup.body.matches("(?s).*alert\\('角色名称：O[^']*Neil 已存在'\\);" + Pattern.quote(LIST) + ".*"));
	}

	/**
	 * Copies a seeded role through the copy page, which is an add form carrying the original's
	 * right 102. It then renames the original and strips its rights, and checks that the id is
	 * kept, the cached right is dropped and one success log row is written.
	 */
	@Test
	public void p2EditRoleAndCopyAsNew() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		String id = roleId("查询角色");
		String checked102 = "value=\"102\" onClick=\"selectAllRole(this,'s0_0_1');\"checked>用户管理";
		TestApp.Page copy = c.get("/purviewservlet?action=modifyRolePageForInsert&ITNO=101&role_id=" + id);
		assertTrue(copy.body.contains("<input type=\"hidden\" name=\"action\" value=\"addRole\">"));
		assertTrue(copy.body.contains(checked102));
		c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name", "复制角色", "values", "",
				"values1", "", "values2", "s0_0_1", "s0_0_1", "102");
		// The copy is its own role, so its edit page must tick right 102 independently of the
		// original.
		assertTrue(c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + roleId("复制角色")).body.contains(checked102));

		// Only s0 with value 1 is posted, so right 102 is no longer granted after this modify.
		TestApp.Page p = c.post("/purviewservlet?action=modifyRole", "ITNO", "101", "role_id", id, "community", "1",
				"role_name", "改名角色", "values", "s0", "values1", "", "values2", "", "s0", "1");
		assertTrue(p.body, p.body.contains("alert('修改角色成功');" + LIST));
		// Renaming keeps the row id: the new name resolves to the original id.
		assertEquals(id, roleId("改名角色"));
		String edit = c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + id).body;
		assertTrue(edit.contains("<input type=\"text\" name=\"role_name\" value=\"" + StringEscapeUtils.escapeHtml("改名角色") + "\">"));
		assertFalse(edit.contains(checked102));
		// ItnoDataHash is read here for community 1, this role and right 102. A null shows that
		// the modify refreshed the in-memory rights and not only the tables.
		assertNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		// The LIKE pattern requires a log time shaped as a four-digit 20xx year-month-day followed
		// by hours:minutes:seconds. Exactly one matching success row is expected.
		assertEquals(1, count("select count(*) from operation_log_1 where content='修改角色：改名角色' and result='成功'"
				+ " and log_time like '20__-__-__ __:__:__'"));
	}

	/**
	 * Deletes a seeded role in one request together with an unknown id (99999) and a non-numeric
	 * id (x). The bad ids must not stop the real delete, and the redirect falls back to a null
	 * table name because no tableName is posted.
	 */
	@Test
	public void p3DeleteRoles() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		String id = roleId("临时角色");
		assertNotNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		TestApp.Page p = c.get("/purviewservlet?action=delRole&ITNO=101&CDNO=c1&id=" + id + "&id=99999&id=x");
		assertTrue(p.body, p.body.contains("alert('角色已成功删除');" + LIST + "null&CDNO=c1&ITNO=101"));
		// The role row is soft-deleted (del=1) while its rights rows are removed outright. The
		// admin named temp is soft-deleted with it.
		assertEquals(1, count("select count(*) from admin_role where del=1 and role_ad_id=" + id));
		assertEquals(0, count("select count(*) from adrole_purview_1 where role_ad_id=" + id));
		assertEquals(1, count("select count(*) from admin where del=1 and admin_name='temp'"));
		// The cached right for the deleted role must be gone as well.
		assertNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		// Role 1, the logged-in admin's role, must be untouched by the same request.
		assertEquals(0, count("select count(*) from admin_role where del=1 and role_ad_id=1"));
	}

	/** Behind the gate: the parser's own build code on the shipped table.xml fills its static cache. */
	private static void fillTableCache() throws Exception {
		// Tests that load generic list or edit pages call this first, since those pages read this
		// cache.
		TestApp.fillCache(XMLTablePar.class, "tableDataMap", "buildTableData", "table.xml", "table", "tableName");
	}

	/** The first link of a list page that starts with start and ends with end, opened. */
	private static TestApp.Page open(TestApp.Client c, String list, String start, String end) throws Exception {
		// Both ends are quoted literally, so the ? and & in them match as plain text, and [^"]*
		// keeps the match inside one href. With start
		// purviewservlet?action=modifyRolePage&ITNO=101& and end &role_id=7, it picks the first
		// edit link for role 7.
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*" + Pattern.quote(end) + ")\"").matcher(list);
		// The whole page is the failure message, so a missing link shows what was rendered.
		assertTrue(list, m.find());
		// The captured href is relative, hence the leading slash.
		return c.get("/" + m.group(1));
	}

	@Test
	public void roleRedirectsLandOnTheRoleListWhichOpensTheEditPage() throws Exception {
		// CDNO admin_role_all makes each role action redirect to the role list. follow() loads
		// that list, so add, modify and delete are each checked on the real list page, and the
		// edit link is opened from it.
		fillTableCache();
		TestApp.Client c = new TestApp.Client().login();
		TestApp.Page list = c.follow(c.post("/purviewservlet?action=addRole", "ITNO", "101", "CDNO", "admin_role_all", "tableName",
				"admin_role", "community", "1", "role_name", "列表角色", "values", "", "values1", "", "values2", ""));
		String id = roleId("列表角色");
		assertTrue(list.body, list.body.contains("<td>列表角色</td>"));
		TestApp.Page edit = open(c, list.body, "purviewservlet?action=modifyRolePage&ITNO=101&", "&role_id=" + id);
		// The edit page must carry both the stored name and tableName, so that its own save
		// returns to the same list.
		assertTrue(edit.body, edit.body.contains("name=\"role_name\" value=\"" + StringEscapeUtils.escapeHtml("列表角色") + "\"") && edit.body.contains("value=\"admin_role\""));

		list = c.follow(c.post("/purviewservlet?action=modifyRole", "ITNO", "101", "CDNO", "admin_role_all", "tableName",
				"admin_role", "role_id", id, "community", "1", "role_name", "改过角色", "values", "", "values1", "", "values2", ""));
		// After the rename, the old name must be gone from the list entirely.
		assertTrue(list.body, list.body.contains("<td>改过角色</td>") && !list.body.contains("列表角色"));
		list = c.follow(c.post("/purviewservlet?action=delRole", "ITNO", "101", "CDNO", "admin_role_all", "tableName", "admin_role", "id", id));
		assertFalse(list.body, list.body.contains("改过角色"));
	}

	@Test
	public void p4UserListOpensTheUserPurview() throws Exception {
		fillTableCache();
		TestApp.Client c = new TestApp.Client().login();
		// The admin list row shows login name, real name, role and branch as adjacent cells.
		TestApp.Page list = c.get("/generictableservlet?action=recordList&tableName=admin&ITNO=102");
		assertTrue(list.body, list.body.contains("<td>admin</td><td>管理员</td><td>系统管理员</td><td>办公室</td>"));
		TestApp.Page p = open(c, list.body, "purviewservlet?action=viewUserPurview&ITNO=102&", "user_id=1");
		// Each user field, plus the community, group and branch names, must appear as its own
		// table cell.
		for (String v : new String[] { "admin", "管理员", "系统管理员", "示例", "综合", "办公室" }) {
			assertTrue(v, p.body.contains("<td>" + v + "</td>"));
		}
		// The right 101 line is read-only: its operation radio is checked but disabled.
		assertTrue(p.body.contains("┗角色管理&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#6633ff\">操作／查看：</font>"
				+ "<span style='display:inline' id='comb_span101'><input type='radio' name='combRadio101' value='101'checked disabled>全部操作"));
	}

	@Test
	public void rolePagesWriteAQuoteInTheirValuesAsText() throws Exception {
		// Adds a role whose name holds double quotes. Each of the three role pages is then loaded
		// with a CDNO holding a quote and a tableName holding a less-than sign.
		TestApp.Client c = new TestApp.Client().login();
		c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name", "Team \"A\"", "values", "",
				"values1", "", "values2", "");
		String id = roleId("Team \"A\"");
		for (String a : new String[] { "addRolePage", "modifyRolePage", "modifyRolePageForInsert" }) {
			String page = c.get("/purviewservlet?" + TestApp.form("action", a, "ITNO", "101", "role_id", id, "CDNO", "c\"1",
					"tableName", "a<b")).body;
			// Both values must come back HTML-escaped inside their value attributes.
			assertTrue(page, page.contains("name=\"CDNO\" value=\"c&quot;1\"") && page.contains("name=\"tableName\" value=\"a&lt;b\""));
			// addRolePage has no stored name to show, so only the other two pages are checked for
			// the escaped name.
			assertTrue(page, a.equals("addRolePage") || page.contains("name=\"role_name\" value=\"Team &quot;A&quot;\""));
		}
	}

	@Test
	public void p4UserPurviewShowsOnlyTheRightsOfTheUsersRoleAndNoPassword() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		// The role holds only right 102. The user is then inserted straight into admin on that
		// role, with a marker password.
		c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name", "只管用户", "values", "",
				"values1", "", "values2", "s0_0_1", "s0_0_1", "102");
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			db.prepareDB("insert into admin(admin_name, admin_pwd, realname, admrole_id, branch_id, commId) values ('viewer', 'pw-9x2', '看用户', ?, 1, 1)");
			db.setString(1, roleId("只管用户"));
			db.preparedExeDB();
		} finally {
			db.close();
		}
		String page = c.get("/purviewservlet?action=viewUserPurview&ITNO=102&user_id="
				+ TestApp.value("select admin_id from admin where admin_name=?", "viewer")).body;
		// The page must show the user's real name and the user management right.
		assertTrue(page, page.contains("<td>看用户</td>") && page.contains("┗用户管理"));
		// Role management and system management are not granted to this role and must be absent,
		// and the marker password must never appear.
		assertFalse(page, page.contains("┗角色管理") || page.contains("系统管理") || page.contains("pw-9x2"));
	}

	@Test
	public void p5MenuTreeWritesQuotesInStoredNamesAsText() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			// Menu right 190 sits under parent 100, so it is drawn as a node of the tree. Its name
			// has an apostrophe, and its button name has an ampersand and double quotes.
			db.ExecuteDB("insert into admin_purview_1(purview_ad_id, pur_name, url, identify, iparent, sequence) values (190, 'Tom''s list', '/x', '190', 100, 9)");
			db.ExecuteDB("insert into admin_purview_sub_btn_1(identify_id, btnName, btnValue, btnStr, isCommon, seqNo) values ('190', 'Save & \"Go\"', 'go', 'x', 0, 1)");
			String tree = new TestApp.Client().login().get("/roleztreeservlet?action=iniZTree&ITNO=103").body;
			// The node name is written JS-escaped inside single quotes. The button text is
			// HTML-escaped and directly followed by its link, hence the "<a " after it.
			assertTrue(tree, tree.contains("{id:'190',pId:'100', name:'Tom\\'s list',") && tree.contains("Save &amp; &quot;Go&quot;<a "));
		} finally {
			// Cleanup runs in finally, so a failed assertion does not leave row 190 or its button
			// in the tree for later tests.
			db.ExecuteDB("delete from admin_purview_sub_btn_1 where identify_id='190'");
			db.ExecuteDB("delete from admin_purview_1 where purview_ad_id=190");
			db.close();
		}
	}

	@Test
	public void p5MenuTree() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		// The tree page echoes ITNO, CDNO and tableName into its query variable, which the
		// assertions check next.
		TestApp.Page tree = c.get("/roleztreeservlet?action=iniZTree&ITNO=103&CDNO=c1&tableName=admin_purview_1");
		assertTrue(tree.body.contains("<title>菜单管理</title>"));
		assertTrue(tree.body.contains("var query = \"&ITNO=103&CDNO=c1&tableName=admin_purview_1\";"));
		// The node list starts with the root system-management node (pId 0), whose url is a bare
		// #.
		assertTrue(tree.body.contains("var zNodes = [{id:'1',pId:'0', name:'" + js("系统管理") + "',childOuter:false,url:'#'"));
		assertTrue(tree.body.contains("{id:'101',pId:'100', name:'" + js("角色管理") + "',"));
	}

	@Test
	public void p5ButtonAndCombinationAddedFromTheAddTreesThenEditedAndDeletedFromTheTree() throws Exception {
		fillTableCache();
		TestApp.Client c = new TestApp.Client().login();
		// Each row holds the addType, the ITNO the add form posts to, the name field, the name to
		// save, and the suffix of the tree's update function (updateSelfBtn or updateSelfComb).
		String[][] kinds = { { "addBtn", "103_1", "btnName", "树按钮", "Btn" }, { "addComb", "103_2", "combName", "树组合", "Comb" } };
		for (String[] k : kinds) {
			// The add tree for identify 102 must target that ITNO and show node 102 under 100.
			String add = c.get("/roleztreeservlet?action=addZTree&ITNO=103&identify=102&addType=" + k[0]).body;
			assertTrue(add, add.contains("name=\"ITNO\" value=\"" + k[1] + "\"") && add.contains("{id:102, pId:100, name:'" + js("用户管理") + "'}"));
			TestApp.Page list = c.follow(c.post("/generictableservlet", "action", "saveAddRecord", "ITNO", k[1], "identify_id", "102",
					k[2], k[3], "isCommon", "0", "seqNo", "5"));
			assertTrue(list.body, list.body.contains("<td>102</td><td>" + k[3] + "</td>"));

			String tree = c.get("/roleztreeservlet?action=iniZTree&ITNO=103").body;
			// The capture is the new record id passed as updateSelf…(102,id). It is used below to
			// open the edit page and to delete the record.
			Matcher m = Pattern.compile(StringEscapeUtils.escapeHtml(k[3]) + "<a [^>]*javascript:updateSelf" + k[4] + "\\(102,(\\d+)\\)").matcher(tree);
			// The tree script must also build its edit and delete URLs for the same ITNO by
			// appending the id.
			assertTrue(tree, m.find() && tree.contains("\"/generictableservlet?action=editRecord&ITNO=" + k[1] + "&recordId=\" + id")
					&& tree.contains("\"/generictableservlet?action=deleteRecord&ITNO=" + k[1] + "&id=\" + id"));
			String id = m.group(1);
			TestApp.Page edit = c.get("/generictableservlet?action=editRecord&ITNO=" + k[1] + "&recordId=" + id);
			assertTrue(edit.body, edit.body.contains("name=\"" + k[2] + "\" value=\"" + k[3] + "\""));
			// Saves only the name field, prefixed with 改过. The list and the tree must then show
			// the new name under identify 102.
			list = c.follow(c.post("/generictableservlet", "action", "saveEditRecord", "ITNO", k[1], "recordId", id, k[2], "改过" + k[3]));
			assertTrue(list.body, list.body.contains("<td>102</td><td>改过" + k[3] + "</td>"));
			assertTrue(c.get("/roleztreeservlet?action=iniZTree&ITNO=103").body.contains(StringEscapeUtils.escapeHtml("改过" + k[3]) + "<a "));

			// The edited name still contains the original one, so the two assertFalse checks prove
			// that the edited record is gone from both the list and the tree.
			list = c.follow(c.get("/generictableservlet?action=deleteRecord&ITNO=" + k[1] + "&id=" + id));
			assertFalse(list.body, list.body.contains(k[3]));
			assertFalse(c.get("/roleztreeservlet?action=iniZTree&ITNO=103").body.contains(StringEscapeUtils.escapeHtml(k[3])));
		}
	}

	@Test
	public void noSessionGoesToLoginAndMissingRightToNoPurview() throws Exception {
		// Anonymous requests to either servlet get the login script.
		TestApp.Client anon = new TestApp.Client();
		assertTrue(anon.get("/purviewservlet?action=addRolePage&ITNO=101").body.contains(LOGIN));
		assertTrue(anon.get("/roleztreeservlet?action=iniZTree&ITNO=103").body.contains(LOGIN));

		TestApp.Client c = new TestApp.Client().login();
		// ITNO 199 is a right the admin does not hold, so the request gets the no-purview redirect
		// and role 1 is not deleted.
		assertTrue(c.get("/purviewservlet?action=delRole&ITNO=199&id=1").body.contains(NO_PURVIEW));
		assertEquals(0, count("select count(*) from admin_role where del=1 and role_ad_id=1"));
		assertTrue(c.get("/roleztreeservlet?action=addZTree&addType=addBtn&ITNO=199").body.contains(NO_PURVIEW));
	}

	@Test
	public void nonNumericCommunityIsRefused() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		// community must be numeric for both add and modify. Values such as 1 or 1=1 and abc get
		// the parameter-error alert instead of a save.
		TestApp.Page add = c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1 or 1=1",
				"role_name", "x");
		assertTrue(add.body.contains("alert('添加角色失败,参数错误，请刷新页面重试，谢谢！');"));
		TestApp.Page mod = c.post("/purviewservlet?action=modifyRole", "ITNO", "101", "role_id", "1", "community",
				"abc", "role_name", "x");
		assertTrue(mod.body.contains("alert('修改角色失败,参数错误，请刷新页面重试，谢谢！');"));
	}
}
