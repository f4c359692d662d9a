/*
 * Supplies a table-valued function for H2 that returns a community and all of its descendants. It
 * walks the community table one level at a time through parent_id and collects the rows in an
 * in-memory SimpleResultSet with two integer columns.
 */
package com.lanrator.base.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.h2.tools.SimpleResultSet;

/**
 * H2 上代替 SQL Server 的表值函数（由 WEB-INF/db 中的脚本以 CREATE ALIAS 注册）
 */
public class DbFunctions {

	/**
	 * dbo.GET_CHILD_community(id)：该分组及其全部下级分组的 community_id、cType
	 */
	public static ResultSet getChildCommunity(Connection conn, Integer communityId) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("COMMUNITY_ID", Types.INTEGER, 10, 0);
		result.addColumn("CTYPE", Types.INTEGER, 10, 0);
		// H2 first calls the function on a connection with this url only to read the column list,
		// so the empty result with its columns answers that call. A null id also yields no rows.
		if (communityId == null || conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return result;
		}
		PreparedStatement self = conn.prepareStatement("select community_id,cType from community where community_id=?");
		PreparedStatement children = conn.prepareStatement("select community_id,cType from community where parent_id=?");
		try {
			// level holds the ids found in the previous round. For example, 1 leads to its
			// children 2 and 3, then to their children, until a round finds none.
			ArrayList<Integer> level = new ArrayList<Integer>();
			self.setInt(1, communityId);
			ResultSet rs = self.executeQuery();
			while (rs.next()) {
				result.addRow(rs.getInt(1), rs.getInt(2));
				level.add(rs.getInt(1));
			}
			// The loop ends only when a level has no children, so parent_id links must form a
			// tree.
			while (!level.isEmpty()) {
				ArrayList<Integer> next = new ArrayList<Integer>();
				for (Integer id : level) {
					children.setInt(1, id);
					rs = children.executeQuery();
					while (rs.next()) {
						result.addRow(rs.getInt(1), rs.getInt(2));
						next.add(rs.getInt(1));
					}
				}
				level = next;
			}
		} finally {
			// Both statements are closed even when a query fails, and their result sets close with
			// them.
			self.close();
			children.close();
		}
		return result;
	}
}
