package com.lc.ibps.stub;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：OAuth2登录服务，配置取自 stub.*
 */
@RestController
@ConfigurationProperties(prefix = "stub")
public class OAuth2ProviderStub {

	private Map<String, String> clients = new HashMap<String, String>();
	private Map<String, String> users = new HashMap<String, String>();
	private List<String> superUsers = new ArrayList<String>();
	/** 已发放的令牌及其验证结果 */
	private final Map<String, APIResult<String>> tokens = new ConcurrentHashMap<String, APIResult<String>>();

	@PostMapping("/oauth2/token")
	public APIResult<TokenEntity> token(@RequestParam("grant_type") String grantType, @RequestParam("client_id") String clientId,
			@RequestParam("client_secret") String clientSecret, String username, String password) {
		APIResult<TokenEntity> result = new APIResult<TokenEntity>();
		APIResult<String> verified = new APIResult<String>();
		if (!clientSecret.equals(clients.get(clientId))) {
			result.setCause("客户端认证失败");
		} else if ("password_credentials".equals(grantType) && password != null && password.equals(users.get(username))) {
			Map<String, String> user = new HashMap<String, String>();
			user.put("account", username);
			user.put("isSuper", superUsers.contains(username) ? "Y" : "N");
			verified.setData(JacksonUtil.toJsonString(user));
		} else if ("client_credentials".equals(grantType)) {
			verified.setData(clientId);
		} else {
			result.setCause("用户名或密码错误");
		}
		if (result.getCause() != null) {
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			return result;
		}
		verified.getVariables().put("grant.type", grantType);
		verified.getVariables().put("clientId", clientId);
		TokenEntity token = new TokenEntity();
		token.setAccess_token(UUID.randomUUID().toString());
		tokens.put(token.getAccess_token(), verified);
		result.setData(token);
		return result;
	}

	@PostMapping("/oauth2/verify")
	public APIResult<String> verify(@RequestParam("access_token") String accessToken) {
		APIResult<String> result = tokens.get(accessToken);
		if (result == null) {
			result = new APIResult<String>();
			result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			result.setCause(StateEnum.ILLEGAL_TOKEN.getText());
		}
		return result;
	}

	public void setClients(Map<String, String> clients) {
		this.clients = clients;
	}

	public void setUsers(Map<String, String> users) {
		this.users = users;
	}

	public void setSuperUsers(List<String> superUsers) {
		this.superUsers = superUsers;
	}
}
