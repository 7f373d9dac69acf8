/*
 * Sets up the client side of OAuth. It binds AuthorizationConfig from authorization.*, has Feign
 * build a proxy for TokenService, and creates TokenVerify and the three filters as beans.
 */
package com.lc.ibps.cloud.oauth.client.config;

import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.oauth.client.filter.AccessTokenGeneratorFilter;
import com.lc.ibps.cloud.oauth.client.filter.AccessTokenValidatorFilter;
import com.lc.ibps.cloud.oauth.client.filter.PermissionValidatorFilter;
import com.lc.ibps.cloud.oauth.client.service.TokenService;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OAuth客户端的自动配置：授权配置、OAuth2服务的Feign客户端、令牌验证和三个过滤器（按getOrder()顺序注册）
 */
@Configuration
@EnableConfigurationProperties(AuthorizationConfig.class)
@EnableFeignClients(clients = TokenService.class)
public class OAuthClientAutoConfiguration {

	@Bean
	public TokenVerify tokenVerify() {
		return new TokenVerify();
	}

	@Bean
	public AccessTokenGeneratorFilter accessTokenGeneratorFilter() {
		return new AccessTokenGeneratorFilter();
	}

	@Bean
	public AccessTokenValidatorFilter accessTokenValidatorFilter() {
		return new AccessTokenValidatorFilter();
	}

	@Bean
	public PermissionValidatorFilter permissionValidatorFilter() {
		return new PermissionValidatorFilter();
	}
}
