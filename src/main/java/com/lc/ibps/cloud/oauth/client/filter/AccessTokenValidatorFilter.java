/*
 * Checks the access token on each request and binds the request, response and caller identity to
 * the current thread for the rest of the chain. The token is taken from the
 * X-Authorization-access_token header, or failing that the access_token parameter, and checked
 * with TokenVerify. By grant type, either user or client details are stored in the context before
 * the request continues. Context bindings are cleared on entry and in finally, so nothing carries
 * over between requests served by the same thread.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletWebRequest;

public class AccessTokenValidatorFilter extends AbstractFilter implements Ordered {

	@Autowired
	protected AuthorizationConfig authorizationConfig;

	@Autowired
	protected TokenVerify tokenVerify;

	/**
	 * 指明过滤顺序
	 */
	@Override
	public int getOrder() {
		// Sorts after the generator filter (10) and before the permission filter (30), which reads
		// the identity stored here.
		return 20;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("accessTokenValidatorFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		
		String uri = httpRequest.getRequestURI();

		try {
			// Clears leftovers from an earlier request on this thread before binding the new one.
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			
			RequestContext.setHttpServletRequest(httpRequest);
			RequestContext.setHttpServletResponse(httpResponse);
			
			// 将当前请求绑定到Spring的RequestContextHolder
			ServletWebRequest servletWebRequest = new ServletWebRequest(httpRequest, httpResponse);
			// Lets code that looks up RequestContextHolder find this request during the chain
			// call; it is reset in finally.
			RequestContextHolder.setRequestAttributes(servletWebRequest);
			
			// Disabled or ignored requests still get the request bindings set above, but pass
			// without any token check.
			if (!authorizationConfig.isValidatorFilterEnable() // 未开启权限拦截配置
					|| authorizationConfig.isIgnoreUrl(uri)) { // 被权限配置忽略的Url
				logger.trace("requestURI {} is ignore.", uri);
				chain.doFilter(request, response);
				return;
			}

			logger.debug("oauth client validate accessToken filter, request id: {}.", ContextUtil.getId());
			logger.debug("oauth client validate accessToken filter, thread id: {}.", Thread.currentThread().getId());
			logger.debug("oauth client validate accessToken filter, request path: {}.", uri);
			logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
			logger.debug("requestType is {}.", authorizationConfig.getRequestType());
			logger.debug("ignoreUrls has {}.", JacksonUtil.toJsonString(authorizationConfig.getIgnoreUrls()));
			
			Enumeration<String> headers = httpRequest.getHeaderNames();
			if(headers.hasMoreElements()) {
				final String headerName = headers.nextElement();
				logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
			}
			
			// 先尝试通过header获取accessToken
			String accessTokenHeader = httpRequest.getHeader("X-Authorization-access_token");
			// 如果header中没有则再通过parameter获取
			String accessTokenParameter = httpRequest.getParameter("access_token");
			
			logger.debug("authorization header {} is present: {}.", "X-Authorization-access_token", StringUtil.isNotBlank(accessTokenHeader));
			logger.debug("authorization parameter {} is present: {}.", "access_token", StringUtil.isNotBlank(accessTokenParameter));

			// The header wins over the parameter, and blank counts as absent. Header "" with
			// parameter "abc" yields "abc"; both blank yields null.
			String accessToken = StringUtil.isBlank(accessTokenHeader) ? 
					(StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;

			logger.debug("authorization accessToken is present: {}.", StringUtil.isNotBlank(accessToken));
			
			// A missing token stops the chain with ILLEGAL_TOKEN and status 401.
			if(StringUtil.isBlank(accessToken)) {
				APIResult<Void> result = new APIResult<Void>();
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
				result.setCause(StateEnum.ILLEGAL_TOKEN.getText());
				logger.error(StateEnum.ILLEGAL_TOKEN.getText());
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				httpResponse.getWriter().print(result.toString());
			} else {
				boolean chained = false;
				try {
					APIResult<String> tokenResult = tokenVerify.verify(accessToken);

					if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) { // accessToken是否有效
						// If the grant.type variable is absent, toString throws. Because chained
						// is still false, the catch answers 401 ILLEGAL_REQUEST.
						String grantType = tokenResult.getVariable("grant.type").toString();
						String value = tokenResult.getData();

						// A missing clientId becomes an empty string rather than null.
						String clientId = BeanUtils.isEmpty(tokenResult.getVariable("clientId")) ? "" : tokenResult.getVariable("clientId").toString();
						
						logger.debug("authorization grant type is {}.", grantType);
						logger.debug("authorization value is {}.", value);
						
						// User-based grants store a full user context. client_credentials stores
						// only the client id and token. Any other grant continues with no identity
						// set.
						if ("authorization_code".equalsIgnoreCase(grantType) || "password_credentials".equalsIgnoreCase(grantType)) {
							tokenVerify.setContextUser(httpRequest, accessToken, clientId, value);
						} else if ("client_credentials".equalsIgnoreCase(grantType)) {
							tokenVerify.setContextClientId(clientId);
							tokenVerify.setContextAccessToken(accessToken);
						}else {
							logger.warn("This grant type {} has not user info.", grantType);
						}

						chained = true;
						chain.doFilter(request, response);
					} else {
						logger.error(tokenResult.toJsonString());
						// An invalid token ends the chain with the verifier's own result as the
						// body; no status is set here.
						response.getWriter().print(tokenResult.toString());
					}
				} catch (Exception e) {
					if (chained) { // 后续的异常原样抛出
						throw e;
					}
					APIResult<Void> result = new APIResult<Void>();
					result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
					result.setCause(e.getMessage());
					logger.error(e.getMessage(), e);
					httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					httpResponse.getWriter().print(result.toString());
				}
			}
		} finally {
			// Runs only after the whole downstream chain has returned, so the bindings last for
			// the entire request and are then removed from the thread.
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
		}
	}
}
