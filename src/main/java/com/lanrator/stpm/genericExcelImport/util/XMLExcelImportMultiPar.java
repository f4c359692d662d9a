/*
 * Reads multiExcel.xml under WEB-INF/conf with JDOM and turns each multiExcel element into an
 * ExcelImportMultiData, cached in a static map keyed by its excelName attribute. Callers use
 * getXMLExcelDataByExcelName, which loads the whole file on first use, and reloadXMLMulExcelData,
 * which rebuilds one entry or all of them. Both are synchronized on the class, so loads and
 * lookups never interleave. loadXMLConfig parses the file, parseExcelElements picks which elements
 * to rebuild, buildExcelData copies attributes and splits their comma lists, and addFilterValues
 * attaches the filter SQL for each field. Read and parse errors are printed and not rethrown.
 */
package com.lanrator.stpm.genericExcelImport.util;

import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.genericExcelImport.data.FilterFieldData;
import com.lanrator.stpm.genericTable.data.TempData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLExcelImportMultiPar {
	/**
	 * Names looked up in multiExcel.xml: each *_ELEMENT constant names a child element and each
	 * *_ATTR constant names an attribute read from one.
	 */
	private static String  MULTI_EXCEL_ELEMENT="multiExcel";
	private static String  EXCEL_NAME_ATTR="excelName";
	private static String  EXCEL_TITLE_ATTR="excelTitle";
	private static String  TITLE_COORDINATE_ATTR="titleCoordinate";
	private static String  PARAM_URL_ATTR="paramUrl";
	private static String  BEGIN_COORDINATE_ATTR="beginCoordinate";
	private static String  RETURN_URL_ATTR="returnUrl";
	private static String  EXCEL_FIELDS_ELEMENT="excelFields";
	private static String  EXCEL_MAIN_FIELDS_ATTR="excelMainfields";
	private static String  MAIN_TABLE_ELEMENT="mainTable";
	private static String  MAIN_TABLE_NAME_ATTR="mainTableName";
	private static String  MAIN_FIELDS_ATTR="mainFields";
	private static String  CONDITION_MAIN_FIELDS_ATTR="conditionMainFields";
	private static String  DEFAULT_MAIN_FIELDS_ATTR="defaultMainFields";
	private static String  SUB_TABLE_ELEMENT="subTable";
	private static String  SUB_TABLE_NAME_ATTR="subTableName";
	private static String  SUB_FIELDS_ATTR="subFields";
	private static String  DEFAULT_SUB_FIELDS_ATTR="defaultSubFields";
	private static String  MR_FIELDS_ATTR="mrFields";
	private static String  DATE_FIELDS_ATTR="dateFields";
	private static String  INT_FIELDS_ATTR="intFields";
	private static String  DOUBLE_FIELDS_ATTR="doubleFields";
	private static String  FILTER_OPT_FIELDS_ATTR="filterOPTFields";
	private static String  BEFORE_SQL_ELEMENT="beforeSql";
	private static String  EXEC_BEFORE_PAR_ATTR="execBeforePar";
	private static String  AFTER_SQL_ELEMENT="afterSql";
	private static String  EXEC_AFTER_PAR_ATTR="execAfterPar";
	private static String  FILTER_VALUE_LIST_ELEMENT="FilterValueList";
	private static String  FILTER_VALUE_ELEMENT="filterValue";
	private static String  FIELD_ATTR="field";
	private static String  PARAMETER_LIST_ATTR="parameterList";
	
	/**
	 * Null until a parse has succeeded at least once, and getXMLExcelDataByExcelName takes that
	 * null as the signal to load everything.
	 */
	private static HashMap excelDataMap=null; //处理对象Map


	/**
	 * Parses the file anew on every call and merges the chosen elements into the shared map; name
	 * is passed straight on, with null meaning every element.
	 */
	private static void loadXMLConfig(String realpath, String name) {
		try {
			SAXBuilder builder =new SAXBuilder();
			// do not resolve external entities while parsing the configuration
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root=null;
			// The path is built by plain concatenation; realpath may end with a separator or not
			// (Jetty gives "/app", Tomcat "/app/"), a doubled "/" is harmless.
			String path=realpath+"/WEB-INF/conf/multiExcel.xml";
			Document doc=builder.build(new File(path));
			root=doc.getRootElement();
			
			// The map is created only after the document has parsed, so a missing or malformed
			// file leaves it null and the next lookup tries the load again.
			if (excelDataMap==null) {
				excelDataMap=new HashMap();
			}

			parseExcelElements(root, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * With a null name every multiExcel element is put, so when two elements share an excelName
	 * the later one wins. With a name, only the first match is rebuilt and the loop stops. A name
	 * with no match changes nothing and prints nothing.
	 */
	private static void parseExcelElements(Element root, String name) {
		List excelList=root.getChildren(MULTI_EXCEL_ELEMENT);
		boolean loadAll = name==null;
		Iterator it=excelList.iterator();
		while(it.hasNext())
		{
			Element excelEle=(Element)it.next();
			// An element without excelName is stored under the null key, which HashMap allows.
			String eName=excelEle.getAttributeValue(EXCEL_NAME_ATTR);
			if (loadAll) {
				excelDataMap.put(eName, buildExcelData(excelEle,eName));
			}
			else {
				if (name.equals(eName)) {
					excelDataMap.put(eName, buildExcelData(excelEle,eName));
					System.out.println("ExcelMulTABLE已执行更新！");
					break;
				}
			}
		}
		if (loadAll) {
			System.out.println("ExcelMulTABLE执行全部加载！");
		}
	}


	/**
	 * @param excelEle Element
	 * @param eName String
	 * @return ExcelImportMultiData
	 */
	private static ExcelImportMultiData buildExcelData(Element excelEle,String eName) {
		// Copies one multiExcel element into a new ExcelImportMultiData. Each comma-list attribute
		// is kept both as the raw string and as tokens appended one by one through its set...List
		// method. StringTokenizer skips empty tokens and does not trim, so "a,,b" gives "a" and
		// "b", while "a, b" gives "a" and " b".
		ExcelImportMultiData excelData=new ExcelImportMultiData();

		excelData.setExcelName(eName);
		excelData.setExcelTitle(excelEle.getAttributeValue(EXCEL_TITLE_ATTR));
		// titleCoordinate is kept only when it is non-empty, whereas paramUrl below is kept even
		// when empty, and in that case it yields no tokens.
		if (excelEle.getAttribute(TITLE_COORDINATE_ATTR)!=null
				&& excelEle.getAttributeValue(TITLE_COORDINATE_ATTR).length()!=0) {
			excelData.setTitleCoordinate(excelEle.getAttributeValue(TITLE_COORDINATE_ATTR));
		}
		if (excelEle.getAttribute(PARAM_URL_ATTR)!=null) {
			excelData.setParamUrl(excelEle.getAttributeValue(PARAM_URL_ATTR));
			StringTokenizer tokenizer=new StringTokenizer(excelData.getParamUrl(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setParamUrlList(tokenizer.nextToken());
			}
		}

		// beginCoordinate and returnUrl are copied as they are, which is null when the attribute
		// is absent.
		excelData.setBeginCoordinate(excelEle.getAttributeValue(BEGIN_COORDINATE_ATTR));
		excelData.setReturnUrl(excelEle.getAttributeValue(RETURN_URL_ATTR));
		if(excelEle.getChild(EXCEL_FIELDS_ELEMENT)!=null)
		{
			// When excelFields is present, its excelMainfields attribute must be present too,
			// because the value goes straight into StringTokenizer, which throws on null; the same
			// holds for mainFields and subFields below.
			excelData.setExcelMainfields(excelEle.getChild(EXCEL_FIELDS_ELEMENT).getAttributeValue(EXCEL_MAIN_FIELDS_ATTR));
			StringTokenizer tokenizer=new StringTokenizer(excelData.getExcelMainfields(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setExcelMainfieldsList(tokenizer.nextToken());
			}
		}
		if(excelEle.getChild(MAIN_TABLE_ELEMENT)!=null)
		{
			excelData.setMainTableName(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(MAIN_TABLE_NAME_ATTR));
			excelData.setMainFields(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(MAIN_FIELDS_ATTR));
			StringTokenizer tokenizer=new StringTokenizer(excelData.getMainFields(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setMainFieldsList(tokenizer.nextToken());
			}			
			// The optional main-table lists are set only when the attribute is present and
			// non-empty; otherwise their setters are not called at all.
			if(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(CONDITION_MAIN_FIELDS_ATTR)!=null 
					&& excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(CONDITION_MAIN_FIELDS_ATTR).length()!=0)
			{
				excelData.setConditionMainFields(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(CONDITION_MAIN_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getConditionMainFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setConditionMainFieldsList(tokenizer.nextToken());
				}			
			}
			
			if(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(DEFAULT_MAIN_FIELDS_ATTR)!=null 
					&& excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(DEFAULT_MAIN_FIELDS_ATTR).length()!=0)
			{
				excelData.setDefaultMainFields(excelEle.getChild(MAIN_TABLE_ELEMENT).getAttributeValue(DEFAULT_MAIN_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getDefaultMainFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setDefaultMainFieldsList(tokenizer.nextToken());
				}			
			}
		}
		if(excelEle.getChild(SUB_TABLE_ELEMENT)!=null)
		{
			excelData.setSubTableName(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(SUB_TABLE_NAME_ATTR));
			excelData.setSubFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(SUB_FIELDS_ATTR));
			StringTokenizer tokenizer=new StringTokenizer(excelData.getSubFields(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setSubFieldsList(tokenizer.nextToken());
			}
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DEFAULT_SUB_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DEFAULT_SUB_FIELDS_ATTR).length()!=0) 
			{
				excelData.setDefaultSubFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DEFAULT_SUB_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getDefaultSubFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setDefaultSubFieldsList(tokenizer.nextToken());
				}			
			}

			// mrFields, dateFields, intFields, doubleFields and filterOPTFields follow the same
			// rule: they are set and tokenized only when non-empty.
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(MR_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(MR_FIELDS_ATTR).length()!=0) 
			{
				excelData.setMrFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(MR_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getMrFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setMrFieldsList(tokenizer.nextToken());
				}			
			}			
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DATE_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DATE_FIELDS_ATTR).length()!=0) 
			{
				excelData.setDateFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DATE_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getDateFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setDateFieldsList(tokenizer.nextToken());
				}			
			}
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(INT_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(INT_FIELDS_ATTR).length()!=0) 
			{
				excelData.setIntFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(INT_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getIntFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setIntFieldsList(tokenizer.nextToken());
				}			
			}			
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DOUBLE_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DOUBLE_FIELDS_ATTR).length()!=0) 
			{
				excelData.setDoubleFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(DOUBLE_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getDoubleFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setDoubleFieldsList(tokenizer.nextToken());
				}			
			}
			if(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(FILTER_OPT_FIELDS_ATTR)!=null 
					&& excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(FILTER_OPT_FIELDS_ATTR).length()!=0) 
			{
				excelData.setFilterOPTFields(excelEle.getChild(SUB_TABLE_ELEMENT).getAttributeValue(FILTER_OPT_FIELDS_ATTR));
				tokenizer=null;
				tokenizer=new StringTokenizer(excelData.getFilterOPTFields(),",");
				while(tokenizer.hasMoreElements()){
					excelData.setFilterOPTFieldsList(tokenizer.nextToken());
				}
			}
			// FilterValueList is looked up under the multiExcel element itself, not under
			// subTable, but this call is reached only when a subTable exists.
			addFilterValues(excelEle, excelData);
		}
		if(excelEle.getChild(BEFORE_SQL_ELEMENT)!=null)
		{
			Element beforeSqlEle=excelEle.getChild(BEFORE_SQL_ELEMENT);
			TempData td=new TempData();
			// The element text is taken untrimmed through getText and routed through TempData
			// before being stored as the before SQL. When execBeforePar is absent, an empty string
			// is tokenized instead, so no parameter is added.
			td.setExeSql(excelEle.getChild(BEFORE_SQL_ELEMENT).getText());
			excelData.setBeforeSql(td.getExeSql());
			excelData.setExecBeforeParameter(excelEle.getChild(BEFORE_SQL_ELEMENT).getAttributeValue(EXEC_BEFORE_PAR_ATTR));
			// Without execBeforePar (a SQL with no parameters) the list stays null; the same applies
			// to execAfterPar below.
			StringTokenizer tokenizer=new StringTokenizer(excelData.getExecBeforeParameter()==null?"":excelData.getExecBeforeParameter(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setExecBeforeParameterList(tokenizer.nextToken());
			}

		}
		if(excelEle.getChild(AFTER_SQL_ELEMENT)!=null)
		{
			Element afterSqlEle=excelEle.getChild(AFTER_SQL_ELEMENT);
			TempData td=new TempData();
			// Same handling as beforeSql: the raw element text goes through TempData, and the
			// parameters are split on commas from execAfterPar.
			td.setExeSql(excelEle.getChild(AFTER_SQL_ELEMENT).getText());
			excelData.setAfterSql(td.getExeSql());
			excelData.setExecAfterParameter(excelEle.getChild(AFTER_SQL_ELEMENT).getAttributeValue(EXEC_AFTER_PAR_ATTR));
			StringTokenizer tokenizer=new StringTokenizer(excelData.getExecAfterParameter()==null?"":excelData.getExecAfterParameter(),",");
			while(tokenizer.hasMoreTokens()){
				excelData.setExecAfterParameterList(tokenizer.nextToken());
			}

		}
		return excelData;
	}

	/**
	 * 功能说明：设置过滤字段及其选项列表
	 * @param templateEle Element
	 * @param excelData ExcelImportMultiData
	 */
	private static void addFilterValues(Element templateEle,ExcelImportMultiData excelData) {
		// haveFilterValue is set only when at least one filterValue child exists; an empty
		// FilterValueList leaves it untouched.
		Element filterListEle=templateEle.getChild(FILTER_VALUE_LIST_ELEMENT);
		if (filterListEle!=null) {
			List filterList=filterListEle.getChildren(FILTER_VALUE_ELEMENT);
			System.out.println("filterList size = "+filterList.size());
			if (filterList.size()>0) {
				excelData.setHaveFilterValue(true);
				for (int i=0;i<filterList.size();i++) {
					Element filterEle=(Element)filterList.get(i);
					FilterFieldData filterData=new FilterFieldData();
					// The SQL is the trimmed text of the filterValue element, registered under the
					// value of its field attribute.
					filterData.setSql(filterEle.getTextTrim());
					filterData.setFieldName(filterEle.getAttributeValue(FIELD_ATTR));
					if (filterEle.getAttributeValue(PARAMETER_LIST_ATTR)!=null
							&& filterEle.getAttributeValue(PARAMETER_LIST_ATTR).length()!=0) {
						// The delimiter string holds two characters, a backslash and a pipe, and
						// StringTokenizer splits on each of them, so "id|name" gives "id" and
						// "name".
						StringTokenizer tokenizer=new StringTokenizer(filterEle.getAttributeValue(PARAMETER_LIST_ATTR),"\\|");

						while(tokenizer.hasMoreTokens()){
							filterData.addParameterToList(tokenizer.nextToken());
						}

					}
					excelData.addFilterValueList(filterData.getFieldName(), filterData);
				}
			}
		}
	}

	/**
	 * Loads the entire file on the first call and then serves later calls from the cache without
	 * reading the file again until reloadXMLMulExcelData runs. It returns null when nothing could
	 * be loaded or when the name is not configured.
	 */
	public static synchronized ExcelImportMultiData getXMLExcelDataByExcelName(String realpath, String excelName) {
		if (excelDataMap==null) {
			loadXMLConfig(realpath, null);
			// the map stays null when the file could not be read or parsed
			if (excelDataMap==null) {
				return null;
			}
			return (ExcelImportMultiData)excelDataMap.get(excelName);
		}
		else {
			if (excelDataMap.get(excelName)==null) {
				return null;
			}
			return (ExcelImportMultiData)excelDataMap.get(excelName);
		}
	}


	/**
	 * A null name reloads every multiExcel element; otherwise only the first element with that
	 * excelName is rebuilt (everything is loaded when nothing has been yet). Entries are only put,
	 * never removed, so names deleted from the file remain cached.
	 */
	public static synchronized void reloadXMLMulExcelData(String realpath, String name) {
		// With an empty cache, a single-name load would create a map holding only that name, and
		// later lookups would then see a non-null map and return null for every other definition,
		// so null is passed to force the full load.
		loadXMLConfig(realpath, excelDataMap==null ? null : name);
	}

}
