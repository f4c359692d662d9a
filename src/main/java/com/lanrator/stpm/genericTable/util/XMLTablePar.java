/*
 * Parses WEB-INF/conf/table.xml under a given web root into TableData objects and caches them in a
 * static map keyed by each table element's tableName attribute. getXMLTableDataByTableName fills
 * the cache on first use and afterwards answers only from it, while reloadXMLTables re-reads the
 * file and replaces either one entry or all of them. buildTableData turns each table element into
 * a TableData, handing its addRecord, editRecord, viewRecord and recordList children to the
 * matching build helpers and its countSqlList to buildCountList. Both public entry points are
 * synchronized on the class, so the shared map and the reloadRequired flag are touched by one
 * thread at a time.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.stpm.genericTable.data.CountData;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.InsertData;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.data.UpdateData;
import com.lanrator.stpm.genericTable.data.ViewData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLTablePar {
	/**
	 * Element and attribute names matched against table.xml; the TAG constants name child elements
	 * and the ATTR constants name attributes, so a table reads like <table tableName="..."
	 * attList="..."><addRecord fields="..."/></table>.
	 */
	private static String TABLE_TAG ="table";
	private static String TABLE_NAME_ATTR ="tableName";
	private static String REAL_TABLE_NAME_ATTR ="realTableName";
	private static String  VIEW_TEMPLATE_ID_ATTR = "viewTemplateId";
	private static String  ATT_LIST_ATTR = "attList";
	private static String EXCEL_TO_HTML_ATTR ="excelTohtml";
	private static String DEAL_IMAGE_ATTR ="dealImage";
	private static String ADD_HTML_ATTR ="addHtml";
	private static String EDIT_HTML_ATTR ="editHtml";
	private static String  VIEW_HTML_ATTR = "viewHtml";
	private static String  LIST_HTML_ATTR = "listHtml";
	private static String  IS_MUL_CT_ATTR = "isMulCt";
	private static String  ADD_RECORD_TAG = "addRecord";
	private static String  FIELDS_ATTR = "fields";
	private static String  FIELD_ATTR = "field";
	private static String  VIEW_RECORD_TAG = "viewRecord";
	private static String  EDIT_RECORD_TAG = "editRecord";
	private static String  RECORD_LIST_TAG = "recordList";
	private static String  SQL_CLOS_ATTR = "sqlClos";
	private static String  SQL_TABLES_ATTR = "sqlTables";
	private static String  PAGE_SIZE_ATTR = "pageSize";
	private static String  I_KEY_ATTR = "IKey";
	private static String  O_KEY_ATTR = "OKey";
	private static String  O_TYPE_ATTR = "OType";
	private static String  DEFAULT_VALUE_TAG = "defaultValue";
	private static String  UNIQUE_ATTR = "unique";
	private static String  IS_UNIT_ATTR = "isUnit";
	private static String  DISTINCT_ATTR="distinct";
	private static String  FILTER_SQL_TAG= "filterSql";
	private static String  RETURN_PAR_ATTR= "returnPar";
	private static String  RETURN_URL_ATTR= "returnUrl";
	private static String  RETURN_EDIT_CONDITION_ATTR= "returnEditCondition";
	private static String COUNT_SQL_LIST_TAG = "countSqlList";
	private static String COUNT_NAME_ATTR = "countName";
	private static String COUNT_SQL_TAG = "countSql";
    /**
     * Maps each table element's tableName attribute to its TableData; stays null until a parse of
     * table.xml succeeds, which is the test getXMLTableDataByTableName uses to decide whether to
     * load.
     */
    private static HashMap tableDataMap =null;
    /**
     * Recomputed after every parse and read only in parseTables, where it decides whether the
     * newly built map is cleared.
     */
    private static boolean reloadRequired = false;
	
    /**
     * Parses the file and passes its root to parseTables; a null name loads every table, any other
     * name rebuilds only that table. Any failure is printed and swallowed.
     */
    private static void loadTables(String realpath, String name) {
    	
		// the path related to the root location
		SAXBuilder builder = new SAXBuilder();
		Element root = null;
		// The file is read from disk again on each call, so edits to table.xml take effect at the
		// next reload.
		String path = realpath+"/WEB-INF/conf/table.xml";
		try {
			// no external entities are resolved while parsing
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new File(path));
			root = doc.getRootElement();
			// The first load reads every table, even when a reload names one.
			if(tableDataMap==null)
			{
				// Created only after the document has parsed, so a file that cannot be read leaves
				// the map null rather than empty, and the next lookup tries again.
				tableDataMap = new HashMap();
				name = null;
			}
			 // An exception while building one table stops the loop, so on a full load the tables
			 // before it stay cached and the later ones are missing; for example, a table without
			 // attList throws at its trim().
			 parseTables(root, realpath, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

    /**
     *  判断是tablename 装配数据或者是全部加载
     * @param root
     * @param realpath
     * @param tableName
     */
	private static void parseTables(Element root, String realpath, String tableName) {
		// Only direct table children of the root are considered, in document order.
		List tableList = root.getChildren(TABLE_TAG);
		boolean loadAll =false;
		if(tableName==null)
		{
			loadAll=true;
		}
		for (Iterator it = tableList.iterator(); it.hasNext();) {
			Element tableEle = (Element) it.next();
			String tName = tableEle.getAttributeValue(TABLE_NAME_ATTR);
			// With duplicate tableName values a full load keeps the last element, while a
			// single-table reload stops at the first match.
			if(loadAll){
				tableDataMap.put(tName, buildTableData(tableEle, tName));
			}else{
				// A name that matches no element leaves the map untouched.
				if(tableName.equals(tName)){
					tableDataMap.put(tName, buildTableData(tableEle, tName));
					System.out.println("TABLE已执行更新！");
					break;
				}else{
					continue;
				}
			}
		}
		// Whether the result is kept depends on TableData.isGetTableList and
		// TableUtils.tableDateValidata. When the first is false and the second fails, the whole
		// map is emptied, even after a single-table reload.
		reloadRequired = !new TableData().isGetTableList();
		if (loadAll) {
			System.out.println("TABLE执行全部加载！");
		}
		if(
				reloadRequired 
				&& !TableUtils.tableDateValidata(realpath)){
			// The map stays non-null, so later lookups return null without reparsing until
			// reloadXMLTables runs.
			tableDataMap.clear();
		}
		
	}

	
	/**
	 * Copies the table element's attributes into a TableData and builds one sub-object per
	 * section; a section whose child element is absent still gets an empty object from its builder
	 * rather than null.
	 */
	private static TableData buildTableData(Element tableEle, String tName) {
		TableData tData;
		tData = new TableData();
		tData.setTableName(tName);
		tData.setRealTableName(tableEle.getAttributeValue(REAL_TABLE_NAME_ATTR));
		tData.setViewTemplateId(tableEle.getAttributeValue(VIEW_TEMPLATE_ID_ATTR));
		
		// attList must be present. A blank value adds nothing; otherwise the tokens split on | are
		// added in order, with empty tokens skipped, so "a||b" adds a and then b.
		if(!tableEle.getAttributeValue(ATT_LIST_ATTR).trim().equals(""))
		{
			StringTokenizer tokenizer = new StringTokenizer(tableEle.getAttributeValue(ATT_LIST_ATTR), "|");
			while(tokenizer.hasMoreTokens())
			{
				tData.SetAttList(tokenizer.nextToken());
			}
		}
		// Only Y, in any case and after trimming, turns these flags on; any other value, or no
		// attribute, leaves them unset here.
		if(tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR)!=null&&
				tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR).trim().equalsIgnoreCase("Y"))
		{
			tData.setExcelTohtml(true);
		}
		if(tableEle.getAttributeValue(DEAL_IMAGE_ATTR)!=null&&
				tableEle.getAttributeValue(DEAL_IMAGE_ATTR).trim().equalsIgnoreCase("Y"))
		{
			tData.setDealImage(true);
		}
		// Unlike the flags above, the mere presence of isMulCt enables it, even with an empty
		// value; the trimmed value is stored alongside.
		if(tableEle.getAttributeValue(IS_MUL_CT_ATTR)!=null)
		{
			tData.setIsMulCt(true);
			tData.setIsMulCtValue(tableEle.getAttributeValue(IS_MUL_CT_ATTR).trim());
		}
		tData.setAddHtml(tableEle.getAttributeValue(ADD_HTML_ATTR));
		tData.setEditHtml(tableEle.getAttributeValue(EDIT_HTML_ATTR));
		tData.setViewHtml(tableEle.getAttributeValue(VIEW_HTML_ATTR));
		tData.setListHtml(tableEle.getAttributeValue(LIST_HTML_ATTR));
		tData.setIdata(buildInsertData(tableEle));	
		tData.setUdata(buildUpdateData(tableEle));
		tData.setVdata(buildViewData(tableEle));
		tData.setSdata(buildSelectData(tableEle,RECORD_LIST_TAG));
		
		// Every filterSql child adds its trimmed text, in document order.
		if(tableEle.getChild(FILTER_SQL_TAG)!=null ) 
		{
			List list= tableEle.getChildren(FILTER_SQL_TAG);
			for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			tData.addFilterSqlList(ele.getTextTrim());
			}
		}
		// 解析countSqlList的count 和 Sql语句
		if(tableEle.getChild(COUNT_SQL_LIST_TAG)!=null ) 
		{
			// Only the first countSqlList child is read.
			buildCountList(tData,tableEle.getChild(COUNT_SQL_LIST_TAG));
		}
		return tData;
	}
	
  /**
   * Turns each countSql child into a CountData named by its countName attribute; the SQL is the
   * untrimmed text, unlike the trimmed text used for filterSql and viewRecord.
   */
  private static void  buildCountList(TableData  tData,Element  element)
  {
	   List list= element.getChildren(COUNT_SQL_TAG);
	   for (int i = 0; i < list.size(); i++) {
		Element ele = (Element) list.get(i);
		CountData cd =new CountData();
		cd.setCountName((ele.getAttributeValue(COUNT_NAME_ATTR)));
		cd.setCountSql(ele.getText());
		tData.addCountList(cd);
	}
	   
  }
	
	/**
	 * Reads the child named by type (recordList here). pageSize must be present and numeric, since
	 * parseInt throws otherwise and that exception ends the load in loadTables.
	 */
	private static SelectData buildSelectData(Element tableEle ,String type) {
		SelectData sData = new SelectData();
		Element selectEle = tableEle.getChild(type);
		if(selectEle == null)
		{
			return sData;
		}
		sData.setSqlClos(selectEle.getAttributeValue(SQL_CLOS_ATTR));
		sData.setSqlTables(selectEle.getAttributeValue(SQL_TABLES_ATTR));
		sData.setPageSize(Integer.parseInt(selectEle.getAttributeValue(PAGE_SIZE_ATTR)));
		sData.setIKey(selectEle.getAttributeValue(I_KEY_ATTR));
		sData.setOKey(selectEle.getAttributeValue(O_KEY_ATTR));
		sData.setOType(selectEle.getAttributeValue(O_TYPE_ATTR));
		if(selectEle.getAttributeValue(DISTINCT_ATTR)!=null)
		{
			sData.setDistinct(selectEle.getAttributeValue(DISTINCT_ATTR));
		}
		// The element's own trimmed text becomes the record count SQL.
		sData.setRecordCountSql(selectEle.getTextTrim());
		//setSelectFieldList
		StringTokenizer tokenizer = null;
		// Select fields come from fields when it is given, otherwise from sqlClos split on commas;
		// tokens keep their surrounding spaces, so "id, name" yields "id" and " name".
		if(selectEle.getAttributeValue(FIELDS_ATTR)!=null)
		{
			tokenizer = new StringTokenizer(selectEle.getAttributeValue(FIELDS_ATTR), ",");
			while(tokenizer.hasMoreTokens())
			{
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		}else
		{
			tokenizer = new StringTokenizer(sData.getSqlClos(), ",");
			while(tokenizer.hasMoreTokens())
			{
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		}
		
		return sData;
	}
	private static ViewData buildViewData(Element tableEle) {
		ViewData vData = new ViewData();
		Element viewEle = tableEle.getChild(VIEW_RECORD_TAG);
		if(viewEle == null)
		{
			return vData;
		}
		// SetViewFieldList
		StringTokenizer tokenizer = new StringTokenizer(viewEle.getAttributeValue(FIELDS_ATTR), ",");
		while(tokenizer.hasMoreTokens())
		{
			vData.SetViewFieldList(tokenizer.nextToken());
		}
		vData.setViewSql(viewEle.getTextTrim());
		return vData;
	}
	
	private static UpdateData buildUpdateData(Element tableEle) {
		UpdateData uData = new UpdateData();
		Element updateEle = tableEle.getChild(EDIT_RECORD_TAG);
		if(updateEle == null)
		{
			return uData;
		}
		// The update SQL slot holds the raw fields string, such as "a,b", which is also split into
		// the field list below.
		uData.setUpdateSql(updateEle.getAttributeValue(FIELDS_ATTR));
		//SetUpdateFieldList
		StringTokenizer tokenizer = new StringTokenizer(updateEle.getAttributeValue(FIELDS_ATTR), ",");
		while(tokenizer.hasMoreTokens())
		{
			uData.SetUpdateFieldList(tokenizer.nextToken());
		}
		// Return settings are copied only when present, so an absent attribute leaves the
		// UpdateData value untouched.
		if(updateEle.getAttributeValue(RETURN_PAR_ATTR)!=null)
		{
			uData.setReturnPar(updateEle.getAttributeValue(RETURN_PAR_ATTR));
		}
		
		if(updateEle.getAttributeValue(RETURN_URL_ATTR)!=null)
		{
			uData.setReturnUrl(updateEle.getAttributeValue(RETURN_URL_ATTR));
		}
		if(updateEle.getAttributeValue(RETURN_EDIT_CONDITION_ATTR)!=null)
		{
			uData.setReturnEditCondition(updateEle.getAttributeValue(RETURN_EDIT_CONDITION_ATTR));
		}
		
		return uData;
	}
	
	private static InsertData buildInsertData(Element tableEle) {
		InsertData iData = new InsertData();
		Element insertEle = tableEle.getChild(ADD_RECORD_TAG);
		if(insertEle == null)
		{
			return iData;
		}
		// As with editRecord, the insert SQL slot holds the raw comma-separated fields string,
		// which is then split into the insert field list.
		iData.setInsertSql(insertEle.getAttributeValue(FIELDS_ATTR));
		StringTokenizer tokenizer = new StringTokenizer(iData.getInsertSql(), ",");
		while(tokenizer.hasMoreTokens())
		{
			iData.SetInsertFieldList(tokenizer.nextToken());
		}
		iData.setUniques(insertEle.getAttributeValue(UNIQUE_ATTR));
		if(insertEle.getAttributeValue(RETURN_PAR_ATTR)!=null)
		{
			iData.setReturnPar(insertEle.getAttributeValue(RETURN_PAR_ATTR));
		}
		
		if(insertEle.getAttributeValue(RETURN_URL_ATTR)!=null)
		{
			iData.setReturnUrl(insertEle.getAttributeValue(RETURN_URL_ATTR));
		}
		
		// setSelectFields
		// setInsertFieldDefaulValueList
		List defList = insertEle.getChildren(DEFAULT_VALUE_TAG);
		for (int i = 0; i < defList.size(); i++) {
			Element defEle = (Element) defList.get(i);
			DefaultFieldData defData = new DefaultFieldData();
			
			if(defEle.getAttributeValue(IS_UNIT_ATTR)!=null
					&& defEle.getAttributeValue(IS_UNIT_ATTR).equalsIgnoreCase("y"))
			{
				defData.setIsUnit(true);
			}
			
			defData.setSql(defEle.getTextTrim());
			
			tokenizer = new StringTokenizer(defEle.getAttributeValue(FIELD_ATTR), "|");
			// field must hold exactly three |-separated parts, name|type|opttype. For example,
			// "dept|OPT|2" sets those three values and, because the type is OPT and opttype is 2
			// or 3, also adds dept to the select fields.
			if(tokenizer.countTokens()==3)
			{
				String fieldName = tokenizer.nextToken();
				String fieldType = tokenizer.nextToken();
				String opttype = tokenizer.nextToken();
				defData.setFieldName(fieldName);
				defData.setFieldType(fieldType);
				defData.setOpttype(opttype);
				
				if(fieldType.equalsIgnoreCase("OPT")
						&&(opttype.equals("2")||opttype.equals("3")))
				{
					iData.addSelectField(fieldName);
				}
			}else
			{
				// When the part count is wrong the message is printed, but the entry is still
				// added below, keyed by a field name this element never set.
				System.out.println("通用表单中添加记录配置部分defaultValue field中不是3项 ： "+defEle.getAttributeValue(FIELD_ATTR)+"默认值初始化失败！");
			}
				
			iData.addInsertFieldDefaulValueList(defData.getFieldName(), defData);
		}
		return iData;
	}

	
	/**
	 * The first call loads every table. Later calls read only the cached map and never reparse,
	 * and an unknown name returns null, as does every call while table.xml cannot be parsed.
	 */
	public static synchronized TableData getXMLTableDataByTableName(String realpath, String tableName) {
		// A non-null map means a parse succeeded, even if it produced no tables or was later
		// cleared.
		if(tableDataMap==null)
		{
			loadTables(realpath, null);
			// The null check covers a failed first load, when loadTables leaves the map null.
			return tableDataMap==null ? null : (TableData)tableDataMap.get(tableName);
		}else
		{
			if(tableDataMap.get(tableName)==null)
			{
				return null;
			}
			return (TableData)tableDataMap.get(tableName);
		}
	}
	/**
	 * 重新加载 表信息。
	 */
	public static synchronized void reloadXMLTables(String realpath, String name) {
		// With a null name, or before any successful load, every table is reparsed; otherwise only
		// the named entry is replaced, and parseTables may still empty the whole map afterwards.
		loadTables(realpath, name);
	}
	/**
	 * 主函数，测试用
	 */
	public static void main(String[] args) {
		// The static lookup is called through an instance. It uses the same cache and table.xml
		// path as the web application, so the printed values show what each builder parsed.
		XMLTablePar par = new XMLTablePar();
		TableData data = par.getXMLTableDataByTableName("E:\\bd\\STPM\\webroot\\","requisition1");
		
		System.out.println(data.getAddHtml());
		System.out.println(data.getAttList());
		System.out.println(data.getEditHtml());
		System.out.println(data.getViewTemplateId());
		System.out.println(data.getIdata().getInsertFieldList());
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
		System.out.println(data.getUdata().getUpdateFieldList());
		System.out.println(data.getVdata().getViewFieldList());
		System.out.println(data.getVdata().getViewSql());
		System.out.println(data.getViewHtml());
		System.out.println(data.getIdata().getInsertFieldDefaulValueList());
		System.out.println(data.getIdata().getUniques());
		System.out.println(data.getIdata().getInsertSql());
		System.out.println(data.getIdata().getMulSelectFields());
		System.out.println(data.getIdata().getInsertFieldDefaulValueList().size());
		
	}
}
