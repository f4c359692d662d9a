/*
 * Integration tests against the web app that TestApp starts. They cover the permission cache
 * filled at startup, login and the script redirects for a missing login or missing rights, and the
 * helpers BaseData, Paginate, PubFunction and DBControl. Tests that write to the database remove
 * their rows or table in finally blocks, so a failed assertion still cleans up.
 */
package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.Paginate;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.SCListener.dao.RoleJurisdictionDao;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;

import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;

/** Start, login, and the core classes every job rests on. */
public class CoreTest {

	/**
	 * TestApp.start returns at once when a server is already running, so every test in the run
	 * shares one server and database.
	 */
	@BeforeClass
	public static void startApp() throws Exception {
		TestApp.start();
	}

	@Test
	public void startupLoadsPermissionCacheAndServletsSendStrangersToLogin() throws Exception {
		assertNotNull(ItnoDataHash.getItnoRoleData("1", "1", "1"));
		// The refusal is a script page, so the status is 200 and only the body shows the login
		// redirect.
		TestApp.Page p = new TestApp.Client().get("/purviewservlet?action=viewUserPurview&ITNO=1");
		assertEquals(200, p.status);
		assertTrue(p.body.contains("adminlogin.do?action=loginForm"));
	}

	@Test
	public void permissionCacheLoadsWithMoreThanTenCommunityTypes() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			// Adds ten communities with cType 2 to 11, so some type values have two digits, then a
			// permission row; the cache is reloaded to check that identify 1999 is found.
			for (int t = 2; t <= 11; t++) {
				db.prepareDB("insert into community(community_name, cShortName, cType, business_name) values ('单位', '单位', ?, '综合')");
				db.setInt(1, t);
				db.preparedExeDB();
			}
			db.ExecuteDB("insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '1999', 0, '-1')");
			new RoleJurisdictionDao().getCheckoutInfo(TestApp.contextEvent());
			assertNotNull(ItnoDataHash.getItnoRoleData("1", "1", "1999"));
		} finally {
			// Deletes every community with cType above 1, not only the rows added here, so any
			// seed rows in that range would go as well.
			db.ExecuteDB("delete from community where cType > 1");
			db.ExecuteDB("delete from adrole_purview_1 where identify='1999'");
			db.close();
		}
	}

	@Test
	public void yearListOffersThisYearAndTheNext() {
		int y = Calendar.getInstance().get(Calendar.YEAR);
		// The expected text is built from the current year: year y gives option y, then option
		// y+1, and nothing else.
		assertEquals("<option value=" + y + ">" + y + "</option><option value=" + (y + 1) + ">" + (y + 1) + "</option>",
				new PubFunction().getYearList());
	}

	@Test
	public void loginFormLoginAndRights() throws Exception {
		TestApp.Client c = new TestApp.Client();
		assertTrue(c.get("/adminlogin.do?action=loginForm").body.contains("name=\"admin_pwd\""));
		// A wrong password shows the error text and gives no login, since the next request still
		// ends at the login form.
		TestApp.Page wrong = c.post("/adminlogin.do?action=login", "admin_name", "admin", "admin_pwd", "nope");
		assertTrue(wrong.body.contains("用户名或密码错误"));
		assertTrue(c.get("/purviewservlet?action=viewUserPurview&ITNO=1").body.contains("loginForm"));

		c.login();
		TestApp.Page allowed = c.get("/purviewservlet?action=viewUserPurview&ITNO=1&user_id=1");
		assertFalse(allowed.body.contains("loginForm"));
		assertFalse(allowed.body.contains("noPurview"));
		// With a login but an ITNO outside the user's rights, the script points to noPurview
		// instead of loginForm.
		assertTrue(c.get("/purviewservlet?action=viewUserPurview&ITNO=98765").body.contains("adminlogin.do?action=noPurview"));
		assertTrue(c.get("/adminlogin.do?action=noPurview").body.contains("没有该操作的权限"));
	}

	@Test
	public void baseDataCursor() {
		BaseData bd = new BaseData();
		// next on an empty BaseData is false; rows count from 0, first rewinds the cursor, and an
		// unknown field or row reads null.
		assertFalse(bd.next());
		bd.addRow();
		bd.setField(0, "a", "x");
		bd.addRow();
		bd.setField(1, "a", "y");
		assertEquals(2, bd.rowSize());
		assertTrue(bd.next());
		assertTrue(bd.next());
		assertFalse(bd.next());
		bd.first();
		assertTrue(bd.next());
		assertEquals("y", bd.getField(1, "a"));
		assertNull(bd.getField(1, "b"));
		assertNull(bd.getField(5, "a"));
		bd.clear();
		assertEquals(0, bd.rowSize());
		assertFalse(bd.next());
	}

	@Test
	public void paginateLinksCarryPageAndTail() {
		// The proxy answers every request method with "/wfservlet"; a method with a non-String
		// return type would throw ClassCastException, so this works only while Paginate calls
		// String-returning methods.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> "/wfservlet");
		// 45 records at 20 per page give ceil(45/20) = 3 pages; page 1 shows next and last links
		// but no first link.
		Paginate first = new Paginate(45, 20, 1);
		first.setRoll("&action=recordList&total=45", request);
		String roll = first.getRoll();
		assertTrue(roll.contains("共45条记录 第1/3页"));
		assertTrue(roll.contains("href=\"/wfservlet?page=2&action=recordList&total=45\">下一页"));
		assertTrue(roll.contains("href=\"/wfservlet?page=3&action=recordList&total=45\">尾页"));
		assertFalse(roll.contains(">首页"));

		// Page 9 is past the end and shows as 3/3, with previous page 2 and no next link.
		Paginate last = new Paginate(45, 20, 9);
		last.setAjaxRoll("&action=ajaxRecordList", "action=excelExport", request);
		assertTrue(last.getRoll().contains("第3/3页"));
		assertTrue(last.getRoll().contains("javascript:ajaxRoll('/wfservlet?page=2&action=ajaxRecordList')\">上一页"));
		assertTrue(last.getRoll().contains("href=\"/wfservlet?action=excelExport\""));
		assertFalse(last.getRoll().contains(">下一页"));
	}

	@Test
	public void dbControlPreparedBatchAndErrors() throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			assertTrue(db.ExecuteDB("create table core_test_t(id int, name nvarchar(20))"));
			db.prepareDB("insert into core_test_t(id,name) values(?,?)");
			for (int i = 1; i <= 3; i++) {
				db.setInt(1, i);
				db.setString(2, "n" + i);
				db.preparedAddBatch();
			}
			assertEquals(3, db.PreparedExeBatch().length);
			db.prepareDB("select name from core_test_t where id=?");
			db.setInt(1, 2);
			ResultSet rs = db.preparedQuery();
			assertTrue(rs.next());
			assertEquals("n2", rs.getString(1));
			ResultSet all = db.SelectDB("select id from core_test_t order by id");
			// The count query runs while all is still open, and all.next afterwards shows the
			// count did not close it.
			assertEquals(3, db.countRow("select count(*) from core_test_t"));
			assertTrue(all.next());
			assertEquals(1, all.getInt(1));
			// Failures come back as values, not exceptions: false from ExecuteDB, null from
			// SelectDB, and null from a batch whose 40-character name overflows nvarchar(20).
			assertFalse(db.ExecuteDB("insert into no_such_table values(1)"));
			assertNull(db.SelectDB("select * from no_such_table"));
			db.prepareDB("insert into core_test_t(id,name) values(?,?)");
			db.setInt(1, 9);
			db.setString(2, "this name is far too long for the column");
			db.preparedAddBatch();
			assertNull(db.PreparedExeBatch());
			db.closeResultSet(null);
			db.closePrepared();
		} finally {
			db.ExecuteDB("drop table core_test_t");
			db.close();
		}
	}
}
