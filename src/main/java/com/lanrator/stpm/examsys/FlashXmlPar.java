/*
 * Parses flash configuration XML, where each archive child holds a title and a link.
 * getInitXmlFlash rejects duplicate titles, getOldXmlFlashMap reads the current title-to-link map,
 * and dealFlashXml syncs the database. Titles that are new get a database row and a rewritten
 * link, and titles that disappeared are deleted. Each method builds its own parser, and every
 * problem is reported as a message string, with "" meaning success.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.DB.DBControl;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class FlashXmlPar {

	public FlashXmlPar() {
	}

	// 创建不加载外部实体和外部DTD的解析器
	private static SAXBuilder createBuilder() {
		// Turns off external general and parameter entities and loading of external DTDs, so only
		// the file's own content is parsed.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public String getInitXmlFlash(String realpath) {
		String msg = "";
		try {
			SAXBuilder builder = createBuilder();
			Element root = null;
			Document doc;
			doc = builder.build(new File(realpath));
			root = doc.getRootElement();
			msg = initXmlFlash(root);
		} catch (Exception e) {
			msg = "您上传的首页FLASH配置文件无法读取，请在编辑工具中查证！";
			e.printStackTrace();
		}
		return msg;
	}

	public HashMap getOldXmlFlashMap(String realpath) {
		// Stays null when the file cannot be read or parsed.
		HashMap xmlFlashMap = null;
		try {
			SAXBuilder builder = createBuilder();
			Element root = null;
			Document doc;
			doc = builder.build(new File(realpath));
			root = doc.getRootElement();
			xmlFlashMap = new HashMap();
			oldXmlFlash(root, xmlFlashMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlFlashMap;
	}

	public String dealFlashXml(String realpath, HashMap oldMap,
			HttpServletRequest request) {
		String msg = "";
		try {
			SAXBuilder builder = createBuilder();
			Element root = null;
			Document doc;
			doc = builder.build(new File(realpath));
			root = doc.getRootElement();
			msg = dbXmlFlash(root, oldMap, realpath, request);
		} catch (Exception e) {
			msg = "同步工作面时，操作失败！";
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * First pass: each title missing from oldMap is sent to proc_other_xmlToWorkface with mode
	 * '1', with quotes doubled. The first column of the first result row is the new id. Second
	 * pass: runs only if the first produced no errors, and sends each old title absent from the
	 * upload with mode '2'.
	 */
	public String dbXmlFlash(Element root, HashMap oldMap, String realpath,
			HttpServletRequest request) {
		String msg = "";
		HashMap xmlFlashMap = new HashMap();
		String gId = "";
		List archiveList = root.getChildren("archive");
		for (int i = 0; i < archiveList.size(); i++) {
			Element archiveEle = (Element) archiveList.get(i);
			Element titleEle = archiveEle.getChild("title");
			Element linkEle = archiveEle.getChild("link");
			if (oldMap.get(titleEle.getTextTrim()) == null) {
				gId = "";
				String sql = "exec proc_other_xmlToWorkface '"
						+ titleEle.getTextTrim().replace("'", "''") + "','1'";
				ResultSet rs = null;
				DBControl db = new DBControl(request);
				try {
					rs = db.SelectDB(sql);
					if (rs.next())
						gId = rs.getString(1);
				} catch (Exception e) {
					msg += "增加工作面【" + titleEle.getTextTrim() + "】时，操作失败！";
					e.printStackTrace();
				} finally {
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (Exception e) {
						}
					}
					db.close();
					db = null;
				}
				// The link is rewritten even when the procedure failed, in which case gId is still
				// "".
				msg += modifiedXML(realpath, titleEle.getTextTrim(), gId);
			}
			// Collects the uploaded titles so the second pass can find titles that were removed.
			xmlFlashMap.put(titleEle.getTextTrim(), linkEle.getTextTrim());
		}

		if (msg.length() > 0)
			return msg;
		else {
			for (Iterator iterator = oldMap.keySet().iterator(); iterator
					.hasNext();) {
				String gName = (String) iterator.next();
				if (xmlFlashMap.get(gName) == null) {

					DBControl db = new DBControl(request);
					System.out.println("  gName = " + gName);
					String sql = "exec proc_other_xmlToWorkface '" + gName.replace("'", "''")
							+ "','2'";
					try {
						db.ExecuteDB(sql);
					} catch (Exception e) {
						msg += "删除工作面【" + gName + "】时，操作失败！";
						e.printStackTrace();
					} finally {

						db.close();
						db = null;
					}
				}

			}

		}
		return msg;
	}

	/**
	 * Returns the message for the first repeated title, or "" when all titles are distinct.
	 */
	public String initXmlFlash(Element root) {
		HashMap xmlFlashMap = new HashMap();
		List archiveList = root.getChildren("archive");
		for (int i = 0; i < archiveList.size(); i++) {
			Element archiveEle = (Element) archiveList.get(i);
			Element titleEle = archiveEle.getChild("title");
			Element linkEle = archiveEle.getChild("link");
			if (xmlFlashMap.get(titleEle.getTextTrim()) != null)
				return "您上传的首页FLASH配置文件中工作面名称【"
						+ titleEle.getTextTrim() + "】有重复的情况出现，请在编辑工具中查证！";
			xmlFlashMap.put(titleEle.getTextTrim(), linkEle.getTextTrim());
		}
		return "";
	}

	public void oldXmlFlash(Element root, HashMap xmlFlashMap) {
		List archiveList = root.getChildren("archive");
		for (int i = 0; i < archiveList.size(); i++) {
			Element archiveEle = (Element) archiveList.get(i);
			Element titleEle = archiveEle.getChild("title");
			Element linkEle = archiveEle.getChild("link");
			// A later archive with the same title overwrites the earlier entry.
			xmlFlashMap.put(titleEle.getTextTrim(), linkEle.getTextTrim());
		}
	}

	/**
	 * Reparses the file, sets the link of every archive titled gName to "/main.do?action=js&wc="
	 * plus gId, and writes the file back in place. Raw format keeps the original whitespace, and
	 * the output is encoded as UTF-8.
	 */
	public String modifiedXML(String filepath, String gName, String gId) {
		String msg = "";
		FileOutputStream out = null;
		try {
			SAXBuilder builder = createBuilder();
			Document document = builder.build(new File(filepath));
			Element rootElement = document.getRootElement();
			List list = rootElement.getChildren("archive");
			for (Iterator items = list.iterator(); items.hasNext();) {
				Element child = (Element) items.next();
				Element titleChild = child.getChild("title");
				if (titleChild.getTextTrim().equals(gName)) {
					Element linkChild = child.getChild("link");
					System.out.println("/main.do?action=js&wc=" + gId);
					linkChild.setText("/main.do?action=js&wc=" + gId);
				}
			}
			Format format = Format.getRawFormat();
			format.setEncoding("UTF-8");
			XMLOutputter output = new XMLOutputter(format);
			out = new FileOutputStream(filepath);
			output.output(document, out);
			output = null;
		} catch (Exception e) {
			System.err.println(e + "error");
			msg = "modifiedXML 操作失败！";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return msg;
	}

	public static void main(String args[]) {
		// Moves xml.xml to xml.xml.bak and renames txml.xml to xml.xml in a fixed directory.
		new FlashXmlPar();
		File file = new File("E:\\system\\tomcat\\webapps\\ROOT\\xml.xml");
		if (file.exists()) {
			file.renameTo(new File("E:\\system\\tomcat\\webapps\\ROOT\\xml.xml.bak"));
			file = null;
		}
		file = new File("E:\\system\\tomcat\\webapps\\ROOT\\txml.xml");
		file.renameTo(new File("E:\\system\\tomcat\\webapps\\ROOT\\xml.xml"));
	}
}
