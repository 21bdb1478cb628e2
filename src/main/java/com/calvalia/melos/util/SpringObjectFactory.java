/*
 * Answers the ObjectFactory calls by delegating to the Spring application context handed in
 * through setApplicationContext. That setter must run before any other method, since each one
 * dereferences the stored context. The list and array lookups are built on the map lookup, so all
 * three return the same beans for a type.
 */
package com.calvalia.melos.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * ObjectFactory over the Spring application context.
 */
public class SpringObjectFactory implements ObjectFactory, ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T createBean(Class<T> beanClass, boolean autowireProperties) {
		// A true autowireProperties wires the new bean's properties by type, and false wires none;
		// the last argument turns off Spring's dependency check.
		return (T) applicationContext.getAutowireCapableBeanFactory().createBean(beanClass, autowireProperties ? AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE : AutowireCapableBeanFactory.AUTOWIRE_NO, false);
	}

	@Override
	public void autowireBeanProperties(Object bean) {
		applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
	}

	@Override
	public <T> T getBean(Class<T> requiredType) {
		return applicationContext.getBean(requiredType);
	}

	@Override
	public <T> Map<String, T> getBeansOfType4Map(Class<T> type) {
		return applicationContext.getBeansOfType(type);
	}

	@Override
	public <T> List<T> getBeansOfType4List(Class<T> type) {
		return new ArrayList<T>(getBeansOfType4Map(type).values());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] getBeansOfType4Array(Class<T> type) {
		List<T> list = getBeansOfType4List(type);
		// Array.newInstance creates an array of the runtime element type, so callers get a real
		// T[] rather than an Object[]. It is sized to the list, so toArray fills it in place.
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	@Override
	public Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	@Override
	public String getBeanName(Class<?> requiredType) {
		String[] names = applicationContext.getBeanNamesForType(requiredType);
		// When several beans match, the first name the context reports wins; no match gives null
		// rather than an exception.
		return names.length == 0 ? null : names[0];
	}
}
