/*
 * Drives a hidden Word application through jacob: one instance holds a Word process, its document
 * collection, and at most one open document with its selection. openDocument must be called before
 * any cursor, paragraph, replace or save method, because those use doc and selection; it closes
 * the previous document without saving. The merging methods open a base document, append other
 * files at its end through appendFile, and save under a new path. The reading methods walk
 * paragraphs by 1-based index. close quits Word, and releaseCom frees the calling thread's COM
 * resources.
 */
package com.lanrator.stpm.genericTable.util;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.lanrator.stpm.genericTable.data.ObjData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 jacob 操作 Word 文档：打开、读取段落、复制粘贴段落、查找替换、删除段落、合并文档、另存
 */
public class WordBean {

	private ActiveXComponent word = null;	// Word 程序
	private Dispatch documents = null;		// 文档集合
	/**
	 * Null until openDocument runs, and null again after closeDocumentWithoutSave.
	 */
	private Dispatch doc = null;			// 当前文档
	private Dispatch selection = null;		// 当前文档的光标/选定区

	public WordBean() {
		// Starts a Word process as soon as the bean is created; it keeps running until close is
		// called.
		word = new ActiveXComponent("Word.Application");
		word.setProperty("Visible", new Variant(false));
		documents = word.getProperty("Documents").toDispatch();
	}

	/**
	 * 打开文档（先关闭当前文档，不保存）
	 * @param docPath 文档全路径
	 */
	public void openDocument(String docPath) {
		closeDocumentWithoutSave();
		doc = Dispatch.invoke(documents, "Open", 1, new Object[] { docPath, new Variant(false), new Variant(false) }, new int[1]).toDispatch();
		// Taken from the application after Open, so it refers to the document just opened.
		selection = word.getProperty("Selection").toDispatch();
	}

	/**
	 * 光标移到文档头
	 */
	public void moveStart() {
		Dispatch.call(selection, "HomeKey", new Variant(6));
	}

	// 光标移到文档尾
	private void moveEnd() {
		Dispatch.call(selection, "EndKey", new Variant(6));
	}

	/**
	 * 光标右移 pos 个字符
	 */
	public void moveRight(int pos) {
		Dispatch.call(selection, "MoveRight", new Variant(1), new Variant(pos));
	}

	/**
	 * 段落数
	 */
	public int getParagraphCount() {
		Dispatch paragraphs = Dispatch.get(doc, "Paragraphs").toDispatch();
		return Dispatch.get(paragraphs, "Count").getInt();
	}

	// 第 pos 段（从1开始）的区域，含段落标记
	private Dispatch getParagraphRange(int pos) {
		Dispatch paragraphs = Dispatch.get(doc, "Paragraphs").toDispatch();
		// Item is 1-based; a pos beyond the paragraph count makes the COM call fail.
		Dispatch paragraph = Dispatch.call(paragraphs, "Item", new Variant(pos)).toDispatch();
		return Dispatch.get(paragraph, "Range").toDispatch();
	}

	/**
	 * 复制第 pos 段（含段落标记），粘贴到光标处
	 */
	public void CopyText(int pos) {
		// Goes through the clipboard, so this replaces the clipboard contents and pastes at the
		// current cursor.
		Dispatch.call(getParagraphRange(pos), "Copy");
		Dispatch.call(selection, "Paste");
	}

	/**
	 * 从光标处向后查找 toFindText，找到则替换为 newText
	 * @return 是否找到并替换
	 */
	public boolean replaceText(String toFindText, String newText) {
		Dispatch find = Dispatch.call(selection, "Find").toDispatch();
		Dispatch.put(find, "Text", toFindText);
		Dispatch.put(find, "Forward", "True");
		Dispatch.put(find, "MatchCase", "True");
		if (!Dispatch.call(find, "Execute").getBoolean()) {
			return false;
		}
		// Execute leaves the match selected, so assigning Text replaces it; MoveRight then
		// collapses the selection after the new text, and the next call searches on from there.
		Dispatch.put(selection, "Text", newText);
		Dispatch.call(selection, "MoveRight");
		return true;
	}

	/**
	 * 删除文档最后 count 个段落
	 */
	public void deleteParagraphsBackwards(int count) {
		int total = getParagraphCount();
		int end = Dispatch.get(Dispatch.get(doc, "Content").toDispatch(), "End").getInt();
		int start = 0;
		// If count is at least total, start stays 0 and all content is deleted. Example: total 10
		// and count 3 keep paragraphs 1 to 7; start is paragraph 7's End minus 1, which is its
		// paragraph mark, and the deletion runs from there to the end.
		if (count < total) {
			// 从保留的最后一段的段落标记起删到文档尾
			start = Dispatch.get(getParagraphRange(total - count), "End").getInt() - 1;
		}
		Dispatch.call(Dispatch.call(doc, "Range", new Variant(start), new Variant(end)).toDispatch(), "Delete");
	}

	/**
	 * 读取全部段落文本
	 * @return ObjData：obj 为 String[]；遇到分页符（其后为附件）的段落置 null 并停止读取；出错时 errorNum 非0
	 */
	public ObjData getAllParagraphs() {
		return readParagraphs(false);
	}

	/**
	 * 读取全部段落文本（标准格式文档：全角空格按半角处理，以便识别“4.1 要求”这类条目编号）
	 */
	public ObjData getAllParagraphs_standrad() {
		return readParagraphs(true);
	}

	private ObjData readParagraphs(boolean standard) {
		ObjData obj = new ObjData();
		try {
			int count = getParagraphCount();
			// With no paragraphs, the returned ObjData has no obj set.
			if (count == 0) {
				return obj;
			}
			String[] ret = new String[count];
			for (int i = 0; i < count; i++) {
				String text = Dispatch.get(getParagraphRange(i + 1), "Text").getString();
				if (text.indexOf('\f') >= 0) {
					// The array is sized for every paragraph, so after this break the form-feed
					// paragraph and every later entry stay null.
					break;
				}
				// Word paragraph text ends with a carriage return; removing it and trimming leaves
				// only the content.
				text = text.replace("\r", "");
				if (standard) {
					// trim does not remove the full-width space, so converting it first lets trim
					// strip it and lets numbering like "4.1" be split on a plain space.
					text = text.replace('　', ' ');
				}
				ret[i] = text.trim();
			}
			obj.setObj(ret);
		} catch (Exception e) {
			e.printStackTrace();
			// Error code 1 marks a read failure for callers that check errorNum.
			obj.setErrorNum(1);
			obj.setErrorInfo("读取文档段落失败：" + e.getMessage());
		}
		return obj;
	}

	/**
	 * 将文档中第 index 段（从0开始，含分页符的段落）起的附件部分另存为附件文档
	 * @param docFile 原文档
	 * @param index 附件开始的段落
	 * @param attFile 附件文档
	 * @param obj 出错时记录错误信息
	 * @return 是否有附件内容
	 */
	public boolean dealWordParagraph(String docFile, int index, String attFile, ObjData obj) {
		try {
			openDocument(docFile);
			// index is 0-based while Item is 1-based, hence the +1.
			Dispatch range = getParagraphRange(index + 1);
			String text = Dispatch.get(range, "Text").getString();
			// Example: the paragraph starts at 120 and its form feed is at offset 5, so end is 126
			// and everything up to and including the form feed is deleted. With no form feed,
			// indexOf gives -1 and only the text before the paragraph is deleted.
			int end = Dispatch.get(range, "Start").getInt() + text.indexOf('\f') + 1;
			Dispatch.call(Dispatch.call(doc, "Range", new Variant(0), new Variant(end)).toDispatch(), "Delete");
			String rest = Dispatch.get(Dispatch.get(doc, "Content").toDispatch(), "Text").getString();
			// Content that is only whitespace means there is no attachment; nothing is saved, and
			// the trimmed document stays open.
			if (rest == null || rest.trim().length() == 0) {
				return false;
			}
			saveAsDoc(attFile);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Error code 2 separates a split failure from a read failure, which uses code 1.
			obj.setErrorNum(2);
			obj.setErrorInfo("附件分离失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * 合并文档：以第一个文档为准，其后各文档另起一页接在文尾，另存为 newFile
	 * @param fileList 文档全路径列表
	 * @param newFile 合并后的文档
	 * @param attPageType 附件页面类型（附件另起一页，各类型相同）
	 */
	public void UniteDoc(List fileList, String newFile, int attPageType) {
		// fileList needs at least one path; attPageType is not read, and every appended file
		// starts on a new page.
		openDocument((String) fileList.get(0));
		for (int i = 1; i < fileList.size(); i++) {
			appendFile((String) fileList.get(i), true);
		}
		saveAsDoc(newFile);
	}

	/**
	 * 生成发布用文档：docFile 后接与其同目录的各附件文档，另存为 newFile
	 * @param docFile 合成文档
	 * @param newFile 发布文档
	 * @param fileList 附件文档名
	 * @param pageBreak 附件是否另起一页
	 * @return 是否成功
	 */
	public boolean publishUniteDoc(String docFile, String newFile, ArrayList<String> fileList, boolean pageBreak) {
		try {
			openDocument(docFile);
			// Attachment names are resolved against docFile's directory, and names with no file
			// there are skipped.
			String dir = new File(docFile).getParent();
			for (int i = 0; i < fileList.size(); i++) {
				File f = new File(dir, fileList.get(i));
				if (f.exists()) {
					appendFile(f.getPath(), pageBreak);
				}
			}
			// Creates any missing parent directories of newFile before SaveAs.
			new File(newFile).getParentFile().mkdirs();
			saveAsDoc(newFile);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 在文尾另起一段（可另起一页）插入文档内容
	private void appendFile(String file, boolean pageBreak) {
		// Moves to the end first, so each file lands after everything already inserted, in list
		// order.
		moveEnd();
		Dispatch.call(selection, "TypeParagraph");
		if (pageBreak) {
			Dispatch.call(selection, "InsertBreak", new Variant(7));
		}
		Dispatch.call(selection, "InsertFile", file);
	}

	/**
	 * 当前文档另存为 Word 文档
	 */
	public void saveAsDoc(String docPath) {
		Dispatch.invoke(doc, "SaveAs", 1, new Object[] { docPath, new Variant(0) }, new int[1]);
	}

	/**
	 * 关闭当前文档，不保存
	 */
	public void closeDocumentWithoutSave() {
		if (doc != null) {
			Dispatch.call(doc, "Close", new Variant(false));
			doc = null;
			// The selection belonged to the closed document, so it is cleared along with doc.
			selection = null;
		}
	}

	/**
	 * 退出 Word
	 */
	public void close() {
		if (word != null) {
			// doc and selection are not closed or cleared here.
			word.invoke("Quit", new Variant[] {});
			word = null;
		}
		documents = null;
	}

	/**
	 * 释放 COM 线程资源
	 */
	public void releaseCom() {
		// Frees COM resources for the current thread only, so it should run on the thread that
		// used the bean.
		ComThread.Release();
	}
}
