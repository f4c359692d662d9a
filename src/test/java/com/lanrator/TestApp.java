package com.lanrator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app once per test run, as the README does (Jetty 9.4, src/main/webapp at /), on a
 * free localhost port, and gives each test a browser-like client with its own session cookie.
 */
public final class TestApp {

	private static Server server;
	private static int port;
	private static WebAppContext context;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	/** The started app's context, for building a DBControl in a test. */
	public static javax.servlet.ServletContextEvent contextEvent() throws Exception {
		start();
		return new javax.servlet.ServletContextEvent(context.getServletContext());
	}

	/** First column of the first row, or null; args fill the ? of the query in order. */
	public static String value(String sql, String... args) throws Exception {
		com.lanrator.base.DB.DBControl db = new com.lanrator.base.DB.DBControl(contextEvent());
		try {
			db.prepareDB(sql);
			for (int i = 0; i < args.length; i++) {
				db.setString(i + 1, args[i]);
			}
			java.sql.ResultSet rs = db.preparedQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			db.close();
		}
	}

	/**
	 * Behind the licence gate: fills a parser's static cache with the parser's own build method on a
	 * shipped WEB-INF/conf XML file, one entry per element, keyed by the element's attribute.
	 */
	public static void fillCache(Class<?> parser, String cacheField, String buildMethod, String xml, String element,
			String keyAttribute) throws Exception {
		java.lang.reflect.Method build = parser.getDeclaredMethod(buildMethod, org.jdom.Element.class, String.class);
		build.setAccessible(true);
		org.jdom.Element root = new org.jdom.input.SAXBuilder().build(new java.io.File("src/main/webapp/WEB-INF/conf/" + xml))
				.getRootElement();
		java.util.HashMap map = new java.util.HashMap();
		for (Object o : root.getChildren(element)) {
			String key = ((org.jdom.Element) o).getAttributeValue(keyAttribute);
			map.put(key, build.invoke(null, o, key));
		}
		java.lang.reflect.Field cache = parser.getDeclaredField(cacheField);
		cache.setAccessible(true);
		cache.set(null, map);
	}

	/** A response: status, body (decoded as GBK, the pages' charset) and raw bytes. */
	public static final class Page {
		public final int status;
		public final String body;
		public final byte[] bytes;
		public final HttpURLConnection connection;

		Page(int status, byte[] bytes, HttpURLConnection connection) throws Exception {
			this.status = status;
			this.bytes = bytes;
			this.body = new String(bytes, "GBK");
			this.connection = connection;
		}
	}

	/** A browser: keeps the session cookie between requests. */
	public static final class Client {
		private String cookie;

		public Page get(String pathAndQuery) throws Exception {
			return send(open(pathAndQuery, "GET"), null);
		}

		/** Posts a form; pairs are name, value, name, value ... encoded as GBK. */
		public Page post(String pathAndQuery, String... pairs) throws Exception {
			HttpURLConnection c = open(pathAndQuery, "POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			return send(c, form(pairs).getBytes("ISO-8859-1"));
		}

		/** Posts one file as multipart/form-data under the field name given, after the text fields (name, value, ...). */
		public Page upload(String pathAndQuery, String field, String fileName, byte[] data, String... fields) throws Exception {
			String boundary = "----lanratortest" + System.nanoTime();
			HttpURLConnection c = open(pathAndQuery, "POST");
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
						+ "\r\n").getBytes("GBK"));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("GBK"));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("GBK"));
			return send(c, body.toByteArray());
		}

		/** Opens the page that a response's script sends the browser to (its location.href='...'). */
		public Page follow(Page p) throws Exception {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("location\\.href='([^']*)'").matcher(p.body);
			if (!m.find()) {
				throw new AssertionError("no location.href in: " + p.body);
			}
			return get((m.group(1).startsWith("/") ? "" : "/") + m.group(1));
		}

		/** Logs in with the seeded account of the README. */
		public Client login() throws Exception {
			Page p = post("/adminlogin.do?action=login", "admin_name", "admin", "admin_pwd", "admin");
			if (!p.body.contains("欢迎")) {
				throw new AssertionError("login failed: " + p.body);
			}
			return this;
		}

		private HttpURLConnection open(String pathAndQuery, String method) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
			c.setRequestMethod(method);
			c.setInstanceFollowRedirects(false);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			return c;
		}

		private Page send(HttpURLConnection c, byte[] body) throws Exception {
			if (body != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null && setCookie.startsWith("JSESSIONID=")) {
				cookie = setCookie.split(";")[0];
			}
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				in.close();
			}
			return new Page(status, bytes.toByteArray(), c);
		}
	}

	/** Encodes name/value pairs as a GBK query string (usable in a URL or a form body). */
	public static String form(String... pairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "GBK")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "GBK"));
		}
		return sb.toString();
	}
}
