/*
 * Bean-name URL mapping that appends every context bean of the HandlerInterceptor marker type to
 * its interceptor list before the superclass hook, so those interceptors apply without being
 * listed here.
 */
package com.calvalia.melos.servlet.handler;

import com.calvalia.melos.servlet.HandlerInterceptor;

import java.util.List;
import java.util.Map;

public class BeanNameUrlHandlerMapping extends org.springframework.web.servlet.handler.BeanNameUrlHandlerMapping {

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
