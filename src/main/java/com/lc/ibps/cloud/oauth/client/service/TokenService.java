/*
 * Feign proxy for the OAuth2 service at the URL in the authorization.oauth-url property. Each
 * method becomes a POST whose arguments are sent as request parameters, and the JSON reply is read
 * into APIResult.
 */
package com.lc.ibps.cloud.oauth.client.service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * OAuth2服务的远程调用（FeignClient）
 */
@FeignClient(name = "oauth2", url = "${authorization.oauth-url}")
public interface TokenService {

	/**
	 * Only grant_type, client_id and client_secret are required. The rest are optional, so this
	 * one method serves the password, client, refresh-token and authorization-code grants.
	 */
	@PostMapping("/oauth2/token")
	APIResult<TokenEntity> accessToken(@RequestParam("grant_type") String grantType,
			@RequestParam("client_id") String clientId,
			@RequestParam("client_secret") String clientSecret,
			@RequestParam(value = "username", required = false) String username,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "refresh_token", required = false) String refreshToken,
			@RequestParam(value = "code", required = false) String authorizeCode,
			@RequestParam(value = "redirect_uri", required = false) String redirectUri);

	@PostMapping("/oauth2/verify")
	APIResult<String> verify(@RequestParam("access_token") String accessToken);
}
