package com.calvalia.melos.web.locale;

import java.util.Locale;

/**
 * A locale as the locale cookie and parameter carry it: a language and a country.
 */
public class LocaleStore {

    private Locale locale;

    public LocaleStore() {
    }

    public LocaleStore(String language, String country) {
        this.locale = new Locale(language, country);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getLanguage() {
        return locale == null ? null : locale.getLanguage();
    }

    public String getCountry() {
        return locale == null ? null : locale.getCountry();
    }
}
