package com.calvalia.melos.web.nosession;

/**
 * A value loaded from a store, and whether it was modified since.
 */
public class StoreContext {
    private Object value;
    private boolean modified;

    public StoreContext(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
