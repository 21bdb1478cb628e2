/*
 * Checks that templates read URLConfig beans by bean name, that I18nStampURLBrokerConfig parses
 * its country=url list and picks the url for the visitor's country, and that the language path
 * needs an exact supported locale.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.web.locale.VisitorLocale;
import com.calvalia.melos.web.url.I18nStampURLBrokerConfig;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class UrlBrokerTests extends MelosWebTest {

    /**
     * These tests set the thread's visitor locale directly, so it is cleared after each test to
     * keep it away from the others.
     */
    @After
    public void removeVisitor() {
        VisitorLocale.removeCurrent();
    }

    @Test
    public void templateReadsUrlConfigByBeanName() {
        assertTrue(get("/t/url", "Accept-Language", "en-US").contains("<span>http://us.test</span> <span>/us/en</span>"));
        assertTrue(get("/t/url").contains("<span>http://cn.test</span> <span>/cn/zh</span>"));
        // fr-FR is unsupported, so the page falls back to the China url and path.
        assertTrue(get("/t/url", "Accept-Language", "fr-FR").contains("<span>http://cn.test</span> <span>/cn/zh</span>"));
    }

    @Test
    public void urlsAreParsedAndLookedUpByVisitorCountry() {
        I18nStampURLBrokerConfig config = new I18nStampURLBrokerConfig();
        // Entries are country=url pairs split by commas. Spaces around each part are trimmed and
        // the country is lower-cased, so " CN " is found as cn.
        config.setUrls(" CN = http://cn.test ,us=http://us.test");
        assertEquals("http://cn.test", config.getCountry2Url().get("cn"));
        // There is no default url until a default locale is set.
        assertNull(config.getDefaultUrl());
        config.setDefaultLocale(Locale.CHINA);
        assertEquals("http://cn.test", config.getURL());
        VisitorLocale.setCurrent(Locale.US);
        assertEquals("http://us.test", config.getURL());
        VisitorLocale.setCurrent(Locale.FRANCE);
        // There is no France entry, so the default locale's url is used.
        assertEquals("http://cn.test", config.getURL());
    }

    @Test
    public void lanPathNeedsAnExactSupportedLocale() {
        I18nStampURLBrokerConfig config = new I18nStampURLBrokerConfig();
        config.setDefaultLocale(Locale.CHINA);
        config.setSupportLocales(new String[] { "zh_CN", "en_US" });
        assertEquals("/cn/zh", config.getLanPath());
        VisitorLocale.setCurrent(Locale.US);
        assertEquals("/us/en", config.getLanPath());
        // ENGLISH has no country, so it matches no supported locale exactly and the default path
        // comes back.
        assertEquals("/cn/zh", config.getCountryLanPath(Locale.ENGLISH));
    }
}
