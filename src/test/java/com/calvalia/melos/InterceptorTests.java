/*
 * Checks the interceptor wiring: auto-registered interceptors run only on their own path patterns,
 * and the async one runs once per request. It also checks that Melos argument resolvers, return
 * value handlers and view resolution are joined into Spring MVC with each bean added once, and
 * that OncePerRequestInterceptor runs its hook once per request.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.fixture.FixtureConfig;
import com.calvalia.melos.method.annotation.RequestMappingHandlerAdapter;
import com.calvalia.melos.web.interceptor.OncePerRequestInterceptor;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;

public class InterceptorTests extends MelosWebTest {

    @Autowired
    private FixtureConfig.AsyncMarker asyncMarker;

    @Autowired
    private RequestMappingHandlerAdapter adapter;

    @Autowired
    private HandlerMethodArgumentResolver argumentResolver;

    @Autowired
    private HandlerMethodReturnValueHandler returnValueHandler;

    @Test
    public void autoInterceptorsRunOnTheirOwnPatterns() {
        // /a/x answers with what each of four interceptors recorded, ran or null. On /a/b only the
        // last one's pattern matches.
        assertEquals("ran,ran,ran,ran", get("/a/x"));
        assertEquals("null,null,null,ran", get("/a/b"));
    }

    @Test
    public void asyncInterceptorRunsOncePerRequest() {
        // runs lives on a shared bean that other tests also drive, so only the difference from the
        // earlier value is asserted.
        int before = asyncMarker.runs;
        get("/a/x");
        assertEquals(before + 1, asyncMarker.runs);
    }

    @Test
    public void melosExtensionsAreJoinedToSpringMvc() {
        assertEquals("simple:ran", get("/simple"));
        assertEquals("resolved argument", get("/argument"));
        assertEquals("handled return value", get("/returned"));
        assertTrue(get("/resolved").contains("<main><b>PART</b></main>"));
        // each bean is added once
        assertEquals(1, Collections.frequency(adapter.getArgumentResolvers(), argumentResolver));
        assertEquals(1, Collections.frequency(adapter.getReturnValueHandlers(), returnValueHandler));
    }

    /**
     * The hook calls preHandle again on the same request, and the test expects runs to stay at 1,
     * so the nested call must not reach the hook. Checked exceptions are rethrown unchecked
     * because the hook declares none.
     */
    private static class Counting extends OncePerRequestInterceptor {
        int runs;

        @Override
        protected void preHandleInternal(HttpServletRequest request, HttpServletResponse response, Object handler) {
            runs++;
            try {
                preHandle(request, response, handler);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void oncePerRequestHookRunsOnceInARequest() throws Exception {
        Counting counting = new Counting();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A null response and handler are enough here, since whether the hook runs depends on the
        // request alone.
        assertTrue(counting.preHandle(request, null, null));
        assertEquals(1, counting.runs);
        // again in the same request, as a forward or include does
        counting.preHandle(request, null, null);
        assertEquals(1, counting.runs);
        // A fresh request carries no mark from the earlier calls, so the hook runs again.
        counting.preHandle(new MockHttpServletRequest(), null, null);
        assertEquals(2, counting.runs);
    }
}
