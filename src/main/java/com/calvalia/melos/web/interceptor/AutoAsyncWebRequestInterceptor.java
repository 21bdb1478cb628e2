/*
 * Marker subtype of AutoWebRequestInterceptor; it declares no methods of its own.
 */
package com.calvalia.melos.web.interceptor;

public interface AutoAsyncWebRequestInterceptor extends AutoWebRequestInterceptor {
}
