package com.calvalia.melos.web.nosession;

import java.util.Set;

import org.springframework.core.Ordered;

public interface SessionStore extends Ordered{
	/**
	 * save cookie by scope name ,key,value
	 * 
	 * @param scope
	 * @param key
	 * @param value
	 */
	void put(String scope, String key, Object value);

	/**
	 * load cookie by scope name,key
	 * 
	 * @param scope
	 * @param key
	 * @return
	 */
	Object get(String scope, String key);

	/**
	 * get all key
	 * 
	 * @return
	 */
	Set<String> keys();

	/**
	 * invalidate by scope name
	 */
	void invalidate(String scope);
}
