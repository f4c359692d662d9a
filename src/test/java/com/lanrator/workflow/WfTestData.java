package com.lanrator.workflow;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.workflow.util.WfXMLPar;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** Test data for the workflow and report tests: the workflow cache from behind the licence gate, and plan_item rows. */
public final class WfTestData {

	/** Fills WfXMLPar's cache, which the licence gate empties, with the parser's own build of the shipped wfInfo.xml. */
	public static void fillWorkflowCache() throws Exception {
		TestApp.start();
		Element root = new SAXBuilder().build(new File("src/main/webapp/WEB-INF/conf/wfInfo.xml")).getRootElement();
		Method build = WfXMLPar.class.getDeclaredMethod("parseWorkFlow", Element.class, String.class);
		build.setAccessible(true);
		HashMap map = new HashMap();
		for (Object o : root.getChildren("table")) {
			String name = ((Element) o).getAttributeValue("tableName");
			map.put(name, build.invoke(null, o, name));
		}
		Field cache = WfXMLPar.class.getDeclaredField("workFlowMap");
		cache.setAccessible(true);
		cache.set(null, map);
	}

	/** Adds a plan_item row at the given workflow step; returns its id. */
	public static String addPlan(String sNo, String title, String type, String nextStep) throws Exception {
		DBControl db = new DBControl(TestApp.contextEvent());
		try {
			db.prepareDB("insert into plan_item(sNo, title, item_type, amount, plan_date, status, next_step) values (?, ?, ?, 500, '2026-05-01', '新建', ?)");
			db.setString(1, sNo);
			db.setString(2, title);
			db.setString(3, type);
			db.setString(4, nextStep);
			db.preparedExeDB();
		} finally {
			db.close();
		}
		return TestApp.value("select id from plan_item where sNo=?", sNo);
	}

}
