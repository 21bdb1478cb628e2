/*
 * URL-pattern mapping with the same interceptor discovery: every HandlerInterceptor marker bean in
 * the context is appended before the superclass hook runs.
 */
package com.calvalia.melos.servlet.handler;

import com.calvalia.melos.servlet.HandlerInterceptor;

import java.util.List;
import java.util.Map;

public class SimpleUrlHandlerMapping extends org.springframework.web.servlet.handler.SimpleUrlHandlerMapping {

	@Override
	public void extendInterceptors(List<Object> interceptors) {
		Map<String, HandlerInterceptor> map = getApplicationContext().getBeansOfType(HandlerInterceptor.class);
		if(map.size() > 0) interceptors.addAll(map.values());
		super.extendInterceptors(interceptors);
	}

}
