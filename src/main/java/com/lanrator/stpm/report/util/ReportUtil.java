package com.lanrator.stpm.report.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 报表等页面文件的输出
 */
public class ReportUtil {

	/**
	 * 将页面内容按 GBK（页面字符集）写入文件
	 * @param html 页面内容
	 * @param path 文件全路径
	 */
	public void toFilebyByte(String html, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(html.getBytes("GBK"));
		} finally {
			out.close();
		}
	}
}
