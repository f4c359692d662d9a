/*
 * Caches the text of each condition element in WEB-INF/conf/tableCondition.xml in a static map,
 * keyed by its name attribute. getTableConditions parses the file on first use. On a later miss it
 * re-reads the whole file, but only up to 20 times in total across all names.
 * reloadTableConditions refreshes one name or, before any map exists, every entry, and it shares
 * the class lock with lookups.
 */
package com.lanrator.stpm.genericTable.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLTableConditionPar {

	private static HashMap conditionMap = null;

	/**
	 * Counts full reloads triggered by misses for the life of the class. Nothing resets it, so
	 * after 20 such reloads a miss only logs.
	 */
	private static int reloadCount=0;
	/**
	 * 解析XML文件 
	 */
	private static void loadConditions(String realpath,String name) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = null;
			String path =realpath + "/WEB-INF/conf/tableCondition.xml";
			Document doc = builder.build(new File(path));

			root = doc.getRootElement();

			parseConditions(root,name);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void parseConditions(Element root,String name) {
		// Created once, by a load of every entry, so a reload of one name replaces only that entry
		// and keeps the others.
		if (conditionMap == null) {
			conditionMap = new HashMap();
			name = null;
		}
		List conditionList = root.getChildren("condition");
		boolean  loadAll = (name==null) ? true :false;
		for (int i = 0; i < conditionList.size(); i++) {
			Element cdEle = (Element) conditionList.get(i);
			String cdnoName = cdEle.getAttributeValue("name");
			if(loadAll){
				// Text is stored untrimmed. A full reload into an existing map replaces matching
				// names but keeps names that were dropped from the file.
				conditionMap.put(cdnoName, cdEle.getText());
			}else {
				if(name.equals(cdnoName)){
					conditionMap.put(cdnoName, cdEle.getText());
					System.out.println("CDNO已执行更新！");
					break;
				}
			}
		}
		if(loadAll){
			System.out.println("CDNO执行全部加载！");
		}
	}

	public static synchronized String getTableConditions(String realpath,String name) {
		if (conditionMap == null) {
			loadConditions(realpath,null);
			return conditionMap == null ? null : (String) conditionMap.get(name);
		}else{
			if(conditionMap.get(name)==null){
				if(reloadCount <20){
					loadConditions(realpath,null);
					reloadCount++;
				}
				System.out.println("条件名为："+name+"不在内存中，请查证！！！"+reloadCount );
				if(conditionMap.get(name)==null){
					System.out.println("条件名为："+name+"不在配置文件中，请查证，或重起服务！！！"+reloadCount);
				}
				// Returns null when the name is still absent after any reload.
				return (String) conditionMap.get(name);
			}
		}
		return (String) conditionMap.get(name);
	}
	
	public static synchronized void reloadTableConditions(String realpath,String name){
		loadConditions(realpath,name);
	}
	
	
	/**
	 * Runs one lookup against a fixed local web root and prints the result.
	 */
	public static void main(String[] args){
		String i = XMLTableConditionPar.getTableConditions("E:\\bd\\STPM\\webroot\\", "$2");
		System.out.println(i);
	}
	

}
