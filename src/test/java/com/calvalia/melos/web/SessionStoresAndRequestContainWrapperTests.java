/*
 * Tests SessionStores, which sends each key to the first store that lists it, caches what it
 * loaded and writes back only stores with changes. Also tests RequestContainWrapper, which gives
 * an included request its own url, parameters and attributes while keeping ordinary outer
 * attributes.
 */
package com.calvalia.melos.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvalia.melos.web.contain.RequestContainWrapper;
import com.calvalia.melos.web.nosession.SessionStore;
import com.calvalia.melos.web.nosession.SessionStores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SessionStoresAndRequestContainWrapperTests {

    /** A caller's store: keys it lists, values by session id and key, and what it was asked. */
    static class MapStore implements SessionStore {
        /**
         * The keys this store claims; SessionStores routes only these keys to it.
         */
        final Set<String> keys;
        final Map<String, Object> values = new HashMap<String, Object>();
        /**
         * Each call is recorded as text so the tests can assert which store was asked for what,
         * and in what order.
         */
        final List<String> calls = new ArrayList<String>();

        MapStore(String... keys) {
            this.keys = new HashSet<String>(Arrays.asList(keys));
        }

        /**
         * put only records the call; values keeps what the test set.
         */
        public void put(String scope, String key, Object value) {
            calls.add("put " + scope + " " + key + "=" + value);
        }

        public Object get(String scope, String key) {
            calls.add("get " + scope + " " + key);
            return values.get(key);
        }

        public Set<String> keys() {
            return keys;
        }

        public void invalidate(String scope) {
            calls.add("invalidate " + scope);
        }

        public int getOrder() {
            return 0;
        }
    }

    private final MapStore first = new MapStore("a", "b");
    private final MapStore second = new MapStore("b", "c");
    /**
     * first comes before second in the list, so key b, which both stores list, belongs to first.
     */
    private final SessionStores stores = new SessionStores(Arrays.<SessionStore>asList(first, second));

    {
        // Every store call receives s1 as its scope. b holds different values in the two stores,
        // so the answers show which store was asked.
        stores.setSessionId("s1");
        first.values.put("a", "A");
        first.values.put("b", "B1");
        second.values.put("b", "B2");
        second.values.put("c", "C");
    }

    @Test
    public void getLoadsFromTheFirstListingStoreOnce() {
        assertEquals("B1", stores.get("b"));
        // The second get is served from what was already loaded, so first is asked only once.
        assertEquals("B1", stores.get("b"));
        // No store lists z, so the result is null and no store is called.
        assertNull(stores.get("z"));
        assertEquals(Arrays.asList("get s1 b"), first.calls);
        assertTrue(second.calls.isEmpty());
    }

    @Test
    public void commitWritesOnlyStoresWithModifiedValues() {
        stores.get("b");
        stores.get("c");
        stores.put("a", "new");
        // z belongs to no store, so it is dropped rather than kept.
        stores.put("z", "dropped");
        assertFalse(stores.keys().contains("z"));
        stores.commit();
        // first had a changed, so its commit writes all its loaded keys, including the unchanged
        // b. second only had c read, so it receives no put.
        assertTrue(first.calls.containsAll(Arrays.asList("put s1 a=new", "put s1 b=B1")));
        assertEquals(Arrays.asList("get s1 c"), second.calls);
    }

    @Test
    public void invalidateReachesEveryStore() {
        // Invalidation reaches every store, even though no key was loaded.
        stores.invalidate();
        assertEquals(Arrays.asList("invalidate s1"), first.calls);
        assertEquals(Arrays.asList("invalidate s1"), second.calls);
    }

    @Test
    public void requestContainWrapperHasItsOwnParametersAndAttributes() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/outer");
        request.setParameter("p", "outer");
        request.setAttribute("javax.servlet.include.servlet_path", "/outer");
        request.setAttribute("javax.servlet.forward.request_uri", "/outer");
        request.setAttribute("kept", "k");
        // The inner request gets url /inner, parameter q with two values, and its own attribute.
        RequestContainWrapper wrapper = new RequestContainWrapper(request, "/inner", Collections.singletonMap("q", new String[] { "1", "2" }), Collections.<String, Object>singletonMap("own", "o"));
        // Outer parameters are hidden, and only the first of q's values is returned by
        // getParameter.
        assertNull(wrapper.getParameter("p"));
        assertEquals("1", wrapper.getParameter("q"));
        assertEquals("o", wrapper.getAttribute("own"));
        assertEquals("k", wrapper.getAttribute("kept"));
        // The names list only own and kept; the outer include and forward attributes are hidden.
        assertEquals(new HashSet<String>(Arrays.asList("own", "kept")), new HashSet<Object>(Collections.list(wrapper.getAttributeNames())));
        // The include request_uri and the servlet path both report the inner url, not /outer.
        assertEquals("/inner", wrapper.getAttribute("javax.servlet.include.request_uri"));
        assertEquals("/inner", wrapper.getServletPath());
    }
}
