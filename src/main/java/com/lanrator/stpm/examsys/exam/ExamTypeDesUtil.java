/*
 * Parses a stored ExamTypeDes string into lookups that prefill the exam edit grid. Groups are
 * split on '|'; each group is split on the letter 'a' into an index followed by entries of the
 * form "typeId-childId,childId-count". Each entry becomes an ExamTypeBean stored under index + "x"
 * + typeId, with its type id kept in examTypeIds and each of its child ids kept in childTypeIds.
 * initUtil has to run before any lookup method is called.
 */
package com.lanrator.stpm.examsys.exam;

import java.util.HashMap;

public class ExamTypeDesUtil {
	private String examTypeDes;
	private ExamTypeBean examType;
	private HashMap examTypeMap;
	private HashMap examTypeIds;
	private HashMap childTypeIds;
	private String index;
	
	public ExamTypeDesUtil() {
		examTypeMap=new HashMap();
		examTypeIds=new HashMap();
		childTypeIds=new HashMap();
	}

	public static void main(String[] args){
		ExamTypeDesUtil instance = new ExamTypeDesUtil();
	}
	public void setExamTypeDes(String examTypeDes) {
		this.examTypeDes = examTypeDes;
	}
	public void setExamType(ExamTypeBean examType) {
		this.examType = examType;
	}
	public void setExamTypeMap(HashMap examTypeMap) {
		this.examTypeMap = examTypeMap;
	}
	
	
	public void setIndex(String index) {
		this.index = index;
	}
	public ExamTypeBean getExamType() {
		return examType;
	}
	public String getExamTypeDes() {
		return examTypeDes;
	}
	public HashMap getExamTypeMap() {
		return examTypeMap;
	}

	
	public String getIndex() {
		return index;
	}

	/**
	 * A null argument throws at length(). The servlet passes "null" for a missing value, and that
	 * parses to the index "null" with no entries. An empty string sets the map to null and parses
	 * nothing.
	 */
	public void initUtil(String examTypeDes) {
		this.examTypeDes = examTypeDes;
		if (examTypeDes.length() > 0) {
			parseTypes();
		} else {
			setExamTypeMap(null);
		}
	}

	// groups are separated by '|', each group is "index a type a type ..."
	private void parseTypes() {
		String[] groups = examTypeDes.split("\\|");
		System.out.println("========"+groups.length);
		for (int i = 0; i < groups.length; i++) {
			parseTypeGroup(groups[i]);
		}
	}

	private void parseTypeGroup(String group) {
		// For example, "5a2-7,8-3a4-9-1" gives index "5" and the entries "2-7,8-3" and "4-9-1".
		// The index stays set for the entries that follow it.
		String[] list = group.split("a");
		setIndex(list[0]);
		for (int i = 1; i < list.length; i++) {
			parseExamType(list[i]);
		}

	}

	// a type is "id-childId,childId,...-count"
	private void parseExamType(String examType) {
		// An entry needs three '-' parts, or list[1] or list[2] throws. For example, "2-7,8-3"
		// under index 5 gives id "2", children ["7","8"] and count "3", stored under "5x2".
		String[] list = examType.split("-");
		ExamTypeBean bean = new ExamTypeBean();
		bean.setExamTypeId(list[0]);
		bean.setExamTypeList(list[1].split(","));
		bean.setTimushu(list[2]);
		// Maps each id to itself, so these maps work as sets. In examTypeMap, a later entry with
		// the same key replaces the earlier one.
		examTypeIds.put(bean.getExamTypeId(), bean.getExamTypeId());
		examTypeMap.put(getIndex() + "x" + bean.getExamTypeId(), bean);
		collectChildIds(bean.getExamTypeList());
	}
	
	private void collectChildIds(String[] examTypeList){
		for (int i=0;i<examTypeList.length;i++){
			childTypeIds.put(examTypeList[i],examTypeList[i]);
		}
	}

	/**
	 * An absent key yields the text "null", because String.valueOf is applied to the map's null.
	 */
	public String getExamTypeId(String key) {
		return String.valueOf(examTypeIds.get(key));
	}

	public String getExamTypeChildId(String key){
		return String.valueOf(childTypeIds.get(key));
	}
	
	/**
	 * Returns null, not "null", when no entry exists for the key.
	 */
	public String getTimushu(String key) {
		ExamTypeBean bean = (ExamTypeBean) examTypeMap.get(key);
		if (bean == null) {
			return null;
		} else {
			return bean.getTimushu();
		}
	}

}
