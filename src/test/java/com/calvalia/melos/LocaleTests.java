/*
 * Drives LocaleFilter directly and through pages to check the order in which a locale is chosen:
 * cookie, then parameter, then the request's own locale, then the default. It also checks that the
 * thread's locale is cleared after each request and that setLocale writes a cookie only for a
 * supported locale.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.web.locale.LocaleFilter;
import com.calvalia.melos.web.locale.VisitorLocale;

import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LocaleTests extends MelosWebTest {

    @Autowired
    private LocaleFilter localeFilter;

    private Locale seen;

    /**
     * Runs the filter with a chain that captures the thread's locale. It then asserts that the
     * locale is cleared once the chain returns and that resolveLocale gives the same answer.
     */
    private Locale filter(MockHttpServletRequest request) throws Exception {
        seen = null;
        localeFilter.doFilter(request, new MockHttpServletResponse(), new FilterChain() {
            public void doFilter(ServletRequest request, ServletResponse response) {
                seen = VisitorLocale.getCurrent();
            }
        });
        // A locale left on a pooled thread would leak into the next request served there, so the
        // filter must remove it after the chain.
        assertNull(VisitorLocale.getCurrent());
        assertEquals(seen, localeFilter.resolveLocale(request));
        return seen;
    }

    private static MockHttpServletRequest request(String cookie, String parameter) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Every request prefers France, which is neither zh_CN nor en_US, so falling back to it
        // shows up as the default CHINA.
        request.addPreferredLocale(Locale.FRANCE);
        if (cookie != null) request.setCookies(new Cookie("locale", cookie));
        if (parameter != null) request.setParameter("locale", parameter);
        return request;
    }

    @Test
    public void cookieLocaleRendersTheVisitorsScreen() {
        // The value is language|country, and the same form works as the locale request parameter.
        assertTrue(get("/t/plain", "Cookie", "locale=en|US").contains("PLAIN-EN <span>en_US</span>"));
        assertTrue(get("/t/plain?locale=en|US").contains("PLAIN-EN <span>en_US</span>"));
    }

    @Test
    public void cookieThenParameterThenRequestLocale() throws Exception {
        // The cookie wins over the parameter.
        assertEquals(Locale.US, filter(request("en|US", "zh|CN")));
        assertEquals(Locale.US, filter(request(null, "en|US")));
        // a cookie or parameter without a country
        assertEquals(Locale.ENGLISH, filter(request("en|", null)));
        // an unsupported request locale gives the default one
        assertEquals(Locale.CHINA, filter(request(null, null)));
        // a cookie without "|" is ignored
        assertEquals(Locale.CHINA, filter(request("enUS", "zh|CN")));
    }

    @Test
    public void setLocaleWritesCookieOnlyForSupportedLocale() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // France is not supported, so no cookie is written and the request resolves to no locale.
        localeFilter.setLocale(request, response, Locale.FRANCE);
        assertNull(response.getCookie("locale"));
        assertNull(localeFilter.resolveLocale(request));
        localeFilter.setLocale(request, response, Locale.US);
        assertEquals("en|US", response.getCookie("locale").getValue());
        assertEquals(Locale.US, localeFilter.resolveLocale(request));
        // Clears any locale that setLocale left on the test thread, so later tests on this thread
        // start without it.
        VisitorLocale.removeCurrent();
    }
}
