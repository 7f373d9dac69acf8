/*
 * Decides emptiness by type. Text with no non-whitespace character, an empty collection or map,
 * and null all count as empty, and any other object counts as non-empty.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;
import java.util.Map;

import org.springframework.util.StringUtils;

public class BeanUtils {

	/**
	 * 是否为空：null、空白字符串、空集合或空Map
	 */
	public static boolean isEmpty(Object obj) {
		if (obj instanceof CharSequence) {
			return !StringUtils.hasText((CharSequence) obj);
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return obj == null;
	}
}
