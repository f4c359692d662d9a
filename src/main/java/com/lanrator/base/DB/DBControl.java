/*
 * Wraps one JDBC connection per instance, opened with the driver, url, user and password settings
 * that PubUtil loads from the servlet context. The first instance for a given url runs each .sql
 * resource under /WEB-INF/db/ in name order through H2's RunScript. Statements from SelectDB and
 * prepareDB are kept in a list and released together by close(), which callers must call when they
 * are done. Most errors are printed and turned into null, false or 0 rather than thrown.
 */
package com.lanrator.base.DB;

import com.lanrator.base.share.PubUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import org.h2.tools.RunScript;

/**
 * 数据库操作类：每个实例一个连接，连接参数取自 WEB-INF/conf/lanrator.properties
 */
public class DBControl {

	/**
	 * Urls whose scripts have already run, or started running, while this class is loaded; access
	 * goes through the set's own monitor.
	 */
	private static final Set<String> initialized = new HashSet<String>();
	// 启动时（监听器）取得的应用上下文，之后的请求不必再经 session 取得
	private static ServletContext appContext = null;

	private Connection conn = null;
	/**
	 * The statement used by the prepared* methods. Each prepareDB replaces it, and the previous
	 * one stays in statements until close().
	 */
	private PreparedStatement pstmt = null;
	/**
	 * Every statement created by SelectDB or prepareDB, so that close() can release them together
	 * with their open result sets.
	 */
	private ArrayList<Statement> statements = new ArrayList<Statement>();

	public DBControl(HttpServletRequest request) {
		// Once any instance has stored a context, later requests skip getSession(); before that,
		// getSession() creates a session if the request has none.
		this(appContext != null ? appContext : request.getSession().getServletContext());
	}

	public DBControl(ServletContextEvent event) {
		this(event.getServletContext());
	}

	private DBControl(ServletContext context) {
		// Every instance overwrites the shared context, whichever constructor built it.
		appContext = context;
		// Settings are read only once; later calls return at once.
		PubUtil.loadSettings(context);
		try {
			Class.forName(PubUtil.getSetting("jdbc.driver"));
			String url = PubUtil.getSetting("jdbc.url");
			conn = DriverManager.getConnection(url, PubUtil.getSetting("jdbc.user"), PubUtil.getSetting("jdbc.password"));
			// Runs after the connection is open because the scripts execute on this connection.
			initDatabase(context, url);
		} catch (Exception e) {
			// Failures are only printed; if the connection was not opened, conn stays null and the
			// query helpers fall back to null, false or 0.
			e.printStackTrace();
		}
	}

	/**
	 * 首次连接时按文件名顺序执行 /WEB-INF/db/ 下的建表及初始数据脚本
	 */
	private void initDatabase(ServletContext context, String url) throws Exception {
		synchronized (initialized) {
			// add returns false when the url is already recorded, so the scripts run once per url.
			// The url is recorded before the scripts run, so a failing script is not retried.
			if (!initialized.add(url)) {
				return;
			}
			Set paths = context.getResourcePaths("/WEB-INF/db/");
			// getResourcePaths returns null when the folder does not exist.
			if (paths == null) {
				return;
			}
			// TreeSet sorts the paths as strings, so /WEB-INF/db/10-a.sql runs before
			// /WEB-INF/db/80-exams.sql, but 9-x.sql would run after both. Subfolder entries end
			// with / and fail the .sql test.
			for (Object path : new TreeSet(paths)) {
				if (!String.valueOf(path).endsWith(".sql")) {
					continue;
				}
				InputStream in = context.getResourceAsStream(String.valueOf(path));
				try {
					// Each script is read as UTF-8; an exception stops the remaining scripts and
					// reaches the constructor's catch.
					RunScript.execute(conn, new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			}
		}
	}

	public Connection getConnection() throws SQLException {
		return conn;
	}

	/**
	 * The statement is tracked so that close() releases it. The caller gets null on any error,
	 * including a null conn.
	 */
	public ResultSet SelectDB(String sql) {
		try {
			Statement stmt = conn.createStatement();
			statements.add(stmt);
			return stmt.executeQuery(sql);
		} catch (Exception e) {
			System.out.println("SelectDB error: " + sql);
			e.printStackTrace();
			return null;
		}
	}

	public boolean ExecuteDB(String sql) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
			return true;
		} catch (Exception e) {
			System.out.println("ExecuteDB error: " + sql);
			e.printStackTrace();
			return false;
		} finally {
			// The statement is closed here rather than tracked, because nothing from it is
			// returned.
			closeStatement(stmt);
		}
	}

	/**
	 * Returns the first column of the first row as an int, e.g. 42 for a count(*) over 42 rows; a
	 * failed query or an empty result gives 0.
	 */
	public int countRow(String sql) {
		ResultSet rs = SelectDB(sql);
		try {
			if (rs != null && rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResultSet(rs);
		}
		return 0;
	}

	public void prepareDB(String sql) {
		try {
			// Setters and executes that follow act on this statement until the next prepareDB or
			// closePrepared.
			pstmt = conn.prepareStatement(sql);
			statements.add(pstmt);
		} catch (Exception e) {
			System.out.println("prepareDB error: " + sql);
			e.printStackTrace();
			// With pstmt null, the next setter or execute throws NullPointerException.
			pstmt = null;
		}
	}

	public void setString(int index, String value) throws SQLException {
		pstmt.setString(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		pstmt.setInt(index, value);
	}

	public ResultSet preparedQuery() throws SQLException {
		return pstmt.executeQuery();
	}

	public void preparedExeDB() throws SQLException {
		pstmt.executeUpdate();
	}

	public void preparedAddBatch() throws SQLException {
		pstmt.addBatch();
	}

	public void preparedClearBatch() throws SQLException {
		pstmt.clearBatch();
	}

	public void preparedClearParameters() throws SQLException {
		pstmt.clearParameters();
	}

	/**
	 * Returns null instead of throwing, so callers test for null to detect a failed batch.
	 */
	public int[] PreparedExeBatch() {
		try {
			return pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
	}

	public void closePrepared() {
		closeStatement(pstmt);
		pstmt = null;
	}

	private void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		// Closing each statement also closes its open result set, so ResultSets handed out earlier
		// cannot be read after close().
		for (Statement stmt : statements) {
			closeStatement(stmt);
		}
		statements.clear();
		pstmt = null;
		// A second call finds conn null and the list empty, and does nothing.
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
	}
}
