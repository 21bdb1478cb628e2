package com.calvalia.melos.web.contain;

/**
 * What a contain inserts: the target url, its rendered content, and whether the Facewall script
 * loads it later (lazy) or reloads it (reload).
 */
public class Widget {

    private String url;
    private String content;
    private boolean lazy;
    private boolean reload;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    /**
     * True when the widget needs the Facewall script.
     */
    public boolean isJs() {
        return lazy || reload;
    }
}
