package com.lc.ibps.platform.api;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 接口授权服务，由宿主提供实现
 */
public interface IAuthApiGrantService {

	/**
	 * 账号（为空时客户端）是否有该接口的授权
	 */
	APIResult<Boolean> hasApiGrant(String uri, String clientId, String account);
}
