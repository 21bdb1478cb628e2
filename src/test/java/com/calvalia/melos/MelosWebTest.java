package com.calvalia.melos;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts MelosSpringBootApplication on a random port with two supported locales, with the beans
 * and controller of com.calvalia.melos.fixture. Two server threads, so that of three requests two
 * share a thread.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = MelosSpringBootApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = { "facewall.web.locale.support=zh_CN,en_US", "server.tomcat.max-threads=2" })
public abstract class MelosWebTest {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * GETs path as a zh-CN visitor unless the header pairs say otherwise; line breaks dropped.
     */
    protected String get(String path, String... headerPairs) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept-Language", "zh-CN");
        for (int n = 0; n < headerPairs.length; n += 2) {
            headers.set(headerPairs[n], headerPairs[n + 1]);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<Object>(headers), String.class).getBody().replaceAll("[\r\n]", "");
    }
}
