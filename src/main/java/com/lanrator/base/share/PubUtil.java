/*
 * Loads the lanrator.properties settings once and serves them by key. It also builds small
 * code-to-label maps for forms, keyed by the index strings "0", "1" and so on.
 */
package com.lanrator.base.share;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * 公共常量列表及系统设置（WEB-INF/conf/lanrator.properties）
 */
public class PubUtil {

	/**
	 * Null until loadSettings runs; before that, getSetting returns null for every key.
	 */
	private static Properties settings = null;

	/**
	 * 读取系统设置，只读一次
	 */
	public static synchronized void loadSettings(ServletContext context) {
		// Later calls return here, so settings are not reloaded while the class stays loaded.
		if (settings != null) {
			return;
		}
		Properties p = new Properties();
		try {
			InputStream in = context.getResourceAsStream("/WEB-INF/conf/lanrator.properties");
			try {
				// A missing file leaves in null and this call throws. The exception is printed and
				// an empty Properties is still stored, so every key then reads as null.
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		settings = p;
	}

	public static String getSetting(String key) {
		return settings == null ? null : settings.getProperty(key);
	}

	/**
	 * 上传、临时文件等的根目录（原 d:\ ），以 / 结尾
	 */
	public static String getDataDir() {
		return getSetting("dataDir");
	}

	private static HashMap list(String[] names) {
		HashMap map = new HashMap();
		for (int i = 0; i < names.length; i++) {
			// Keys are positions as strings, e.g. sexType() maps "0" and "1" to the two labels.
			map.put(String.valueOf(i), names[i]);
		}
		return map;
	}

	public static HashMap sexType() {
		return list(new String[] { "男", "女" });
	}

	public static HashMap GrouppostType() {
		return list(new String[] { "机关", "事业单位", "企业", "其他" });
	}

	public static HashMap degreeType() {
		return list(new String[] { "博士", "硕士", "学士", "其他" });
	}

	public static HashMap searchMode() {
		HashMap map = new HashMap();
		map.put("=", "精确查询");
		map.put("%", "模糊查询");
		return map;
	}

	public static String[] hiddenTroubleLevel() {
		return new String[] { "一般隐患", "重大隐患" };
	}
}
