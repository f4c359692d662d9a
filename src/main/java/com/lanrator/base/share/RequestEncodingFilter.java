package com.lanrator.base.share;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 请求参数编码：本系统按 Tomcat 的默认做法取参数，查询串及未声明编码的表单按 ISO-8859-1 解码，
 * 中文参数由各处自行转换（ChangeEncoding 等）或在读参数前 setCharacterEncoding("GBK")。
 * Jetty 默认按 UTF-8 解码，遇到 GBK 字节即拒绝请求，故在此设回 ISO-8859-1。
 */
public class RequestEncodingFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("ISO-8859-1");
		}
		try {
			// Jetty 的 Request.setQueryEncoding，其他容器没有此方法时不做处理
			request.getClass().getMethod("setQueryEncoding", String.class).invoke(request, "ISO-8859-1");
		} catch (Exception e) {
		}
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
