/*
 * Reads view-table templates from WEB-INF/conf/viewTableRecord.xml under a web root and caches
 * them in a static map keyed by each template's tid attribute. Each viewTableRecordTemplate
 * element becomes one template object holding one view entry per table child, with attachment and
 * field lists, image list, row name, record count and the element text as view SQL, plus a word
 * SQL derived from the wordOpt attribute. getXMLTableDataByTemplateId fills the cache on first use
 * and then only reads it, while reloadWfTableTemplates rebuilds one named template or all. Both
 * public methods are synchronized on the class, so a reload never runs during a lookup.
 */
package com.lanrator.stpm.workflow.util;

import com.lanrator.stpm.workflow.data.ViewData;
import com.lanrator.stpm.workflow.data.WFTableTemplateData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WFTablePar {
	private static String templateTag = "viewTableRecordTemplate";
	private static String idAttr = "tid";
	private static String projectTitleAttr = "projectTitle";
	private static String downFileTitleAttr = "downFileTitle";
	private static String singlenessAttr = "singleness";
	private static String tableTag = "table";
	private static String tableNameAttr = "tableName";
	private static String attListAttr = "attList";
	private static String imageListAttr = "imageList";
	private static String rowNameAttr = "rowName";
	private static String wordRecordCountAttr = "wordRecordCount";
	private static String wordOptAttr = "wordOpt";
	private static String fieldsAttr = "fields";
	private static String excelToHtmlAttr="excelTohtml";
	
	/**
	 * Maps tid to WFTableTemplateData; stays null until a first load gets through the file.
	 */
	private static HashMap templateCache=null;


	private static void loadTemplates(String realpath,String name) {
		// Taken before loading, so a failed reload keeps the templates already cached instead of
		// dropping them.
		boolean firstLoad = (templateCache == null);
		try {
			SAXBuilder builder = new SAXBuilder();
			Element root = null;
			String path = realpath + "/WEB-INF/conf/viewTableRecord.xml";
			// The whole file is parsed again on every call, even when one template is refreshed.
			Document doc = builder.build(new File(path));

			root = doc.getRootElement();
			if (templateCache==null ){
				templateCache = new HashMap();
				
			}
			parseTemplates(root,name);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed first load leaves no cache, so the lookup answers null and the next one reads the file again.
			if (firstLoad) {
				templateCache = null;
			}
		}
	
	}

	// name为null时加载全部模板，否则只将对应的模板放入cache库
	private static void parseTemplates(Element root,  String name) {
		// Only direct children of the root with this tag are read.
		List templateList = root.getChildren(templateTag);
		Element templateEle;
		
		String wtName;
		boolean loadAll=false;
		if (name==null){
			loadAll=true;
		}
		for (Iterator it = templateList.iterator(); it.hasNext();) {
			templateEle = (Element) it.next();
			wtName = templateEle.getAttributeValue(idAttr);
			if(loadAll){
				// Two elements with the same tid: the later one wins here, while a named reload
				// takes the first match and stops.
				templateCache.put(wtName, buildTemplate(templateEle, wtName));
			
			}else{
			
				// With no matching tid the cache is left as it was, old entry included.
				if ((name.equals(wtName))){
					templateCache.put(wtName, buildTemplate(templateEle, wtName));
					System.out.println("VIEWDOC已执行更新！");
					break;
				}
				
			}
			
		}
		if (loadAll){
			System.out.println("VIEWDOC执行全部加载！");
		}
		
	}

	private static WFTableTemplateData buildTemplate(Element templateEle,
			String wtName) {

		WFTableTemplateData tData = new WFTableTemplateData();
		tData.setTId(wtName);

		tData.setProjectTitle(templateEle.getAttributeValue(projectTitleAttr));
		tData.setDownFileTitle(templateEle
				.getAttributeValue(downFileTitleAttr));

		tData.setSingleness(templateEle.getAttributeValue(singlenessAttr));

		List tableList = templateEle.getChildren(tableTag);
		Iterator table = tableList.iterator();
		while (table.hasNext()) {
			ViewData vdata = new ViewData();
			Element tableEle = (Element) table.next();

			vdata.setTableName(tableEle.getAttributeValue(tableNameAttr));

			// The attList attribute must be present, since it is trimmed directly; "a|b" gives two
			// entries, a blank value none.
			if (!(tableEle.getAttributeValue(attListAttr).trim().equals(""))) {
				StringTokenizer tokenizer = new StringTokenizer(tableEle
						.getAttributeValue(attListAttr), "|");
				while (tokenizer.hasMoreTokens()) {

					vdata.SetAttList(tokenizer.nextToken());
				}
			}
			

			if (tableEle.getAttributeValue(imageListAttr) != null) {
				vdata.setImageList(tableEle.getAttributeValue(imageListAttr));
			}
			// Read from the template element, so a trimmed "Y" in any case marks every table of
			// that template.
			if (templateEle.getAttributeValue(excelToHtmlAttr) != null &&
				    templateEle.getAttributeValue(excelToHtmlAttr).trim().equalsIgnoreCase("Y")){
				vdata.setExcelTohtml(true);
			}
			vdata.setRowName(tableEle.getAttributeValue(rowNameAttr));

			// The record count is read only when rowName is non-blank; a non-numeric value throws
			// in parseInt and ends the load, which loadTemplates catches.
			if ((vdata.getRowName() != null)
					&& (vdata.getRowName().trim().length() != 0)) {
				if ((tableEle.getAttributeValue(wordRecordCountAttr) != null)
						&& (tableEle.getAttributeValue(wordRecordCountAttr)
								.trim().length() != 0)) {
					vdata.setWordRecordCount(Integer.parseInt(tableEle
							.getAttributeValue(wordRecordCountAttr)));
				}

			}
			// A fields value such as "a,b,c" adds three view fields.
			StringTokenizer tokenizer = new StringTokenizer(tableEle
					.getAttributeValue(fieldsAttr), ",");
			while (tokenizer.hasMoreTokens()) {

				vdata.SetViewFieldList(tokenizer.nextToken());
			}
			// JDOM trims the text and collapses inner whitespace to single spaces.
			vdata.setViewSql(tableEle.getTextTrim());
			// Without wordOpt the word SQL is just the view SQL.
			if ((tableEle.getAttributeValue(wordOptAttr) == null)
					|| tableEle.getAttributeValue(wordOptAttr).trim().length() == 0) {
				vdata.setWordSql(vdata.getViewSql());
			} else {

				applyWordOptions(vdata, tableEle
						.getAttributeValue(wordOptAttr));
			}
			tData.setTableListByViewData(vdata);

		}

		return tData;
	}

	// wordOpt格式为 value@optionId|value@optionId...，依次替换SQL中的#ID#1、#ID#2...
	private static void applyWordOptions(ViewData vdata, String wordOpt) {
		String wordSql = vdata.getViewSql();
		String viewSql = vdata.getViewSql();
		int i = 1;
		StringTokenizer tokenizer = new StringTokenizer(wordOpt, "|");
		while (tokenizer.hasMoreTokens()) {
			StringTokenizer t = new StringTokenizer(tokenizer.nextToken(), "@");
			String value = t.nextToken();
			String optionSubquery = "(select id from field_option where value ="+value +" and option_id="+ t.nextToken() + ")";
			wordSql = wordSql.replaceAll("#ID#" + i , optionSubquery) ;
			viewSql=viewSql.replaceAll("#ID#" + i , value);
			i++;
		}
		vdata.setViewSql(viewSql);
		vdata.setWordSql(wordSql);

	}

	/**
	 * Returns null for an unknown tid or when the file could not be loaded.
	 */
	public static synchronized WFTableTemplateData getXMLTableDataByTemplateId(String realpath,String tid) {
		
		// Only the first call reads the file, and it loads every template (again on the next call
		// if that load failed). Later misses are not reloaded here and need reloadWfTableTemplates.
		if (templateCache == null) {	
			loadTemplates(realpath,null);
			return templateCache == null ? null : (WFTableTemplateData) templateCache.get(tid);
		} else {	
			if (templateCache.get(tid)==null){
				System.out.println("viewTableRecord TemplateId为：" + tid + " 不在配置文件中，请查证，或重起服务！！！");
				return null;
			}
			return (WFTableTemplateData) templateCache.get(tid);
		}
		
	}
	
	
	/**
	 * A null name reloads every template, otherwise only the one whose tid equals name.
	 */
	public static synchronized void reloadWfTableTemplates(String realpath,String name) {
		loadTemplates(realpath,name);
	}

	/**
	 * Prints one template's parsed fields from a local web root; a missing template makes data
	 * null, so the first print throws.
	 */
	public static void main(String[] args) {
		WFTablePar par = new WFTablePar();
		WFTableTemplateData data =par.getXMLTableDataByTemplateId("E:\\bd\\STPM\\webroot\\","tuozhanyouxiu");
		System.out.println(data.getTId());
		System.out.println(data.getSingleness());
		
		System.out.println(data.getTableList()	);
		Iterator table = data.getTableList().iterator();
		while (table.hasNext()) {
			ViewData vdata = (ViewData)table.next();
			System.out.println(vdata.getTableName());
			System.out.println(vdata.getAttList());
			System.out.println(vdata.getViewFieldList());
			System.out.println(vdata.getRowName());
			System.out.println(vdata.getViewSql());
			System.out.println(vdata.getWordSql());
		}
		
		
	}

}
