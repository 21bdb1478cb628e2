/*
 * Bean lookup and creation contract; the request-mapping adapter calls getBeansOfType4List to
 * gather extra resolvers and handlers and tests the result for emptiness.
 */
package com.calvalia.melos.util;

import java.util.List;
import java.util.Map;

public interface ObjectFactory {

	/**
	 * 创建一个实例
	 * @param beanClass
	 * @param autowireProperties 是否自动装配属性(写在property上才有用)
	 * @return
	 */
	public <T> T createBean(Class<T> beanClass, boolean autowireProperties);
	
	public void autowireBeanProperties(Object bean);
	
	public <T> T getBean(Class<T> requiredType);
	
	public <T> Map<String, T> getBeansOfType4Map(Class<T> type);

	public <T> List<T> getBeansOfType4List(Class<T> type);
	
	public <T> T[] getBeansOfType4Array(Class<T> type);
	
	public Object getBean(String name);
	
	public String getBeanName(Class<?> requiredType);
	
}
