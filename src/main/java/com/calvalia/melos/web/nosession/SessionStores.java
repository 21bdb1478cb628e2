/*
 * Session attributes spread over several SessionStore backends and cached per key. get loads a key
 * lazily from the first store whose keys() lists it, put changes that cached value and marks it
 * modified, and commit writes values back store by store. sessionId must be set before get, commit
 * or invalidate, since every store call receives it.
 */
package com.calvalia.melos.web.nosession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStores {
    private String sessionId;
    private int maxAge;
    private List<SessionStore> attributeStores;
    /**
     * Holds only keys loaded so far; each is loaded at most once, so later changes inside a store
     * are not seen.
     */
    private Map<String, StoreContext> context = new ConcurrentHashMap<>();

    public SessionStores(List<SessionStore> attributeStores) {
        this.attributeStores = attributeStores;
    }

    public void invalidate() {
        for (SessionStore sessionStore : attributeStores) {
            sessionStore.invalidate(sessionId);
        }
    }

    public Object get(String key) {
        if (!context.containsKey(key)) {
            for (SessionStore sessionStore : attributeStores) {
                if (sessionStore.keys().contains(key)) {
                    context.put(key, new StoreContext(sessionStore.get(sessionId, key)));
                    break;
                }
            }
        }
        // keys no store knows about have no context entry
        StoreContext storeContext = context.get(key);
        return storeContext == null ? null : storeContext.getValue();
    }

    public void put(String key, Object value) {
        // A key no store lists gets no entry, so put on it does nothing.
        if (!context.containsKey(key)) get(key);
        if (context.containsKey(key)) {
            context.get(key).setValue(value);
            context.get(key).setModified(true);
        }
    }

    /**
     * Asks the stores rather than context, so this is true for a listed key that was never loaded.
     */
    public boolean containsKey(String key) {
        for (SessionStore sessionStore : attributeStores) {
            if (sessionStore.keys().contains(key)) {
                return true;
            }
        }
        return false;
    }

    public void commit() {
        for (SessionStore sessionStore : attributeStores) {
            Map<String, Object> tmp = new HashMap<>();
            boolean allNotModified = true;
            for (Map.Entry<String, StoreContext> entry : context.entrySet()) {
                if (sessionStore.keys().contains(entry.getKey())) {
                    if (entry.getValue().isModified()) {
                        allNotModified = false;
                    }
                    // Null values are skipped, so setting a key to null writes nothing to the
                    // store.
                    if (entry.getValue().getValue() != null) {
                        tmp.put(entry.getKey(), entry.getValue().getValue());
                    }
                }
            }
            // A store is written only if one of its loaded keys changed, and then every loaded
            // non-null key it lists is written: with a unchanged and b modified, both go out.
            if (!allNotModified) {
                for (Map.Entry<String, Object> entry : tmp.entrySet()) {
                    sessionStore.put(sessionId, entry.getKey(), entry.getValue());
                }
            }
        }

    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Live view of loaded keys only, not every key the stores list.
     */
    public Set<String> keys() {
        return context.keySet();
    }
}
