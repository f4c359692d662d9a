/*
 * Parses a packed subject list string into SubjectBean objects keyed by id, then answers lookups
 * of a subject's timushu or order by that id, returning null for an unknown id.
 */
package com.lanrator.stpm.examsys.exam;

import java.util.HashMap;

public class SubjectUtil{
	private String subjectList;
	private HashMap beanMap = new HashMap();

	public void initUtil(String subjectList){
		this.subjectList=subjectList;
		// An empty list replaces the map with null instead of parsing anything; a non-empty list
		// adds to whatever the map already holds.
		if(subjectList.length()>0){
			parseSubjects();
		}else{
			this.setBeanMap(null); 
		}
	}

	private void setBeanMap(HashMap beanMap){
		this.beanMap=beanMap;
	}	

	private void parseSubjects(){
		// Records are split on '|' and fields on '-a-', in the order id, score, name, remark,
		// basic type, timushu, order; for example 3-a-10-a-Math-a-x-a-1-a-5-a-2 becomes a bean
		// with id 3 and order 2. A record with fewer than seven fields throws on indexing, and a
		// repeated id replaces the earlier bean.
		String[] list = subjectList.split("\\|");
		for(int i=0;i< list.length;i++){
			SubjectBean bean = new SubjectBean();
			String[] tmpList = list[i].split("-a-");
			bean.setId(tmpList[0]);
			bean.setDefaultScore(tmpList[1]);
			bean.setSubjectName(tmpList[2]);
			bean.setSubjectRemark(tmpList[3]);
			bean.setBasicType(tmpList[4]);
			bean.setTimushu(tmpList[5]);
			bean.setOrder(tmpList[6]);
			beanMap.put(bean.getId(),bean);
		}
	}

	public String getTimushu(Object id){
		SubjectBean bean = (SubjectBean)beanMap.get(id);
		if(bean==null){
			return null;
		}else{
			return bean.getTimushu();
		}
	}	

	public String getOrder(Object id){
		SubjectBean bean = (SubjectBean)beanMap.get(id);
		if(bean==null){
			return null;
		}else{
			return bean.getOrder();
		}
	}
}
