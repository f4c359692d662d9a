/*
 * Opens one JDBC connection to a MySQL database with fixed connection settings and runs SQL
 * strings through it. connSQL must run before any other call, and deconnSQL closes only the
 * connection. Errors are printed and returned as a null result set or false instead of being
 * thrown. main connects, queries ju_users and disconnects without printing the rows.
 */
package com.lanrator.stpm.genericTable.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MysqlDB {
	 /**
	  * Stays null if connSQL fails. The insert, delete and update methods then catch the
	  * NullPointerException in their general branch and return false, while selectSQL catches only
	  * SQLException, so the exception reaches its caller.
	  */
	 private Connection connection = null;
	 /**
	  * Overwritten by every call, so it holds only the latest statement; a result set from
	  * selectSQL belongs to it.
	  */
	 PreparedStatement statement = null;
	 
	 //连接mysql数据库
	 void connSQL() {
		  // 连接串
		  String url = "jdbc:mysql://203.0.113.18:3306/mas?characterEncoding=UTF-8";
		  //用户名
		  String username = "mas";
		  //密码
		  String password = "DB_PASSWORD_PLACEHOLDER";
		  try {
		   // 加载JDBC到驱动器
		   Class.forName("com.mysql.jdbc.Driver");
		   // 建立连接
		   connection = DriverManager.getConnection(url, username, password);
		  } catch (ClassNotFoundException cnfex) {
		   System.err.println("装载 JDBC/ODBC 驱动程序失败。");
		   cnfex.printStackTrace();
		  } catch (SQLException sqlex) {
		   System.err.println("无法连接数据库");
		   sqlex.printStackTrace();
		  }
	 }
	 
	//关闭数据库
	 void deconnSQL(){
		  try {
		   if (connection != null)
		    connection.close();
		  } catch (Exception e) {
		   System.out.println("关闭数据库问题 ：");
		   e.printStackTrace();
		  }
	 }

	 //查询数据库
	 ResultSet selectSQL(String sql) {
		  // Null is returned when preparing or running the query throws SQLException.
		  ResultSet rs = null;
		  try {
		   statement = connection.prepareStatement(sql);
		   rs = statement.executeQuery();
		  } catch (SQLException e) {
		   e.printStackTrace();
		  }
		  return rs;
	 }
	 
	//插入数据
	 boolean insertSQL(String sql) {
		  // The insert, delete and update methods differ only in their messages. True means
		  // executeUpdate returned without an exception, even if no rows changed.
		  try {
		   statement = connection.prepareStatement(sql);
		   statement.executeUpdate();
		   return true;
		  } catch (SQLException e) {
		   System.out.println("插入数据库时出错：");
		   e.printStackTrace();
		  } catch (Exception e) {
		   System.out.println("插入时出错：");
		   e.printStackTrace();
		  }
		  return false;
	 }
	 
	//删除数据
	 boolean deleteSQL(String sql) {
		  try {
		   statement = connection.prepareStatement(sql);
		   statement.executeUpdate();
		   return true;
		  } catch (SQLException e) {
		   System.out.println("删除数据库时出错：");
		   e.printStackTrace();
		  } catch (Exception e) {
		   System.out.println("删除时出错：");
		   e.printStackTrace();
		  }
		  return false;
	 }

	//更新数据
	 boolean updateSQL(String sql) {
		  try {
		   statement = connection.prepareStatement(sql);
		   statement.executeUpdate();
		   return true;
		  } catch (SQLException e) {
		   System.out.println("更新数据库时出错：");
		   e.printStackTrace();
		  } catch (Exception e) {
		   System.out.println("更新时出错：");
		   e.printStackTrace();
		  }
		  return false;
	 
	 }
	 /**
	  * 显示信息
	  * 需要根据实际的数据库特征进行修改
	  */
	 void layoutStyle2(ResultSet rs) {
		  System.out.println("-----------------");
		  System.out.println("执行结果如下所示:");
		  System.out.println("-----------------");
		  System.out.println(" 用户ID/t/t淘宝ID/t/t用户名/t/t密码");
		  System.out.println("-----------------");

		  try {
		   // Reads the result set to its end, so the caller cannot read it again afterwards.
		   while (rs.next()) {
		    System.out.println(rs.getInt("ju_userID") + "/t/t"
		      + rs.getString("taobaoID") + "/t/t"
		      + rs.getString("ju_userName") + "/t/t"
		      + rs.getString("ju_userPWD"));
		   }
		  } catch (SQLException e) {
		   System.out.println("显示时数据库出错。");
		   e.printStackTrace();
		  } catch (Exception e) {
		   System.out.println("显示出错。");
		   e.printStackTrace();
		  }
	 }
	 
	 public static void main(String args[]) {
		  MysqlDB h = new MysqlDB();
		  h.connSQL();
		  String s = "select * from ju_users";
		  h.selectSQL(s);
		  h.deconnSQL();
		 }
}
