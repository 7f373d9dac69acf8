/*
 * Token reply body. The snake_case accessor names make Jackson read and write the key
 * access_token.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 访问令牌
 */
public class TokenEntity {

	private String access_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
}
