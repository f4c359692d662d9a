/*
 * Plain mutable holder of a name, a value, a SQL string and a condition flag, set and read only
 * through its getters and setters.
 */
package com.lanrator.stpm.workflow.data;

/**
 * 流程步骤中的一条处理语句；todoCondition="参数名|值" 时仅当请求参数等于该值才执行
 */
public class TodoData {

	private String name;
	private String value;
	private String todoSql;
	/**
	 * Starts false, so an instance whose setHaveCondition is never called reports no condition.
	 */
	private boolean haveCondition = false;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getTodoSql() { return todoSql; }
	public void setTodoSql(String todoSql) { this.todoSql = todoSql; }

	public boolean isHaveCondition() { return haveCondition; }
	public void setHaveCondition(boolean haveCondition) { this.haveCondition = haveCondition; }
}
