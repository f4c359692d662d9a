/*
 * Computes the page count and clamps the current page from a row count and a page size. It then
 * renders a status text with first, previous, next and last links, either as plain hrefs or as
 * javascript calls to ajaxRoll. setRoll or setAjaxRoll must run before getRoll, which otherwise
 * returns an empty string.
 */
package com.lanrator.base.share;

import javax.servlet.http.HttpServletRequest;

/**
 * 分页：根据记录总数、每页行数和当前页生成翻页链接，链接带 page=N 及给定的参数尾
 */
public class Paginate {

	private int totalRow;
	private int pageSize;
	private int curPage;
	private int totalPage;
	private String roll = "";

	public Paginate(int totalRow, int pageSize, int curPage) {
		this.totalRow = totalRow;
		this.pageSize = pageSize < 1 ? 1 : pageSize;
		// Ceiling division: 31 rows at 15 per page gives (31+14)/15 = 3 pages. 0 rows gives 0,
		// which is raised to 1 below.
		this.totalPage = (totalRow + this.pageSize - 1) / this.pageSize;
		if (totalPage < 1) {
			totalPage = 1;
		}
		// Clamped into 1..totalPage, e.g. page 5 of 3 becomes 3 and page 0 becomes 1.
		this.curPage = curPage < 1 ? 1 : (curPage > totalPage ? totalPage : curPage);
	}

	/**
	 * 普通翻页链接
	 */
	public void setRoll(String perNum, HttpServletRequest request) {
		String url = request.getRequestURI() + "?page=";
		// perNum is appended right after the page number, so it must start with & to extend the
		// query string.
		roll = build(url, perNum);
	}

	/**
	 * AJAX 翻页链接（调用页面的 ajaxRoll 函数），并附 Excel 导出链接
	 */
	public void setAjaxRoll(String perNum, String excelExport, HttpServletRequest request) {
		String url = request.getRequestURI();
		// head opens the javascript call and tail closes its quote and parenthesis, giving links
		// such as javascript:ajaxRoll('/x?page=2&...').
		roll = build("javascript:ajaxRoll('" + url + "?page=", perNum + "')")
				+ " <a href=\"" + url + "?" + excelExport + "\">导出Excel</a>";
	}

	private String build(String head, String tail) {
		StringBuffer sb = new StringBuffer();
		sb.append("共" + totalRow + "条记录 第" + curPage + "/" + totalPage + "页 ");
		// Inactive entries are plain text: on page 1, first and previous are text while next and
		// last are links.
		link(sb, head, tail, 1, "首页", curPage > 1);
		link(sb, head, tail, curPage - 1, "上一页", curPage > 1);
		link(sb, head, tail, curPage + 1, "下一页", curPage < totalPage);
		link(sb, head, tail, totalPage, "尾页", curPage < totalPage);
		return sb.toString();
	}

	private void link(StringBuffer sb, String head, String tail, int page, String text, boolean active) {
		if (active) {
			sb.append("<a href=\"" + head + page + tail + "\">" + text + "</a> ");
		} else {
			sb.append(text + " ");
		}
	}

	public String getRoll() {
		return roll;
	}
}
