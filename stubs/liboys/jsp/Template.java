/*
 * Stand-in for liboys.jsp.Template, a third-party page template engine that no registry serves.
 * A small working replacement written from its callers: only the members the project calls.
 *
 * A page is read once (as GBK, the charset the pages are sent in) and kept in
 * FileCacheHash.fileCache under root + path. {name} is replaced by the value given to setParam;
 * a null value is written as "null" (the callers turn a null into "" where they want nothing, and
 * test a form's echoed value for the text "null"). A repeated block is written in the page as
 *     <!-- BEGIN row --> ... {field} ... <!-- END row -->
 * and is output once per row given to setCycParam, in row-index order. Replacement is literal and
 * single-pass. A {name} that no value fills is removed when the name is letters, digits, '_' and
 * '$' only; any other {...} (a script's or a style's braces) is left as it is.
 */
package liboys.jsp;

import com.lanrator.stpm.ajaxSave.util.FileCacheHash;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Template {

	private final String root;
	private final String left;
	private final String right;
	private final HashMap<String, String> pages = new HashMap<String, String>();
	private final HashMap<String, String> texts = new HashMap<String, String>();
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final HashMap<String, TreeMap<Integer, HashMap<String, String>>> blocks = new HashMap<String, TreeMap<Integer, HashMap<String, String>>>();

	public Template(String root, String left, String right) {
		this.root = root == null ? "" : root;
		this.left = left;
		this.right = right;
	}

	public void setTpl(String handle, String path) {
		String file = root + path;
		String text;
		synchronized (FileCacheHash.fileCache) {
			text = FileCacheHash.fileCache.get(file);
			if (text == null) {
				try {
					text = new String(Files.readAllBytes(new File(file).toPath()), "GBK");
					FileCacheHash.fileCache.put(file, text);
				} catch (Exception e) {
					e.printStackTrace();
					text = "";
				}
			}
		}
		pages.put(handle, text);
	}

	public void setParam(String name, String value) {
		params.put(name, String.valueOf(value));
	}

	public void setCycParam(String block, int row, String name, String value) {
		TreeMap<Integer, HashMap<String, String>> rows = blocks.get(block);
		if (rows == null) {
			rows = new TreeMap<Integer, HashMap<String, String>>();
			blocks.put(block, rows);
		}
		HashMap<String, String> values = rows.get(row);
		if (values == null) {
			values = new HashMap<String, String>();
			rows.put(row, values);
		}
		values.put(name, String.valueOf(value));
	}

	public void parse(String handle) {
		String page = pages.get(handle);
		if (page == null) {
			texts.put(handle, "");
			return;
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true) {
			int begin = page.indexOf("<!-- BEGIN ", pos);
			int nameEnd = begin < 0 ? -1 : page.indexOf(" -->", begin);
			if (nameEnd < 0) {
				break;
			}
			String block = page.substring(begin + 11, nameEnd);
			String endMark = "<!-- END " + block + " -->";
			int end = page.indexOf(endMark, nameEnd);
			if (end < 0) {
				break;
			}
			replace(out, page.substring(pos, begin), params);
			String body = page.substring(nameEnd + 4, end);
			TreeMap<Integer, HashMap<String, String>> rows = blocks.get(block);
			if (rows != null) {
				for (HashMap<String, String> row : rows.values()) {
					HashMap<String, String> values = new HashMap<String, String>(params);
					values.putAll(row);
					replace(out, body, values);
				}
			}
			pos = end + endMark.length();
		}
		replace(out, page.substring(pos), params);
		texts.put(handle, out.toString());
	}

	private void replace(StringBuilder out, String text, Map<String, String> values) {
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf(left, pos);
			int close = open < 0 ? -1 : text.indexOf(right, open + left.length());
			if (close < 0) {
				break;
			}
			String name = text.substring(open + left.length(), close);
			String value = values.get(name);
			if (value == null && name.matches("(?U)[\\w$]+")) {
				out.append(text, pos, open);
				pos = close + right.length();
			} else if (value == null) {
				out.append(text, pos, open + left.length());
				pos = open + left.length();
			} else {
				out.append(text, pos, open).append(value);
				pos = close + right.length();
			}
		}
		out.append(text.substring(pos));
	}

	public String getText(String handle) {
		String text = texts.get(handle);
		return text == null ? "" : text;
	}

	public void clear() {
		pages.clear();
		texts.clear();
		params.clear();
		blocks.clear();
	}
}
