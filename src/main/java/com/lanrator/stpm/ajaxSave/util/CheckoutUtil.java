/*
 * Builds SQL and XML text for the ajax save checks. It fills $M1, $M2 and so on in SQL from a
 * delimited value list, and writes GBK-declared XML replies: either a single ajaxSafeInfo flag or
 * one element per configured field. The class holds no state.
 */
package com.lanrator.stpm.ajaxSave.util;

import com.lanrator.base.share.BaseResult;
import com.lanrator.stpm.ajaxSave.Data.AutoInfoData;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;

public class CheckoutUtil {
	/**
	 * Each of $, | and # is a delimiter and empty tokens are skipped, so "a|b" yields a then b,
	 * and "x=$M1 and y=$M2" becomes "x=a and y=b".
	 */
	public String replaceParameter(String sql, String nameList) {
		int i = 1;
		StringTokenizer tokenizer = new StringTokenizer(nameList, "$|#");
		while (tokenizer.hasMoreTokens()) {
			sql = replaceSubstring(sql, "$M" + i, tokenizer.nextToken());
			i++;
		}
		return sql;
	}

	/**
	 * Only fieldName is escaped; info prints as true or false.
	 */
	public String getAjaxSafeInfoXml(boolean info, String fieldName) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"GBK\"?>\n");
		xml.append("<ajaxSafeInfo fieldName=\"" + StringEscapeUtils.escapeXml(fieldName)
				+ "\" returnInfo=\"" + info + "\" >\n");
		xml.append("</ajaxSafeInfo>\n");
		return xml.toString();
	}

	/**
	 * Returns text unchanged when text or target is null or empty, replacement is null, or text is
	 * shorter than target; an empty replacement deletes matches.
	 */
	private String replaceSubstring(String text, String target,
			String replacement) {
		if (text == null || text.length() == 0 || target == null
				|| target.length() == 0 || replacement == null
				|| text.length() < target.length())
			return text;
		StringBuffer sb = new StringBuffer();
		int strL = text.length();
		int srcL = target.length();
		int compareL = strL - srcL + 1;
		boolean equals = false;
		int position = 0; // 标尺
		// Checks each start index up to strL - srcL; a match appends the replacement and skips
		// past it, and the tail loop copies what was not compared. For "abc", target "bc",
		// replacement "X": index 1 matches, position ends at 3, and the result is "aX".
		for (int i = 0; i < compareL; i++) {
			equals = false;
			if (text.charAt(i) == target.charAt(0)) {
				position = i + 1;
				if (srcL == 1)
					equals = true;
				for (int j = 1; j < srcL; j++) {
					if (text.charAt(position) != target.charAt(j)) {
						equals = false;
						break;
					} else {
						equals = true;
						position++;
					}
				}
				if (equals) {
					sb.append(replacement);
					i += (srcL - 1);
				} else
					sb.append(text.charAt(i));
			} else {
				sb.append(text.charAt(i));
			}
		}
		if (!equals) {
			for (int i = compareL; i < strL; i++)
				sb.append(text.charAt(i));
		} else {
			for (int i = position; i < strL; i++)
				sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	// sId 补足类似fdtitle1 fdtitle2等可重复的应用
	public String getAjaxautoInfoXml(BaseResult br, AutoInfoData tData, String sId) {
		// Emits one element per select field, in configured order. fieldType is "0" unless an
		// optFields entry has the same name, with the last match winning. sId is appended only to
		// the emitted fieldName while the value is read by the bare name, so field "name" with sId
		// "3" emits name3.
		ArrayList list = tData.getSelectFieldList();
		ArrayList optList = tData.getOptList();

		String fieldType = "0";
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"GBK\"?>\n");
		xml.append("<ajaxFieldInfoList>\n");
		// An empty or null message gives ajaxFieldInfo elements with values; any message gives
		// ajaxFieldNoInfo elements with empty values.
		if (br.getMessage() == null || br.getMessage().length() == 0) {
			if (sId == null) {
				for (int i = 0; i < list.size(); i++) {
					fieldType = "0";
					for (int j = 0; j < optList.size(); j++) {
						OPTFieldData opt = (OPTFieldData) optList.get(j);
						if (opt.getName().equals((String) list.get(i))) {
							fieldType = opt.getType();
						}
					}
					xml.append("<ajaxFieldInfo fieldName=\""
							+ StringEscapeUtils.escapeXml((String) list.get(i)) + "\" fieldType=\""
							+ fieldType + "\" value=\""
							+ br.getValue((String) list.get(i)) + "\" >\n");
					xml.append("</ajaxFieldInfo>\n");
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					fieldType = "0";
					for (int j = 0; j < optList.size(); j++) {
						OPTFieldData opt = (OPTFieldData) optList.get(j);
						if (opt.getName().equals((String) list.get(i))) {
							fieldType = opt.getType();
						}
					}
					xml.append("<ajaxFieldInfo fieldName=\""
							+ StringEscapeUtils.escapeXml((String) list.get(i) + sId) + "\" fieldType=\""
							+ fieldType + "\" value=\""
							+ br.getValue((String) list.get(i)) + "\" >\n");
					xml.append("</ajaxFieldInfo>\n");
				}
			}
		} else {
			if (sId == null) {
				for (int i = 0; i < list.size(); i++) {
					fieldType = "0";
					for (int j = 0; j < optList.size(); j++) {
						OPTFieldData opt = (OPTFieldData) optList.get(j);
						if (opt.getName().equals((String) list.get(i))) {
							fieldType = opt.getType();
						}
					}
					xml.append("<ajaxFieldNoInfo fieldName=\""
							+ StringEscapeUtils.escapeXml((String) list.get(i)) + "\" fieldType=\""
							+ fieldType + "\" value=\"\" >\n");
					xml.append("</ajaxFieldNoInfo>\n");
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					fieldType = "0";
					for (int j = 0; j < optList.size(); j++) {
						OPTFieldData opt = (OPTFieldData) optList.get(j);
						if (opt.getName().equals((String) list.get(i))) {
							fieldType = opt.getType();
						}
					}
					xml.append("<ajaxFieldNoInfo fieldName=\""
							+ StringEscapeUtils.escapeXml((String) list.get(i) + sId) + "\" fieldType=\""
							+ fieldType + "\" value=\"\" >\n");
					xml.append("</ajaxFieldNoInfo>\n");
				}
			}
		}
		xml.append("</ajaxFieldInfoList>\n");
		// br is cleared before returning, so the caller cannot read its values again.
		br.clear();
		br = null;
		return xml.toString();
	}
}
