/*
 * Adds interceptors to Spring MVC and swaps in the melos handler mapping and handler adapter.
 * After construction, init() asks the object factory for the beans of three interceptor types and
 * stores them in three lists. addInterceptors() then reads those lists, so it depends on init()
 * having run first. The URL broker interceptor is registered first, for every path. It is followed
 * by the handler interceptors, then the plain web-request interceptors, then the async ones. Each
 * auto interceptor supplies its own include and exclude path patterns.
 */
package com.calvalia.melos;

import com.calvalia.melos.method.annotation.RequestMappingHandlerAdapter;
import com.calvalia.melos.method.annotation.RequestMappingHandlerMapping;
import com.calvalia.melos.util.ArrayUtil;
import com.calvalia.melos.util.ObjectFactory;
import com.calvalia.melos.web.interceptor.AutoAsyncWebRequestInterceptor;
import com.calvalia.melos.web.interceptor.AutoHandlerInterceptor;
import com.calvalia.melos.web.interceptor.AutoWebRequestInterceptor;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.WebMvcRegistrationsAdapter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class MelosMvcConfig extends WebMvcConfigurerAdapter {

    /**
     * Injected by bean name, so it receives the instance built by
     * MelosConfig.urlBrokerLauncherInterceptor().
     */
    @Resource(name = "urlBrokerLauncherInterceptor")
    private HandlerInterceptor urlBrokerLauncherInterceptor;

    @Autowired
    private ObjectFactory objectFactory;
    /**
     * These three lists are empty until init() fills them from the object factory.
     */
    private List<AutoHandlerInterceptor> interceptors;
    private List<AutoWebRequestInterceptor> webRequestInterceptors;
    private List<AutoAsyncWebRequestInterceptor> asyncWebRequestInterceptors;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Spring runs preHandle in registration order, so this interceptor runs before all the
        // auto-registered ones, on every path.
        registry.addInterceptor(urlBrokerLauncherInterceptor).addPathPatterns("/**");
        // The whole group is skipped when ArrayUtil.isEmpty reports the list empty.
        if (!ArrayUtil.isEmpty(interceptors)) {
            for (AutoHandlerInterceptor autoHandlerInterceptor : interceptors) {
                // A null exclude list is replaced with an empty array, which means no exclusions.
                // The include patterns are passed as given.
                registry.addInterceptor(autoHandlerInterceptor).addPathPatterns(autoHandlerInterceptor.pathPatterns()).excludePathPatterns(autoHandlerInterceptor.excludePatterns() == null ? new String[0] : autoHandlerInterceptor.excludePatterns());
            }
        }
        if (!ArrayUtil.isEmpty(webRequestInterceptors)) {
            for (AutoWebRequestInterceptor webHandlerInterceptor : webRequestInterceptors) {
                // Async interceptors are web-request ones too; they are registered below, once.
                if (webHandlerInterceptor instanceof AutoAsyncWebRequestInterceptor) continue;
                registry.addWebRequestInterceptor(webHandlerInterceptor).addPathPatterns(webHandlerInterceptor.pathPatterns()).excludePathPatterns(webHandlerInterceptor.excludePatterns() == null ? new String[0] : webHandlerInterceptor.excludePatterns());
            }
        }
        if (!ArrayUtil.isEmpty(asyncWebRequestInterceptors)) {
            for (AutoAsyncWebRequestInterceptor asyncWebRequestInterceptor : asyncWebRequestInterceptors) {
                // Async interceptors are registered after every plain web-request interceptor,
                // which sets their relative order.
                registry.addWebRequestInterceptor(asyncWebRequestInterceptor).addPathPatterns(asyncWebRequestInterceptor.pathPatterns()).excludePathPatterns(asyncWebRequestInterceptor.excludePatterns() == null ? new String[0] : asyncWebRequestInterceptor.excludePatterns());
            }
        }
    }

    /**
     * Puts the melos RequestMappingHandlerMapping and RequestMappingHandlerAdapter in place of
     * Spring's.
     */
    @Bean
    public WebMvcRegistrationsAdapter melosMvcRegistrations() {
        return new WebMvcRegistrationsAdapter() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                // A new instance is returned each time it is asked for. Spring Boot then
                // configures it in place of its own.
                return new RequestMappingHandlerMapping();
            }

            @Override
            public RequestMappingHandlerAdapter getRequestMappingHandlerAdapter() {
                return new RequestMappingHandlerAdapter();
            }
        };
    }

    @PostConstruct
    public void init() {
        // Runs once after injection, because objectFactory must already be set before it is used
        // here.
        this.interceptors = this.objectFactory.getBeansOfType4List(AutoHandlerInterceptor.class);
        this.webRequestInterceptors = this.objectFactory.getBeansOfType4List(AutoWebRequestInterceptor.class);
        this.asyncWebRequestInterceptors = this.objectFactory.getBeansOfType4List(AutoAsyncWebRequestInterceptor.class);
    }
}
