/*
 * Fixed response codes with their texts; SUCCESS's 200 is APIResult's default state and the only
 * code its isSuccess accepts.
 */
package com.lc.ibps.api.base.constants;

/**
 * 接口返回状态
 */
public enum StateEnum {
	SUCCESS(200, "成功"),
	ILLEGAL_REQUEST(6000001, "非法请求"),
	ILLEGAL_TOKEN(6000002, "无效的访问令牌"),
	ILLEGAL_PERMISSION(6000003, "没有访问权限"),
	ILLEGAL_PERMISSION_LIMIT(6000004, "访问次数超出限制");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
