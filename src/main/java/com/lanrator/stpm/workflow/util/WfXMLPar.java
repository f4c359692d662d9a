/*
 * Reads the workflow XML into WorkFlowData objects and hands them out by table name. A lookup on
 * an empty cache calls loadWfInfo, which builds the JDOM tree and passes the root to parseTables.
 * parseTables runs each table element through parseWorkFlow, which uses parseStep for every step,
 * parseSelect for the record list and parseCounts for count queries. The static map is the only
 * shared state, and the lookup and reload methods are synchronized on the class, so a load and a
 * lookup never overlap. Any exception during parsing stops the whole load.
 */
package com.lanrator.stpm.workflow.util;

import com.lanrator.stpm.genericTable.data.CountData;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.workflow.data.MulInkData;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.workflow.data.StepData;
import com.lanrator.stpm.workflow.data.TodoData;
import com.lanrator.stpm.workflow.data.WorkFlowData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Parses WEB-INF/conf/wfInfo.xml under a web root into a static cache of WorkFlowData keyed by
 * each table element's tableName attribute. All state is static, so the instance made by the
 * constructor holds nothing.
 */
public class WfXMLPar {
	/**
	 * Element and attribute names are matched exactly, case included, against wfInfo.xml, so
	 * renaming one here changes which part of the file is read.
	 */
	private static String TABLE_TAG = "table";
	private static String TABLE_NAME_ATTR = "tableName";
	private static String NAME_ATTR = "name";
	private static String VIEW_TEMPLATE_ID_ATTR = "viewTemplateId";
	private static String ATT_LIST_ATTR = "attList";
	private static String STEP_LIST_TAG = "stepList";
	private static String STEP_TAG = "step";
	private static String NUMBER_ATTR = "number";
	private static String TITLE_ATTR = "title";
	private static String FIRST_STATUS_ATTR = "firstStatus";
	private static String NEXT_STATUS_ATTR = "nextStatus";
	private static String LIST_HTML_ATTR = "listHtml";

	private static String TODO_NUM_ATTR = "todoNum";
	private static String TODO_LIST_TAG = "todoList";

	private static String UPDATE_FIELDS_ATTR = "updateFields";
	private static String FIELD_ATTR = "field";
	private static String HTM_URL_ATTR = "htmUrl";
	private static String CAN_TODO_ATTR = "cantodo";
	private static String TODO_TAG = "todo";
	private static String RECORD_LIST_TAG = "recordList";
	private static String SQL_CLOS_ATTR = "sqlClos";
	private static String SQL_TABLES_ATTR = "sqlTables";
	private static String PAGE_SIZE_ATTR = "pageSize";
	private static String I_KEY_ATTR = "IKey";
	private static String O_KEY_ATTR = "OKey";
	private static String O_TYPE_ATTR = "OType";
	private static String DEF_VALUE_LIST_TAG = "DefValueList";
	private static String DEFAULT_VALUE_TAG = "defaultValue";

	private static String MUL_INK_TAG = "mulInk";

	private static String IS_UNIT_ATTR = "isUnit";
	private static String STATUS_ATTR = "status";
	private static String TYPE_ATTR = "type";

	private static String DISTINCT_ATTR = "distinct";
	private static String TODO_CONDITION_ATTR = "todoCondition";
	private static String NOTE_INFO_TAG = "noteInfo";
	private static String INFO_ATTR = "info";
	private static String PARA_NUM_ATTR = "paraNum";

	private static String COUNT_SQL_LIST_TAG = "countSqlList";
	private static String COUNT_NAME_ATTR = "countName";
	private static String COUNT_SQL_TAG = "countSql";

	private static String FILTER_SQL_TAG = "filterSql";
	private static String EXCEL_TO_HTML_ATTR = "excelTohtml";

	/**
	 * Null means nothing has been loaded yet, and a lookup then triggers a full load; keys are
	 * tableName values and values are WorkFlowData.
	 */
	private static HashMap workFlowMap = null;
	private static String FIELDS_ATTR = "fields";

	public WfXMLPar() {
		super();
	}

	private static void loadWfInfo(String realpath, String name) {
		// Captured before the map is created below, so the catch block can tell a first load from
		// a reload.
		boolean firstLoad = (workFlowMap == null);
		try {
			SAXBuilder builder = new SAXBuilder();
			// External entities are turned off, so the parse reads only wfInfo.xml itself and does
			// not pull in other files or URLs it refers to.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = null;
			Document doc;

			String path = realpath + "/WEB-INF/conf/wfInfo.xml";

			doc = builder.build(new File(path));
			root = doc.getRootElement();

			// A reload keeps the existing map, so tables are overwritten in place and entries that
			// have left the file remain.
			if (workFlowMap == null) {
				workFlowMap = new HashMap();
			}

			parseTables(root, name);
		} catch (Exception e) {
			// On a failed reload the map is kept: tables put before the exception already hold new
			// data, and the rest keep their old values.
			e.printStackTrace();
			// A failed first load leaves no cache, so the lookup answers null and the next one reads the file again.
			if (firstLoad) {
				workFlowMap = null;
			}
		}
	}

	/**
	 * 解析每一个表单
	 * @param root根元素
	 * @param name表名，为null时加载全部
	 */
	private static void parseTables(Element root, String name) {
		// Only direct table children of the root are read; deeper table elements are ignored.
		List tableList = root.getChildren(TABLE_TAG);

		boolean loadAll = (name == null);
		for (Iterator it = tableList.iterator(); it.hasNext();) {
			Element tableEle = (Element) it.next();
			String wName = tableEle.getAttributeValue(TABLE_NAME_ATTR);

			// When loading all tables, a repeated tableName ends up with the later element's data,
			// since put replaces the earlier value.
			if (loadAll) {
				workFlowMap.put(wName, parseWorkFlow(tableEle, wName));
			} else if (name.equals(wName)) {
				workFlowMap.put(wName, parseWorkFlow(tableEle, wName));
				System.out.println("WF已执行更新！");
				break;
			}
		}

		// Runs after every load, full or single: when isGetTableList returns false the whole cache
		// is emptied, tables just parsed included, and because the map stays non-null, later
		// lookups return null without rereading the file.
		if (!new TableData().isGetTableList()) {
			workFlowMap.clear();
		}
		if (loadAll) {
			System.out.println("WF执行全部加载！");
		}
	}

	private static WorkFlowData parseWorkFlow(Element tableEle, String wName) {
		WorkFlowData tData = new WorkFlowData();

		tData.setTableName(wName);
		tData.setViewTemplateId(tableEle.getAttributeValue(VIEW_TEMPLATE_ID_ATTR));
		// attList is split on | and StringTokenizer drops empty pieces, so "a||b" gives a and b; a
		// blank or missing attribute adds nothing.
		if (tableEle.getAttributeValue(ATT_LIST_ATTR) != null && !tableEle.getAttributeValue(ATT_LIST_ATTR).trim().equals("")) {
			for (StringTokenizer tokenizer = new StringTokenizer(tableEle.getAttributeValue(ATT_LIST_ATTR), "|"); tokenizer.hasMoreTokens();) {
				tData.setAttList(tokenizer.nextToken());
			}
		}
		// Only Y or y, after trimming, turns this on; any other value leaves the default.
		if (tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR) != null && tableEle.getAttributeValue(EXCEL_TO_HTML_ATTR).trim().equalsIgnoreCase("Y")) {
			tData.setExcelTohtml(true);
		}

		tData.setListHtml(tableEle.getAttributeValue(LIST_HTML_ATTR));

		Element stepListEle = tableEle.getChild(STEP_LIST_TAG);
		if (stepListEle != null) {
			List stepList = stepListEle.getChildren(STEP_TAG);

			for (Iterator sit = stepList.iterator(); sit.hasNext();) {
				Element stepEle = (Element) sit.next();
				// Steps are stored under their number attribute string.
				tData.setStepDataToMap(stepEle.getAttributeValue(NUMBER_ATTR), parseStep(stepEle, tData.getTableName()));
			}
		}

		// 解析查询记录
		tData.setSdata(parseSelect(tableEle, RECORD_LIST_TAG));

		// 解析统计信息
		if (tableEle.getChild(COUNT_SQL_LIST_TAG) != null) {
			parseCounts(tData, tableEle.getChild(COUNT_SQL_LIST_TAG));
		}

		// 解析过滤信息
		if (tableEle.getChild(FILTER_SQL_TAG) != null) {
			// All filterSql children are read in document order; the getChild check above only
			// tests that at least one exists.
			List list = tableEle.getChildren(FILTER_SQL_TAG);
			for (int i = 0; i < list.size(); i++) {
				Element ele = (Element) list.get(i);
				tData.addFilterSqlList(ele.getTextTrim());
			}
		}
		return tData;
	}

	/**
	 * 取出所有的统计信息
	 * @param tData
	 * @param element统计列表元素
	 */
	private static void parseCounts(WorkFlowData tData, Element element) {
		List list = element.getChildren(COUNT_SQL_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			CountData cd = new CountData();
			cd.setCountName(ele.getAttributeValue(COUNT_NAME_ATTR));
			// getText keeps the SQL's surrounding whitespace and line breaks, unlike the trimmed
			// text used for the other SQL bodies here.
			cd.setCountSql(ele.getText());

			tData.addCountList(cd);
		}
	}

	/**
	 * 解析流程的每一步
	 * @param stepEle步骤元素
	 */
	private static StepData parseStep(Element stepEle, String tablename) {
		StepData sData = new StepData();

		sData.setNumber(stepEle.getAttributeValue(NUMBER_ATTR));
		sData.setTitle(stepEle.getAttributeValue(TITLE_ATTR));
		sData.setFirstStatus(stepEle.getAttributeValue(FIRST_STATUS_ATTR));
		sData.setNextStatus(stepEle.getAttributeValue(NEXT_STATUS_ATTR));
		// updateFields is required: StringTokenizer throws NullPointerException on a missing
		// attribute, and that aborts the whole load in loadWfInfo. For example, "name,age" yields
		// name and then age.
		StringTokenizer fieldtokenizer = new StringTokenizer(stepEle.getAttributeValue(UPDATE_FIELDS_ATTR), ",");
		while (fieldtokenizer.hasMoreTokens()) {
			sData.setUpdateFieldList(fieldtokenizer.nextToken());
		}
		if (stepEle.getAttributeValue(ATT_LIST_ATTR) != null && !stepEle.getAttributeValue(ATT_LIST_ATTR).trim().equals("")) {
			for (StringTokenizer tokenizer = new StringTokenizer(stepEle.getAttributeValue(ATT_LIST_ATTR), "|"); tokenizer.hasMoreTokens();) {
				sData.setAttList(tokenizer.nextToken());
			}
		}
		sData.setHtmUrl(stepEle.getAttributeValue(HTM_URL_ATTR));

		/*
		 * 处理通用表单添加记录时实体新记录的默认值
		 */
		Element defListEle = stepEle.getChild(DEF_VALUE_LIST_TAG);
		if (defListEle != null) {
			List defList = defListEle.getChildren(DEFAULT_VALUE_TAG);
			System.out.println("defList size = " + defList.size());
			if (defList.size() > 0) {
				sData.setHaveDefValue(true);
				for (int i = 0; i < defList.size(); i++) {
					Element defEle = (Element) defList.get(i);

					DefaultFieldData defData = new DefaultFieldData();

					// Y or y in any case marks the value as a unit value; a missing attribute
					// leaves the default.
					if (defEle.getAttributeValue(IS_UNIT_ATTR) != null && defEle.getAttributeValue(IS_UNIT_ATTR).equalsIgnoreCase("y")) {
						defData.setIsUnit(true);
					}

					defData.setSql(defEle.getTextTrim());

					fieldtokenizer = new StringTokenizer(defEle.getAttributeValue(FIELD_ATTR), "|");
					// field must hold exactly three non-empty |-separated parts. For example,
					// "dept|OPT|2" gives name dept, type OPT and opttype 2, and also registers
					// dept as a select field. A missing attribute throws, as for updateFields.
					if (fieldtokenizer.countTokens() == 3) {
						String fieldName = fieldtokenizer.nextToken();
						String fieldType = fieldtokenizer.nextToken();
						String opttype = fieldtokenizer.nextToken();

						defData.setFieldName(fieldName);
						defData.setFieldType(fieldType);
						defData.setOpttype(opttype);

						// fieldType matches OPT in any case, but opttype must be exactly 2 or 3.
						if (fieldType.equalsIgnoreCase("OPT") && (opttype.equals("2") || opttype.equals("3"))) {
							sData.addSelectField(fieldName);
						}
					} else {
						System.out.println("配置文件中wfInfo.xml中[" + tablename + "] 通用表单添加记录配置部分defaultValue field中不是3项 ： " + defEle.getAttributeValue(FIELD_ATTR) + "默认值初始化失败！");
					}

					// Runs even when the field format was wrong, so an entry whose name, type and
					// opttype were never set is still added.
					sData.addStepDefaulValueList(defData.getFieldName(), defData);
				}
			}
		}

		// 设置信息
		if (stepEle.getChild(NOTE_INFO_TAG) != null) {
			sData.setNoteInfo(stepEle.getChild(NOTE_INFO_TAG).getAttributeValue(INFO_ATTR));
			// paraNum must be a decimal integer; a missing or malformed value throws
			// NumberFormatException and stops the load.
			sData.setParaNum(Integer.parseInt(stepEle.getChild(NOTE_INFO_TAG).getAttributeValue(PARA_NUM_ATTR)));
			sData.setNoteSql(stepEle.getChild(NOTE_INFO_TAG).getTextTrim());
		}

		Element todoListEle = stepEle.getChild(TODO_LIST_TAG);

		if (todoListEle != null) {
			sData.setTodoNum(todoListEle.getAttributeValue(TODO_NUM_ATTR));
			sData.setCantodo(todoListEle.getAttributeValue(CAN_TODO_ATTR));
			List todoList = todoListEle.getChildren(TODO_TAG);
			for (int i = 0; i < todoList.size(); i++) {
				TodoData todo = new TodoData();
				Element td = (Element) todoList.get(i);
				if (td.getAttributeValue(TODO_CONDITION_ATTR) != null) {
					StringTokenizer tokenizer = new StringTokenizer(td.getAttributeValue(TODO_CONDITION_ATTR), "|");
					todo.setName(tokenizer.nextToken());
					todo.setValue(tokenizer.nextToken());
					todo.setHaveCondition(true);
				}
				todo.setTodoSql(td.getTextTrim());
				sData.setStepTodoList(todo);
			}
			if (!sData.getTodoNum().equals(String.valueOf(todoList.size()))) {
				System.out.println("配置文件wfInfo.xml中[" + tablename + "] toduNum 的值和实际的todo语句个数不一致，请确认 ！" + sData.getNumber());
			}
		}

		// 是否有多方核签
		if (stepEle.getChild(MUL_INK_TAG) != null) {
			// Only the first mulInk child is used, since getChild returns the first match.
			sData.setHaveMulInk(true);
			MulInkData mdata = new MulInkData();
			Element mEle = stepEle.getChild(MUL_INK_TAG);
			mdata.setName(mEle.getAttributeValue(NAME_ATTR));
			mdata.setType(mEle.getAttributeValue(TYPE_ATTR));
			mdata.setStatus(mEle.getAttributeValue(STATUS_ATTR));
			mdata.setUpdateSql(mEle.getTextTrim());
			sData.setMdata(mdata);
		}

		return sData;
	}

	/**
	 * 查询信息的提取
	 * @param tableEle表单元素
	 * @param tagName查询标签
	 * @return查询对象
	 */
	private static SelectData parseSelect(Element tableEle, String tagName) {
		SelectData sData = new SelectData();
		Element selectEle = tableEle.getChild(tagName);
		// A table with no such element gets an empty SelectData instead of null.
		if (selectEle == null) {
			return sData;
		}
		sData.setSqlClos(selectEle.getAttributeValue(SQL_CLOS_ATTR));
		sData.setSqlTables(selectEle.getAttributeValue(SQL_TABLES_ATTR));
		// pageSize is required whenever the element exists; a missing or non-numeric value throws
		// and stops the load.
		sData.setPageSize(Integer.parseInt(selectEle.getAttributeValue(PAGE_SIZE_ATTR)));
		sData.setIKey(selectEle.getAttributeValue(I_KEY_ATTR));
		sData.setOKey(selectEle.getAttributeValue(O_KEY_ATTR));
		sData.setOType(selectEle.getAttributeValue(O_TYPE_ATTR));
		// distinct is set only when present, so an absent attribute leaves SelectData's default.
		if (selectEle.getAttributeValue(DISTINCT_ATTR) != null) {
			sData.setDistinct(selectEle.getAttributeValue(DISTINCT_ATTR));
		}
		sData.setRecordCountSql(selectEle.getTextTrim());
		
		// An explicit fields list takes precedence; otherwise the select columns come from
		// splitting sqlClos on commas, for example "id,name" gives id and name.
		if ( selectEle.getAttributeValue(FIELDS_ATTR)  != null ){
			for (StringTokenizer tokenizer = new StringTokenizer( selectEle.getAttributeValue(FIELDS_ATTR), ","); tokenizer.hasMoreTokens();) {
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		}else{
			for (StringTokenizer tokenizer = new StringTokenizer(sData.getSqlClos(), ","); tokenizer.hasMoreTokens();) {
				sData.SetSelectFieldList(tokenizer.nextToken());
			}
		}
		
		return sData;
	}

	/**
	 * 根据表名得到相应的WorkFlowData对象
	 * @param tableName
	 * @return
	 */
	public static synchronized WorkFlowData getXMLWorkFlowDataByTableName(String realpath, String tableName) {
		// The first call loads every table. Later calls never reread the file; only reloadWfXMLs
		// does, or the next call when the first load failed.
		if (workFlowMap == null) {
			loadWfInfo(realpath, null);

			// workFlowMap is null again here only when the first load failed, and the null answer
			// leaves the next call to retry.
			return workFlowMap == null ? null : (WorkFlowData) workFlowMap.get(tableName);
		} else {
			// An unknown name on a loaded cache is logged and answered with null; the file is not
			// reread to find it.
			if (workFlowMap.get(tableName) == null) {
				System.out.println("wfInfo 表名为：" + tableName + "不在配置文件中，请查证，或重起服务！！！");
				return null;
			} else {
				return (WorkFlowData) workFlowMap.get(tableName);
			}
		}
	}

	/**
	 * 重新加载wfInfo.xml配置文件
	 */
	public static synchronized void reloadWfXMLs(String realpath, String name) {
		// A null name reloads every table, and a given name reloads just that table. On a cache
		// that was never loaded, this creates the map with only the named table, and later lookups
		// do not load the rest.
		loadWfInfo(realpath, name);
	}

	public static void main(String[] args) {

		// The lookup is static; the instance serves only as the receiver of the call.
		WfXMLPar wp = new WfXMLPar();
		WorkFlowData data = wp.getXMLWorkFlowDataByTableName("E:\\bd\\STPM\\webroot\\", "plan_item");
		HashMap hp = data.getStepList();
		if (hp.size() > 0) {
			Set s = hp.keySet();
			for (Iterator t = s.iterator(); t.hasNext();) {
				StepData sdata = (StepData) hp.get(t.next());
				System.out.println(sdata.getNumber());
				System.out.println(sdata.getAttList());
				System.out.println(sdata.getHtmUrl());
				if (sdata.isHaveMulInk()) {
					System.out.println(sdata.getMdata().getName());
					System.out.println(sdata.getMdata().getType());
					System.out.println(sdata.getMdata().getStatus());
					System.out.println(sdata.getMdata().getUpdateSql());
				}
				System.out.println(sdata.getMulSelectFields());
				if (sdata.isHaveDefValue()) {
					HashMap defValueMap = sdata.getStepDefaulValueList();
					Set defKeys = defValueMap.keySet();
					for (Iterator defIt = defKeys.iterator(); defIt.hasNext();) {
						DefaultFieldData defData = (DefaultFieldData) defValueMap.get(defIt.next());
						System.out.println(defData.getFieldName());
						System.out.println(defData.getFieldType());
						System.out.println(defData.getOpttype());
						System.out.println(defData.getSql());
						System.out.println(defData.isIsUnit());
					}
				}
				System.out.println(sdata.getTitle());
				System.out.println(sdata.getTodoNum());
				System.out.println(sdata.getUpdateFieldList());
				for (int i = 0; i < sdata.getStepTodoList().size(); i++) {
					TodoData td = (TodoData) sdata.getStepTodoList().get(i);
					System.out.println(td.isHaveCondition());
					System.out.println(td.getName());
					System.out.println(td.getValue());
					System.out.println(td.getTodoSql());
				}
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
	}
}
