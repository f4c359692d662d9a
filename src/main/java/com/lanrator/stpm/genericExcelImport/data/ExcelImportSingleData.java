/*
 * Stores the settings for a spreadsheet import into a single table: target table, sheet name and
 * title, cell coordinates, field groups, SQL run before and after, parameters and per-field filter
 * data. Each field group has a raw string form set by setX and a list form grown one entry per
 * setXList call. The class never derives one form from the other, and every list getter returns
 * null before the first append. Filter entries sit in a map keyed by field name, next to a flag
 * that must be set separately.
 */
package com.lanrator.stpm.genericExcelImport.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mutable bean with the default constructor. Only the filter map and the false haveFilterValue are
 * given values on construction; every other field starts null.
 */
public class ExcelImportSingleData {
	private String excelName;
	private String excelTitle;
	private String titleCoordinate;
	private String paramUrl;
	private ArrayList<String> paramUrlList;
	private String beginCoordinate;
	private String tableName;
	private String fields;
	/**
	 * Grown only by setFieldsList, in call order. setFields assigns the string and never fills
	 * this list.
	 */
	private ArrayList<String> fieldsList;
	private String excelFields;
	private ArrayList<String> excelFieldsList;
	private String paramUrlFields;
	private ArrayList<String> paramUrlFieldsList;
	private String conditionFields;
	/**
	 * Filled by setConditionFieldsList. It stays null when no condition field was ever added, so
	 * readers must handle null.
	 */
	private ArrayList<String> conditionFieldsList;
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
	private String defaultFields;
	private ArrayList<String> defaultFieldsList;
	private String beforeSql;
	private String afterSql;
	private String returnUrl;
	/**
	 * One FilterFieldData per field name. A later add for an equal name replaces the earlier one.
	 * The whole map is not exposed, so entries are read only one at a time through
	 * getFilterValueListBykey.
	 */
	private HashMap<String,FilterFieldData> filterValueList = new HashMap<String,FilterFieldData>();
	/**
	 * addFilterValueList leaves this flag alone, so it only changes through setHaveFilterValue.
	 */
	private boolean haveFilterValue = false;
	private String filterField;

	private String execBeforeParameter;
	private ArrayList<String> execBeforeParameterList;
	private String execAfterParameter;
	private ArrayList<String> execAfterParameterList;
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
	 * Appends rather than replaces. The first call creates the list with its argument, and later
	 * calls add to the end. Example: "x" then "y" gives [x, y]. The class has no way to clear it.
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
	 * Same append-or-create behaviour for parameters after execution; duplicates and null values
	 * are kept.
	 */
	public void setExecAfterParameterList(String execAfterParameter) {
		if (this.execAfterParameterList == null) {
			this.execAfterParameterList = new ArrayList<String>();
			this.execAfterParameterList.add(execAfterParameter);
		} else {
			this.execAfterParameterList.add(execAfterParameter);
		}
	}
	
	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}
		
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
	 * Returns the internal list, not a copy, so changes made by the caller show up in this object.
	 */
	public ArrayList<String> getParamUrlList() {
		return this.paramUrlList;
	}
  public ArrayList<String> getFieldsList() {
    return fieldsList;
  }

  /**
   * Appends one table field name, lazily creating the list. Positions correspond to other lists
   * only if callers add to each in the same order.
   */
  public void setFieldsList(String fields) {
    if (fieldsList == null) {
      fieldsList = new ArrayList<String>();
      fieldsList.add(fields);
    } else
      fieldsList.add(fields);
  }

  public String getConditionFields() {
    return conditionFields;
  }

  public void setConditionFields(String conditionFields) {
    this.conditionFields = conditionFields;
  }

  public ArrayList<String> getMrFieldsList() {
    return mrFieldsList;
  }

  public void setMrFieldsList(String mrFields) {
    if (this.mrFieldsList == null) {
      this.mrFieldsList = new ArrayList<String>();
      this.mrFieldsList.add(mrFields);
    } else
      this.mrFieldsList.add(mrFields);
  }

  public ArrayList<String> getConditionFieldsList() {
    return conditionFieldsList;
  }

  /**
   * Appends a condition field name; the conditionFields string is not modified.
   */
  public void setConditionFieldsList(String conditionFields) {
    if (this.conditionFieldsList == null) {
      this.conditionFieldsList = new ArrayList<String>();
      this.conditionFieldsList.add(conditionFields);
    } else
      this.conditionFieldsList.add(conditionFields);
  }
	public void setParamUrlList(String paramUrl) {
		if (this.paramUrlList == null) {
			this.paramUrlList = new ArrayList<String>();
			this.paramUrlList.add(paramUrl);
		} else
			this.paramUrlList.add(paramUrl);
	}

	public ArrayList<String> getDateFieldsList() {
		return dateFieldsList;
	}

	/**
	 * Appends a date field name. A null argument becomes a null element, since ArrayList allows
	 * nulls.
	 */
	public void setDateFieldsList(String dateFields) {
		if (this.dateFieldsList == null) {
			this.dateFieldsList = new ArrayList<String>();
			this.dateFieldsList.add(dateFields);
		} else
			this.dateFieldsList.add(dateFields);
	}
	public ArrayList<String> getIntFieldsList() {
		return intFieldsList;
	}

	public void setIntFieldsList(String intFields) {
		if (this.intFieldsList == null) {
			this.intFieldsList = new ArrayList<String>();
			this.intFieldsList.add(intFields);
		} else
			this.intFieldsList.add(intFields);
	}
	public ArrayList<String> getDoubleFieldsList() {
		return doubleFieldsList;
	}

	public void setDoubleFieldsList(String doubleFields) {
		if (this.doubleFieldsList == null) {
			this.doubleFieldsList = new ArrayList<String>();
			this.doubleFieldsList.add(doubleFields);
		} else
			this.doubleFieldsList.add(doubleFields);
	}	
	public ArrayList<String> getDefaultFieldsList() {
		return defaultFieldsList;
	}

		/**
		 * Appends a default entry, creating the list on the first call. Nothing checks it against
		 * fieldsList.
		 */
		public void setDefaultFieldsList(String defaultFields) {
			if (this.defaultFieldsList == null) {
				this.defaultFieldsList = new ArrayList<String>();
				this.defaultFieldsList.add(defaultFields);
			} else {
				this.defaultFieldsList.add(defaultFields);
			}
	}
	public String getBeginCoordinate() {
		return beginCoordinate;
	}
	public void setBeginCoordinate(String beginCoordinate) {
		this.beginCoordinate = beginCoordinate;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getFields() {
		return fields;
	}
	/**
	 * Sets only the raw string; fieldsList is unaffected.
	 */
	public void setFields(String fields) {
		this.fields = fields;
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

	public String getDefaultFields() {
		return defaultFields;
	}

	public void setDefaultFields(String defaultFields) {
		this.defaultFields = defaultFields;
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
	public String getExcelFields() {
		return excelFields;
	}
	public String getParamUrlFields() {
		return paramUrlFields;
	}
	public void setExcelFields(String excelFields) {
		this.excelFields = excelFields;
	}
	public void setParamUrlFields(String paramUrlFields) {
		this.paramUrlFields = paramUrlFields;
	}
	public ArrayList<String> getExcelFieldsList() {
		return excelFieldsList;
	}
	public ArrayList<String> getParamUrlFieldsList() {
		return paramUrlFieldsList;
	}
	/**
	 * Appends a spreadsheet-side field name. Its length is not checked against fieldsList here.
	 */
	public void setExcelFieldsList(String excelFields) {
		if (this.excelFieldsList == null) {
			this.excelFieldsList = new ArrayList<String>();
			this.excelFieldsList.add(excelFields);
		} else
			this.excelFieldsList.add(excelFields);
	}	
	/**
	 * Appends to paramUrlFieldsList using the same lazy-create pattern. This method is the only
	 * place in the class that fills that list.
	 */
	public void setPamralUrlFieldsList(String paramUrlFields) {
		if (this.paramUrlFieldsList == null) {
			this.paramUrlFieldsList = new ArrayList<String>();
			this.paramUrlFieldsList.add(paramUrlFields);
		} else
			this.paramUrlFieldsList.add(paramUrlFields);
	}	
	public String getFilterOPTFields() {
		return filterOPTFields;
	}

	public void setFilterOPTFields(String filterOPTFields) {
		this.filterOPTFields = filterOPTFields;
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
	/**
	 * Stores fData under fieldName and overwrites any earlier entry; a null fieldName is a legal
	 * HashMap key.
	 */
	public void addFilterValueList(String fieldName, FilterFieldData fData) {
		this.filterValueList.put(fieldName, fData);
	}
	/**
	 * Returns null for a key that was never added, so callers must check before using the result.
	 */
	public FilterFieldData getFilterValueListBykey(String key){
		return this.filterValueList.get(key);
	}

	public boolean isHaveFilterValue() {
		return haveFilterValue;
	}
	public void setHaveFilterValue(boolean haveFilterValue) {
		this.haveFilterValue = haveFilterValue;
	}

	public String getFilterField() {
		return filterField;
	}
	public void setFilterField(String filterField) {
		this.filterField = filterField;
	}

}
