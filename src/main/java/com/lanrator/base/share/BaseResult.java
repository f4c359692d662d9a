/*
 * Carries a message, an int state that callers set to 0 on failure, and a map of named return
 * values that pages read back by name.
 */
package com.lanrator.base.share;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 业务处理结果：提示信息、状态（非0为成功）及命名的返回值
 */
public class BaseResult implements Serializable {

	private String message = "";
	/**
	 * Starts at 1, so a result counts as successful unless setState changes it.
	 */
	private int state = 1;
	private HashMap<String, Object> values = new HashMap<String, Object>();

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void clear() {
		// Only the named values are cleared; message and state are kept.
		values.clear();
	}
}
