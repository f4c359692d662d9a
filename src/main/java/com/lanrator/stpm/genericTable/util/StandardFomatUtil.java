/*
 * Builds a Word document from a fixed template by collecting ReplaceData entries keyed by the
 * placeholder labels and then substituting them into the template through WordBean.
 * getAllParagraphsLines reads the paragraphs of an existing document and classifies each line,
 * passing body lines to handleLine. getDbValueToDoc and createShrinkFile start instead from
 * entries that are already classified, one read through GenericTableDao and one passed in, and
 * hand them to addByLabel. In every path a template paragraph is copied as each entry is created,
 * placeholders are replaced in list order, and the result is saved and then merged with an
 * attachment or copied to the output path. The sb field carries pending body text between
 * handleLine and flushPendingSb, so calls on one instance share it.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.dao.GenericTableDao;
import com.lanrator.stpm.genericTable.data.ObjData;
import com.lanrator.stpm.genericTable.data.ReplaceData;
import com.lanrator.stpm.login.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StandardFomatUtil {
	/**
	 * Digits tested as a line's first character in handleLine; the loop stops at the first digit
	 * that matches.
	 */
	String[] num = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	/**
	 * Template placeholders: index 0 is a title line, 1 a numbered heading, 2 a block of body text
	 * and 3 a numbered sub-item.
	 */
	String[] lable = new String[] { "[#T#]", "[#A#]", "[#B#]", "[#C#]" };
	/**
	 * Built once at construction from PubUtil.getDataDir().
	 */
	String templatFile = PubUtil.getDataDir() + "upfile/templateDocName/DocTemplate_sd.doc";
	/**
	 * Body lines gathered since the last heading or sub-item, each prefixed with "\n"; null or
	 * empty means nothing is pending.
	 */
	StringBuffer sb = null;

	/**
	 * Returns obj unchanged when getAllParagraphs_standrad reports an error, and null when it
	 * yields no paragraph array. Otherwise obj holds the ReplaceData list, with error number 3 when
	 * a later step fails.
	 */
	public ObjData getAllParagraphsLines(String oldFile, String TxtDocFile, String AttFile, String NewFile) {
		ArrayList<ReplaceData> list = new ArrayList<ReplaceData>();
		WordBean wb = null;
		WordBean owb = null;
		ObjData obj = null;
		try {
			System.out.println("以行为单位读取文件内容，一次读一整行：");
			String tempString = null;
			wb = new WordBean();
			wb.openDocument(oldFile);

			// The ObjData holds a String[] of paragraphs; a null element ends parsing and marks
			// where the attachment part starts.
			obj = wb.getAllParagraphs_standrad();
			String[] ret = null;
			if (obj.getErrorNum() != 0) {
				return obj;
			} else {
				ret = (String[]) obj.getObj();
				if (ret == null) {
					return null;
				}
				// From here on, obj carries the ReplaceData list instead of the paragraph array,
				// so the caller gets the list back.
				obj.setObj(list);
			}
			// The same WordBean now opens the template, and every later CopyText and replaceText
			// call acts on the template.
			wb.openDocument(templatFile);

			boolean titleFlag = true;
			int blankLine = 0;
			boolean haveAttFile = false;
			StringBuffer titleSb = new StringBuffer();
			for (int i = 0; i < ret.length; i++) {
				if (ret[i] != null) {
					tempString = ret[i];
					// Once the first full-width dot sits at index 1 to 8, every full-width dot in
					// the line is replaced, and ".." is then collapsed, so "3．1" becomes "3.1"
					// before the numbering checks.
					if ((tempString.indexOf("．") > 0) && (tempString.indexOf("．") < 9)) {
						tempString = tempString.replace("．", ".");
					}
					if (tempString.indexOf("..") > 0) {
						tempString = tempString.replace("..", ".");
					}
				} else {
					// A separate WordBean hands the source from paragraph i onward to
					// dealWordParagraph with AttFile; its result decides whether the attachment is
					// merged at the end.
					owb = new WordBean();
					haveAttFile = owb.dealWordParagraph(oldFile, i, AttFile, obj);
					owb.closeDocumentWithoutSave();
					owb.close();
					owb = null;
					break;
				}
				// The first line starting with "1 " ends the title section; titleFlag stays false
				// afterwards, and this same line then goes on to handleLine as a heading.
				if ((titleFlag) && (tempString.indexOf("1 ") == 0)) {
					wb.moveRight(6);
					if (titleSb.length() != 0) {
						wb.CopyText(wb.getParagraphCount() - 1);
						System.out.println(wb.getParagraphCount());
						ReplaceData rd = new ReplaceData();
						rd.setValue(titleSb.toString().substring(1));
						rd.setKey(this.lable[2]);
						rd.setTrId("T1");
						rd.setIsDisplay("");
						list.add(rd);
						titleSb = null;
					}
					titleFlag = false;
				}
				// Every non-empty line before the title section ends becomes a [#T#] entry with
				// trId "T1.0".
				if ((titleFlag) && (tempString.length() > 0)) {
					System.out.println("T line " + i + 1 + ": " + tempString);
					ReplaceData rd = new ReplaceData();
					rd.setValue(tempString);
					rd.setKey(this.lable[0]);
					rd.setTrId("T1.0");
					list.add(rd);
				} else if (tempString.length() == 0) {
					blankLine++;
					System.out.println("line " + i + 1 + ": " + tempString.length() + "|");
					if (blankLine > 50)
						break;
				} else {
					blankLine = 0;
					handleLine(tempString, wb, list);
				}
			}
			// Text gathered after the last heading or sub-item would be lost without this final
			// flush.
			flushPendingSb(wb, list);

			System.out.println("list.size() " + list.size());
			// The cursor goes back to the start before each replacement. [#A#] and [#C#] values
			// get their trId and a space in front, e.g. trId "2" and value "Scope" give "2 Scope";
			// [#T#] and [#B#] values are used as they are.
			for (int i = 0; i < list.size(); i++) {
				wb.moveStart();
				ReplaceData rd = list.get(i);
				wb.replaceText(rd.getKey(), ((rd.getKey().equals(this.lable[2])) || (rd.getKey().equals(this.lable[0])) ? "" : new StringBuilder().append(rd.getTrId()).append(" ").toString()) + rd.getValue());
			}
			wb.deleteParagraphsBackwards(3);

			wb.saveAsDoc(TxtDocFile);
			// With an attachment the two files are merged using the page type stored in obj;
			// otherwise the text document is copied as the final file.
			if (haveAttFile) {
				List fileList = new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile, obj.getAttPageType());
			} else {
				copyFile(new File(TxtDocFile), new File(NewFile));
			}

			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
			if (obj != null) {
				obj.setErrorNum(3);
				obj.setErrorInfo("文档生成失败：" + e.getMessage());
			}
		} finally {
			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb = null;
		}
		return obj;
	}

	/**
	 * Emits pending sb text as a hidden [#B#] entry whose value drops the leading "\n" and whose
	 * trId is the last entry's trId plus ".0", e.g. "3" gives "3.0". The list must not be empty
	 * while sb holds text, because that trId is read from its last entry.
	 */
	private void flushPendingSb(WordBean wb, ArrayList<ReplaceData> list) {
		if ((this.sb != null) && (this.sb.length() != 0)) {
			wb.CopyText(wb.getParagraphCount() - 1);
			ReplaceData rd = new ReplaceData();
			rd.setKey(this.lable[2]);
			rd.setValue(this.sb.toString().substring(1));
			rd.setTrId(list.get(list.size() - 1).getTrId() + ".0");
			rd.setIsDisplay("none");
			list.add(rd);
			this.sb = null;
		}
	}

	// Classifies a body line as a numbered heading ([#A#]), a numbered sub-item ([#C#]) or plain text collected into sb.
	private void handleLine(String v, WordBean wb, ArrayList<ReplaceData> list) {
		boolean litleTitle = false;
		for (int i = 0; i < 10; i++) {
			// Heading case: the line starts with this digit and has no "." within its first four
			// characters, e.g. "12 Scope" gives trId "12" and value "Scope". Only the first two
			// characters are checked, so "123 x" gives trId "12" and value "3 x".
			if ((v.indexOf(this.num[i]) == 0) && ((v.indexOf(".") < 0) || (v.indexOf(".") > 3))) {
				flushPendingSb(wb, list);
				// Each label copies the template paragraph at its own offset (count minus 2 for
				// headings, minus 1 for body text, count itself for sub-items), the same offsets
				// addByLabel uses.
				wb.CopyText(wb.getParagraphCount() - 2);
				ReplaceData rd = new ReplaceData();
				rd.setKey(this.lable[1]);

				if ((v.length() > 1) && (isNumeric(v.substring(1, 2)))) {
					rd.setTrId(v.substring(0, 2));
					v = v.substring(2).trim();
				} else {
					rd.setTrId(v.substring(0, 1));
					v = v.substring(1).trim();
				}

				rd.setValue(v);
				list.add(rd);
				litleTitle = true;
				break;
			}

			// Sub-item case: this digit followed by "." appears within the first three characters,
			// e.g. "4.2 Rules".
			if ((v.indexOf(this.num[i] + ".") < 0) || (v.indexOf(this.num[i] + ".") >= 3)) {
				continue;
			}
			flushPendingSb(wb, list);
			wb.CopyText(wb.getParagraphCount());
			ReplaceData rd = new ReplaceData();
			rd.setKey(this.lable[3]);
			System.out.println(v);
			// If the character before the first space is a digit, the trId runs up to that space:
			// "4.2 Rules" gives "4.2" and "Rules". Otherwise up to 20 leading digits and dots are
			// taken: "4.2.Rules" gives "4.2." and "Rules".
			int t = v.indexOf(" ");
			if ((t > 0) && (isNumeric(v.substring(t - 1, t)))) {
				rd.setTrId(v.substring(0, t));
				v = v.substring(t).trim();
			} else {
				int j = 0;
				for (j = 0; j < 20 && j < v.length(); j++) {
					String charS = v.substring(j, j + 1);
					if ((!".".equals(charS)) && (!isNumeric(charS)))
						break;
				}
				rd.setTrId(v.substring(0, j));
				v = v.substring(j).trim();
			}
			rd.setValue(v);
			rd.setIsDisplay("none");
			list.add(rd);
			litleTitle = true;
			break;
		}

		// A line that matches no digit is plain text and is appended to sb.
		if (!litleTitle) {
			if (this.sb == null)
				this.sb = new StringBuffer();
			this.sb.append("\n" + v);
		}
	}

	/**
	 * Rebuilds the document from the records stored for main_id and docSubName, returning those
	 * records, or null on any exception.
	 */
	public ArrayList<ReplaceData> getDbValueToDoc(int main_id, String TxtDocFile, String AttFile, String NewFile, HttpServletRequest request, UserSession info, String docSubName, int attPageType) {
		ArrayList<ReplaceData> list = new ArrayList<ReplaceData>();
		WordBean wb = null;
		String tempString = null;
		String labelString = null;
		ArrayList<ReplaceData> dblist = null;
		try {
			System.out.println("以行为单位读取文件内容，一次读一整行：");
			wb = new WordBean();
			wb.openDocument(this.templatFile);

			dblist = new GenericTableDao(request, info).getDocRecordList(main_id, docSubName);
			for (int i = 0; i < dblist.size(); i++) {
				tempString = dblist.get(i).getValue();
				labelString = dblist.get(i).getKey();
				// Full-width spaces are removed and the value is trimmed; every label except [#B#]
				// and [#T#] gets its trId and a space in front.
				tempString = ((labelString.equals(this.lable[2])) || (labelString.equals(this.lable[0])) ? "" : new StringBuilder().append(dblist.get(i).getTrId()).append(" ").toString()) + tempString.replaceAll("　", "").trim();

				if (labelString.equals(this.lable[0])) {
					System.out.println("T line " + i + 1 + ": " + tempString);
					ReplaceData rd = new ReplaceData();
					rd.setValue(tempString);
					rd.setKey(this.lable[0]);
					// Title entries copy no template paragraph; the cursor moves right by 6 for
					// each one.
					wb.moveRight(6);
					list.add(rd);
				} else {
					addByLabel(labelString, tempString, wb, list);
				}
			}
			// Values already carry their prefix here, so they are substituted as they are.
			for (int i = 0; i < list.size(); i++) {
				wb.moveStart();
				ReplaceData rd = list.get(i);
				wb.replaceText(rd.getKey(), rd.getValue());
			}

			wb.deleteParagraphsBackwards(3);
			System.out.println(TxtDocFile);
			wb.saveAsDoc(TxtDocFile);
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

			// The attachment is merged only when AttFile exists on disk.
			File f = new File(AttFile);
			if (f.exists()) {
				List fileList = new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile, attPageType);
			} else {
				copyFile(new File(TxtDocFile), new File(NewFile));
			}
			System.out.println("dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb = null;
		}
		return dblist;
	}

	/**
	 * Same steps as getDbValueToDoc, but it uses the records passed in and the shrink template,
	 * and returns false on any exception.
	 */
	public boolean createShrinkFile(ArrayList<ReplaceData> dblist, String TxtDocFile, String AttFile, String NewFile, int attPageType) {
		ArrayList<ReplaceData> list = new ArrayList<ReplaceData>();
		WordBean wb = null;
		String tempString = null;
		String labelString = null;
		try {
			System.out.println("以行为单位读取文件内容，一次读一整行：");
			wb = new WordBean();
			wb.openDocument(PubUtil.getDataDir() + "upfile/templateDocName/DocTemplate_sd_shrink.doc");

			for (int i = 0; i < dblist.size(); i++) {
				tempString = dblist.get(i).getValue();
				labelString = dblist.get(i).getKey();
				tempString = ((labelString.equals(this.lable[2])) || (labelString.equals(this.lable[0])) ? "" : new StringBuilder().append(dblist.get(i).getTrId()).append(" ").toString()) + tempString.replaceAll("　", "").trim();

				if (labelString.equals(this.lable[0])) {
					System.out.println("T line " + i + 1 + ": " + tempString);
					ReplaceData rd = new ReplaceData();
					rd.setValue(tempString);
					rd.setKey(this.lable[0]);
					wb.moveRight(6);
					list.add(rd);
				} else {
					addByLabel(labelString, tempString, wb, list);
				}
			}
			for (int i = 0; i < list.size(); i++) {
				wb.moveStart();
				ReplaceData rd = list.get(i);
				wb.replaceText(rd.getKey(), rd.getValue());
			}

			wb.deleteParagraphsBackwards(3);
			System.out.println(TxtDocFile);
			wb.saveAsDoc(TxtDocFile);
			System.out.println("createShrinkFile sd @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

			File f = new File(AttFile);
			if (f.exists()) {
				List fileList = new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile, attPageType);
			} else {
				copyFile(new File(TxtDocFile), new File(NewFile));
			}
			System.out.println("createShrinkFile sd dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb = null;
		}
		return true;
	}

	/**
	 * Copies the template paragraph that belongs to the label and adds the entry; [#T#] is handled
	 * by the callers, and any other label adds nothing.
	 */
	private void addByLabel(String label, String v, WordBean wb, ArrayList<ReplaceData> list) {
		if (label.equals(this.lable[1])) {
			wb.CopyText(wb.getParagraphCount() - 2);
			ReplaceData rd = new ReplaceData();
			rd.setKey(this.lable[1]);
			rd.setValue(v);
			list.add(rd);
		} else if (label.equals(this.lable[2])) {
			wb.CopyText(wb.getParagraphCount() - 1);
			ReplaceData rd = new ReplaceData();
			rd.setKey(this.lable[2]);
			rd.setValue(v);
			list.add(rd);
		} else if (label.equals(this.lable[3])) {
			wb.CopyText(wb.getParagraphCount());
			ReplaceData rd = new ReplaceData();
			rd.setKey(this.lable[3]);
			rd.setValue(v);
			list.add(rd);
		}
	}

	/**
	 * Callers pass one character, so this is true for the ASCII digits and for other Unicode
	 * decimal digits, since Integer parsing uses Character.digit.
	 */
	private boolean isNumeric(String str) {
		try {
			Integer.valueOf(str).intValue();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Copies in 5120-byte chunks, overwriting the target; both streams are closed in finally.
	 */
	public void copyFile(File sourceFile, File targetFile) throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
			byte[] b = new byte[5120];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			outBuff.flush();
		} finally {
			if (inBuff != null)
				inBuff.close();
			if (outBuff != null)
				outBuff.close();
		}
	}
}
