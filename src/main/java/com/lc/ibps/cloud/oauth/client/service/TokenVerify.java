/*
 * Checks an access token with the OAuth2 service and copies the user it returns into ContextUtil.
 * verify chooses the Feign client or a plain form POST from requestType. setContextUser then
 * parses the user JSON and binds the account, super flag, client id and token to the current
 * thread.
 */
package com.lc.ibps.cloud.oauth.client.service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 验证访问令牌，并将令牌的用户绑定到当前上下文
 */
public class TokenVerify {

	@Autowired
	protected AuthorizationConfig authorizationConfig;

	@Autowired
	private TokenService tokenService;

	@SuppressWarnings("unchecked")
	public APIResult<String> verify(String accessToken) {
		// 通过feign远程调用(FeignClient微服务)
		if ("feignclient".equalsIgnoreCase(authorizationConfig.getRequestType())) {
			return tokenService.verify(accessToken);
		} else if ("httpclient".equalsIgnoreCase(authorizationConfig.getRequestType())) { // 通过httpclient方式（Http远程调用）
			String responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpVerifyUrl(),
					Collections.singletonList(new BasicNameValuePair("access_token", accessToken)), Collections.emptyMap());
			// The reply body must be APIResult JSON; a body that is not JSON throws
			// IllegalArgumentException from JacksonUtil.
			return JacksonUtil.getDTO(responseData, APIResult.class);
		}
		throw new RuntimeException("请求方式不支持");
	}

	/**
	 * 绑定用户：value为服务端保存的用户，如{"account":"admin","isSuper":"N"}
	 */
	public void setContextUser(HttpServletRequest request, String accessToken, String clientId, String value) {
		// value must be the JSON text of an object. Super status is set only for exactly "Y", so
		// "N", "y" or a missing key all bind a non-super user.
		Map<?, ?> user = JacksonUtil.getDTO(value, Map.class);
		ContextUtil.setCurrentUserAccount((String) user.get("account"));
		ContextUtil.setSuper("Y".equals(user.get("isSuper")));
		setContextClientId(clientId);
		setContextAccessToken(accessToken);
	}

	public void setContextClientId(String clientId) {
		ContextUtil.setCurrentClientId(clientId);
	}

	public void setContextAccessToken(String accessToken) {
		ContextUtil.setCurrentAccessToken(accessToken);
	}
}
