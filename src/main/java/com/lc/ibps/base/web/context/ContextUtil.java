/*
 * Keeps per-request values for the current thread in one map: the id, account, client id, super
 * flag and access token that TokenVerify binds. Values stay on the thread until cleanAll removes
 * the map, so a reused thread sees earlier values unless it is called.
 */
package com.lc.ibps.base.web.context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 当前请求的上下文：请求id、当前用户、客户端和访问令牌，按线程绑定
 */
public class ContextUtil {

	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	/**
	 * 请求id，首次使用时生成
	 */
	public static String getId() {
		// The id is created on first use and stored, so every later call on the thread gives the
		// same id until cleanAll.
		return (String) CONTEXT.get().computeIfAbsent("id", key -> UUID.randomUUID().toString());
	}

	public static String getCurrentUserAccount() {
		return (String) CONTEXT.get().get("account");
	}

	public static void setCurrentUserAccount(String account) {
		CONTEXT.get().put("account", account);
	}

	public static String getCurrentClientId() {
		return (String) CONTEXT.get().get("clientId");
	}

	public static void setCurrentClientId(String clientId) {
		CONTEXT.get().put("clientId", clientId);
	}

	public static boolean isSuper() {
		// Anything but a stored Boolean.TRUE, including no value at all, reads as false.
		return Boolean.TRUE.equals(CONTEXT.get().get("super"));
	}

	public static void setSuper(boolean isSuper) {
		CONTEXT.get().put("super", isSuper);
	}

	public static void setCurrentAccessToken(String accessToken) {
		CONTEXT.get().put("accessToken", accessToken);
	}

	public static void cleanAll() {
		CONTEXT.remove();
	}
}
