package com.lanrator.workflow;

import com.lanrator.TestApp;
import com.lanrator.base.DB.DBControl;
import com.lanrator.stpm.workflow.util.WfXMLPar;



/** Test data for the workflow and report tests: the workflow cache from behind the licence gate, and plan_item rows. */
public final class WfTestData {

	/** Fills WfXMLPar's cache, which the licence gate empties, with the parser's own build of the shipped wfInfo.xml. */
	public static void fillWorkflowCache() throws Exception {
		TestApp.start();
		TestApp.fillCache(WfXMLPar.class, "workFlowMap", "parseWorkFlow", "wfInfo.xml", "table", "tableName");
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
