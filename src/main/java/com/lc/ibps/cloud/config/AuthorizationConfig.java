/*
 * Binds the authorization.* properties and answers which request paths skip checks. By default
 * authorization and all three filters are on, and token calls go through the Feign client with
 * POST. isIgnoreUrl and isIgnorePermissionUrl match a URI against lists of Ant patterns, and
 * isInner compares a header value with the configured inner secret.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.AntPathMatcher;

/**
 * 授权配置（authorization.*）
 */
@ConfigurationProperties(prefix = "authorization")
public class AuthorizationConfig {

	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	/** 是否开启授权 */
	private boolean enable = true;
	private boolean generatorFilterEnable = true;
	private boolean validatorFilterEnable = true;
	private boolean permissionFilterEnable = true;
	/** 请求方式：feignclient、httpclient */
	private String requestType = "feignclient";
	/** httpclient的请求方法 */
	private String requestMethod = "POST";
	/**
	 * httpVerifyUrl is the form POST target of TokenVerify.verify when requestType is httpclient.
	 * Neither URL has a default, so that mode only works once they are set.
	 */
	private String httpAccessTokenUrl;
	private String httpVerifyUrl;
	/** 未开启授权时使用的默认账号 */
	private String defaultClient;
	private String defaultSecret;
	private String defaultUsername;
	private String defaultPassword;
	/** 忽略的Url（Ant模式） */
	private List<String> ignoreUrls = new ArrayList<String>();
	/** 忽略权限验证的Url（Ant模式） */
	private List<String> ignorePermissionUrls = new ArrayList<String>();
	/** 内部模块调用header须带的值，未配置时不认 */
	private String innerSecret;

	/**
	 * An empty list, which is the default, matches nothing, so no URI is ignored until patterns
	 * are configured.
	 */
	public boolean isIgnoreUrl(String uri) {
		return matches(ignoreUrls, uri);
	}

	public boolean isIgnorePermissionUrl(String uri) {
		// A URI in ignoreUrls always counts as permission-ignored too, so ignorePermissionUrls
		// only needs to list the extra paths.
		return isIgnoreUrl(uri) || matches(ignorePermissionUrls, uri);
	}

	public boolean isInner(String inner) {
		// A blank or unset innerSecret makes every value fail, including null and an empty header,
		// so inner access stays off until a secret is set. The comparison is case-sensitive.
		return StringUtil.isNotBlank(innerSecret) && innerSecret.equals(inner);
	}

	private boolean matches(List<String> patterns, String uri) {
		return patterns.stream().anyMatch(pattern -> MATCHER.match(pattern, uri));
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isGeneratorFilterEnable() {
		return generatorFilterEnable;
	}

	public void setGeneratorFilterEnable(boolean generatorFilterEnable) {
		this.generatorFilterEnable = generatorFilterEnable;
	}

	public boolean isValidatorFilterEnable() {
		return validatorFilterEnable;
	}

	public void setValidatorFilterEnable(boolean validatorFilterEnable) {
		this.validatorFilterEnable = validatorFilterEnable;
	}

	public boolean isPermissionFilterEnable() {
		return permissionFilterEnable;
	}

	public void setPermissionFilterEnable(boolean permissionFilterEnable) {
		this.permissionFilterEnable = permissionFilterEnable;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getHttpAccessTokenUrl() {
		return httpAccessTokenUrl;
	}

	public void setHttpAccessTokenUrl(String httpAccessTokenUrl) {
		this.httpAccessTokenUrl = httpAccessTokenUrl;
	}

	public String getHttpVerifyUrl() {
		return httpVerifyUrl;
	}

	public void setHttpVerifyUrl(String httpVerifyUrl) {
		this.httpVerifyUrl = httpVerifyUrl;
	}

	public String getDefaultClient() {
		return defaultClient;
	}

	public void setDefaultClient(String defaultClient) {
		this.defaultClient = defaultClient;
	}

	public String getDefaultSecret() {
		return defaultSecret;
	}

	public void setDefaultSecret(String defaultSecret) {
		this.defaultSecret = defaultSecret;
	}

	public String getDefaultUsername() {
		return defaultUsername;
	}

	public void setDefaultUsername(String defaultUsername) {
		this.defaultUsername = defaultUsername;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	/**
	 * Replaces the whole list, so binding or a test can swap the patterns at runtime. The getter
	 * returns the live list, so changes made through it also take effect.
	 */
	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	public void setIgnorePermissionUrls(List<String> ignorePermissionUrls) {
		this.ignorePermissionUrls = ignorePermissionUrls;
	}

	public void setInnerSecret(String innerSecret) {
		this.innerSecret = innerSecret;
	}
}
