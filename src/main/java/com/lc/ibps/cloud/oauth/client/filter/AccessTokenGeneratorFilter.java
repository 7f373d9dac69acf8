/*
 * Injects an access token into requests that arrive without one, when token checking is switched
 * off. It acts only if the generator filter is enabled, the URI is not ignored, and authorization
 * is disabled. In that case it obtains a token through the password_credentials grant, using the
 * configured default client and user. It then wraps the request so the token appears under the
 * X-Authorization-access_token header, and passes the wrapped request down the chain. accessToken
 * fetches the token either through the TokenService Feign client or by an HTTP POST, depending on
 * the configured request type.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.request.wrapper.HeaderRequestWrapper;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.service.TokenService;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpMethod;

/**
 * 1、如果开启了auto模式和它自己生成的accessToken自动加到headers中
 * */
public class AccessTokenGeneratorFilter extends AbstractFilter  implements Ordered {

	@Autowired
	protected AuthorizationConfig authorizationConfig;
	
    @Autowired
    private TokenService tokenService;
    /**
     * 指明过滤顺序
     */
    @Override
    public int getOrder() {
        // Under Spring's Ordered contract a lower value has higher precedence. 10 sorts ahead of
        // the validator filter (20), so the header added here exists before that filter reads it.
        return 10;
    }
    
    /* (non-Javadoc)
     * @see com.lc.ibps.cloud.oauth.client.filter.AbstractFilter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    	logger.debug("accessTokenGeneratorFilter initial.");
    }

    /* (non-Javadoc)
     * @see com.lc.ibps.cloud.oauth.client.filter.AbstractFilter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");
        
        String uri = httpRequest.getRequestURI();
        
        if (authorizationConfig.isGeneratorFilterEnable() && !authorizationConfig.isIgnoreUrl(uri)) {
        	// The token is generated only while authorization is disabled. When it is enabled,
        	// callers must supply their own token and the request passes through untouched.
        	if (!authorizationConfig.isEnable()) {
				// Tracks whether the downstream chain has started. The catch block uses it to tell
				// token-fetch failures apart from exceptions thrown further down.
				boolean chained = false;
				try {
					logger.debug("oauth client auto generate accessToken filter, request id: {}.", ContextUtil.getId());
					logger.debug("oauth client auto generate accessToken filter, thread id: {}.", Thread.currentThread().getId());
					logger.debug("oauth client auto generate accessToken filter, request path: {}.", uri);
					logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
					logger.debug("requestType is {}.", authorizationConfig.getRequestType());

					// Refresh token, authorization code and redirect URI play no part in this
					// grant, so they are passed as null.
					APIResult<TokenEntity> tokenResult = accessToken("password_credentials", 
							authorizationConfig.getDefaultClient(), 
							authorizationConfig.getDefaultSecret(), 
							authorizationConfig.getDefaultUsername(), 
							authorizationConfig.getDefaultPassword(), 
							null, null, null);
					
					if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
						// Serialising the data to JSON and reading it back as TokenEntity converts
						// whatever object the result holds. That includes the generic structure
						// produced when the HTTP path parses the response into the raw APIResult
						// class.
						TokenEntity token = JacksonUtil.getDTO(JacksonUtil.toJsonString(tokenResult.getData()), TokenEntity.class);
						String accessToken = token.getAccess_token();

						logger.debug("Generated accessToken.");
						
						// HttpServletRequest has no header setter, so a wrapper carries the extra
						// header. The name matches the one AccessTokenValidatorFilter checks
						// first.
						HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
						mutableRequest.addHeader("X-Authorization-access_token", accessToken);
						
						// Set before doFilter, so an exception from later filters or the servlet
						// is rethrown instead of being turned into a 401 here.
						chained = true;
						chain.doFilter(mutableRequest, response);
					} else {
						logger.error(tokenResult.toJsonString());
						// A failed token request ends the chain and writes the service's result as
						// the body. Unlike the catch branch, no status is set here.
						response.getWriter().print(tokenResult.toString());
					}
				} catch (Exception e) {
					if (chained) { // 后续的异常原样抛出
						throw e;
					}
					// Any failure before chaining, such as an unsupported request type or method
					// or a remote call error, becomes an ILLEGAL_REQUEST result carrying the
					// exception message, sent with status 401.
					APIResult<Void> result = new APIResult<Void>();
					result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
					result.setCause(e.getMessage());
					logger.error(e.getMessage(), e);
					httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					httpResponse.getWriter().print(result.toString());
				}
			}else{
        		chain.doFilter(request, response);
        	}
		} else {
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
        }
    }

	/**
	 * Chooses the transport by the request type, compared case-insensitively. "feignclient" uses
	 * TokenService and "httpclient" posts a form. Any other value throws RuntimeException, which
	 * doFilter turns into a 401 response.
	 */
	protected APIResult<TokenEntity> accessToken(String grantType, String clientId, String clientSecret, String username,
			String password, String refreshToken, String authorizeCode, String redirectUri) {

		APIResult<TokenEntity> tokenResult = null;

		// 通过feign远程调用(FeignClient微服务)
		if ("feignclient".equalsIgnoreCase(authorizationConfig.getRequestType())) {
			tokenResult = tokenService.accessToken(grantType, clientId, clientSecret, username, password, refreshToken,
					authorizeCode, redirectUri);
		} else if ("httpclient".equalsIgnoreCase(authorizationConfig.getRequestType())) { // 通过httpclient方式（Http远程调用）
			
			logger.debug("accessTokenUrl =====> {}", authorizationConfig.getHttpAccessTokenUrl());
			String responseData = null;
			// POST is the only supported HTTP method; any other configured method throws.
			if (HttpMethod.POST.name().equalsIgnoreCase(authorizationConfig.getRequestMethod())) {
				// Only grant type, client credentials, username and password are sent.
				// refreshToken, authorizeCode and redirectUri are dropped on this path.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("grant_type", grantType));
				nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
				nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("password", password));

				responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpAccessTokenUrl(), nameValuePairs,
						getTokenHeader("Y"));
			} else {
				throw new RuntimeException("请求方法不支持");
			}
			
			tokenResult = JacksonUtil.getDTO(responseData, APIResult.class);
		} else {
			throw new RuntimeException("请求方式不支持");
		}
		
		return tokenResult;
	}
}
