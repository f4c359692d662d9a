/*
 * Receives a flash configuration XML as a multipart upload and stores it in filePath under a
 * random prefix. The file is checked and synced with the database through FlashXmlPar. On success
 * the current xml.xml is moved to a backup and replaced by the uploaded file.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.login.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class FlashXmlEdit {

	// 缺省临时目录和最大值
	private String tempPath;

	private int sizeThreshold = 1024 * 4;

	private long sizeMax = 30 * 1024 * 1024;

	private HttpServletRequest request;

	private ServletFileUpload fileUpload;

	public FlashXmlEdit(HttpServletRequest req) {
		this.request = req;
		this.tempPath = PubUtil.getDataDir() + "temp/";
		new File(this.tempPath).mkdirs();
		this.initUpload();
	}

	// 初始化上传
	private void initUpload() {
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		// 文件瞬时存储的地方
		dfileFac.setRepository(new File(tempPath));
		// 设置文件小于此门坎临时文件存放于内存
		dfileFac.setSizeThreshold(this.sizeThreshold);
		// 实例化上传组件
		this.fileUpload = new ServletFileUpload(dfileFac);
		// 设置文件大小不超过限制
		this.fileUpload.setSizeMax(this.sizeMax);
	}

	// 上传操作
	public String upLoad(UserSession info, String filePath) {
		Iterator it;
		String fileName;
		String oldUrl;
		try {
			List fileItems = this.fileUpload.parseRequest(request);
			it = fileItems.iterator();
			fileName = "";
			oldUrl = "";
		} catch (FileUploadException ex) {
			ex.printStackTrace();
			System.out.println("附件大小超过系统定制的最大值！");
			return "附件大小超过系统定制的最大值！";
		}

		while (it.hasNext()) {
			FileItem fileItem = (FileItem) it.next();
			if (!fileItem.isFormField()) { // 非普通的表单数据，说明是附件数据
				// 此处为上传的文件保存，由于临时的文件本身有路径，所以将其截取成文件名再放到指定路径上
				int randomNum = new Double(8999 * Math.random() + 1000)
						.intValue();
				// The client may send a full path with either separator, so only the last segment
				// is kept. The prefix 8999 × random + 1000 truncates to a number from 1000 to
				// 9998.
				String[] names = StringUtils.split(fileItem.getName(), "\\/");
				String name = names[names.length - 1];
				try {
					File file = new File(filePath + File.separator + randomNum
							+ "_" + name);
					if (file.exists()) {
						file.delete();
						file = null;
					}
					fileItem.write(new File(filePath + randomNum + "_" + name));
					// If several files are uploaded, only the last one written is processed. If a
					// write fails, fileName stays "".
					fileName = filePath + randomNum + "_" + name;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (fileItem.getFieldName().equals("oldUrl")) {
					oldUrl = fileItem.getString();
				}
			}
		}
		FlashXmlPar fp = new FlashXmlPar();
		// A non-empty message means the uploaded XML could not be read or repeats a title. Nothing
		// is changed in that case.
		String msg = fp.getInitXmlFlash(fileName);

		if (msg.length() == 0) {
			// Titles in the uploaded file are compared with those in the current xml.xml, and
			// database rows are added or removed to match.
			msg = fp.dealFlashXml(fileName, fp.getOldXmlFlashMap(filePath
					+ "xml.xml"), request);
			if (msg.length() == 0) {
				File file = new File(filePath + "xml.xml");
				if (file.exists()) {
					// The old xml.xml is kept as the uploaded name plus ".bak". The uploaded copy
					// is deleted only after it has been copied over xml.xml.
					file.renameTo(new File(fileName + ".bak"));
					file = null;
				}
				if (this.copyRealFile(fileName, filePath + "xml.xml"))
					new File(fileName).delete();
			} else {
				return msg;
			}
			return msg+"#@#"+oldUrl;
		} else {
			return msg;
		}
	}

	/**
	 * Streams the source into the destination through a 2048-byte buffer. Returns false on any
	 * exception.
	 */
	public boolean copyRealFile(String srcName, String destName) {
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(srcName));
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(destName));
			int i = 0;
			byte[] buffer = new byte[1024 * 2];
			while ((i = in.read(buffer)) != -1)
				out.write(buffer, 0, i);
			out.close();
			in.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Re-decodes the ISO-8859-1 bytes of value as GBK. null is passed through, and the input is
	 * returned unchanged if decoding fails.
	 */
	public static String ChangeEncoding(String value) {
		try {
			if ((value != null))
				// 从请求中接受的参数，自动按照8859_1 编码方式去取。需要转换成GBK。
				value = new String(value.getBytes("8859_1"), "GBK");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
}
