/*
 * Starts the host application on its configured port and drives the three filters through GET
 * /api/context. Each test checks either the account and client the endpoint echoes, or the HTTP
 * status and state code of a refusal. token() logs in at /oauth2/token, call() sets the token and
 * inner headers, and reset() restores the shared AuthorizationConfig bean after each test, because
 * tests change it in place.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.stub.HostApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 三个过滤器在宿主中的端到端测试，OAuth2服务和授权服务为stubs/中的替身
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT)
class OAuthClientFiltersTest {

	/**
	 * Expected reply for a caller bound as admin of client ibps. It is compared as a whole string,
	 * so field order matters.
	 */
	private static final String ADMIN = "{\"clientId\":\"ibps\",\"account\":\"admin\"}";

	@Autowired
	private AuthorizationConfig authorizationConfig;

	@Autowired
	private TestRestTemplate rest;

	@AfterEach
	void reset() {
		authorizationConfig.setEnable(true);
		authorizationConfig.setValidatorFilterEnable(true);
		authorizationConfig.setRequestType("feignclient");
		authorizationConfig.setRequestMethod("POST");
		authorizationConfig.setDefaultPassword("admin123");
		authorizationConfig.setIgnorePermissionUrls(new ArrayList<String>());
	}

	@Test
	void generatesTokenForDefaultAccountWhenAuthorizationOff() {
		authorizationConfig.setEnable(false);
		// Even with authorization off and no token, the default account is expected to be bound as
		// admin of ibps.
		assertEquals(ADMIN, call(null, null).getBody());
	}

	@Test
	void generationByHttpClientAndErrors() {
		authorizationConfig.setEnable(false);
		authorizationConfig.setRequestType("httpclient");
		assertEquals(ADMIN, call(null, null).getBody());
		// A GET request method under httpclient and an unknown request type are both expected to
		// give 401 with ILLEGAL_REQUEST. A wrong default password gives 200 with ILLEGAL_REQUEST
		// in the body.
		authorizationConfig.setRequestMethod("GET");
		assertState(call(null, null), 401, StateEnum.ILLEGAL_REQUEST);
		authorizationConfig.setRequestType("soap");
		assertState(call(null, null), 401, StateEnum.ILLEGAL_REQUEST);
		authorizationConfig.setRequestType("feignclient");
		authorizationConfig.setDefaultPassword("wrong");
		assertState(call(null, null), 200, StateEnum.ILLEGAL_REQUEST);
	}

	@Test
	void validatesTokenAndBindsCaller() {
		assertEquals(ADMIN, call(token("password_credentials", "ibps", "ibps-secret", "admin", "admin123"), null).getBody());
	}

	@Test
	void validationBranches() {
		String admin = token("password_credentials", "ibps", "ibps-secret", "admin", "admin123");
		// The token is also expected to be accepted as an access_token query parameter.
		assertEquals(ADMIN, rest.getForObject("/api/context?access_token=" + admin, String.class));
		// A client_credentials token is expected to bind only the client, so account comes back
		// null.
		assertEquals("{\"clientId\":\"ibps\",\"account\":null}", call(token("client_credentials", "ibps", "ibps-secret", null, null), null).getBody());
		// A missing token is expected to give 401 and an unknown one 200, both with ILLEGAL_TOKEN.
		assertState(call(null, null), 401, StateEnum.ILLEGAL_TOKEN);
		assertState(call("unknown", null), 200, StateEnum.ILLEGAL_TOKEN);
		authorizationConfig.setRequestType("httpclient");
		assertEquals(ADMIN, call(admin, null).getBody());
		authorizationConfig.setRequestType("soap");
		assertState(call(admin, null), 401, StateEnum.ILLEGAL_REQUEST);
	}

	@Test
	void checksGrantOfAccount() {
		assertState(call(token("password_credentials", "ibps", "ibps-secret", "guest", "guest123"), null), 401, StateEnum.ILLEGAL_PERMISSION);
	}

	@Test
	void permissionBranches() {
		String guest = token("password_credentials", "ibps", "ibps-secret", "guest", "guest123");
		// For a guest token, the inner header value inner-module-secret is expected to pass, while
		// Y is refused with ILLEGAL_PERMISSION.
		assertEquals(200, call(guest, "inner-module-secret").getStatusCodeValue());
		assertState(call(guest, "Y"), 401, StateEnum.ILLEGAL_PERMISSION);
		assertEquals(200, call(token("password_credentials", "ibps", "ibps-secret", "root", "root123"), null).getStatusCodeValue());
		// The report client is expected to get two successful calls and then be refused on the
		// third with ILLEGAL_PERMISSION_LIMIT.
		String report = token("client_credentials", "report", "report-secret", null, null);
		assertEquals(200, call(report, null).getStatusCodeValue());
		assertEquals(200, call(report, null).getStatusCodeValue());
		assertState(call(report, null), 401, StateEnum.ILLEGAL_PERMISSION_LIMIT);
		authorizationConfig.setIgnorePermissionUrls(Collections.singletonList("/api/**"));
		assertEquals(200, call(guest, null).getStatusCodeValue());
		// With the validator off and no ignored paths, guest is still expected to be refused with
		// ILLEGAL_PERMISSION.
		authorizationConfig.setValidatorFilterEnable(false);
		authorizationConfig.setIgnorePermissionUrls(new ArrayList<String>());
		assertState(call(guest, null), 401, StateEnum.ILLEGAL_PERMISSION);
	}

	private String token(String grantType, String clientId, String secret, String username, String password) {
		APIResult<?> result = rest.postForObject("/oauth2/token?grant_type={0}&client_id={1}&client_secret={2}&username={3}&password={4}",
				null, APIResult.class, grantType, clientId, secret, username, password);
		// data is read as a generic map because APIResult is deserialized without its type
		// argument. A failed login leaves data null, so this line throws a NullPointerException.
		return (String) ((Map<?, ?>) result.getData()).get("access_token");
	}

	private ResponseEntity<String> call(String accessToken, String inner) {
		HttpHeaders headers = new HttpHeaders();
		if (accessToken != null) {
			headers.set("X-Authorization-access_token", accessToken);
		}
		if (inner != null) {
			headers.set("X-Authorization-inner", inner);
		}
		return rest.exchange("/api/context", HttpMethod.GET, new HttpEntity<Void>(headers), String.class);
	}

	private void assertState(ResponseEntity<String> response, int status, StateEnum state) {
		assertEquals(status, response.getStatusCodeValue());
		// Looks for the state in the raw body text, so the check relies on the JSON being written
		// as "state": followed by the code with no space.
		assertTrue(response.getBody().contains("\"state\":" + state.getCode()), response.getBody());
	}
}
