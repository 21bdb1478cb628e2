/*
 * Gives an included or forwarded request its own attribute and parameter maps, so reads and writes
 * stay off the wrapped request. The constructor fixes the context path, method and character
 * encoding, copies every attribute except the servlet include/forward path names, then lays the
 * caller's attributes on top. Attribute lookups check the private map first and fall back to the
 * wrapped request. Parameters come only from the map passed in, and the wrapped request's
 * parameters are never consulted.
 */
package com.calvalia.melos.web.contain;

import com.calvalia.melos.util.ArrayUtil;
import com.calvalia.melos.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.iterators.IteratorEnumeration;

public class RequestContainWrapper extends HttpServletRequestWrapper {
	/**
	 * These path attributes are not copied, so getAttribute answers them from the wrapped request,
	 * except include.request_uri, which is answered by getRequestURI.
	 */
	private static final Set<String> exclude=new HashSet<String>();
	
	static{
		exclude.add("javax.servlet.include.request_uri");
		exclude.add("javax.servlet.include.context_path");
		exclude.add("javax.servlet.include.servlet_path");
		exclude.add("javax.servlet.include.path_info");
		exclude.add("javax.servlet.include.query_string");
		exclude.add("javax.servlet.forward.request_uri");
		exclude.add("javax.servlet.forward.context_path");
		exclude.add("javax.servlet.forward.servlet_path");
		exclude.add("javax.servlet.forward.path_info");
		exclude.add("javax.servlet.forward.query_string");
	}

	private Map<String, Object> attributes;
	private Map<String, String[]> parameters;
	private String contextPath;
	private String method;
	private String requestURI;
	private String encoding;
	
	/**
	 * The uri overrides getRequestURI and is also what getServletPath and getPathInfo return.
	 */
	public RequestContainWrapper(HttpServletRequest request,String uri,Map<String,String[]> parameters,Map<String,Object> attributes) {
		this(request,parameters,attributes);
		this.requestURI=uri;
	}
	
	public RequestContainWrapper(HttpServletRequest request,Map<String,String[]> parameters,Map<String,Object> attributes) {
		super(request);
		this.contextPath=request.getContextPath();
		this.method=request.getMethod();
		this.encoding=request.getCharacterEncoding();
		this.attributes=new HashMap<String, Object>();
		// A non-null map is kept by reference, so add and addParameterValues write into the
		// caller's map; attributes must be non-null for the putAll below.
		this.parameters=parameters!=null?parameters:new HashMap<String, String[]>();
		for(Enumeration<String> en=request.getAttributeNames();en.hasMoreElements();){
			String name=en.nextElement();
			if(!exclude.contains(name)){
				this.copyAttribute(name);
			}
		}
		// Runs after the copy, so a caller attribute replaces a copied one with the same name.
		this.attributes.putAll(attributes);
	}
	
	private final void copyAttribute(String name){
		// Reads through super because this class's getAttribute would consult the map that is
		// still being filled.
		this.attributes.put(name, super.getAttribute(name));
	}
	
	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	
	@Override
	public Object getAttribute(String name) {
		if ("javax.servlet.include.request_uri".equals(name)) {
			return getRequestURI();
		}
		// containsKey rather than a null check, so a name stored with a null value still hides the
		// wrapped request's value.
		if (attributes.containsKey(name)) {
			return attributes.get(name);
		}
		return super.getAttribute(name);
	}
	
	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
	
	@Override
	public Enumeration<String> getAttributeNames() {
		// Lists only names in the private map, so the excluded path attributes never appear here.
		return new IteratorEnumeration(attributes.keySet().iterator());
	}
	
	@Override
	public String getContextPath(){
		return contextPath;
	}
	
	@Override
	public String getMethod(){
		return method;
	}

	@Override
	public String getRequestURI() {
		if(StringUtil.isEmpty(requestURI)){
			return super.getRequestURI();
		}
		return requestURI;
	}
	
	public String getServletPath(){
		return requestURI;
	}

	@Override
	public String getCharacterEncoding() {
		return encoding;
	}

	public String getPathInfo(){
		return requestURI;
	}
	
	public void add(String key,String[] values){
		parameters.put(key, values);
	}
	@Override
	public String getParameter(String name) {
		// For a parameter mapped to {"a","b"} this returns "a"; a name with no entry returns null.
		return ArrayUtil.isEmpty(getParameterValues(name))?null
		:this.getParameterValues(name)[0];
	}
	
	@Override
	public Map<String, String[]> getParameterMap() {
		// Returns the live map, so changes made through it show in every parameter lookup.
		return this.parameters;
	}
	
	@Override
	public Enumeration<String> getParameterNames() {
		return new IteratorEnumeration(parameters.keySet().iterator());
	}


	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}
	
	public void addParameterValues(String name,String[] values){
		parameters.put(name, values);
	}

}
