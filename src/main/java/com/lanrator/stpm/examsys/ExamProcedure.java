/*
 * Implements two stored procedures as static methods that run on the caller's connection. One adds
 * or deletes a workface by name and returns its id. The other returns the exam paper row with the
 * caller's branch, community and real names filled in as columns.
 */
package com.lanrator.stpm.examsys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 存储过程（H2 中以 create alias 注册，见 WEB-INF/db/80-exams.sql）
 */
public class ExamProcedure {

	/**
	 * proc_other_xmlToWorkface：首页FLASH中的工作面。
	 * type 为 1 时新增名为 gName 的工作面并返回其 id；为 2 时删除该名称的工作面，返回被删的 id。
	 */
	public static String xmlToWorkface(Connection conn, String gName, String type) throws SQLException {
		String id = null;
		PreparedStatement ps = conn.prepareStatement("select id from DTWorkface where workfaceName=?");
		ps.setString(1, gName);
		ResultSet rs = ps.executeQuery();
		// Only the first match is used when several workfaces share the name.
		if (rs.next()) {
			id = rs.getString(1);
		}
		ps.close();
		// Type 1 inserts only when no workface with that name exists; otherwise the existing id is
		// returned unchanged.
		if ("1".equals(type) && id == null) {
			ps = conn.prepareStatement("insert into DTWorkface(workfaceName,DATE_CREATED) values(?,getDate())",
					new String[] { "id" });
			ps.setString(1, gName);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (rs.next()) {
				id = rs.getString(1);
			}
			ps.close();
		} else if ("2".equals(type)) {
			// Type 2 deletes every row with that name and returns the id found before the delete,
			// or null if there was none. Any other type only looks the name up.
			ps = conn.prepareStatement("delete from DTWorkface where workfaceName=?");
			ps.setString(1, gName);
			ps.executeUpdate();
			ps.close();
		}
		return id;
	}

	/**
	 * proc_comm_exam_info：考试页面所用的试卷信息（一行 18 列，顺序同 ExamAjaxDAO.getExamPaperById 的读取）。
	 * 试卷取自 dtExamPaper，工作组、小区、用户名称为当前用户的；图片、排号、档案id 试卷中没有，为空。
	 */
	public static ResultSet examInfo(Connection conn, String userId, String branchName, String communityName,
			String realName, String id) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select id,ExamName,ExamTime,ExamTypeDes,subjectList,totalAccount,"
				+ "totalScore,passFs,'' pictures,'' ph,? wName,? cName,? uName,examPaperType,trainClassDocumentNo,"
				+ "trainClassName,'' archivesid,workType from dtExamPaper where id=?");
		// Parameters 1 to 3 fill the wName, cName and uName columns, so every returned row carries
		// the caller's names; parameter 4 picks the paper.
		ps.setString(1, branchName);
		ps.setString(2, communityName);
		ps.setString(3, realName);
		ps.setString(4, id);
		// ps is not closed here, because closing it would also close the returned result set.
		return ps.executeQuery();
	}
}
