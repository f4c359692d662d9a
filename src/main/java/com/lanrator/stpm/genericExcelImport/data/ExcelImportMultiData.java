/*
 * Stores, as plain strings and append-only string lists, the settings for a spreadsheet import
 * that writes to a main table and a sub table. The settings are sheet name and title, cell
 * coordinates, field groups, SQL run before and after, parameters and per-field filter data. Each
 * field group has two forms: a raw string set by setX, and a list grown one entry per setXList
 * call. Nothing in the class derives one form from the other, so both must be filled separately.
 * Every list getter returns null until the first append. Filter entries live in a map keyed by
 * field name, and the haveFilterValue flag beside them is set by hand.
 */
package com.lanrator.stpm.genericExcelImport.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mutable bean with only the default constructor. The filter map and the false flag are the only
 * fields given values at construction; every other field, list or scalar, starts null.
 */
public class ExcelImportMultiData {
	private String excelName;
	private String excelTitle;
	private String titleCoordinate;
	private String paramUrl;
	/**
	 * Filled only through setParamUrlList, one entry per call, in call order. setParamUrl assigns
	 * the string field and never touches this list.
	 */
	private ArrayList<String> paramUrlList;
	private String beginCoordinate;
	private String returnUrl;
	private String excelMainfields;
	private ArrayList<String> excelMainfieldsList;
	private String mainTableName;//导入到的数据库表
	private String mainFields;
	private ArrayList<String> mainFieldsList;
	private String conditionMainFields;
	/**
	 * Grown by setConditionMainFieldsList, independently of the conditionMainFields string. Code
	 * reading it must handle null when no condition field was ever added.
	 */
	private ArrayList<String> conditionMainFieldsList;
	private String subTableName;
	private String subFields;
	private ArrayList<String> subFieldsList;
	private String mrFields;
	private ArrayList<String> mrFieldsList;
	private String dateFields;
	private ArrayList<String> dateFieldsList;
	private String intFields;
	private ArrayList<String> intFieldsList;
	private String doubleFields;
	private ArrayList<String> doubleFieldsList;
	private String filterOPTFields;
	private ArrayList<String> filterOPTFieldsList;
	private String defaultMainFields;
	private ArrayList<String> defaultMainFieldsList;
	private String defaultSubFields;
	private ArrayList<String> defaultSubFieldsList;
	private String beforeSql;
	private String afterSql;
	
	/**
	 * Entries accumulate in call order through setExecBeforeParameterList. Duplicates are kept,
	 * since ArrayList does not reject repeated values.
	 */
	private ArrayList<String> execBeforeParameterList;
	private String execBeforeParameter;
	private String execAfterParameter;
	private ArrayList<String> execAfterParameterList;
	
	/**
	 * Has the same effect as setFields further down: both assign mainFields, so whichever runs
	 * last decides the value.
	 */
	public void setMainFields(String mainFields) {
		this.mainFields = mainFields;
	}

	public String getSubTableName() {
		return subTableName;
	}

	public void setSubTableName(String subTableName) {
		this.subTableName = subTableName;
	}

	public String getSubFields() {
		return subFields;
	}

	public void setSubFields(String subFields) {
		this.subFields = subFields;
	}
	public String getExecBeforeParameter() {
		return execBeforeParameter;
	}

	public void setExecBeforeParameter(String execBeforeParameter) {
		this.execBeforeParameter = execBeforeParameter;
	}

	public ArrayList<String> getExecBeforeParameterList() {
		return execBeforeParameterList;
	}

	/**
	 * Despite the set prefix, this appends rather than replaces. The first call creates the list
	 * holding its argument, and later calls add to the end. Example: calls with "a" then "b" leave
	 * [a, b]. The class offers no way to clear the list, so reusing an instance for a second
	 * import keeps the old entries.
	 */
	public void setExecBeforeParameterList(String execBeforeParameter) {
		if (this.execBeforeParameterList == null) {
			this.execBeforeParameterList = new ArrayList<String>();
			this.execBeforeParameterList.add(execBeforeParameter);
		} else {
			this.execBeforeParameterList.add(execBeforeParameter);
		}
	}


	public String getExecAfterParameter() {
		return execAfterParameter;
	}

	public void setExecAfterParameter(String execAfterParameter) {
		this.execAfterParameter = execAfterParameter;
	}

	public ArrayList<String> getExecAfterParameterList() {
		return execAfterParameterList;
	}

	/**
	 * Appends to the after-parameter list, creating it on the first call. It never clears or
	 * deduplicates, exactly like the before-parameter variant.
	 */
	public void setExecAfterParameterList(String execAfterParameter) {
		if (this.execAfterParameterList == null) {
			this.execAfterParameterList = new ArrayList<String>();
			this.execAfterParameterList.add(execAfterParameter);
		} else {
			this.execAfterParameterList.add(execAfterParameter);
		}
	}

	/**
	 * One FilterFieldData per field name. Because put replaces any earlier value for an equal key,
	 * adding the same field twice keeps only the second entry.
	 */
	private HashMap<String,FilterFieldData> multiFilterValueList = new HashMap<String,FilterFieldData>();
	/**
	 * Not updated by addFilterValueList. A caller that adds filter data must also call
	 * setHaveFilterValue(true) if it wants the flag to reflect that.
	 */
	private boolean haveFilterValue = false;
	private String filterField;
	
	public String getExcelName() {
		return excelName;
	}

	public void setExcelName(String excelName) {
		this.excelName = excelName;
	}

	public String getExcelTitle() {
		return excelTitle;
	}

	public void setExcelTitle(String excelTitle) {
		this.excelTitle = excelTitle;
	}

	public String getTitleCoordinate() {
		return titleCoordinate;
	}

	public void setTitleCoordinate(String titleCoordinate) {
		this.titleCoordinate = titleCoordinate;
	}

	public String getParamUrl() {
		return paramUrl;
	}

	public void setParamUrl(String paramUrl) {
		this.paramUrl = paramUrl;
	}

	/**
	 * Returns the internal list itself, not a copy, so a caller changing it changes this object's
	 * state.
	 */
	public ArrayList<String> getParamUrlList() {
		return paramUrlList;
	}	
	public ArrayList<String> getMainFieldsList() {
		return mainFieldsList;
	}
	public ArrayList<String> getSubFieldsList() {
		return subFieldsList;
	}

	/**
	 * Appends one main-table field name. The list order is the call order, so positions line up
	 * with other lists only if callers add to them in the same sequence.
	 */
	public void setMainFieldsList(String mainFields) {
		if (this.mainFieldsList == null) {
			this.mainFieldsList = new ArrayList<String>();
			this.mainFieldsList.add(mainFields);
		} else {
			this.mainFieldsList.add(mainFields);
		}
	}
	/**
	 * Same append-or-create pattern for sub-table fields; the subFields string is left untouched.
	 */
	public void setSubFieldsList(String subFields) {
		if (this.subFieldsList == null) {
			this.subFieldsList = new ArrayList<String>();
			this.subFieldsList.add(subFields);
		} else {
			this.subFieldsList.add(subFields);
		}
	}
	public String getConditionMainFields() {
		return conditionMainFields;
	}

	public void setConditionMainFields(String conditionMainFields) {
		this.conditionMainFields = conditionMainFields;
	}

	public ArrayList<String> getMrFieldsList() {
		return mrFieldsList;
	}

	public void setMrFieldsList(String mrFields) {
		if (this.mrFieldsList == null) {
			this.mrFieldsList = new ArrayList<String>();
			this.mrFieldsList.add(mrFields);
		} else {
			this.mrFieldsList.add(mrFields);
		}
	}
	public String getExcelMainfields() {
		return excelMainfields;
	}

	public void setExcelMainfields(String excelMainfields) {
		this.excelMainfields = excelMainfields;
	}
	public ArrayList<String> getConditionMainFieldsList() {
		return conditionMainFieldsList;
	}

	public ArrayList<String> getExcelMainfieldsList() {
		return excelMainfieldsList;
	}

	/**
	 * Appends to the spreadsheet-side field list, creating it on the first call. Nothing here
	 * checks that its length matches mainFieldsList.
	 */
	public void setExcelMainfieldsList(String excelMainfields) {
		if (this.excelMainfieldsList == null) {
			this.excelMainfieldsList = new ArrayList<String>();
			this.excelMainfieldsList.add(excelMainfields);
		} else {
			this.excelMainfieldsList.add(excelMainfields);
		}
	}

	public void setConditionMainFieldsList(String conditionMainFields) {
		if (this.conditionMainFieldsList == null) {
			this.conditionMainFieldsList = new ArrayList<String>();
			this.conditionMainFieldsList.add(conditionMainFields);
		} else {
			this.conditionMainFieldsList.add(conditionMainFields);
		}
	}
	public void setParamUrlList(String paramUrl) {
		if (this.paramUrlList == null) {
			this.paramUrlList = new ArrayList<String>();
			this.paramUrlList.add(paramUrl);
		} else {
			this.paramUrlList.add(paramUrl);
		}
	}

	public ArrayList<String> getDateFieldsList() {
		return dateFieldsList;
	}

	/**
	 * Appends to the date field list, lazily created. A null argument is stored as a null element,
	 * because ArrayList accepts nulls.
	 */
	public void setDateFieldsList(String dateFields) {
		if (this.dateFieldsList == null) {
			this.dateFieldsList = new ArrayList<String>();
			this.dateFieldsList.add(dateFields);
		} else {
			this.dateFieldsList.add(dateFields);
		}
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public ArrayList<String> getIntFieldsList() {
		return intFieldsList;
	}

	public void setIntFieldsList(String intFields) {
		if (this.intFieldsList == null) {
			this.intFieldsList = new ArrayList<String>();
			this.intFieldsList.add(intFields);
		} else {
			this.intFieldsList.add(intFields);
		}
	}

	public ArrayList<String> getDoubleFieldsList() {
		return doubleFieldsList;
	}

	public void setDoubleFieldsList(String doubleFields) {
		if (this.doubleFieldsList == null) {
			this.doubleFieldsList = new ArrayList<String>();
			this.doubleFieldsList.add(doubleFields);
		} else {
			this.doubleFieldsList.add(doubleFields);
		}
	}

	public ArrayList<String> getFilterOPTFieldsList() {
		return filterOPTFieldsList;
	}

	public void setFilterOPTFieldsList(String filterOPTFields) {
		if (this.filterOPTFieldsList == null) {
			this.filterOPTFieldsList = new ArrayList<String>();
			this.filterOPTFieldsList.add(filterOPTFields);
		} else {
			this.filterOPTFieldsList.add(filterOPTFields);
		}
	}

	public ArrayList<String> getDefaultMainFieldsList() {
		return defaultMainFieldsList;
	}
	
	public ArrayList<String> getDefaultSubFieldsList() {
		return defaultSubFieldsList;
	}
		/**
		 * Appends a default main-table entry. This list is separate from the sub-table defaults
		 * handled by setDefaultSubFieldsList.
		 */
		public void setDefaultMainFieldsList(String defaultMainFields) {
			if (this.defaultMainFieldsList == null) {
				this.defaultMainFieldsList = new ArrayList<String>();
				this.defaultMainFieldsList.add(defaultMainFields);
			} else {
				this.defaultMainFieldsList.add(defaultMainFields);
			}
	}
	public void setDefaultSubFieldsList(String defaultSubFields) {
		if (this.defaultSubFieldsList == null) {
			this.defaultSubFieldsList = new ArrayList<String>();
			this.defaultSubFieldsList.add(defaultSubFields);
		} else {
			this.defaultSubFieldsList.add(defaultSubFields);
		}
	}
	
	public String getBeginCoordinate() {
		return beginCoordinate;
	}

	public void setBeginCoordinate(String beginCoordinate) {
		this.beginCoordinate = beginCoordinate;
	}

	public String getMainTableName() {
		return mainTableName;
	}

	public void setMainTableName(String mainTableName) {
		this.mainTableName = mainTableName;
	}

	public String getMainFields() {
		return mainFields;
	}

	/**
	 * Writes mainFields, not a separate field, so it and setMainFields are interchangeable.
	 */
	public void setFields(String mainFields) {
		this.mainFields = mainFields;
	}

	public String getMrFields() {
		return mrFields;
	}

	public void setMrFields(String mrFields) {
		this.mrFields = mrFields;
	}

	public String getDateFields() {
		return dateFields;
	}

	public void setDateFields(String dateFields) {
		this.dateFields = dateFields;
	}

	public String getIntFields() {
		return intFields;
	}

	public void setIntFields(String intFields) {
		this.intFields = intFields;
	}

	public String getDoubleFields() {
		return doubleFields;
	}

	public void setDoubleFields(String doubleFields) {
		this.doubleFields = doubleFields;
	}

	public String getFilterOPTFields() {
		return filterOPTFields;
	}

	public void setFilterOPTFields(String filterOPTFields) {
		this.filterOPTFields = filterOPTFields;
	}

	public String getDefaultMainFields() {
		return defaultMainFields;
	}
	public String getDefaultSubFields() {
		return defaultSubFields;
	}
	public void setDefaultMainFields(String defaultMainFields) {
		this.defaultMainFields = defaultMainFields;
	}
	public void setDefaultSubFields(String defaultSubFields) {
		this.defaultSubFields = defaultSubFields;
	}
	public String getBeforeSql() {
		return beforeSql;
	}

	public void setBeforeSql(String beforeSql) {
		this.beforeSql = beforeSql;
	}

	public String getAfterSql() {
		return afterSql;
	}

	public void setAfterSql(String afterSql) {
		this.afterSql = afterSql;
	}
	/**
	 * Stores fData under fieldName and overwrites any previous entry for that name. HashMap also
	 * accepts a null key, so a null fieldName is stored rather than rejected.
	 */
	public void addFilterValueList(String fieldName, FilterFieldData fData) {
		this.multiFilterValueList.put(fieldName, fData);
	}
	/**
	 * Returns null both when key was never added and when null was stored for it, so callers must
	 * null-check the result.
	 */
	public FilterFieldData getMultiFilterValueListBykey(String key){
		return this.multiFilterValueList.get(key);
	}
	/**
	 * Returns the live backing map as a raw type, so entries added or removed through it change
	 * this object. Reading values needs a cast to FilterFieldData.
	 */
	public HashMap getMultiFilterValueList() {
		return multiFilterValueList;
	}
	public void setHaveFilterValue(boolean haveFilterValue) {
		this.haveFilterValue = haveFilterValue;
	}
	public boolean isHaveFilterValue() {
		return haveFilterValue;
	}
	public String getFilterField() {
		return filterField;
	}
	/**
	 * Plain assignment. The filterField value is not checked against the keys of
	 * multiFilterValueList.
	 */
	public void setFilterField(String filterFieldPar) {
		this.filterField = filterFieldPar;
	}
	

}
