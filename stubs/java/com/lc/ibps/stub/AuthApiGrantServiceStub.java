package com.lc.ibps.stub;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.IAuthApiGrantService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;

/**
 * 替身：平台的接口授权服务和接口调用日志服务。授权和次数限制取自 stub.*
 */
@Service
@ConfigurationProperties(prefix = "stub")
public class AuthApiGrantServiceStub implements IAuthApiGrantService, com.lc.ibps.platform.api.IAuthApiGrantService {

	private final AntPathMatcher matcher = new AntPathMatcher();
	private Map<String, List<String>> grants = new HashMap<String, List<String>>();
	private Map<String, Integer> limits = new HashMap<String, Integer>();
	/** 已记录的成功调用次数 */
	private final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();

	@Override
	public APIResult<Boolean> hasApiGrant(String uri, String clientId, String account) {
		String caller = StringUtil.isNotBlank(account) ? account : clientId;
		APIResult<Boolean> result = new APIResult<Boolean>();
		Integer limit = limits.get(caller);
		if (limit != null && calls.getOrDefault(caller, 0) >= limit) {
			result.setData(false);
			result.getVariables().put("limit", limit);
		} else {
			result.setData(grants.getOrDefault(caller, Collections.emptyList()).stream().anyMatch(pattern -> matcher.match(pattern, uri)));
		}
		return result;
	}

	@Override
	public void logApiInvoke(String uri, String clientId, String account, String success) {
		if ("Y".equals(success)) {
			calls.merge(StringUtil.isNotBlank(account) ? account : clientId, 1, Integer::sum);
		}
	}

	public void setGrants(Map<String, List<String>> grants) {
		this.grants = grants;
	}

	public void setLimits(Map<String, Integer> limits) {
		this.limits = limits;
	}
}
