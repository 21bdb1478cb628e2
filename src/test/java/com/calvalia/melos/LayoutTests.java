/*
 * Renders screens through their layouts and checks how a layout is chosen: same name, folder
 * default or root default, with localized variants for supported visitors. It also checks that the
 * _melody header returns the bare screen, that a missing layout fails only its own request, and
 * how LayoutFinder walks folders.
 */
package com.calvalia.melos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.web.templateresolver.LayoutFinder;

import org.junit.Test;

public class LayoutTests extends MelosWebTest {

    @Test
    public void screenIsRenderedInsideItsFolderLayout() {
        String page = get("/t/plain");
        // The screen's title, meta and stylesheet are merged into the layout's head, and its
        // script must land before </head>.
        assertTrue(page, page.contains("<head><title>Plain</title><meta charset=\"UTF-8\"/><link rel=\"stylesheet\" href=\"/plain.css\"/>"));
        assertTrue(page, page.contains("<script src=\"/plain.js\"/>"));
        assertTrue(page, page.indexOf("/plain.js") < page.indexOf("</head>"));
        assertTrue(page, page.contains("<header>T-DEFAULT</header><main><div><p>PLAIN <span>zh_CN</span></p></div></main>"));
        // No text containing "outside" may reach the rendered page.
        assertFalse(page, page.contains("outside"));
    }

    @Test
    public void layoutIsNamedSameNameFolderDefaultOrRootDefault() {
        assertTrue(get("/t/named").contains("<header>NAMED</header><main><div>NAMED SCREEN</div></main>"));
        assertTrue(get("/t/same").contains("<header>T-SAME</header>"));
        String top = get("/top");
        assertTrue(top, top.contains("<body><div><div>TOP</div></div></body>"));
    }

    @Test
    public void melodyHeaderGetsScreenContentOnly() {
        // With the _melody header, no layout is applied and only the screen's own content comes
        // back.
        assertEquals("<div><p>PLAIN <span>zh_CN</span></p></div>", get("/t/plain", "_melody", "1"));
    }

    @Test
    public void localizedScreenAndLayoutAreChosenForSupportedVisitor() {
        // en-US is among the supported locales, so the English layout and screen are chosen and
        // the span shows en_US.
        String page = get("/t/plain", "Accept-Language", "en-US");
        assertTrue(page, page.contains("<header>T-DEFAULT-EN</header><main><div>PLAIN-EN <span>en_US</span></div></main>"));
        // no same_en screen nor layout: the plain names
        assertTrue(get("/t/same", "Accept-Language", "en-US").contains("<header>T-SAME</header><main><div>SAME</div>"));
        // an unsupported visitor gets the plain names
        assertTrue(get("/t/plain", "Accept-Language", "fr-FR").contains("<header>T-DEFAULT</header><main><div><p>PLAIN"));
    }

    @Test
    public void missingLayoutFailsOnlyItsOwnRequest() {
        // The failure repeats the same way on both requests, and normal pages still render
        // afterwards, so a failed layout lookup leaves no state behind for later requests.
        for (int n = 0; n < 2; n++) {
            assertEquals(500, rest.getForEntity("/t/nolayout", String.class).getStatusCodeValue());
        }
        for (int n = 0; n < 2; n++) {
            assertTrue(get("/t/plain").contains("<main><div><p>PLAIN"));
        }
    }

    @Test
    public void layoutFinderSearchesEachFolderUpToTheRoot() {
        // In "a/b/c", end starts at the last '/' (index 3), which gives a/b/default. The next
        // slash search gives index 1, so a/default; then -1 gives default and sets end to -2,
        // after which the finder returns null.
        LayoutFinder finder = new LayoutFinder("a/b/c", "default".toCharArray());
        assertEquals("a/b/c", finder.getSameNameLayoutUrl());
        assertEquals("a/b/default", finder.getLayoutUrl());
        assertEquals("a/default", finder.getLayoutUrl());
        assertEquals("default", finder.getLayoutUrl());
        assertNull(finder.getLayoutUrl());
        // With no slash, end starts at -1, so the root default comes first and then null.
        finder = new LayoutFinder("c", "default".toCharArray());
        assertEquals("default", finder.getLayoutUrl());
        assertNull(finder.getLayoutUrl());
    }
}
