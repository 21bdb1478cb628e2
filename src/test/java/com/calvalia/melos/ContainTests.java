/*
 * Renders pages that use es:contain and checks what gets inserted: local parts without a layout,
 * lazy and reload widgets wrapped in the Facewall script, the nesting limit, and remote fetches.
 * It also checks that the ConnectionManager proxy forwards GET and POST and filters headers.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class ContainTests extends MelosWebTest {

    /**
     * The random port the server got, used to build the absolute urls that the proxy and remote
     * contains fetch.
     */
    @LocalServerPort
    private int port;

    @Test
    public void localContainInsertsScreenContentWithoutLayout() {
        String page = get("/t/contain");
        assertTrue(page, page.contains("<p id=\"plain\"><b>PART</b></p>"));
        assertTrue(page, page.contains("<p id=\"at\"><b>PART</b></p>"));
        // A lazy widget becomes a Facewall call with the Widget as JSON (content null, lazy true,
        // slashes escaped), followed by the rendered part.
        assertTrue(page, page.contains("<p id=\"lazy\"><script type=\"text/javascript\">Facewall({\"url\":\"\\/t\\/part\",\"content\":null,\"lazy\":true,"));
        assertTrue(page, page.contains("\"reload\":true,\"js\":true});document.currentScript.remove();</script><b>PART</b></p>"));
        // Splitting on a marker gives one more piece than it has occurrences, so length minus one
        // counts them. The layout's T-DEFAULT appears once, because contained parts bring no
        // layout of their own.
        assertEquals(1, page.split("T-DEFAULT").length - 1);
    }

    @Test
    public void containOfItselfStopsAtTheNestingLimitOnEveryRequest() {
        // Three requests on a two-thread server means some thread serves twice, so the counts
        // holding each time show that no nesting depth is left behind on a thread.
        for (int n = 0; n < 3; n++) {
            String page = get("/t/self");
            // A page that contains itself stops after 20 copies, yet still forms one html document
            // that closes properly.
            assertEquals(20, page.split("SELF").length - 1);
            assertEquals(1, page.split("<html").length - 1);
            assertTrue(page, page.endsWith("</main></body></html>"));
        }
    }

    @Test
    public void pageKeepsItsLocaleAfterAContain() {
        assertTrue(get("/t/insert").contains("<p><b>PART</b></p><p><b>PART</b></p>"));
    }

    @Test
    public void remoteContainIsFetchedWithMelodyHeaderAndFailureInsertsNothing() {
        String page = get("/t/remote");
        assertTrue(page, page.contains("<p id=\"remote\"><b>PART</b></p>"));
        // The echo part saw method GET, no body and text e. The failed contain inserts an empty
        // paragraph, and the page still renders to its end.
        assertTrue(page, page.contains("<p id=\"echo\">GET|null|e</p><p id=\"failed\"></p>"));
        assertTrue(page, page.endsWith("<p id=\"end\">END</p></div></main></body></html>"));
    }

    @Test
    public void connectionManagerForwardsGetAndPost() {
        String echo = "http://localhost:" + port + "/echo?text=t";
        // Passing the echo url as a template variable makes RestTemplate encode it as a single
        // query value.
        ResponseEntity<String> got = rest.getForEntity("/proxy?url={url}", String.class, echo);
        assertEquals("GET|null|t", got.getBody());
        // The proxy passes the Shown header through and leaves X-Hidden out.
        assertEquals("y", got.getHeaders().getFirst("Shown"));
        assertNull(got.getHeaders().getFirst("X-Hidden"));
        // /returned answers without a Content-Type
        assertEquals("handled return value", rest.getForObject("/proxy?url={url}", String.class, "http://localhost:" + port + "/returned"));
        // a page is answered in chunks
        assertTrue(rest.getForObject("/proxy?url={url}", String.class, "http://localhost:" + port + "/t/part").contains("<b>PART</b>"));
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "text/plain");
        // The POST body reaches the echo target, which answers with the method, the body and the
        // text parameter.
        ResponseEntity<String> posted = rest.exchange("/proxy?url={url}", HttpMethod.POST, new HttpEntity<String>("the body", headers), String.class, echo);
        assertEquals("POST|the body|t", posted.getBody());
        assertFalse(posted.getHeaders().containsKey("X-Hidden"));
    }
}
