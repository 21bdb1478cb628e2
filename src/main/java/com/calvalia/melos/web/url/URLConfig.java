package com.calvalia.melos.web.url;

/**
 * A URL that templates read as ${#url.&lt;bean name&gt;.URL}.
 */
public abstract class URLConfig {

    public abstract String getURL();

}
