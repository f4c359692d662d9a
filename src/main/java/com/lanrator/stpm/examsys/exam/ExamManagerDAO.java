/*
 * Loads the data behind the exam view and edit pages from the database into a BaseResult keyed by
 * name. Each public getter opens one DBControl from the request, fills the result through private
 * helpers that share that connection, and closes it before returning. Subjects go under "subject"
 * as a BaseData table and exam types under "examType" as a two-level list of ExamTypeUtil. For
 * editing, the saved record's columns also go under their own names. An SQLException is printed
 * and keeps whatever rows were read before it.
 */
package com.lanrator.stpm.examsys.exam;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class ExamManagerDAO {
	/**
	 * The DB connection and the recordId parameter both come from request, which stays null with
	 * the no-argument constructor, so the getters need the two-argument one.
	 */
	HttpServletRequest request = null;
	UserSession info=null;
	public ExamManagerDAO() {
	}

	public ExamManagerDAO(HttpServletRequest request,UserSession info){
		this.request = request;
		this.info=info;
	}

	public static void main(String[] args){
		ExamManagerDAO instance = new ExamManagerDAO();
	}

	/**
	 * Subjects are loaded before exam types on the one connection; db.close is reached only if
	 * neither helper throws an unchecked exception.
	 */
	public BaseResult getViewExamValue(){
		BaseResult br = new BaseResult();
		DBControl db = new DBControl(request);
		putSubjectValue(db,br);
		putExamTypeValue(db,br);
		db.close();
		return br;
	}

	/**
	 * Builds two levels only: top types have parentId 0, and each one gets its children by a
	 * further query on its id, so there is one extra query per top type.
	 */
	private void putExamTypeValue(DBControl db,BaseResult br){
		ArrayList topTypes = queryExamTypes(db,0);
		for (int i=0;i<topTypes.size();i++){
			ExamTypeUtil util = (ExamTypeUtil)topTypes.get(i);
			util.setChildType(queryExamTypes(db,util.getID()));
		}
		br.putValue("examType",topTypes);
		

	}
	
	/**
	 * parentId is an int, so the concatenated SQL holds only digits there. A null ResultSet or no
	 * rows gives an empty list.
	 */
	private ArrayList queryExamTypes(DBControl db,int parentId){
		ArrayList list = new ArrayList();
		String sql = "select ExamTypeDes,id,fType from DTExamType where parentId="+parentId;
		ResultSet rs = null;
		rs=db.SelectDB(sql);		
		try {
			while (rs != null && rs.next()) {
				ExamTypeUtil util = new ExamTypeUtil();
				util.setTypeDes(rs.getString("ExamTypeDes"));
				util.setID(rs.getInt("id"));
				util.setFType(rs.getString("fType"));
				util.setParentId(parentId);
				list.add(util);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException ex2) {
				}
			}
		}
		return list;
	}
	
	/**
	 * Row i of bd is filled in read order from 0, each column read as a string and passed through
	 * pf.isNull. The table is stored under "subject" even when it has no rows.
	 */
	private void putSubjectValue(DBControl db,BaseResult br){
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		String sql = "select subjectName,ID,defaultScore,basicType,basicTypeDes,subjectRemark from DTsubjectType";
		ResultSet rs = null;
		rs=db.SelectDB(sql);
		int i=0;
		try {
			while (rs != null && rs.next()) {
				bd.addRow();
				bd.setField(i,"name",pf.isNull(rs.getString("subjectName")) );
				bd.setField(i,"id",pf.isNull(rs.getString("ID")) );
				bd.setField(i,"defaultScore",pf.isNull(rs.getString("defaultScore")) );
				bd.setField(i,"basicType",pf.isNull(rs.getString("basicType")) );
				bd.setField(i,"basicTypeDes",pf.isNull(rs.getString("basicTypeDes")) );
				bd.setField(i,"subjectRemark",pf.isNull(rs.getString("subjectRemark")) );
				i++;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException ex2) {
				}
			}
		}		
		br.putValue("subject",bd);
	}
	
	/**
	 * The saved record's keys are put first, then the same subject and type data as the view page,
	 * all on one connection.
	 */
	public BaseResult getEditExamValue(){
		BaseResult br = new BaseResult();
		DBControl db = new DBControl(request);
		putEditExamValue(db,br);
		putSubjectValue(db,br);	
		putExamTypeValue(db,br);
		db.close();
		return br;
	}

	/**
	 * A missing or non-numeric recordId returns without putting any key, so readers of these names
	 * get nothing back. If several rows matched, the last row's values remain, because each
	 * putValue overwrites the key.
	 */
	private void putEditExamValue(DBControl db, BaseResult br) {
		String recordId = request.getParameter("recordId");
		// only a numeric id may go into the query
		if (recordId == null || !recordId.trim().matches("-?\\d+")) {
			return;
		}
		String sql = "select workType,ExamTime,ExamTypeDes,subjectList,totalAccount,totalScore,passFs from " +
				"DTWrokTypeExam where id="+recordId.trim();
		ResultSet rs = null;
		rs=db.SelectDB(sql);
		
		try {
			while (rs != null && rs.next()) {
				br.putValue("workType",rs.getString("workType"));
				br.putValue("ExamTime",rs.getString("ExamTime"));
				br.putValue("ExamTypeDes",rs.getString("ExamTypeDes"));
				br.putValue("subjectList",rs.getString("subjectList"));
				br.putValue("totalAccount",rs.getString("totalAccount") );
				br.putValue("totalScore",rs.getString("totalScore") );
				br.putValue("passFs",rs.getString("passFs") );
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException ex2) {
				}
			}
		}
		
	}
	
}
