/*
 * Stand-in for SQL Server (a database server that cannot be had here): a JDBC driver for URLs
 * "jdbc:tsql:<rest>" that opens H2 at "jdbc:<rest>" (MODE=MSSQLServer) and rewrites the T-SQL forms
 * the project uses and H2 rejects into H2's, in each SQL text handed to the connection or a statement:
 * convert(char(N),X,20|120); a recursive "with NAME as(select * from TABLE" (H2 needs its column list);
 * "insert into TABLE values(" on a table with an identity column (SQL Server skips that column);
 * "select distinct top N"; "COLLATE Chinese_PRC_..."; "exec NAME args" as "call NAME(args)".
 */
package sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsqlDriver implements Driver {

	private static final String PREFIX = "jdbc:tsql:";
	private static final Pattern CONVERT = Pattern.compile("(?i)convert\\s*\\(\\s*char\\s*\\(\\s*\\d+\\s*\\)\\s*,\\s*([^,()]+(\\([^()]*\\))?)\\s*,\\s*1?20\\s*\\)");
	private static final Pattern CTE = Pattern.compile("(?i)\\bwith\\s+(\\w+)\\s+as\\s*\\(\\s*select\\s+\\*\\s+from\\s+(\\w+)");
	private static final Pattern INSERT = Pattern.compile("(?i)\\binsert\\s+into\\s+(\\w+)\\s+values\\s*\\(");
	private static final Pattern DISTINCT_TOP = Pattern.compile("(?i)\\bselect\\s+distinct\\s+top\\s+(\\d+)");
	private static final Pattern COLLATE = Pattern.compile("(?i)\\s+collate\\s+Chinese_PRC_\\w+");
	private static final Pattern EXEC = Pattern.compile("(?is)^\\s*exec(?:ute)?\\s+([\\w.]+)\\s*(.*?)[\\s;]*$");

	static {
		try {
			DriverManager.registerDriver(new TsqlDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(Connection.class, h2, h2);
	}

	/** A proxy that hands the SQL text of prepare*, nativeSQL, execute* and addBatch through rewrite. */
	private static Object wrap(Class<?> type, Object target, Connection h2) {
		InvocationHandler handler = (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare")
					|| name.startsWith("execute") || name.equals("nativeSQL") || name.equals("addBatch"))) {
				args[0] = rewrite((String) args[0], h2);
			}
			try {
				Object result = method.invoke(target, args);
				return name.equals("createStatement") ? wrap(Statement.class, result, h2) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(TsqlDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static String rewrite(String sql, Connection h2) throws SQLException {
		sql = CONVERT.matcher(sql).replaceAll("FORMATDATETIME($1,'yyyy-MM-dd HH:mm:ss')");
		sql = DISTINCT_TOP.matcher(sql).replaceAll("select top $1 distinct");
		sql = COLLATE.matcher(sql).replaceAll("");
		Matcher m = CTE.matcher(sql);
		if (m.find()) {
			sql = sql.substring(0, m.end(1)) + "(" + columns(h2, m.group(2), false) + ")" + sql.substring(m.end(1));
		}
		m = INSERT.matcher(sql);
		if (m.find()) {
			String others = columns(h2, m.group(1), true);
			if (others != null) {
				sql = sql.substring(0, m.end(1)) + "(" + others + ")" + sql.substring(m.end(1));
			}
		}
		m = EXEC.matcher(sql);
		return m.matches() ? "call " + m.group(1) + "(" + m.group(2) + ")" : sql;
	}

	/** The table's columns in order, quoted; without the identity column, or null if it has none. */
	private static String columns(Connection h2, String table, boolean withoutIdentity) throws SQLException {
		DatabaseMetaData meta = h2.getMetaData();
		StringBuilder list = new StringBuilder();
		boolean identity = false;
		ResultSet rs = meta.getColumns(null, null, table.toUpperCase().replace("_", meta.getSearchStringEscape() + "_"), null);
		try {
			while (rs.next()) {
				if (withoutIdentity && "YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
					identity = true;
				} else {
					list.append(list.length() == 0 ? "\"" : ",\"").append(rs.getString("COLUMN_NAME")).append('"');
				}
			}
		} finally {
			rs.close();
		}
		return withoutIdentity && !identity ? null : list.toString();
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
