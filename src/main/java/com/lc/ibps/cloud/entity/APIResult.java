/*
 * Response body for the token calls. state starts at SUCCESS's 200, so a result counts as failed
 * only after a caller sets another state. JacksonUtil serializes it: @JsonIgnore leaves isSuccess
 * out, and toString gives the same JSON.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口返回结果：状态、原因、数据和附加变量
 */
public class APIResult<T> {

	private int state = StateEnum.SUCCESS.getCode();
	private String cause;
	private T data;
	/**
	 * Starts as an empty mutable map, so callers can put extra values without a null check.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public Object getVariable(String key) {
		return variables.get(key);
	}

	@JsonIgnore
	public boolean isSuccess() {
		return StateEnum.SUCCESS.getCode() == state;
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}
