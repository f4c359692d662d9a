/*
 * Reads WEB-INF/conf/singleExcel.xml under a given web root with JDOM and turns each singleExcel
 * element into an ExcelImportSingleData object. The parse runs loadExcelConfig, then
 * parseExcelElements, then buildExcelData for each chosen element, and buildExcelData calls
 * parseFilterList. getXMLExcelDataByExcelName parses the whole file on its first call and after
 * that only reads the cache. reloadXMLExcelDatas parses the file again for one named entry or for
 * all of them. Comma-separated attributes are split into token lists on the data object as they
 * are read, so callers get both the raw string and its parts.
 */
package com.lanrator.stpm.genericExcelImport.util;

import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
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

/**
 * Parses singleExcel entries into ExcelImportSingleData objects and keeps them in one static map
 * keyed by excelName. The map is shared by every caller; the lookup and the reload are
 * synchronized on this class.
 */
public class XMLExcelImportSinglePar {
	/**
	 * Element and attribute names looked up in the XML; buildExcelData and parseFilterList read
	 * the file only through these.
	 */
	private static String SINGLE_EXCEL_TAG				 ="singleExcel";
	private static String EXCEL_NAME_ATTR				 ="excelName";
	private static String EXCEL_TITLE_ATTR				 ="excelTitle";
	private static String TITLE_COORDINATE_ATTR			 ="titleCoordinate";
	private static String PARAM_URL_ATTR                 ="paramUrl";
	private static String BEGIN_COORDINATE_ATTR			 ="beginCoordinate";
	private static String TABLE_TAG           			 ="table";
	private static String TABLE_NAME_ATTR                ="tableName";
	private static String FIELDS_ATTR				     ="fields";
	private static String EXCEL_FIELDS_ATTR				 ="excelFields";
	private static String PARAM_URL_FIELDS_ATTR			 ="paramUrlFields";
	private static String CONDITION_FIELDS_ATTR		     ="conditionFields";
	private static String MR_FIELDS_ATTR		 		 ="mrFields";
	private static String DATE_FIELDS_ATTR			 	 ="dateFields";
	private static String INT_FIELDS_ATTR		 		 ="intFields";
	private static String DOUBLE_FIELDS_ATTR			 ="doubleFields";
	private static String FILTER_OPT_FIELDS_ATTR		 ="filterOPTFields";
	private static String DEFAULT_FIELDS_ATTR		 	 ="defaultFields";
	private static String BEFORE_SQL_TAG                 ="beforeSql";
	private static String BEFORE_SQL_PAR_ATTR			 ="beforeSqlPar";
	private static String AFTER_SQL_TAG                  ="afterSql";
	private static String AFTER_SQL_PAR_ATTR		     ="afterSqlPar";
	private static String RETURN_URL_ATTR				 ="returnUrl";
	private static String FILTER_VALUE_LIST_TAG          ="FilterValueList";
	private static String FILTER_VALUE_TAG               ="filterValue";
	private static String FIELD_ATTR                     ="field";
	/**
	 * Stays null until a file has been parsed into a Document, because loadExcelConfig creates the
	 * map only after builder.build succeeds; while it is null, the next lookup tries the full load
	 * again.
	 */
	private static HashMap  excelCache                   =null;   
 	/**
	 * 解析单表格的Excel配置文件SingleExcel
	 * name等于null 时加载全部
	 * 否则只加载name一致的
	 * @param name
	 */
	private static void loadExcelConfig(String realpath,String name){
		
		// Any exception, from a missing file to a bad XML document, is printed and swallowed, so
		// callers see a failure only as a cache that is still null or unchanged.
		try {
			SAXBuilder builder =new SAXBuilder();
			//禁止解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element Root =null;
			
			// The path is fixed relative to the web root, e.g. realpath "/srv/app" gives
			// "/srv/app/WEB-INF/conf/singleExcel.xml".
			String path=realpath+"/WEB-INF/conf/singleExcel.xml";		

			//建立文档对象
			Document doc=builder.build(new File(path));
			//获得XML树根节点
			Root=doc.getRootElement();	
			// The map is created once and then only filled by put, so a full reload overwrites
			// entries with the same name but never removes entries that have left the file.
			if(excelCache==null){
				excelCache=new HashMap();
			}
			parseExcelElements(Root,name);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only direct singleExcel children of the root are read. In a full load a later element with a
	 * duplicate excelName overwrites an earlier one; with a name, only the first matching element
	 * is used and the loop stops there. A name with no match changes nothing and prints nothing.
	 */
	private static void parseExcelElements(Element root,String name){
		List excelList=root.getChildren(SINGLE_EXCEL_TAG);
		boolean loadAll =(name==null);
		Iterator it=excelList.iterator();
		while(it.hasNext()){
			Element excelEle=(Element)it.next();
			// An element without excelName gives a null name, and the entry is stored under the
			// null key, which HashMap allows.
			String eName=excelEle.getAttributeValue(EXCEL_NAME_ATTR);
			if(loadAll){
				excelCache.put(eName,buildExcelData(excelEle,eName));			
			}else if(name.equals(eName)){
				excelCache.put(eName,buildExcelData(excelEle,eName));
				System.out.println("ExcelSimpleTABLE已执行更新！");
				break;
			}
		}
		if(loadAll){
		   System.out.println("ExcelSimpleTABLE执行全部加载！");	
		}
	}
	/**
	 * Any exception while filling is caught and printed, and the partly filled object is still
	 * returned and cached. Lists are built with StringTokenizer on ",", which skips empty tokens
	 * and keeps spaces: "a,,b" gives "a","b" and "a, b" gives "a"," b".
	 */
	private static ExcelImportSingleData   buildExcelData(Element excelEle,String eName){
		ExcelImportSingleData excelData =new ExcelImportSingleData();
		try {
			excelData.setExcelName(eName);
			excelData.setExcelTitle(excelEle.getAttributeValue(EXCEL_TITLE_ATTR));
			// titleCoordinate is set only when the attribute exists and is non-empty, so an empty
			// value leaves the object's default.
			if(excelEle.getAttribute(TITLE_COORDINATE_ATTR)!=null&&(excelEle.getAttributeValue(TITLE_COORDINATE_ATTR).length()!=0)){
				excelData.setTitleCoordinate(excelEle.getAttributeValue(TITLE_COORDINATE_ATTR));
			}
			// paramUrl is kept even when empty; an empty string yields no tokens, so the list
			// setter is never called.
			if(excelEle.getAttribute(PARAM_URL_ATTR)!=null){
				excelData.setParamUrl(excelEle.getAttributeValue(PARAM_URL_ATTR));
				StringTokenizer tokenizer =new StringTokenizer(excelData.getParamUrl(),",");
				while(tokenizer.hasMoreTokens()){
					excelData.setParamUrlList(tokenizer.nextToken());
				}
			}
			// beginCoordinate is copied unchecked and is null when the attribute is absent.
			excelData.setBeginCoordinate(excelEle.getAttributeValue(BEGIN_COORDINATE_ATTR));
		    // Every column setting comes from the first table child. Without it, only the name,
		    // title, coordinates, paramUrl and the before/after SQL are filled.
		    if(excelEle.getChild(TABLE_TAG)!=null){
		    	excelData.setTableName(excelEle.getChild(TABLE_TAG).getAttributeValue(TABLE_NAME_ATTR));
				excelData.setFields(excelEle.getChild(TABLE_TAG).getAttributeValue(FIELDS_ATTR));
				StringTokenizer tokenizer =new StringTokenizer(excelData.getFields(),",");
				while(tokenizer.hasMoreTokens()){
					excelData.setFieldsList(tokenizer.nextToken());
				}
				// Each optional list attribute below follows one pattern: it is stored raw only
				// when present and non-empty, and then each comma token is passed in turn to the
				// matching list setter.
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(CONDITION_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(CONDITION_FIELDS_ATTR).length()!=0){
					excelData.setConditionFields(excelEle.getChild(TABLE_TAG).getAttributeValue(CONDITION_FIELDS_ATTR));
					tokenizer=null;
					tokenizer =new StringTokenizer(excelData.getConditionFields(),",");
					while(tokenizer.hasMoreElements())
					{
						excelData.setConditionFieldsList(tokenizer.nextToken());
					}
				}
			    if(excelEle.getChild(TABLE_TAG).getAttributeValue(MR_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(MR_FIELDS_ATTR).length()!=0){
					excelData.setMrFields(excelEle.getChild(TABLE_TAG).getAttributeValue(MR_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getMrFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setMrFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(DATE_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(DATE_FIELDS_ATTR).length()!=0){
					excelData.setDateFields(excelEle.getChild(TABLE_TAG).getAttributeValue(DATE_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getDateFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setDateFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(INT_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(INT_FIELDS_ATTR).length()!=0){
					excelData.setIntFields(excelEle.getChild(TABLE_TAG).getAttributeValue(INT_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getIntFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setIntFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(DOUBLE_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(DOUBLE_FIELDS_ATTR).length()!=0){
					excelData.setDoubleFields(excelEle.getChild(TABLE_TAG).getAttributeValue(DOUBLE_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getDoubleFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setDoubleFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(FILTER_OPT_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(FILTER_OPT_FIELDS_ATTR).length()!=0){
					excelData.setFilterOPTFields(excelEle.getChild(TABLE_TAG).getAttributeValue(FILTER_OPT_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getFilterOPTFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setFilterOPTFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(EXCEL_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(EXCEL_FIELDS_ATTR).length()!=0){
					excelData.setExcelFields(excelEle.getChild(TABLE_TAG).getAttributeValue(EXCEL_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getExcelFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setExcelFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(PARAM_URL_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(PARAM_URL_FIELDS_ATTR).length()!=0){
					excelData.setParamUrlFields(excelEle.getChild(TABLE_TAG).getAttributeValue(PARAM_URL_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getParamUrlFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setPamralUrlFieldsList(tokenizer.nextToken());
					}
				}
				if(excelEle.getChild(TABLE_TAG).getAttributeValue(DEFAULT_FIELDS_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(DEFAULT_FIELDS_ATTR).length()!=0){
					excelData.setDefaultFields(excelEle.getChild(TABLE_TAG).getAttributeValue(DEFAULT_FIELDS_ATTR));
					tokenizer =null;
					tokenizer=new StringTokenizer(excelData.getDefaultFields(),",");
					while(tokenizer.hasMoreElements()){
						excelData.setDefaultFieldsList(tokenizer.nextToken());
					}
				}
			    // returnUrl is read from the table element, not from the singleExcel element.
			    if(excelEle.getChild(TABLE_TAG).getAttributeValue(RETURN_URL_ATTR)!=null&&excelEle.getChild(TABLE_TAG).getAttributeValue(RETURN_URL_ATTR).length()!=0){
			    	excelData.setReturnUrl(excelEle.getChild(TABLE_TAG).getAttributeValue(RETURN_URL_ATTR));
			    }
				// The filter list is parsed only when a table child exists, but FilterValueList is
				// looked up under the singleExcel element itself.
				parseFilterList(excelEle,excelData);
		    }
			//得到模板表事前处理参数;
		    if(excelEle.getChild(BEFORE_SQL_TAG)!=null){
		    	excelEle.getChild(BEFORE_SQL_TAG);
				// The SQL goes through TempData and is stored as getExeSql returns it. getText
				// keeps surrounding whitespace, unlike the trimmed text used for filter SQL.
				TempData td =new TempData();
				td.setExeSql(excelEle.getChild(BEFORE_SQL_TAG).getText());
				excelData.setBeforeSql(td.getExeSql());
				//获得执行前外表数据要传进来的参数
				excelData.setExecBeforeParameter(excelEle.getChild(BEFORE_SQL_TAG).getAttributeValue(BEFORE_SQL_PAR_ATTR));
				// Without beforeSqlPar (a SQL with no parameters) the list stays null. The same
				// applies to afterSqlPar.
				StringTokenizer	tokenizer =new StringTokenizer(excelData.getExecBeforeParameter()==null?"":excelData.getExecBeforeParameter(),",");
				while(tokenizer.hasMoreTokens()){
					excelData.setExecBeforeParameterList(tokenizer.nextToken());
				}
		    }
		    if(excelEle.getChild(AFTER_SQL_TAG)!=null){
		    	excelEle.getChild(AFTER_SQL_TAG);
				TempData td =new TempData();
				td.setExeSql(excelEle.getChild(AFTER_SQL_TAG).getText());
				excelData.setAfterSql(td.getExeSql());
				//获得执行后外表数据要传进来的参数
				excelData.setExecAfterParameter(excelEle.getChild(AFTER_SQL_TAG).getAttributeValue(AFTER_SQL_PAR_ATTR));
				StringTokenizer	tokenizer =new StringTokenizer(excelData.getExecAfterParameter()==null?"":excelData.getExecAfterParameter(),",");
				while(tokenizer.hasMoreTokens()){
					excelData.setExecAfterParameterList(tokenizer.nextToken());
				}
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return excelData;
	
	}
	
	
	/**
	 * Each filterValue child becomes a FilterFieldData object, with its trimmed text as the SQL
	 * and its field attribute as the key. haveFilterValue is set only when at least one child
	 * exists, so an empty FilterValueList leaves it unset.
	 */
	private static void parseFilterList(Element templateEle,ExcelImportSingleData excelData){
		Element filterListEle =templateEle.getChild(FILTER_VALUE_LIST_TAG);
		if(filterListEle!=null){
				List filterList =filterListEle.getChildren(FILTER_VALUE_TAG);
				// Printed to standard output on every parse, including single-entry reloads of
				// entries that have a filter list.
				System.out.println("filterList size = "+filterList.size());
				if(filterList.size()>0){
					excelData.setHaveFilterValue(true);
					for(int i=0;i<filterList.size();i++){
						Element filterEle =(Element)filterList.get(i);
						FilterFieldData filterData =new FilterFieldData();
						filterData.setSql(filterEle.getTextTrim());
						filterData.setFieldName(filterEle.getAttributeValue(FIELD_ATTR));
						excelData.addFilterValueList(filterData.getFieldName(),filterData);
					}
				}
		}
				
	}
	
	
	
	/**
	 * realpath matters only while the cache is null. Once any load has succeeded, a name missing
	 * from the cache returns null without reading the file again, so an entry added to the XML
	 * later is found only after reloadXMLExcelDatas.
	 */
	public static synchronized ExcelImportSingleData getXMLExcelDataByExcelName(String realpath,String excelName){
		
		if(excelCache==null){
			loadExcelConfig(realpath,null);
			//配置文件加载失败时缓存仍为空
			if(excelCache==null){
				return null;
			}
			return (ExcelImportSingleData)excelCache.get(excelName);
		}else if(excelCache.get(excelName)==null){
			return null;
		}else
			return (ExcelImportSingleData)excelCache.get(excelName);
	}	
	/**
	 * 更新excelCache中的某一项或全部
	 * @param name
	 */
	public static synchronized void reloadXMLExcelDatas(String realpath, String name){
		// A null name reloads every entry, otherwise only that one (everything when nothing has
		// been loaded yet). If the file cannot be read, earlier entries stay as they were, and
		// nothing tells the caller.
		loadExcelConfig(realpath,excelCache==null?null:name);
		}

}
