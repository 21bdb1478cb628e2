/*
 * Wraps the original request for an included render. It fixes the context path, method and
 * character encoding at the moment of wrapping. A non-empty uri replaces the request URI. The
 * servlet path and path info always return the given uri, even when it is null. With a null uri,
 * the request URI falls back to the original one.
 */
package com.calvalia.melos.web.contain;

import com.calvalia.melos.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ContainRequestWrapper extends HttpServletRequestWrapper {

    private String contextPath;
    private String method;
    private String requestURI;
    private String encoding;

    public ContainRequestWrapper(HttpServletRequest request, String uri) {
        this(request);
        requestURI = uri;
    }

    public ContainRequestWrapper(HttpServletRequest request) {
        super(request);
        contextPath = request.getContextPath();
        method = request.getMethod();
        encoding = request.getCharacterEncoding();
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        // Both null and empty values fall back to the wrapped request's URI.
        if (StringUtil.isEmpty(requestURI)) {
            return super.getRequestURI();
        }
        return requestURI;
    }

    @Override
    public String getServletPath() {
        // Returns the stored uri with no fallback, so a null uri gives a null servlet path.
        return requestURI;
    }

    @Override
    public String getCharacterEncoding() {
        return encoding;
    }

    @Override
    public String getPathInfo() {
        return requestURI;
    }

}
