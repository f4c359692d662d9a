/*
 * Reads search-page settings from WEB-INF/conf/search.xml under a given web root and caches one
 * SearchData per table element, keyed by its tableName attribute. getXMLSearchDataByTableName
 * loads the whole file on first use, and reloadXMLSearchDatas re-reads it to refresh one table or
 * all of them. parseTables hands each table element to parseTable, which fills the list query from
 * recordList through parseSelectList, the insert defaults from DefValueList through
 * parseDefaultValues and the export settings from excelExport through parseExcel. The cache is
 * static state shared by all callers, and any exception while loading resets it to null.
 */
package com.lanrator.stpm.ajaxSave.util;

import com.lanrator.stpm.ajaxSave.Data.DefaultFieldData;
import com.lanrator.stpm.ajaxSave.Data.SearchData;
import com.lanrator.stpm.ajaxSave.Data.SearchListData;
import com.lanrator.stpm.ajaxSave.Data.ViewTemplateIdData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SerachXMLPar {

	/**
	 * Element and attribute names looked up in search.xml; they must match the file's spelling and
	 * case exactly.
	 */
	private static String TABLE_TAG = "table";

	private static String TABLE_NAME_ATTR = "tableName";

	private static String TYPE_FIELD_ATTR = "typefield";

	private static String RECORD_KEY_ATTR = "recordKey";

	private static String SEARCH_PAGE_ATTR = "searchPage";

	private static String VIEW_TEMPLATE_ID_ATTR = "viewTemplateId";

	private static String ATT_LIST_ATTR = "attList";

	private static String EXCEL_TO_HTML_ATTR = "excelTohtml";

	private static String LIST_HTML_ATTR = "listHtml";

	private static String FIELD_ATTR = "field";

	private static String RECORD_LIST_TAG = "recordList";

	private static String SQL_CLOS_ATTR = "sqlClos";

	private static String SQL_TABLES_ATTR = "sqlTables";

	private static String PAGE_SIZE_ATTR = "pageSize";

	private static String I_KEY_ATTR = "IKey";

	private static String O_KEY_ATTR = "OKey";

	private static String O_TYPE_ATTR = "OType";

	private static String DEF_VALUE_LIST_TAG = "DefValueList";

	private static String DEFAULT_VALUE_TAG = "defaultValue";

	private static String IS_UNIT_ATTR = "isUnit";

	private static String DISTINCT_ATTR = "distinct";

	private static String EXCEL_EXPORT_TAG = "excelExport";

	private static String TITLE_ATTR = "title";

	private static String EXCEL_CLOS_ATTR = "excelClos";

	private static String DATA_START_ATTR = "dataStart";

	/**
	 * Maps tableName to SearchData for every parsed table; null means not yet loaded or the last
	 * load failed, which getXMLSearchDataByTableName takes as the cue to load.
	 */
	private static HashMap searchDatas = null;

	private static String FIELDS_ATTR = "fields";

	private static void loadSearchConfig(String realpath, String name) {

		try {

			SAXBuilder builder = new SAXBuilder();
			Element root = null;
			String path = realpath + "/WEB-INF/conf/search.xml";
			Document doc = builder.build(new File(path));
			root = doc.getRootElement();
			if (searchDatas == null) {
				searchDatas = new HashMap();
				name = null; // nothing loaded yet: a reload of one table loads them all
			}
			parseTables(root, name);
		} catch (Exception e) {

			e.printStackTrace();
			// nothing half-loaded stays: the next lookup reads the file again
			searchDatas = null;

		}

	}

	/**
	 * With name null every table element is put, so a later element with a repeated tableName
	 * replaces the earlier one. With a name, only the first match is reparsed, and an unmatched
	 * name leaves the map as it was. Entries are only put, never removed, so a table deleted from
	 * the file stays cached.
	 */
	private static void parseTables(Element root, String name) {

		List tableList = root.getChildren(TABLE_TAG);
		boolean loadAll = name == null;

		for (Iterator it = tableList.iterator(); it.hasNext();) {
			Element tableEle = (Element) it.next();
			String sName = tableEle.getAttributeValue(TABLE_NAME_ATTR);
			if (loadAll) {
				searchDatas.put(sName, parseTable(tableEle, sName));
			} else {
				if (name.equals(sName)) {
					searchDatas.put(sName, parseTable(tableEle, sName));
					System.out.println("SEARCH已执行更新！");
					break;
				}

			}
		}
		if (loadAll) {
			System.out.println("SEARCH执行全部加载！");
		}

	}

	private static SearchData parseTable(Element tableEle, String sName) {

		SearchData tData = new SearchData();

		tData.setTableName(sName);

		// With typefield set, viewTemplateId holds comma-separated value|templateId pairs:
		// "A|10,B|20" adds two ViewTemplateIdData keyed A and B, and the template id becomes the
		// marker TYPEFIELD. A pair without | makes nextToken throw, which fails the whole load.
		if (tableEle.getAttributeValue(TYPE_FIELD_ATTR) != null) {
			tData.setTypeField(tableEle.getAttributeValue(TYPE_FIELD_ATTR));
			StringTokenizer tokenizer = new StringTokenizer(tableEle
					.getAttributeValue(VIEW_TEMPLATE_ID_ATTR), ",");
			while (tokenizer.hasMoreTokens()) {
				ViewTemplateIdData td = new ViewTemplateIdData();
				StringTokenizer pairTokenizer = new StringTokenizer(tokenizer.nextToken(),
						"|");
				td.setValue(pairTokenizer.nextToken());
				td.setTid(pairTokenizer.nextToken());
				tData.addViewTidData(td.getValue(), td);
			}
			tData.setViewTemplateId("TYPEFIELD");
		} else {
			tData.setViewTemplateId(tableEle
					.getAttributeValue(VIEW_TEMPLATE_ID_ATTR));
		}

		// setAttList is called once per |-separated token in file order, so "a|b" makes two calls.
		if (!tableEle.getAttributeValue(ATT_LIST_ATTR).trim().equals("")) {
			StringTokenizer tokenizer = new StringTokenizer(tableEle
					.getAttributeValue(ATT_LIST_ATTR), "|");
			while (tokenizer.hasMoreTokens()) {
				tData.setAttList(tokenizer.nextToken());
			}
		}
		// Only Y in either case, after trimming, turns the flag on; any other or missing value
		// leaves SearchData's initial setting.
		if (tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR) != null
				&& tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR).trim()
						.equalsIgnoreCase("Y")) {
			tData.setExcelTohtml(true);
		}
		tData.setListHtml(tableEle.getAttributeValue(LIST_HTML_ATTR)
				);
		tData.setSearchPage(tableEle.getAttributeValue(SEARCH_PAGE_ATTR));
		tData.setSdata(parseSelectList(tableEle, RECORD_LIST_TAG));
		parseDefaultValues(tableEle, tData);
		parseExcel(tableEle, tData);
		return tData;
	}

	// 解析excel配置项
	private static void parseExcel(Element tableEle, SearchData tData) {

		// Without an excelExport child the have-Excel flag is not set. dataStart is optional, but
		// a non-numeric value makes parseInt throw and fails the load.
		Element excelEle = tableEle.getChild(EXCEL_EXPORT_TAG);
		if (excelEle != null) {
			tData.setExcelTitle(excelEle.getAttributeValue(TITLE_ATTR));

			if(excelEle.getAttributeValue(DATA_START_ATTR)!=null)
				tData.setDataStart(Integer.parseInt(excelEle
						.getAttributeValue(DATA_START_ATTR)));
			tData.setExcelFields(excelEle.getAttributeValue(FIELDS_ATTR));
			tData.setExcelClos(excelEle.getAttributeValue(EXCEL_CLOS_ATTR));
			tData.setHaveExcelValue(true); //标记下已经有值读出来了
		}

	}

	// 解析需要添加记录时的固定默认值配置项
	private static void parseDefaultValues(Element tableEle, SearchData tData) {
		Element defListEle = tableEle.getChild(DEF_VALUE_LIST_TAG);
		if (defListEle != null) {
			List defList = defListEle.getChildren(DEFAULT_VALUE_TAG);
			System.out.println("defList size = " + defList.size());
			// The have-defaults flag needs at least one defaultValue element, so an empty
			// DefValueList counts as none.
			if (defList.size() > 0) {
				tData.setHaveDefValue(true);
				for (int i = 0; i < defList.size(); i++) {
					Element defEle = (Element) defList.get(i);
					DefaultFieldData defData =  new DefaultFieldData();
					 if(defEle.getAttributeValue(IS_UNIT_ATTR)!=null&&defEle.getAttributeValue(IS_UNIT_ATTR).equalsIgnoreCase("y")){
					 defData.setIsUnit(true);
					 }
					defData.setSql(defEle.getTextTrim());
					// The field attribute must split on | into exactly three parts: "code|TXT|x"
					// gives name code, type TXT and operation type x. Any other count only prints
					// a message, and the entry is still added, keyed by whatever field name it
					// holds.
					StringTokenizer fieldtokenizer = new StringTokenizer(defEle.getAttributeValue(FIELD_ATTR),"|");
					if(fieldtokenizer.countTokens()==3){
						 String fieldName = fieldtokenizer.nextToken();
						 String fieldType =  fieldtokenizer.nextToken();
						 String opttype = fieldtokenizer.nextToken();
						 defData.setFieldName(fieldName);
						 defData.setFieldType(fieldType);
						 defData.setOpttype(opttype);
					}else{
						System.out.println("配置文件中wfInfo.xml 通用表单添加记录配置部分defaultValue field中不是3项 ： "+defEle.getAttributeValue(FIELD_ATTR)+"默认值初始化失败！");
					}
					tData.addSearchDefaulValueList(defData.getFieldName(), defData);
				}

			}
		}
	}

	/**
	 * 解析查询列表配置项
	 */
	private static SearchListData parseSelectList(Element tableEle, String type) {
		// A missing child yields an empty SearchListData rather than null, so getSdata() is never
		// null for a parsed table.
		SearchListData sData = new SearchListData();
		Element selectEle = tableEle.getChild(type);
		if (selectEle == null) {
			return sData;
		}
		sData.setSqlClos(selectEle.getAttributeValue(SQL_CLOS_ATTR));
		sData.setSqlTables(selectEle.getAttributeValue(SQL_TABLES_ATTR));
		// pageSize is required once the child exists; if it is missing or non-numeric, parseInt
		// throws and the whole load fails.
		sData.setPageSize(Integer.parseInt(selectEle
				.getAttributeValue(PAGE_SIZE_ATTR)));
		sData.setIKey(selectEle.getAttributeValue(I_KEY_ATTR));
		sData.setOKey(selectEle.getAttributeValue(O_KEY_ATTR));
		sData.setOType(selectEle.getAttributeValue(O_TYPE_ATTR));
		if (selectEle.getAttributeValue(DISTINCT_ATTR) != null) {
			sData.setDistinct(selectEle.getAttributeValue(DISTINCT_ATTR));
		}

		sData.setRecordCountSql(selectEle.getTextTrim());

		// Selected fields come from the fields attribute when present, otherwise from sqlClos.
		// Both are split on commas, so sqlClos "id,name" yields id and name.
		if (selectEle.getAttributeValue(FIELDS_ATTR) != null) {
			StringTokenizer tokenizer = new StringTokenizer(selectEle
					.getAttributeValue(FIELDS_ATTR), ",");
			while (tokenizer.hasMoreTokens()) {
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		} else {
			StringTokenizer tokenizer = new StringTokenizer(sData.getSqlClos(),
					",");
			while (tokenizer.hasMoreTokens()) {
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		}
		return sData;
	}


	/*
	 * 取得SearchData中的配置值
	 * 
	 * @param String tableName 表名 @return SearchData
	 */
	public static SearchData getXMLSearchDataByTableName(String realpath,String tableName) {
		// Only the first call loads, then returns the entry, or null if loading failed or the name
		// is absent. Later calls never reload: an unknown name prints a message and returns null,
		// so file edits need reloadXMLSearchDatas.
		if (searchDatas == null) {
			loadSearchConfig(realpath,null);
			return searchDatas == null ? null : (SearchData) searchDatas.get(tableName);
		} else {
			if (searchDatas.get(tableName) == null) {
				System.out.println("search 表名为：" + tableName
						+ "不在配置文件中，请查证，或重起服务！！！");
				return null;
			}
			return (SearchData) searchDatas.get(tableName);
		}
	}
	
	/**
	 * With a table name only that entry is reparsed from a fresh read of the file; with null every
	 * table is.
	 */
	public static void reloadXMLSearchDatas(String realpath,String name){
		loadSearchConfig(realpath,name);
	}

	// 测试用的代码
	public static void main(String[] args) {
		new SerachXMLPar();
		SearchData data = getXMLSearchDataByTableName("E:\\bd\\STPM\\webroot\\","plan_item");
		HashMap hp = data.getSearchDefaulValueList();
		if(hp.size()>0){
			Set s = hp.keySet();
			Iterator t = s.iterator();
			while(t.hasNext()){
			  DefaultFieldData defData = (DefaultFieldData)hp.get(t.next());
			  System.out.println(defData.getFieldName());
			  System.out.println(defData.getFieldType());
			  System.out.println(defData.getOpttype());
			  System.out.println(defData.getSql());
			  System.out.println(defData.isIsUnit());
			}
		}
		System.out.println(data.getAttList());
		System.out.println(data.getViewTemplateId());
		System.out.println(data.getListHtml());
		System.out.println(data.getSdata().getSelectFieldList());
		System.out.println(data.getSdata().getIKey());
		System.out.println(data.getSdata().getOKey());
		System.out.println(data.getSdata().getOType());
		System.out.println(data.getSdata().getPageSize());
		System.out.println(data.getSdata().getRecordCountSql());
		System.out.println(data.getSdata().getSelectFieldList());
		System.out.println(data.getSdata().getSqlClos());
		System.out.println(data.getSdata().getSqlTables());
		System.out.println(data.getTableName());
		System.out.println(data.getSearchPage());
	}
}
