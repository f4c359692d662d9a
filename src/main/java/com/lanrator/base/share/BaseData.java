/*
 * Holds list rows as maps from field name to value, addressed by row index, with a cursor that
 * first() resets and next() advances.
 */
package com.lanrator.base.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 列表数据：若干行命名字段，带游标（first() 回到第一行之前，next() 前进一行）
 */
public class BaseData implements Serializable {

	private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	private int cursor = -1;

	public void addRow() {
		rows.add(new HashMap<String, Object>());
	}

	public void setField(int row, String name, Object value) {
		// row must be an index already created by addRow(); otherwise get throws
		// IndexOutOfBoundsException.
		rows.get(row).put(name, value);
	}

	public Object getField(int row, String name) {
		// A row outside the list reads as null rather than throwing.
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		return rows.get(row).get(name);
	}

	public int rowSize() {
		return rows.size();
	}

	public void first() {
		cursor = -1;
	}

	public boolean next() {
		// With 2 rows, next() returns true twice (cursor 0, then 1) and false afterwards, leaving
		// the cursor at 1.
		if (cursor + 1 < rows.size()) {
			cursor++;
			return true;
		}
		return false;
	}

	public void clear() {
		rows.clear();
		cursor = -1;
	}
}
