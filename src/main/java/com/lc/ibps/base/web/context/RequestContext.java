/*
 * Holds the servlet request and response for the current thread in two ThreadLocals.
 * clearHttpReqResponse removes both, so a reused thread does not keep the previous request's
 * objects reachable.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 当前线程的请求和响应
 */
public class RequestContext {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	public static void setHttpServletRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}

	public static void setHttpServletResponse(HttpServletResponse response) {
		RESPONSE.set(response);
	}

	public static void clearHttpReqResponse() {
		REQUEST.remove();
		RESPONSE.remove();
	}
}
