/*
 * Stand-in for com.jacob.com.Dispatch (JACOB, the Java-COM bridge to Word and Excel; Windows only,
 * not served by a registry). Word and Excel cannot run here, so this is a plain in-process model of
 * the few objects the project drives:
 * - Word: a document is its text paragraphs, read (as GBK text) from the file opened through
 *   Documents.Open; the Selection moves with HomeKey/EndKey/MoveRight, Find.Execute selects the next
 *   match, setting Selection.Text replaces it, InLineShapes.AddPicture puts the picture's file name
 *   there; Paragraphs (Count, Item) and Ranges (Document.Range, Content, Start, End, Text, Copy,
 *   Delete) are spans of the text; Selection.Paste, InsertFile (a file's text), TypeParagraph and
 *   InsertBreak (a page break, \f) insert at the selection; SaveAs writes the paragraphs to the
 *   target path.
 * - Excel: a workbook opened through Workbooks.Open is kept as the file's bytes and SaveAs writes them
 *   to the target path.
 * Nothing more of COM is modelled.
 */
package com.jacob.com;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class Dispatch {

	/** The object's kind: a program id, "Documents", "Workbooks", "Document", "Workbook", "Selection", "Find", "InLineShapes", "Paragraphs", "Paragraph" or "Range". */
	protected final String kind;
	/** The object this one belongs to (a document's application, a selection's document ...). */
	protected final Dispatch owner;
	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	// document: its text, paragraphs separated by \r; workbook: its bytes
	StringBuilder text;
	byte[] bytes;
	// selection, paragraph, range: the span of the owner document
	int start;
	int end;

	protected Dispatch(String kind, Dispatch owner) {
		this.kind = kind;
		this.owner = owner;
	}

	private Dispatch application() {
		Dispatch d = this;
		while (d.owner != null) {
			d = d.owner;
		}
		return d;
	}

	public static Variant get(Dispatch d, String name) {
		Dispatch app = d.application();
		if ("Documents".equals(name) || "Workbooks".equals(name)) {
			return new Variant(new Dispatch(name, app));
		}
		if ("Selection".equals(name)) {
			Dispatch doc = (Dispatch) app.properties.get("ActiveDocument");
			return new Variant(doc == null ? null : doc.selection());
		}
		if ("InLineShapes".equals(name)) {
			return new Variant(new Dispatch("InLineShapes", d));
		}
		if ("Paragraphs".equals(name)) {
			return new Variant(new Dispatch("Paragraphs", d));
		}
		if ("Paragraphs".equals(d.kind) && "Count".equals(name)) {
			return new Variant(paragraphCount(d.owner.text));
		}
		if ("Content".equals(name)) {
			return new Variant(span("Range", d, 0, d.text.length()));
		}
		if ("Paragraph".equals(d.kind) && "Range".equals(name)) {
			return new Variant(span("Range", d.owner, d.start, d.end));
		}
		if ("Range".equals(d.kind)) {
			if ("Text".equals(name)) {
				return new Variant(d.owner.text.substring(d.start, d.end));
			}
			if ("Start".equals(name) || "End".equals(name)) {
				return new Variant("Start".equals(name) ? d.start : d.end);
			}
		}
		return new Variant(d.properties.get(name));
	}

	private Dispatch selection() {
		Dispatch selection = (Dispatch) properties.get("Selection");
		if (selection == null) {
			selection = new Dispatch("Selection", this);
			properties.put("Selection", selection);
		}
		return selection;
	}

	private static Dispatch span(String kind, Dispatch document, int start, int end) {
		Dispatch s = new Dispatch(kind, document);
		s.start = start;
		s.end = end;
		return s;
	}

	// paragraphs are separated by \r; a closing \r ends the last one
	private static int paragraphCount(StringBuilder text) {
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				n++;
			}
		}
		return text.length() > 0 && text.charAt(text.length() - 1) != '\r' ? n + 1 : n;
	}

	private static int intArg(Object[] args, int i) {
		Object a = args[i];
		return a instanceof Variant ? ((Variant) a).getInt() : ((Number) a).intValue();
	}

	// selection: the text goes in place of the selected span, the selection then stands after it
	private static void insert(Dispatch selection, String s) {
		selection.owner.text.replace(selection.start, selection.end, s);
		selection.start = selection.start + s.length();
		selection.end = selection.start;
	}

	public static void put(Dispatch d, String name, Object value) {
		if ("Selection".equals(d.kind) && "Text".equals(name)) {
			String s = String.valueOf(value instanceof Variant ? ((Variant) value).value() : value);
			d.owner.text.replace(d.start, d.end, s);
			d.end = d.start + s.length();
			return;
		}
		d.properties.put(name, value instanceof Variant ? ((Variant) value).value() : value);
	}

	public static Variant call(Dispatch d, String name, Object... args) {
		if ("Selection".equals(d.kind)) {
			if ("HomeKey".equals(name)) {
				d.start = 0;
				d.end = 0;
			} else if ("MoveRight".equals(name)) {
				if (args.length > 1) {
					d.end = Math.min(d.end + intArg(args, 1), d.owner.text.length());
				}
				d.start = d.end;
			} else if ("Find".equals(name)) {
				return new Variant(new Dispatch("Find", d));
			} else if ("EndKey".equals(name)) {
				d.start = d.owner.text.length();
				d.end = d.start;
			} else if ("Paste".equals(name)) {
				insert(d, String.valueOf(d.application().properties.get("Clipboard")));
			} else if ("TypeParagraph".equals(name)) {
				insert(d, "\r");
			} else if ("InsertBreak".equals(name)) {
				insert(d, "\f");
			} else if ("InsertFile".equals(name)) {
				try {
					byte[] content = Files.readAllBytes(new File(String.valueOf(args[0])).toPath());
					insert(d, new String(content, "GBK").replace("\r\n", "\r").replace('\n', '\r'));
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		} else if ("Paragraphs".equals(d.kind) && "Item".equals(name)) {
			StringBuilder text = d.owner.text;
			int start = 0;
			for (int n = 1; n < intArg(args, 0); n++) {
				start = text.indexOf("\r", start) + 1;
			}
			int end = text.indexOf("\r", start);
			return new Variant(span("Paragraph", d.owner, start, end < 0 ? text.length() : end + 1));
		} else if ("Document".equals(d.kind) && "Range".equals(name)) {
			return new Variant(span("Range", d, intArg(args, 0), intArg(args, 1)));
		} else if ("Range".equals(d.kind) && "Copy".equals(name)) {
			d.application().properties.put("Clipboard", d.owner.text.substring(d.start, d.end));
		} else if ("Range".equals(d.kind) && "Delete".equals(name)) {
			d.owner.text.delete(d.start, d.end);
		} else if ("Find".equals(d.kind) && "Execute".equals(name)) {
			Dispatch selection = d.owner;
			String wanted = String.valueOf(d.properties.get("Text"));
			int at = selection.owner.text.indexOf(wanted, selection.end);
			if (at < 0) {
				return new Variant(false);
			}
			selection.start = at;
			selection.end = at + wanted.length();
			return new Variant(true);
		} else if ("InLineShapes".equals(d.kind) && "AddPicture".equals(name)) {
			put(d.owner, "Text", new File(String.valueOf(args[0])).getName());
		} else if ("Close".equals(name)) {
			d.application().properties.remove("ActiveDocument");
		}
		return new Variant(null);
	}

	public static Variant invoke(Dispatch d, String name, int type, Object[] args, int[] ids) {
		try {
			String path = String.valueOf(args[0]);
			if ("Open".equals(name)) {
				byte[] content = Files.readAllBytes(new File(path).toPath());
				Dispatch file = new Dispatch("Documents".equals(d.kind) ? "Document" : "Workbook", d.application());
				if ("Document".equals(file.kind)) {
					file.text = new StringBuilder(new String(content, "GBK").replace("\r\n", "\r").replace('\n', '\r'));
					d.application().properties.put("ActiveDocument", file);
				} else {
					file.bytes = content;
				}
				return new Variant(file);
			}
			if ("SaveAs".equals(name)) {
				byte[] content = d.bytes != null ? d.bytes : d.text.toString().replace("\r", "\r\n").getBytes("GBK");
				Files.write(new File(path).toPath(), content);
				return new Variant(true);
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return call(d, name, args);
	}
}
