package com.lc.ibps.common.api;

/**
 * 接口调用日志服务，由宿主提供实现
 */
public interface IAuthApiGrantService {

	/**
	 * 记录接口调用，success为Y或N
	 */
	void logApiInvoke(String uri, String clientId, String account, String success);
}
