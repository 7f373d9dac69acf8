/*
 * Wraps a request so that headers can be added or overridden. An added value wins over the wrapped
 * request's value, and the header name list contains both sets.
 */
package com.lc.ibps.base.web.request.wrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可添加header的请求
 */
public class HeaderRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Keys are case-insensitive, so a header added as "X-A" is also found by getHeader("x-a").
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public HeaderRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<String>(headers.keySet());
		// The LinkedHashSet puts the added names first and drops an original name spelled exactly
		// like an added one, but names that differ only in case both appear.
		names.addAll(Collections.list(super.getHeaderNames()));
		return Collections.enumeration(names);
	}
}
