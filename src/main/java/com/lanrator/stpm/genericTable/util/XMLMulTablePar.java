/*
 * Reads WEB-INF/conf/mulTable.xml under a given web root and turns each mulTable element into a
 * MulTableData, cached in a static map keyed by its mulId attribute. getXMLMulTableDataByMulId
 * parses the whole file on its first call and afterwards answers from the map. reloadXMLMulTables
 * re-parses the file and rebuilds either one named entry or, while no map exists, all of them.
 * Both public methods are synchronized on the class, so the shared map and the needValidate flag
 * change under one lock. buildMulTableData reads the main and sub table settings itself and hands
 * the default-value and auto-get-value child lists to three parse helpers, which add to the same
 * MulTableData.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.EditMoreSelectData;
import com.lanrator.stpm.genericTable.data.MulTableData;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.data.TempData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLMulTablePar {

	/**
	 * Element and attribute names looked up in the XML; each attribute constant is read from
	 * whichever element the current parse step is on, so fieldsAttr serves both mainTable and
	 * subTable.
	 */
	private static String mulTableElement = "mulTable";
	private static String mulIdAttr = "mulId";
	private static String addHtmlAttr = "addHtml";
	private static String editHtmlAttr = "editHtml";
	private static String realDelAttr = "realDel";
	private static String isHaveWfAttr = "isHaveWf";
	private static String mainTableElement = "mainTable";
	private static String subTableElement = "subTable";
	private static String mainTableNameAttr = "mainTableName";
	private static String subTableNameAttr = "subTableName";
	private static String fieldsAttr = "fields";
	private static String fieldElement = "field";
	private static String uniqueAttr = "unique";
	private static String subRecordIsSaveByFieldAttr = "subRecordIsSaveByField";
	private static String orderByAttr = "orderBy";
	private static String defValueListElement = "defValueList";
	private static String defaultValueElement = "defaultValue";
	private static String isUnitAttr = "isUnit";
	private static String mainSaveAutoGetValuesElement = "mainSaveAutoGetValues";
	private static String mainSaveAutoGetValueElement = "mainSaveAutoGetValue";
	private static String subSaveAutoGetValuesElement = "subSaveAutoGetValues";
	private static String subSaveAutoGetValueElement = "subSaveAutoGetValue";
	private static String parameterListAttr = "parameterList";
	private static String mulTableSaveToDoElement = "mulTableSaveToDo";
	private static String defSubTableValueElement = "defSubTableValue";
	private static String editConditionFieldsAttr = "editConditionFields";
	private static String editMoreSelectElement = "editMoreSelect";
	private static String selectFieldAttr = "selectField";
	private static String mainParAttr = "mainPar";
	private static String subParAttr = "subPar";
	
	/**
	 * Maps mulId to MulTableData; null means no parse has created it yet, and
	 * getXMLMulTableDataByMulId uses that as its load trigger.
	 */
	private static HashMap mulTableMap = null;
	
	/**
	 * Recomputed at the end of every parse; it is true when a new TableData reports isGetTableList
	 * as false, and that turns on validation of the loaded data.
	 */
	private static boolean  needValidate = false;

	/**
	 * 解析XML文件 
	 */
	private static void loadMulTables(String realpath,String name) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities are turned off, so the parser does not fetch
			// entity content from outside the file.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = null;
			String path = realpath + "/WEB-INF/conf/mulTable.xml";
			// A missing or malformed file throws here, before the map exists on a first load, so
			// the catch leaves mulTableMap null and the lookup returns null.
			Document doc = builder.build(new File(path));

			root = doc.getRootElement();
			// The map is created once, by a load of every entry, and then reused, so a reload of one
			// name replaces only that entry and keeps all the others.
			if (mulTableMap == null) {
				mulTableMap = new HashMap();
				name = null;
			}
			parseMulTables(root,realpath,name);
		} catch (Exception e) {
			// Any failure is only printed, including one thrown partway through parseMulTables;
			// entries put before it stay in the map.
			e.printStackTrace();
		}

	}

	private static void parseMulTables(Element root,String realpath,String name) {
		List tableList = root.getChildren(mulTableElement);
		boolean loadAll = (name==null) ? true : false;
		for (Iterator it = tableList.iterator(); it.hasNext();) {

			Element tableEle = (Element) it.next();
			String mulName = tableEle.getAttributeValue(mulIdAttr);
			if(loadAll){
				// On a full load a later mulTable with the same mulId replaces an earlier one, so
				// two entries with mulId A leave the second one's data under A. Entries no longer
				// in the file are not removed from an existing map.
				mulTableMap.put(mulName, buildMulTableData(tableEle,mulName));
			}else {
				// Only the first element whose mulId matches is rebuilt. An unmatched name changes
				// no entry, and the validation below still runs.
				if(name.equals(mulName)){
					mulTableMap.put(mulName, buildMulTableData(tableEle,mulName));
					System.out.println("MULTABLE已执行更新！");
					break;
				}
			}
			
		}
		if(loadAll){
			System.out.println("MULTABLE执行全部加载！");
		}
		//校验mulTable数据
		needValidate = !(new TableData().isGetTableList());
		if(needValidate){
			if(!TableUtils.mulTableDateValidata(realpath)){
				mulTableMap.clear();
			}
		}
	}

	/**
	 * Builds one MulTableData from a mulTable element. Each child is optional and is checked with
	 * getChild before use, but a child that is present must carry the attributes that get split.
	 */
	private static MulTableData buildMulTableData(Element tableEle,String mulName){
		MulTableData tData = new MulTableData();
			tData.setMulId(mulName);
			tData.setAddHtml(tableEle.getAttributeValue(addHtmlAttr));
			tData.setEditHtml(tableEle.getAttributeValue(editHtmlAttr));
			// Only a value of Y, in either case, sets realDel; a missing or different value leaves
			// whatever MulTableData starts with.
			if(tableEle.getAttributeValue(realDelAttr)!=null){
				if(tableEle.getAttributeValue(realDelAttr).equalsIgnoreCase("Y")){
					tData.setRealDel(true);
				}
			}
			if(tableEle.getAttributeValue(isHaveWfAttr)!=null){
				if(tableEle.getAttributeValue(isHaveWfAttr).equalsIgnoreCase("Y")){
					tData.setIsHaveWf(true);
				}
			}
			if(tableEle.getChild(mainTableElement)!=null){
				tData.setMainTableName(tableEle.getChild(mainTableElement).getAttributeValue(mainTableNameAttr));
				tData.setMainFields(tableEle.getChild(mainTableElement).getAttributeValue(fieldsAttr));
				// Splits fields on commas into the main field list and skips empty tokens, so
				// "id,name,,code" adds id, name and code. A missing fields attribute makes
				// StringTokenizer throw, which ends the whole parse.
				StringTokenizer tokenizer = new StringTokenizer(tData.getMainFields(),",");
				while(tokenizer.hasMoreTokens()){
					tData.addMainFieldToList(tokenizer.nextToken());
				}
				tData.setMainUnique(tableEle.getChild(mainTableElement).getAttributeValue(uniqueAttr));
			}
			if(tableEle.getChild(subTableElement)!=null){
				tData.setSubTableName(tableEle.getChild(subTableElement).getAttributeValue(subTableNameAttr));
				tData.setSubFields(tableEle.getChild(subTableElement).getAttributeValue(fieldsAttr));
				// Applies the same comma split to the sub table's fields.
				StringTokenizer tokenizer = new StringTokenizer(tData.getSubFields(),",");
				while(tokenizer.hasMoreTokens()){
					tData.addSubFieldToList(tokenizer.nextToken());
				}
				tData.setSubRecordIsSavaByField(tableEle.getChild(subTableElement).getAttributeValue(subRecordIsSaveByFieldAttr));
				tData.setOrderBy(tableEle.getChild(subTableElement).getAttributeValue(orderByAttr));
				if(tableEle.getChild(subTableElement).getAttributeValue(editConditionFieldsAttr)!=null){
					
					// editConditionFields is split on | rather than commas, so "a|b" adds a and
					// then b; when the attribute is absent the list is left untouched.
					StringTokenizer tz = new StringTokenizer(tableEle.getChild(subTableElement).getAttributeValue(editConditionFieldsAttr),"|");
					while(tz.hasMoreTokens()){
						tData.addEditConditionFieldList(tz.nextToken());
					}
				}
			}
			if(tableEle.getChild(defSubTableValueElement)!=null){
				// Stored trimmed, unlike the SQL text of mulTableSaveToDo and of the auto-get
				// values, which keep surrounding whitespace.
				tData.setDefSubTableValueSql(tableEle.getChild(defSubTableValueElement).getTextTrim());
			}
			if(tableEle.getChild(defValueListElement)!=null){
				parseDefaultValues(tableEle,tData);
			}
			if(tableEle.getChild(mainSaveAutoGetValuesElement)!=null){
				parseMainSaveAutoGetValues(tableEle,tData);
			}
			if(tableEle.getChild(subSaveAutoGetValuesElement)!=null){
				parseSubSaveAutoGetValues(tableEle,tData);
			}
			if(tableEle.getChild(mulTableSaveToDoElement)!=null){
				Element todoEle = tableEle.getChild(mulTableSaveToDoElement);
				TempData td = new TempData();
					// parameterList is required here, because splitting a null value throws.
					StringTokenizer tokenizer = new StringTokenizer(todoEle.getAttributeValue(parameterListAttr),"|");
					while(tokenizer.hasMoreTokens()){
						td.addParameterToList(tokenizer.nextToken());
					}
					td.setExeSql(todoEle.getText());
				tData.setMulTableSaveTodoData(td);
				
			}
		return tData;
	}
	
	/**
	 * Each mainSaveAutoGetValue becomes a TempData holding the target field, its |-separated
	 * parameters in order and the element's untrimmed text as SQL. These are appended in document
	 * order, and an empty list adds nothing.
	 */
	private static void parseMainSaveAutoGetValues(Element tableEle,MulTableData tData){
		Element mainAutoEle = tableEle.getChild(mainSaveAutoGetValuesElement);
		List 	mainAutoList = mainAutoEle.getChildren(mainSaveAutoGetValueElement);
		if(mainAutoList.size()>0){
			for(int i=0;i<mainAutoList.size();i++){
				Element autoEle = (Element)mainAutoList.get(i);
				TempData td = new TempData();
					td.setFieldName(autoEle.getAttributeValue(fieldElement));
					StringTokenizer tokenizer = new StringTokenizer(autoEle.getAttributeValue(parameterListAttr),"|");
					while(tokenizer.hasMoreTokens()){
						td.addParameterToList(tokenizer.nextToken());
					}
					td.setExeSql(autoEle.getText());
				tData.addMainSaveAutoGetValueList(td);
			}
		}
	}


	/**
	 * Same as parseMainSaveAutoGetValues, but reads subSaveAutoGetValue elements and fills the sub
	 * list.
	 */
	private static void parseSubSaveAutoGetValues(Element tableEle,MulTableData tData){
		Element subAutoEle = tableEle.getChild(subSaveAutoGetValuesElement);
		List 	subAutoList = subAutoEle.getChildren(subSaveAutoGetValueElement);
		if(subAutoList.size()>0){
			for(int i=0;i<subAutoList.size();i++){
				Element autoEle = (Element)subAutoList.get(i);
				TempData td = new TempData();
					td.setFieldName(autoEle.getAttributeValue(fieldElement));
					StringTokenizer tokenizer = new StringTokenizer(autoEle.getAttributeValue(parameterListAttr),"|");
					while(tokenizer.hasMoreTokens()){
						td.addParameterToList(tokenizer.nextToken());
					}
					td.setExeSql(autoEle.getText());
				tData.addSubSaveAutoGetValueList(td);
			}
		}
	}
	
	/**
	 * Fills default values and edit-more-select settings from defValueList. haveDefaultValue is
	 * set only when at least one defaultValue child exists, while editMoreSelect children are read
	 * either way.
	 */
	private static  void parseDefaultValues(Element tableEle,MulTableData tData){
		Element defListEle = tableEle.getChild(defValueListElement);
		List 	defList = defListEle.getChildren(defaultValueElement);
		System.out.println("defList size = "+ defList.size());
		if(defList.size()>0){
			tData.setHaveDefaultValue(true);
			for(int i=0;i<defList.size();i++){
				Element defEle = (Element) defList.get(i);
				DefaultFieldData defData = new DefaultFieldData();
					if((defEle.getAttributeValue(isUnitAttr))!=null && (defEle.getAttributeValue(isUnitAttr)).equalsIgnoreCase("y")){
						defData.setIsUnit(true);
					}
					defData.setSql(defEle.getTextTrim());
					// field must hold name|type|opttype. For example, "dept|OPT|2" sets fieldName
					// dept, fieldType OPT and opttype 2, and because the type is OPT with opttype
					// 2 or 3 it also registers dept as a select field. "dept|OPT" has only two
					// tokens, so only the message below is printed.
					StringTokenizer fieldtokenizer = new StringTokenizer(defEle.getAttributeValue(fieldElement),"|");
					if(fieldtokenizer.countTokens()==3){
						String fieldName = fieldtokenizer.nextToken();
						String fieldType = fieldtokenizer.nextToken();
						String opttype = fieldtokenizer.nextToken();
						defData.setFieldName(fieldName);
						defData.setFieldType(fieldType);
						defData.setOpttype(opttype);
						if(fieldType.equalsIgnoreCase("OPT")){
							if(opttype.equals("2")||opttype.equals("3")){
								tData.addSelectField(fieldName);
							}
						}
					}else {
						System.out.println("配置文件中mulTable.xml 通用表单添加记录配置部分defaultValue field中不是3项 ： "+defEle.getAttributeValue(fieldElement)+"默认值初始化失败！");
					}
				// Runs even after the three-token check fails, adding the entry with its name,
				// type and opttype left unset.
				tData.addFieldDefaulValueList(defData.getFieldName(), defData);
			}
		}
		
			List selectList = defListEle.getChildren(editMoreSelectElement);
			if(selectList!=null&&selectList.size()>0){
				for(int i=0;i<selectList.size();i++){
					Element edEle = (Element)selectList.get(i);
					EditMoreSelectData ed = new EditMoreSelectData();
						ed.setSelectField(edEle.getAttributeValue(selectFieldAttr));
						ed.setExeSql(edEle.getTextTrim());
						// mainPar and subPar are each split on | into ordered parameter lists, and
						// both attributes must be present.
						StringTokenizer fieldtokenizer = new StringTokenizer(edEle.getAttributeValue(mainParAttr),"|");
						while(fieldtokenizer.hasMoreTokens()){
							ed.addMainParList(fieldtokenizer.nextToken());
						}
						fieldtokenizer = new StringTokenizer(edEle.getAttributeValue(subParAttr),"|");
						while(fieldtokenizer.hasMoreTokens()){
							ed.addSubParList(fieldtokenizer.nextToken());
						}
						tData.addEditMoreSelectList(ed.getSelectField(), ed);
				}
			}
	}

	/**
	 * Only the first call that parses the file loads it; until then every call returns null. After
	 * that, an unknown mulId returns null and triggers no reload, so new entries need
	 * reloadXMLMulTables or a restart.
	 */
	public static synchronized MulTableData getXMLMulTableDataByMulId(String realpath,String mulId){
		MulTableData tData =null;
		if(mulTableMap==null){
			loadMulTables(realpath,null);
			// The null check covers a first load that failed before creating the map; that call
			// returns null, and the next call tries to load again.
			tData = mulTableMap==null ? null : (MulTableData)mulTableMap.get(mulId);
		}else {
			// A miss logs a message and returns null without re-reading the file.
			if(mulTableMap.get(mulId)==null){
				System.out.println("主从表mulId为："+mulId+"不在配置文件中，请查证，或重起服务！！！");
				return null;
			}
			tData =(MulTableData)mulTableMap.get(mulId);
		}
		return tData;
	}
	
	/**
	 * With a name, rebuilds only that mulId's entry; with null, or before any map exists, re-reads
	 * every entry. It shares the class lock with lookups, so no lookup runs while an entry is
	 * being rebuilt.
	 */
	public static synchronized void reloadXMLMulTables(String realpath,String name){
		loadMulTables(realpath,name);
	}
}
