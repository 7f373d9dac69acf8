/*
 * Sends one URL-encoded form POST with extra headers and returns the response body as UTF-8 text,
 * whatever the HTTP status.
 */
package com.lc.ibps.components.httpclient.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Apache HttpClient 远程调用
 */
public class ApacheHttpClient {

	/**
	 * 以表单方式POST，返回响应内容
	 */
	public static String doPost(String url, List<NameValuePair> params, Map<String, String> headers) {
		HttpPost post = new HttpPost(url);
		headers.forEach(post::addHeader);
		post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		// A new client is created and closed for each call, and try-with-resources closes the
		// response before the client. An IOException is rethrown unchecked, so callers only see
		// runtime errors.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
