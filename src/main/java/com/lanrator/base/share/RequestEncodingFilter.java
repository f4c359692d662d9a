/*
 * Makes parameter decoding follow the request's character encoding for the query string as well as
 * the body. It defaults the encoding to ISO-8859-1 and passes it to the container's
 * setQueryEncoding when that method exists. It then wraps the request so that a later
 * setCharacterEncoding updates both.
 */
package com.lanrator.base.share;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求参数编码：本系统按 Tomcat（useBodyEncodingForURI）的做法取参数，查询串及未声明编码的表单按
 * ISO-8859-1 解码，Servlet 在读参数前 setCharacterEncoding("GBK") 时两者都按 GBK 解码，
 * 其余中文参数由各处自行转换（ChangeEncoding 等）。Jetty 默认按 UTF-8 解码，遇到 GBK 字节即拒绝请求。
 */
public class RequestEncodingFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request.getCharacterEncoding() == null) {
			// ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error
			// and can be converted again later.
			request.setCharacterEncoding("ISO-8859-1");
		}
		setQueryEncoding(request, request.getCharacterEncoding());
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
			public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
				super.setCharacterEncoding(enc);
				// request is the unwrapped original, so the reflective call reaches the
				// container's own object rather than the wrapper.
				setQueryEncoding(request, enc);
			}
		}, response);
	}

	/**
	 * Jetty 的 Request.setQueryEncoding；其他容器没有此方法时不做处理
	 */
	private static void setQueryEncoding(ServletRequest request, String enc) {
		try {
			// getMethod finds only public methods of the runtime class; any failure, including a
			// missing method, is ignored.
			request.getClass().getMethod("setQueryEncoding", String.class).invoke(request, enc);
		} catch (Exception e) {
		}
	}

	public void destroy() {
	}
}
