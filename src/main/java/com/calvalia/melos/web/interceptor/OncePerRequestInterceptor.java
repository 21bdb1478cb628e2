/*
 * Spring interceptor base that runs a subclass hook at most once per request, marking the request
 * with an attribute named from the short class name plus ".INTERCEPTED". preHandle always returns
 * true, so the handler chain carries on whether or not the hook ran.
 */
package com.calvalia.melos.web.interceptor;

import com.calvalia.melos.util.ClassUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public abstract class OncePerRequestInterceptor extends HandlerInterceptorAdapter {
	public static final String ALREADY_INTERCEPTED_SUFFIX = ".INTERCEPTED";

	/**
	 * Computed once at construction; preHandle does not read this field and asks for the name
	 * again on each call.
	 */
	public final String ALREADY_INTERCEPTED_ATTRIBUTE = getAlreadyInterceptedAttributeName();

	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		String alreadyInterceptedAttributeName = getAlreadyInterceptedAttributeName();
		boolean hasAlreadyInterceptedAttribute = request.getAttribute(alreadyInterceptedAttributeName) != null;

		if (!hasAlreadyInterceptedAttribute) {
			// The mark stays for the rest of the request, so a forward or include does not run the hook again.
			request.setAttribute(alreadyInterceptedAttributeName, Boolean.TRUE);
			preHandleInternal(request, response, handler);
		}

		// True even when the hook is skipped, so a repeat pass never blocks the request.
		return true;
	}

	protected abstract void preHandleInternal(HttpServletRequest request, HttpServletResponse response, Object handler);

	protected String getAlreadyInterceptedAttributeName() {
		return ClassUtil.getShortClassName(getClass()) + ALREADY_INTERCEPTED_SUFFIX;
	}
}
