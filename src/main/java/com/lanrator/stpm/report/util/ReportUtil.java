/*
 * Writes a string to a path as GBK bytes, replacing any existing file; the finally closes the
 * stream even when writing fails.
 */
package com.lanrator.stpm.report.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 报告文件工具
 */
public class ReportUtil {

	/**
	 * 将页面内容按 GBK（页面字符集）写入文件
	 */
	public void toFilebyByte(String html, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(html.getBytes("GBK"));
		} finally {
			fos.close();
		}
	}
}
