/*
 * A bean of four Strings for a step's mulInk settings. StepData holds one through setMdata beside
 * a haveMulInk flag that is not tied to this object, and updateSql is only carried here as text.
 */
package com.lanrator.stpm.workflow.data;

/**
 * 流程步骤的多方核签配置（mulInk）
 */
public class MulInkData {

	private String name;
	private String type;
	private String status;
	private String updateSql;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public String getUpdateSql() { return updateSql; }
	public void setUpdateSql(String updateSql) { this.updateSql = updateSql; }
}
