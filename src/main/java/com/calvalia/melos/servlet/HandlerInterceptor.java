/*
 * Marker for Spring interceptors that the custom handler mappings register automatically.
 */
package com.calvalia.melos.servlet;

public interface HandlerInterceptor extends org.springframework.web.servlet.HandlerInterceptor {

}
