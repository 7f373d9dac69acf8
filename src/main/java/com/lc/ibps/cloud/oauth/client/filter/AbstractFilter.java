/*
 * Base class for the OAuth filters. It gives each filter a logger named after its concrete
 * subclass and builds the single header that marks inner-module calls.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import java.util.Collections;
import java.util.Map;

import javax.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFilter implements Filter {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 内部模块调用的header
	 */
	protected Map<String, String> getTokenHeader(String inner) {
		return Collections.singletonMap("X-Authorization-inner", inner);
	}
}
