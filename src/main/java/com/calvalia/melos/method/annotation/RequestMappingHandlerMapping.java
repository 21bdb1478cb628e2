/*
 * Adds every context bean implementing the project's HandlerInterceptor marker to the interceptors
 * of annotated request mappings, appended to the list before the superclass hook runs.
 */
package com.calvalia.melos.method.annotation;

import com.calvalia.melos.servlet.HandlerInterceptor;

import java.util.List;
import java.util.Map;

public class RequestMappingHandlerMapping extends org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping {

	/**
	 * 初始spring自带的interceptor, 自己扩展interceptor
	 */
	@Override
	public void extendInterceptors(List<Object> interceptors) {
		Map<String, HandlerInterceptor> map = getApplicationContext().getBeansOfType(HandlerInterceptor.class);
		if(map.size() > 0) interceptors.addAll(map.values());
		super.extendInterceptors(interceptors);
	}
	
}
