/*
 * Spring web-request interceptor that also supplies arrays of path patterns to include and to
 * exclude.
 */
package com.calvalia.melos.web.interceptor;

import org.springframework.web.context.request.WebRequestInterceptor;

public interface AutoWebRequestInterceptor extends WebRequestInterceptor {
    String[] pathPatterns();

    String[] excludePatterns();
}
