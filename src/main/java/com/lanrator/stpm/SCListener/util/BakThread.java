/*
 * Runs a background loop that, during hours 12 and 18 in GMT+8, packs files matching an Ant
 * include pattern from a source directory into an archive named after the date and hour. run wakes
 * every sleepMillis and gets the day stamp from getDate. It calls compress(String) only when that
 * hour's archive is not yet on disk. compress() without arguments writes straight to zipFile
 * instead. Setting flag to false stops the loop after the current sleep, and any exception ends
 * the thread.
 */
package com.lanrator.stpm.SCListener.util;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;

public class BakThread extends Thread {
	String srcPathName = "D:\\Tomcat_7.0A\\webapps";
	/**
	 * compress(String) and run use this as a directory prefix, so it must end with a path
	 * separator; compress() treats it as the full archive path.
	 */
	String zipFile = "D:\\Tomcat_7.0A\\webapps\\";
	/**
	 * Ant include pattern handed to the FileSet, relative to srcPathName.
	 */
	String incluFile = "";
	long sleepMillis = 50000;// 50 seconds between two checks
	public boolean flag = true;

	public BakThread(String srcPathName, String zipFile, String incluFile) {
		this.srcPathName = srcPathName;
		this.zipFile = zipFile;
		this.incluFile = incluFile;        
	}

	/**
	 * Keeps the default source and archive paths and sets only the include pattern.
	 */
	public BakThread(String incluFile) {
		this.incluFile = incluFile;
	}

	public void run() {
		while (flag) {
			try {
				// Changes the JVM-wide default zone, so getDate and every other Calendar in the
				// process see GMT+8 after the first pass.
				TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// 判断是在中午12点和18钟点的时候取数据
				if (hour == 12 || hour == 18) {
					// Checks run every 50 seconds, so the loop passes through each target hour
					// about 72 times; the exists test keeps it to one archive per hour.
					File zipTarget = new File(zipFile + "ROOT_" + getDate() + "_"
							+ hour + ".rar");
					// 已有本时段备份时跳过压缩，但仍需等待
					if (!zipTarget.exists()) {
						if (!compress("ROOT_" + getDate() + "_" + hour + ".rar")){
							// A missing source directory ends the thread instead of retrying
							// later.
							return;
						}
					}
				}
				Thread.sleep(sleepMillis);
			} catch (Exception e) {
				// Any failure stops the loop for good, including an Ant BuildException from
				// zip.execute or an interrupt during sleep.
				System.out.println(e);
				break;
			}
		}
	}

	/**
	 * Builds yyyy-MM-dd in the default zone; Calendar months are zero-based, so index 2 becomes
	 * "03", and days below 10 get a leading zero.
	 */
	public String getDate() {
		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		String addDate = ca.get(Calendar.YEAR) + "-";
		// 判断月份
		addDate += (ca.get(Calendar.MONTH) + 1) >= 10 ? "" + (ca.get(Calendar.MONTH) + 1)
				: "0" + (ca.get(Calendar.MONTH) + 1);
		addDate += "-";
		// 判断日期
		addDate += ca.get(Calendar.DATE) >= 10 ? "" + (ca.get(Calendar.DATE))
				: "0" + ca.get(Calendar.DATE);
		return addDate;
	}

	public boolean compress(String fileName) {
		System.out.println("srcPathName=" + srcPathName + "|zipFile="
				+ zipFile + fileName + "|incluFile=" + incluFile);

		File srcdir = new File(srcPathName);
		// Returns false without creating any archive when the source directory is absent.
		if (!srcdir.exists())
			return false;
		// The Project only gives the Zip task and the FileSet the Ant context they need.
		Project prj = new Project();
		
		Zip zip = new Zip();
		zip.setProject(prj);
		zip.setDestFile(new File(zipFile + fileName));
		FileSet fileSet = new FileSet();
		fileSet.setProject(prj);
		fileSet.setDir(srcdir);		
		fileSet.setIncludes(incluFile);// 包括哪些文件或文件夹
		zip.addFileset(fileSet);
		
		// Runs synchronously, so the archive is written by the time compress returns true.
		zip.execute();
		return true;
	}

	/**
	 * Same steps as compress(String), but writes to zipFile itself instead of zipFile plus a name.
	 */
	public boolean compress() {
		System.out.println("srcPathName=" + srcPathName + "|zipFile="
				+ zipFile + "|incluFile=" + incluFile);

		File srcdir = new File(srcPathName);
		if (!srcdir.exists())
			return false;
		Project prj = new Project();
		Zip zip = new Zip();
		zip.setProject(prj);
		zip.setDestFile(new File(zipFile));
		FileSet fileSet = new FileSet();
		fileSet.setProject(prj);
		fileSet.setDir(srcdir);		
		fileSet.setIncludes(incluFile);// 包括哪些文件或文件夹
		zip.addFileset(fileSet);
		zip.execute();
		return true;
	}
}
