/*
 * Holds the configuration of a multi-header form made of a main table and a sub table: table
 * names, queried field lists, default values, multi-select field SQL, values computed at save
 * time, the SQL to run on creation, and delete, workflow, ordering and edit-condition settings.
 * Most collections start null and each add method creates its list or map on first use, while the
 * matching setter swaps in a whole collection. The getters return the stored collections
 * themselves, so a caller holding one sees later additions.
 */
package com.lanrator.stpm.genericTable.data;

import java.util.ArrayList;
import java.util.HashMap;

public class MulTableData {
	
	//Getter
	public String getAddHtml() 								{ return addHtml; }
	public String getEditHtml() 							{ return editHtml; }
	public ArrayList getMainFieldList() 					{ return mainFieldList; }
	public String getMainFields() 							{ return mainFields; }
	public ArrayList getMainSaveAutoGetValueList() 			{ return mainSaveAutoGetValueList; }
	public String getMainTableName() 						{ return mainTableName; }
	public String getMainUnique() 							{ return mainUnique; }
	public String getMulId() 								{ return mulId; }
	public TempData getMulTableSaveTodoData() 				{ return mulTableSaveTodoData; }
	public ArrayList getSubFieldList() 						{ return subFieldList; }
	public String getSubFields() 							{ return subFields; }
	public String getSubRecordIsSavaByField() 				{ return subRecordIsSavaByField; }
	public ArrayList getSubSaveAutoGetValueList() 			{ return subSaveAutoGetValueList; }
	public String getSubTableName() 						{ return subTableName; }
	public HashMap getFieldDefaulValueList() 				{ return fieldDefaulValueList; }
	public HashMap getEditMoreSelectList() 					{ return editMoreSelectList; }
	public boolean isHaveDefaultValue() 					{ return haveDefaultValue; }
	public String getMulSelectFields() 						{ return mulSelectFields; }
	public boolean isRealDel() 								{ return realDel; }
	public boolean isIsHaveWf() 							{ return isHaveWf; }
	public String getDefSubTableValueSql() 					{ return defSubTableValueSql; }
    public ArrayList getEditConditionFieldList() 			{ return editConditionFieldList; }
    public String getOrderBy() 								{ return orderBy; }

    //  Setter
    public void setSubTableName(String subTableName) 		{ this.subTableName = subTableName; }
    /**
     * Replaces the list wholesale; entries added earlier through addSubSaveAutoGetValueList are
     * dropped.
     */
    public void setSubSaveAutoGetValueList(ArrayList subSaveAutoGetValueList) 	{ this.subSaveAutoGetValueList = subSaveAutoGetValueList; }
    public void setSubRecordIsSavaByField(String subRecordIsSavaByField) 		{ this.subRecordIsSavaByField = subRecordIsSavaByField; }
    public void setSubFields(String subFields) 									{ this.subFields = subFields; }
    public void setSubFieldList(ArrayList subFieldList) 						{ this.subFieldList = subFieldList; }
    public void setMulTableSaveTodoData(TempData mulTableSaveTodoData) 			{ this.mulTableSaveTodoData = mulTableSaveTodoData; }
    public void setMulId(String mulId) 											{ this.mulId = mulId; }
    /**
     * Null is stored as an empty string, so getMainUnique returns null only before this setter is
     * first called.
     */
    public void setMainUnique(String mainUnique) {
        if (mainUnique == null) {
            mainUnique = "";
        }

        this.mainUnique = mainUnique;
    }
    
    public void setMainTableName(String mainTableName) 											{ this.mainTableName = mainTableName; }
    /**
     * Replacing the list here discards entries made by addMainSaveAutoGetValueList; passing null
     * returns it to the state where the next add creates a new list.
     */
    public void setMainSaveAutoGetValueList(ArrayList mainSaveAutoGetValueList) 				{ this.mainSaveAutoGetValueList = mainSaveAutoGetValueList; }
    public void setMainFields(String mainFields) 												{ this.mainFields = mainFields; }
    public void setMainFieldList(ArrayList mainFieldList) 										{ this.mainFieldList = mainFieldList; }
    public void setEditHtml(String editHtml) 													{ this.editHtml = editHtml; }
    public void setAddHtml(String addHtml) 
    															{ this.addHtml = addHtml; }
    public void setFieldDefaulValueList(HashMap fieldDefaulValueList) 
    { this.fieldDefaulValueList = fieldDefaulValueList; }
    public void setHaveDefaultValue(boolean haveDefaultValue) 
    											{ this.haveDefaultValue = haveDefaultValue; }
    /**
     * Replaces the pipe string whole, so later addSelectField calls append to whatever is set
     * here.
     */
    public void setMulSelectFields(String mulSelectFields) 
    									{ this.mulSelectFields = mulSelectFields; }
    /**
     * realDel starts false; only this setter turns true deletion on.
     */
    public void setRealDel(boolean realDel) 
    															{ this.realDel = realDel; }
    /**
     * isHaveWf likewise stays false until set here.
     */
    public void setIsHaveWf(boolean isHaveWf) 
    														{ this.isHaveWf = isHaveWf; }
    public void setDefSubTableValueSql(String defSubTableValueSql) 
    								{ this.defSubTableValueSql = defSubTableValueSql; }
    public void setEditConditionFieldList(ArrayList editConditionFieldList)
     { this.editConditionFieldList = editConditionFieldList; }
    public void setOrderBy(String orderBy) 
    { this.orderBy = orderBy; }

    //   Adder
    public void addMainFieldToList(String mainField) {
        if (mainFieldList == null) {
            mainFieldList = new ArrayList();
        }

        mainFieldList.add(mainField);
    }

    /**
     * Works like addMainFieldToList for the sub table; subFieldList is kept apart from the
     * subFields string, which is set separately.
     */
    public void addSubFieldToList(String subField) {
        if (subFieldList == null) {
            subFieldList = new ArrayList();
        }

        subFieldList.add(subField);
    }

    /**
     * A repeated key replaces the earlier definition. haveDefaultValue is not touched here and
     * must be set through its own setter.
     */
    public void addFieldDefaulValueList(String fieldName, DefaultFieldData defData) {
        if (fieldDefaulValueList == null) {
            fieldDefaulValueList = new HashMap ();
        }

        fieldDefaulValueList.put(fieldName, defData);
    }

    /**
     * A second entry for the same field name replaces the first.
     */
    public void addEditMoreSelectList(String fieldName, EditMoreSelectData esData) {
        if (editMoreSelectList == null) {
            editMoreSelectList = new HashMap ();
        }

        editMoreSelectList.put(fieldName, esData);
    }

    /**
     * Each TempData bundles a field name with its SQL and parameters, so there is one entry per
     * auto-valued field; entries keep insertion order.
     */
    public void addMainSaveAutoGetValueList(TempData td) {
        if (mainSaveAutoGetValueList == null) {
            mainSaveAutoGetValueList = new ArrayList ();
        }

        mainSaveAutoGetValueList.add(td);
    }

    /**
     * Same lazy creation as the main-table list, but these entries are kept apart for sub-table
     * fields.
     */
    public void addSubSaveAutoGetValueList(TempData td) {
        if (subSaveAutoGetValueList == null) {
            subSaveAutoGetValueList = new ArrayList ();
        }

        subSaveAutoGetValueList.add(td);
    }
    
    /**
     * Appends the name followed by a pipe to a string that starts as "|": adding "x" and "y"
     * yields "|x|y|". Nothing checks for duplicates, so adding "x" twice yields "|x|x|".
     */
    public void addSelectField(String field) {
        mulSelectFields = mulSelectFields + field + "|";
    }
    
    /**
     * Lazily creates the list; fields are kept in the order added.
     */
    public void addEditConditionFieldList(String field) {
        if (editConditionFieldList == null) {
            editConditionFieldList = new ArrayList();
        }

        editConditionFieldList.add(field);
    }
	
    private String mulId;    	//  多表头的id
    private String addHtml;  	//  添加对应的模板html名称
    private String editHtml; 	//  编辑对应的生成的模板html名称
    private String mainTableName;			// 主表表名
    private String mainFields;				// 需要查询的主表字段列表
    private ArrayList mainFieldList;		// 需要查询的主表字段列表
    private String subTableName;			// 从表表名
    private String subFields;				// 需要查询的从表字段列表
    private ArrayList subFieldList;			// 需要查询的从表字段列表
    private String mainUnique;				// 主表唯一性结果定义
    private String subRecordIsSavaByField;	// 从表明细是否需要存盘标记字段 用于标识是否有效的字段
    private HashMap fieldDefaulValueList; 	// 默认值定义 key值为表名_字段名
    /**
     * Elements are TempData objects added through addMainSaveAutoGetValueList.
     */
    private ArrayList mainSaveAutoGetValueList;  // 用于存储需要在保存的时候执行获取值或插入值的主表字段，存值顺序为字段名、执行模板、参数列表
    private ArrayList subSaveAutoGetValueList; 	// 用于存储需要在保存的时候执行获取值或插入值的从表字段，存值顺序为字段名、执行模板、参数列表
    private TempData mulTableSaveTodoData;	// 存放多表头数据新建时需要执行的sql
    /**
     * Initial values: no default values, real delete off, workflow off, and a multi-select string
     * of "|".
     */
    private boolean haveDefaultValue = false;
    private HashMap editMoreSelectList; // 编辑页面中需要有多选功能字段的sql对应列表，key值为xml中定义的fieldName，value为实例化的data对象
    private String mulSelectFields = "|";	// 存储对应的多选字段
    private boolean realDel = false;   		// 设置在多表头中是否是真实删除
    private boolean isHaveWf = false;  // 是否有工作流默认false
    private String defSubTableValueSql;		// 从表明细有默认的值时需要的默认值sql 字段需要与明细记录中的字段一致
    private ArrayList editConditionFieldList; // 编辑时取主表记录所需要的字段列表
    private String orderBy;  // 排序字段
    
}
