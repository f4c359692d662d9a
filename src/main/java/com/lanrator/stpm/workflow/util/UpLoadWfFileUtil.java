/*
 * Saves the file parts of a multipart request under the data directory's
 * upfile/upload/<tableName>/ folder, each named with the caller's random prefix. The constructor
 * builds a commons-fileupload parser that buffers larger parts in a temp folder and caps the whole
 * request. upLoad parses the request, writes each non-form part and returns either the last saved
 * file name or an error message, using isInside to keep each path within its base folder.
 */
package com.lanrator.stpm.workflow.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.lanrator.base.share.PubUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class UpLoadWfFileUtil {


	private String tempDir;
	/**
	 * 4096 bytes; parts up to this size stay in memory, larger ones spill to tempDir.
	 */
	private int sizeThreshold = 1024 * 4;
	/**
	 * 31,457,280 bytes for the whole request, the "(30M)" quoted in upLoad's message.
	 */
	private long maxSize = 1024 * 1024 * 30;
	private HttpServletRequest request;
	private ServletFileUpload uploader;

	public UpLoadWfFileUtil(HttpServletRequest req) {
		this.request = req;
		this.tempDir = PubUtil.getDataDir() + "temp/";
		init();

	}

	private void init() {
		DiskFileItemFactory dfileFac = new DiskFileItemFactory();
		// Created first because the factory writes spill files into this folder.
		new File(tempDir).mkdirs();
		dfileFac.setRepository(new File(tempDir));
		dfileFac.setSizeThreshold(sizeThreshold);
		uploader = new ServletFileUpload(dfileFac);
		uploader.setSizeMax(maxSize);

	}

	/**
	 * Success and failure both come back as a String; with no file parts the result is "".
	 */
	public String upLoad(String randomNum, String tableName) {
		List fileItems;
		String baseDir = PubUtil.getDataDir() + "upfile/upload/";
		String filePath = baseDir + tableName + "/";
		// Canonical paths resolve "..", so a tableName such as "../x" that leaves baseDir is
		// refused.
		if (!isInside(new File(baseDir), new File(filePath))) {
			return "附件写入异常，请与管理员联系！";
		}
		if (!new File(filePath).isDirectory()) {
			new File(filePath).mkdirs();
		}

		try {
			// Any FileUploadException, not only the size limit, yields the size message.
			fileItems = uploader.parseRequest(request);
		} catch (FileUploadException ex) {
			System.out.println("附件大小超过系统定制的最大值！");
			return "附件大小超过系统定制的最大值！(30M)";

		}
		Iterator it = fileItems.iterator();
		String rName = "";
		String name = "";
		while (it.hasNext()) {

			FileItem fileItem = (FileItem) it.next();
			if (!fileItem.isFormField()) {
				// An empty part ends the whole upload, though parts before it stay written.
				if (fileItem.getSize() == 0) {
					return "附件大小为零，请确认后再上传！";
				}
				// Splits on both slash kinds, so a client path "C:\docs\a.doc" gives "a.doc".
				String names[] = StringUtils
						.split(fileItem.getName(), "\\/");
				name = names[names.length - 1];
				rName = randomNum + "_" + name;
				try {
					System.out.println("upLoad file :" + filePath + rName);
					File file = new File(filePath + rName);
					if (!isInside(new File(filePath), file)) {
						return "附件写入异常，请与管理员联系！";
					}
					// A same-named file is removed so the write replaces it.
					if (file.exists()) {
						file.delete();
						file = null;
					}
					fileItem.write(new File(filePath + rName));
				} catch (Exception ex) {
					ex.printStackTrace();
					return "附件写入异常，请与管理员联系！";
				}

			}
		}
		// With several file parts each is saved, but only the last name is returned.
		return name;
	}

	/**
	 * True when target equals base or starts with base plus a separator, so "/d/up" does not match
	 * "/d/upload2"; an IOException gives false.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath.endsWith(File.separator)
							? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
