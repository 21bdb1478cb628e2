/*
 * Checks that the application boots with the Melos beans, that a form post without a charset is
 * decoded with the configured encoding, and that the Spring-backed ObjectFactory creates, wires
 * and finds beans.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.fixture.FixtureConfig;
import com.calvalia.melos.util.ObjectFactory;
import com.calvalia.melos.util.httpclient.ConnectionManager;
import com.calvalia.melos.web.url.URLBrokerLauncherInterceptor;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.LocaleResolver;

public class BuildTests extends MelosWebTest {

    public static class Autowired4Test {
        @Autowired
        public ConnectionManager connectionManager;
    }

    @Autowired
    private ObjectFactory objectFactory;

    @Test
    public void dockerApplicationStartsWithMelosBeans() {
        // Port 0 lets this second context pick a free port, so it does not clash with the test
        // server. It is closed in finally so its server stops even when an assertion fails.
        ConfigurableApplicationContext context = SpringApplication.run(MelosDockerApplication.class, "--server.port=0");
        try {
            assertNotNull(context.getBean(MelosMvcConfig.class));
            assertNotNull(context.getBean("encodingFilterBean"));
            assertNotNull(context.getBean("localeResolver", LocaleResolver.class));
            assertNotNull(context.getBean("urlBrokerLauncherInterceptor", URLBrokerLauncherInterceptor.class));
        } finally {
            context.close();
        }
    }

    @Test
    public void formWithoutCharsetIsReadAsConfiguredEncoding() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/x-www-form-urlencoded");
        // The body carries the percent-escaped bytes of the two characters asserted below. The
        // Content-Type names no charset, so the server's configured encoding decides how they are
        // read.
        byte[] body = "text=%E4%B8%AD%E6%96%87".getBytes("ISO-8859-1");
        // /echo joins its parts with '|' and puts the text last, so endsWith checks only the
        // decoded text.
        assertTrue(rest.postForObject("/echo", new HttpEntity<byte[]>(body, headers), String.class).endsWith("|\u4e2d\u6587"));
    }

    @Test
    public void objectFactoryCreatesAndFindsBeans() {
        Autowired4Test created = objectFactory.createBean(Autowired4Test.class, true);
        assertNotNull(created.connectionManager);
        Autowired4Test wired = new Autowired4Test();
        objectFactory.autowireBeanProperties(wired);
        // Both the created bean and the hand-made one received the very same ConnectionManager
        // instance.
        assertSame(created.connectionManager, wired.connectionManager);

        FixtureConfig.MelosMarker marker = objectFactory.getBean(FixtureConfig.MelosMarker.class);
        // Only one MelosMarker bean, named melosMarker, is found, so the map, list and array
        // lookups each hold just that bean.
        assertEquals(Collections.singletonMap("melosMarker", marker), objectFactory.getBeansOfType4Map(FixtureConfig.MelosMarker.class));
        assertEquals(Collections.singletonList(marker), objectFactory.getBeansOfType4List(FixtureConfig.MelosMarker.class));
        assertArrayEquals(new Object[] { marker }, objectFactory.getBeansOfType4Array(FixtureConfig.MelosMarker.class));
        assertSame(marker, objectFactory.getBean("melosMarker"));
        assertEquals("melosMarker", objectFactory.getBeanName(FixtureConfig.MelosMarker.class));
    }
}
