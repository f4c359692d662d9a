package com.lanrator.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles and menu rights (P1-P5) through /purviewservlet and /roleztreeservlet, logged in as the
 * seeded admin (role 1: rights 100-103 of 20-roles.sql).
 */
public class RolesTest {

	private static final String LOGIN = "alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';";
	private static final String NO_PURVIEW = "location.href='adminlogin.do?action=noPurview';";
	private static final String LIST = "location.href='/generictableservlet?action=recordList&tableName=";

	@BeforeClass
	public static void startApp() throws Exception {
		TestApp.start();
	}

	private static int count(String sql) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			return db.countRow(sql);
		} finally {
			db.close();
		}
	}

	private static String roleId(String name) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			db.prepareDB("select role_ad_id from admin_role where role_name=?");
			db.setString(1, name);
			java.sql.ResultSet rs = db.preparedQuery();
			assertTrue(rs.next());
			return rs.getString(1);
		} finally {
			db.close();
		}
	}

	@Test
	public void p1AddRolePageAndAddRole() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		TestApp.Page form = c.get("/purviewservlet?action=addRolePage&ITNO=101&CDNO=c1&tableName=admin_role");
		assertTrue(form.body.contains("<input type=\"hidden\" name=\"action\" value=\"addRole\">"));
		assertTrue(form.body.contains("name=\"ITNO\" value=\"101\""));
		assertTrue(form.body.contains("<input type=\"checkbox\" name=\"s0_0_0\" value=\"101\""));
		assertTrue(form.body.contains("<select name=\"community\"><option value=\"1\" selected>示例</option></select>"));

		TestApp.Page saved = c.post("/purviewservlet?action=addRole", "ITNO", "101", "CDNO", "c1", "tableName",
				"admin_role", "community", "1", "role_name", "新角色", "about", "说明", "values", "s0", "values1",
				"s0_0,", "values2", "s0_0_0", "s0_0", "100", "s0_0_0", "101", "combRadio101", "101");
		assertTrue(saved.body, saved.body.contains("alert('增加角色成功');" + LIST
				+ "admin_role&CDNO=c1&ITNO=101&$TABLEKEYWORD=null';"));
		String edit = c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + roleId("新角色")).body;
		assertTrue(edit.contains("value=\"100\" onClick=\"selectAllRole(this,'s0_0');\" checked>角色与权限"));
		assertTrue(edit.contains("value=\"101\" onClick=\"selectAllRole(this,'s0_0_0');\"checked>角色管理"));
		assertTrue(edit.contains("name='combRadio101' value='101'checked >全部操作"));
		assertFalse(edit.contains("value=\"1\" onClick=\"selectAllSubRole(this,'s0',12);\" checked"));

		TestApp.Page dup = c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1", "role_name",
				"新角色", "values", "", "values1", "", "values2", "");
		assertTrue(dup.body, dup.body.contains("alert('角色名称：新角色 已存在');"));
	}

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
		assertTrue(c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + roleId("复制角色")).body.contains(checked102));

		TestApp.Page p = c.post("/purviewservlet?action=modifyRole", "ITNO", "101", "role_id", id, "community", "1",
				"role_name", "改名角色", "values", "s0", "values1", "", "values2", "", "s0", "1");
		assertTrue(p.body, p.body.contains("alert('修改角色成功');" + LIST));
		assertEquals(id, roleId("改名角色"));
		String edit = c.get("/purviewservlet?action=modifyRolePage&ITNO=101&role_id=" + id).body;
		assertTrue(edit.contains("<input type=\"text\" name=\"role_name\" value=\"改名角色\">"));
		assertFalse(edit.contains(checked102));
		assertNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		assertEquals(1, count("select count(*) from operation_log_1 where content='修改角色：改名角色' and result='成功'"
				+ " and log_time like '20__-__-__ __:__:__'"));
	}

	@Test
	public void p3DeleteRoles() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		String id = roleId("临时角色");
		assertNotNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		TestApp.Page p = c.get("/purviewservlet?action=delRole&ITNO=101&CDNO=c1&id=" + id + "&id=99999&id=x");
		assertTrue(p.body, p.body.contains("alert('角色已成功删除');" + LIST + "null&CDNO=c1&ITNO=101"));
		assertEquals(1, count("select count(*) from admin_role where del=1 and role_ad_id=" + id));
		assertEquals(0, count("select count(*) from adrole_purview_1 where role_ad_id=" + id));
		assertEquals(1, count("select count(*) from admin where del=1 and admin_name='temp'"));
		assertNull(ItnoDataHash.getItnoRoleData("1", id, "102"));
		assertEquals(0, count("select count(*) from admin_role where del=1 and role_ad_id=1"));
	}

	@Test
	public void p4ViewUserPurview() throws Exception {
		TestApp.Page p = new TestApp.Client().login().get("/purviewservlet?action=viewUserPurview&ITNO=102&user_id=1");
		for (String v : new String[] { "admin", "管理员", "系统管理员", "示例", "综合", "办公室" }) {
			assertTrue(v, p.body.contains("<td>" + v + "</td>"));
		}
		assertTrue(p.body.contains("┗角色管理&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#6633ff\">操作／查看：</font>"
				+ "<span style='display:inline' id='comb_span101'><input type='radio' name='combRadio101' value='101'checked disabled>全部操作"));
	}

	@Test
	public void p5MenuTreeAndAddTrees() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		TestApp.Page tree = c.get("/roleztreeservlet?action=iniZTree&ITNO=103&CDNO=c1&tableName=admin_purview_1");
		assertTrue(tree.body.contains("<title>菜单管理</title>"));
		assertTrue(tree.body.contains("var query = \"&ITNO=103&CDNO=c1&tableName=admin_purview_1\";"));
		assertTrue(tree.body.contains("var zNodes = [{id:'1',pId:'0', name:'系统管理',childOuter:false,url:'#'"));
		assertTrue(tree.body.contains("{id:'101',pId:'100', name:'角色管理',"));

		TestApp.Page btn = c.get("/roleztreeservlet?action=addZTree&addType=addBtn&ITNO=103");
		assertTrue(btn.body.contains("<title>添加按钮</title>"));
		assertTrue(btn.body.contains("name=\"ITNO\" value=\"103\""));
		assertTrue(btn.body.contains("{id:101, pId:100, name:'角色管理'"));
		TestApp.Page comb = c.get("/roleztreeservlet?action=addZTree&addType=addComb&ITNO=103");
		assertTrue(comb.body.contains("<title>添加组合</title>"));
	}

	@Test
	public void noSessionGoesToLoginAndMissingRightToNoPurview() throws Exception {
		TestApp.Client anon = new TestApp.Client();
		assertTrue(anon.get("/purviewservlet?action=addRolePage&ITNO=101").body.contains(LOGIN));
		assertTrue(anon.get("/roleztreeservlet?action=iniZTree&ITNO=103").body.contains(LOGIN));

		TestApp.Client c = new TestApp.Client().login();
		assertTrue(c.get("/purviewservlet?action=delRole&ITNO=199&id=1").body.contains(NO_PURVIEW));
		assertEquals(0, count("select count(*) from admin_role where del=1 and role_ad_id=1"));
		assertTrue(c.get("/roleztreeservlet?action=addZTree&addType=addBtn&ITNO=199").body.contains(NO_PURVIEW));
	}

	@Test
	public void nonNumericCommunityIsRefused() throws Exception {
		TestApp.Client c = new TestApp.Client().login();
		TestApp.Page add = c.post("/purviewservlet?action=addRole", "ITNO", "101", "community", "1 or 1=1",
				"role_name", "x");
		assertTrue(add.body.contains("alert('添加角色失败,参数错误，请刷新页面重试，谢谢！');"));
		TestApp.Page mod = c.post("/purviewservlet?action=modifyRole", "ITNO", "101", "role_id", "1", "community",
				"abc", "role_name", "x");
		assertTrue(mod.body.contains("alert('修改角色失败,参数错误，请刷新页面重试，谢谢！');"));
	}
}
