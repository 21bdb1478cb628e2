/*
 * Holds one locale per thread for the visitor being served, plus a single default shared by all
 * threads.
 */
package com.calvalia.melos.web.locale;

import java.util.Locale;

/**
 * The visitor's locale of the current thread, and the default locale.
 */
public class VisitorLocale {

    /**
     * A pooled thread keeps its value until removeCurrent is called, so without that call the next
     * request on the thread would see the old locale.
     */
    private static final ThreadLocal<Locale> CURRENT = new ThreadLocal<Locale>();
    /**
     * Static and shared by all threads; null until setDefault is called.
     */
    private static Locale defaultLocale;

    public static Locale getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(Locale locale) {
        CURRENT.set(locale);
    }

    public static void removeCurrent() {
        CURRENT.remove();
    }

    public static Locale getDefault() {
        return defaultLocale;
    }

    public static void setDefault(Locale locale) {
        defaultLocale = locale;
    }
}
