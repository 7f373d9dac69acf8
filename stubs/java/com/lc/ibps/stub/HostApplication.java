package com.lc.ibps.stub;

import com.lc.ibps.base.web.context.ContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：宿主Web服务。运行三个过滤器，GET /api/context 返回当前绑定的账号和客户端。
 */
@SpringBootApplication
@RestController
public class HostApplication {

	public static void main(String[] args) {
		SpringApplication.run(HostApplication.class, args);
	}

	@GetMapping("/api/context")
	public Map<String, String> context() {
		Map<String, String> context = new HashMap<String, String>();
		context.put("account", ContextUtil.getCurrentUserAccount());
		context.put("clientId", ContextUtil.getCurrentClientId());
		return context;
	}
}
