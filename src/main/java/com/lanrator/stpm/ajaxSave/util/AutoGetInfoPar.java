/*
 * Parses WEB-INF/conf/autoGetInfo.xml under a given web root into AutoInfoData objects, one per
 * table element, held in a static map keyed by tableName. The first lookup loads every table, and
 * later lookups read only the map. reloadAutoInfoDatas re-parses the file to overwrite one named
 * table, or all of them when the name is null.
 */
package com.lanrator.stpm.ajaxSave.util;

import com.lanrator.stpm.ajaxSave.Data.AutoInfoData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 该类用于对自动保存时需要提取信息的数据表进行缓存操作 提取信息需要从xml文件autoGetInfo.xml中来,该类负责解析该文件 程序需要读取表，对应吧相关参数设置到table中
 */
public class AutoGetInfoPar {
	private static String TABLE_TAG = "table";

	private static String TABLE_NAME_ATTR = "tableName";

	private static String TYPE_ATTR = "type";

	private static String FIELDS_ATTR = "fields";

	private static String OPT_FIELDS_ATTR = "optFields";

	/**
	 * Null until a file has parsed; later loads put into the same map, so tables dropped from the
	 * file stay cached.
	 */
	private static HashMap tableCache = null;

	/**
	 * 
	 * @param realpath
	 *            服务安装到硬盘上的绝对路径
	 * @param name
	 *            要加载信息的表名，为null时加载全部
	 */
	private static void loadConfig(String realpath, String name) {
		// Exceptions are only printed, so callers cannot tell that a load failed.
		try {
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体和外部DTD
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = null;
			Element root = null;
			String path = realpath + "/WEB-INF/conf/autoGetInfo.xml";
			doc = builder.build(new File(path));
			root = doc.getRootElement();
			if (tableCache == null) {
				tableCache = new HashMap();
			}
			parseTables(root, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 
     * @param root
     * @param name
     */
	private static void parseTables(Element root, String name) {
		// With a name, stops at the first matching element; when loading all, a later element with
		// a repeated tableName replaces the earlier one.
		List tableList = root.getChildren(TABLE_TAG);
		Element tableEle;
		boolean loadAll = name == null ? true : false;
		String aName;
		for (Iterator it = tableList.iterator(); it.hasNext();) {
			tableEle = (Element) it.next();
			aName = tableEle.getAttributeValue(TABLE_NAME_ATTR);
			if (loadAll) {
				tableCache.put(aName, buildAutoInfo(tableEle, aName));
			} else {
				if (name.equals(aName)) {
					tableCache.put(aName, buildAutoInfo(tableEle, aName));
					System.out.println("AUTOGETINFO已执行更新！");
					break;
				}
			}
		}
		if (loadAll) {
			System.out.println("AUTOGETINFO执行全部加载！");
		}
	}

	/**
	 * Both fields and optFields must be present. fields is split on commas. optFields holds
	 * comma-separated name|type pairs, so "status|2,kind|1" gives two OPTFieldData, and a pair
	 * without | makes nextToken throw, ending the whole load. The element's trimmed text becomes
	 * the SQL.
	 */
	private static AutoInfoData buildAutoInfo(Element tableEle,
			String aName) {
		AutoInfoData tData = new AutoInfoData();
		tData.setTableName(aName);
		tData.setType(tableEle.getAttributeValue(TYPE_ATTR));
		StringTokenizer tokenizer = new StringTokenizer(tableEle
				.getAttributeValue(FIELDS_ATTR), ",");
		while (tokenizer.hasMoreTokens()) {
			tData.addSelectField(tokenizer.nextToken());
		}
		tokenizer = new StringTokenizer(tableEle
				.getAttributeValue(OPT_FIELDS_ATTR), ",");
		StringTokenizer pairTokenizer;
		OPTFieldData opt;
		while (tokenizer.hasMoreTokens()) {
			pairTokenizer = new StringTokenizer(tokenizer.nextToken(), "|");
			opt = new OPTFieldData();
			opt.setName(pairTokenizer.nextToken());
			opt.setType(pairTokenizer.nextToken());
			tData.addOptField(opt);
		}

		tData.setGetInfoSql(tableEle.getTextTrim());
		return tData;
	}

	/**
	 * Unknown names return null: on the first call straight after the fresh load, later with a
	 * printed notice. The file is never re-read here.
	 */
	public static AutoInfoData getXMLAutoInfoDataByTableName(String realpath,
			String tableName) {
		if (tableCache == null) {
			loadConfig(realpath, null);
			return (AutoInfoData) tableCache.get(tableName);
		} else {
			if (tableCache.get(tableName) == null) {
				System.out.println("getXMLAutoInfoDataByTableName表名为："
						+ tableName + "不在配置文件中，请查证，或重起服务！！！");
				return null;
			}
			return (AutoInfoData) tableCache.get(tableName);
		}
	}

	public static void reloadAutoInfoDatas(String realpath, String name) {
		loadConfig(realpath, name);
	}

	/**
	 * Manual check that loads one table from a fixed local web root and prints its parts.
	 */
	public static void main(String[] args) {
		new AutoGetInfoPar();
		AutoInfoData data = AutoGetInfoPar
				.getXMLAutoInfoDataByTableName("E:\\bd\\STPM\\webroot\\",
						"requisition");
		System.out.println(data.getTableName());
		System.out.println(data.getOptList());
		System.out.println(data.getType());
		System.out.println(data.getSelectFieldList());
		System.out.println(data.getGetInfoSql());
	}
}
