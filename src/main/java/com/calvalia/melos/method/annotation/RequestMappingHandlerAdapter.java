/*
 * Extends Spring's annotation handler adapter so that argument resolvers, return value handlers
 * and model-and-view resolvers found through the ObjectFactory bean are added after whatever was
 * configured on the superclass. afterPropertiesSet looks that factory up by the bean name
 * "objectFactory" and only then runs the superclass setup. Each overridden getter builds a fresh
 * list on every call: the superclass list first, then the factory's beans.
 */
package com.calvalia.melos.method.annotation;

import com.calvalia.melos.util.ArrayUtil;
import com.calvalia.melos.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.annotation.ModelAndViewResolver;

/**
 * Spring managed MVC beans may want to expand components of  MVC annotations of the processor, you can use now be extended
 *
 */
public class RequestMappingHandlerAdapter extends org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter implements InitializingBean {
	
	/**
	 * Null until afterPropertiesSet runs; every getter below dereferences it, so calling one
	 * earlier throws NullPointerException.
	 */
	private ObjectFactory objectFactory;
	
	/**
	 * Expansion programmer argument handlers parser
	 */
	@Override
	public List<HandlerMethodArgumentResolver> getCustomArgumentResolvers() {
		List<HandlerMethodArgumentResolver> list = new ArrayList<HandlerMethodArgumentResolver>();
		// Neither list is deduplicated, so a resolver that is both configured on the superclass
		// and registered as a bean appears twice.
		if(super.getCustomArgumentResolvers() != null) list.addAll(super.getCustomArgumentResolvers());
		List<HandlerMethodArgumentResolver> addList = objectFactory.getBeansOfType4List(HandlerMethodArgumentResolver.class);
		if(!ArrayUtil.isEmpty(addList)) list.addAll(addList);
		return list;
	}

	/**
	 * Expansion programmer initialization binding parameter handler
	 */
	@Override
	public List<HandlerMethodArgumentResolver> getInitBinderArgumentResolvers() {
		List<HandlerMethodArgumentResolver> list = new ArrayList<HandlerMethodArgumentResolver>();
		if(super.getInitBinderArgumentResolvers() != null) list.addAll(super.getInitBinderArgumentResolvers());
		// Init-binder resolution receives the same HandlerMethodArgumentResolver beans as ordinary
		// arguments; there is no separate bean type for binder methods.
		List<HandlerMethodArgumentResolver> addList = objectFactory.getBeansOfType4List(HandlerMethodArgumentResolver.class);
		if(!ArrayUtil.isEmpty(addList)) list.addAll(addList);
		return list;
	}
	
	/**
	 * Custom extension processing method return value
	 */
	@Override
	public List<HandlerMethodReturnValueHandler> getCustomReturnValueHandlers() {
		List<HandlerMethodReturnValueHandler> list = new ArrayList<HandlerMethodReturnValueHandler>();
		if(super.getCustomReturnValueHandlers() != null) list.addAll(super.getCustomReturnValueHandlers());
		List<HandlerMethodReturnValueHandler> addList = objectFactory.getBeansOfType4List(HandlerMethodReturnValueHandler.class);
		if(!ArrayUtil.isEmpty(addList)) list.addAll(addList);
		return list;
	}

	/**
	 * Extended parser model
	 */
	@Override
	public List<ModelAndViewResolver> getModelAndViewResolvers() {
		List<ModelAndViewResolver> list = new ArrayList<ModelAndViewResolver>();
		if(super.getModelAndViewResolvers() != null) list.addAll(super.getModelAndViewResolvers());
		List<ModelAndViewResolver> addList = objectFactory.getBeansOfType4List(ModelAndViewResolver.class);
		if(!ArrayUtil.isEmpty(addList)) list.addAll(addList);
		return list;
	}

	@Override
	public void afterPropertiesSet() {
		// Assigned before super.afterPropertiesSet() so the overridden getters already have the
		// factory if the superclass setup reads them; if no bean has this name, getBean throws and
		// startup stops.
		objectFactory = (ObjectFactory) this.getApplicationContext().getBean("objectFactory");
		
		super.afterPropertiesSet();
	}

}
