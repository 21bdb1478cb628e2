/*
 * Before each handler runs, stores two request attributes: the URLConfig beans keyed by bean name
 * under myTag, and the ConnectionManager under its own attribute name. Templates and remote
 * fetches can then read both from the request, and the request always goes on to its handler.
 */
package com.calvalia.melos.web.url;

import com.calvalia.melos.util.ObjectFactory;
import com.calvalia.melos.util.httpclient.ConnectionManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Puts the application's URLConfig beans, by bean name, into each request under myTag, and the
 * ConnectionManager under its attribute name.
 */
public class URLBrokerLauncherInterceptor extends HandlerInterceptorAdapter {

    public static final String myTag = "_url_broker";

    @Autowired
    private ObjectFactory objectFactory;
    @Autowired
    private ConnectionManager connectionManager;
    /**
     * Looked up from the ObjectFactory on the first request, then the same map is reused for every
     * later request.
     */
    private Map<String, URLConfig> urlConfigs;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (urlConfigs == null) {
            urlConfigs = objectFactory.getBeansOfType4Map(URLConfig.class);
        }
        request.setAttribute(myTag, urlConfigs);
        request.setAttribute(ConnectionManager.ATTRIBUTE_NAME, connectionManager);
        // Returning true lets the handler chain continue; this interceptor never stops a request.
        return true;
    }
}
