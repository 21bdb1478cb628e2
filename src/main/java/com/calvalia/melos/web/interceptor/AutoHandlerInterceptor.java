/*
 * Spring MVC handler interceptor that also supplies its own include and exclude path patterns.
 */
package com.calvalia.melos.web.interceptor;

import org.springframework.web.servlet.HandlerInterceptor;

public interface AutoHandlerInterceptor extends HandlerInterceptor {
    String[] pathPatterns();

    String[] excludePatterns();
}
