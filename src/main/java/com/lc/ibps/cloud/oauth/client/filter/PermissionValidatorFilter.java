/*
 * Grants or refuses access per URI when authorization is enabled and the call is not marked inner
 * by the X-Authorization-inner header. The caller's account and client id come from ContextUtil,
 * which AccessTokenValidatorFilter fills through TokenVerify before it continues the chain. Super
 * users skip the check. Otherwise the platform grant service decides, and every decision is logged
 * as "Y" or "N" through the common grant service. Refusals return 401 with either
 * ILLEGAL_PERMISSION or ILLEGAL_PERMISSION_LIMIT.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.IAuthApiGrantService;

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

/**
 * <pre>
 * 描述：验证器过滤器
 * </pre>
 */
public class PermissionValidatorFilter extends AbstractFilter implements Ordered {

	@Autowired
	protected AuthorizationConfig authorizationConfig;

	@Autowired
	protected IAuthApiGrantService authApiGrantService;

	@Autowired
	protected com.lc.ibps.platform.api.IAuthApiGrantService platformAuthApiGrantService;

	/**
	 * 指明过滤顺序
	 */
	@Override
	public int getOrder() {
		// 30 sorts after the validator filter (20), so the context identity is already set when
		// this runs.
		return 30;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("permissionValidatorFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		
		String uri = httpRequest.getRequestURI();
		
		// Uses the permission ignore list, isIgnorePermissionUrl, rather than the isIgnoreUrl list
		// consulted by the token filters.
		if (!authorizationConfig.isPermissionFilterEnable() //未开启权限拦截配置
				|| authorizationConfig.isIgnorePermissionUrl(uri)) { //被权限配置忽略的Url
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
			return;
		}

		logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
		logger.debug("oauth client validate permission filter, request id: {}.", ContextUtil.getId());
		logger.debug("oauth client validate permission filter, thread id: {}.", Thread.currentThread().getId());
		logger.debug("oauth client validate permission filter, request path: {}.", uri);
		
		Enumeration<String> headers = httpRequest.getHeaderNames();
		if(headers.hasMoreElements()) {
			final String headerName = headers.nextElement();
			logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
		}
		
		String clientId = ContextUtil.getCurrentClientId(); //clientId
		logger.debug("authorization clientId is {}.", clientId);
		
		String account = ContextUtil.getCurrentUserAccount();//account
		logger.debug("authorization account is {}.", account);
		
		String fromInner = httpRequest.getHeader("X-Authorization-inner"); //From Inner Module
		logger.debug("oauth client validate permission filter, from inner is {}.", fromInner);
		
		// Permission is checked only when authorization is enabled and the caller is not inner;
		// otherwise the request passes straight on.
		if (authorizationConfig.isEnable() && !authorizationConfig.isInner(fromInner)) {
			if (ContextUtil.isSuper()) {
				logger.debug("Super user ignore authorization.");
				chain.doFilter(request, response);
				return;
			} else {
				// Both branches pass account and clientId alike, so these tests only decide
				// whether any identity exists. With account blank and clientId "c1", the grant is
				// checked with a blank account.
				if (StringUtil.isNotBlank(account)) { //使用账号验证权限
					hasGrant(request, response, chain, httpResponse, uri, clientId, account);
					return;
				} else if (StringUtil.isNotBlank(clientId)) { //使用clientId验证权限
					hasGrant(request, response, chain, httpResponse, uri, clientId, account);
					return;
				}
			}

			// Reached only when neither account nor clientId is present, and answers
			// ILLEGAL_PERMISSION with 401.
			response(httpResponse);
		} else {
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		}
	}

	private void hasGrant(ServletRequest request, ServletResponse response, FilterChain chain, HttpServletResponse httpResponse, String uri, String clientId, String account) throws IOException, ServletException {
		APIResult<Boolean> apiResult = platformAuthApiGrantService.hasApiGrant(uri, clientId, account);

		// Access requires both a successful call and a true grant flag.
		if(apiResult.isSuccess() && apiResult.getData()) {
			// The invocation is logged with "Y" or "N" before continuing or refusing.
			authApiGrantService.logApiInvoke(uri, clientId, account, "Y");
			chain.doFilter(request, response);
		} else {
			authApiGrantService.logApiInvoke(uri, clientId, account, "N");
			// 带有limit标记时返回受限错误
			if(BeanUtils.isEmpty(apiResult.getVariable("limit"))) {
				response(httpResponse);
			} else {
				response(httpResponse, StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode(), StateEnum.ILLEGAL_PERMISSION_LIMIT.getText());
			}
		}
	}
	
	private void response(HttpServletResponse httpResponse) throws IOException {
		response(httpResponse, StateEnum.ILLEGAL_PERMISSION.getCode(), StateEnum.ILLEGAL_PERMISSION.getText());
	}
	
	/**
	 * Every refusal in this filter uses status 401 with an APIResult body holding the given state
	 * and cause.
	 */
	private void response(HttpServletResponse httpResponse, int state, String cause) throws IOException {
		APIResult<Void> result = new APIResult<Void>();
		result.setState(state);
		result.setCause(cause);
		logger.warn("response {}, state {}, cause {}.", HttpServletResponse.SC_UNAUTHORIZED, state, cause);
		httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		httpResponse.getWriter().print(result.toString());
	}
}
