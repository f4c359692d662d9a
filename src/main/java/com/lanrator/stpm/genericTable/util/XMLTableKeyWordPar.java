/*
 * Maps each tableKeyWord element's name attribute to its text from WEB-INF/conf/tableKeyWord.xml,
 * held in a static map that is filled on the first lookup. Once loaded, getTableKeyWords returns
 * the stored text, or the name itself when it is unknown, without re-reading the file.
 * reloadTableKeyWords refreshes one entry or, when called with null, all entries.
 */
package com.lanrator.stpm.genericTable.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLTableKeyWordPar {

	private static HashMap keyWordMap = null;
	private static int reloadCount=0;
	/**
	 * 解析XML文件 
	 */
	private static void loadKeyWords(String realpath,String name) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = null;
			String path =realpath + "/WEB-INF/conf/tableKeyWord.xml";
			Document doc = builder.build(new File(path));

			root = doc.getRootElement();

			parseKeyWords(root,name);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void parseKeyWords(Element root,String name) {
		// The first load reads every entry, even when a reload names one.
		if (keyWordMap == null) {
			keyWordMap = new HashMap();
			name = null;
		}
		List tableKeyWordList = root.getChildren("tableKeyWord");
		boolean loadAll = (name==null) ? true : false;
		System.out.println("TABLEKEYWORD name="+name+"=="+loadAll);
		for (int i = 0; i < tableKeyWordList.size(); i++) {
			Element keyWordEle = (Element) tableKeyWordList.get(i);
			String keyName = keyWordEle.getAttributeValue("name");
			if(loadAll){
				keyWordMap.put(keyWordEle.getAttributeValue("name"), keyWordEle.getText());
			}else {
				if(name.equals(keyName)){
					keyWordMap.put(keyName, keyWordEle.getText());
					System.out.println("TABLEKEYWORD已执行更新！");
					break;
				}
			}
		}
		if(loadAll){
			System.out.println("TABLEKEYWORD执行全部加载！");
		}
	}

	public static synchronized String getTableKeyWords(String realpath,String name) {
		if (keyWordMap == null) {
			loadKeyWords(realpath,null);
			// A first call with a null name looks up the null key, which an element without a name
			// attribute would have stored; later calls with null return null directly.
			return keyWordMap == null ? null : (String) keyWordMap.get(name);
		}else {
			if(name==null){
				return null; 
			}
			if(keyWordMap.get(name)==null){
				System.out.println("tableKeyWord名为:"+name+"不在配置文件中，请查证，如果不是动态增加请重起服务！！！");
				// An unknown name comes back unchanged, so "$1" returns "$1", and a caller cannot
				// tell a miss from a key word mapped to its own name.
				return name;
			}
		}
		return (String) keyWordMap.get(name);
	}
	
	public static synchronized void reloadTableKeyWords(String realpath,String name){
		loadKeyWords(realpath,name);
	}
	
	/**
	 * Performs one lookup against a fixed local web root and prints the result.
	 */
	public static void main(String[] args){
		String i = XMLTableKeyWordPar.getTableKeyWords("E:\\bd\\STPM\\webroot\\", "$1");
		System.out.println(i);
	}
}
