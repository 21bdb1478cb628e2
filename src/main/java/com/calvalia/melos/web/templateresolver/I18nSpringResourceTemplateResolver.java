/*
 * Resolves template names into a screen or a layout folder under the prefix, switching on
 * LayoutProcessor's thread-local flag, and prefers a locale-specific variant when its resource
 * exists. computeResourceName strips the suffix, then searchTemplate or searchLayoutTemplate picks
 * a name. Candidates are checked through the parent's computeResourceName and
 * computeTemplateResource, so the search never re-enters this override. getLocaleTemplate builds
 * localized names, for example user/list becoming user/list_fr for a supported French locale with
 * language matching on. Searched results are cached per localized name.
 */
package com.calvalia.melos.web.templateresolver;

import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.web.layout.LayoutProcessor;
import com.calvalia.melos.web.locale.VisitorLocale;
import com.calvalia.melos.web.thymeleaf.view.ThymeleafLayoutView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.spring4.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;

public class I18nSpringResourceTemplateResolver extends SpringResourceTemplateResolver {

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Both caches are filled on first lookup and nothing here clears them, so an earlier choice
     * persists for the resolver's lifetime. They are synchronized, as requests render at the same
     * time.
     */
    protected Map<String, String> layoutCache = Collections.synchronizedMap(new HashMap<String, String>());
    protected Map<String, String> i18nCache = Collections.synchronizedMap(new HashMap<String, String>());
    public static final String DEFAULT_LAYOUT_KEY = "layout";
    public static final String DEFAULT_SCREEN_KEY = "screen";
    public static final String DefaultLayoutName = "default";
    /**
     * Both flags start false, and with both off supportLocale never matches, so no name is
     * localized until one is set.
     */
    private boolean localeCountry = false;
    private boolean localeLanguage = false;
    /**
     * Locales eligible for localized templates; empty by default.
     */
    private Locale[] supportLocales = new Locale[0];
    /**
     * Handed to LayoutFinder together with the owner template name.
     */
    private char[] defaultLayoutNameChars = DefaultLayoutName.toCharArray();

    public void setSupportLocales(Locale[] supportLocales) {
        this.supportLocales = supportLocales;
    }

    private String searchTemplate(IEngineConfiguration configuration, String ownerTemplate, String template, String prefix, String suffix, Map<String, String> templateAliases, Map<String, Object> templateResolutionAttributes) {
        // Key is the localized name and value the name to use, so each locale variant is checked
        // once.
        String withLocale = getLocaleTemplate(template);
        if (i18nCache.containsKey(withLocale)) {
            return i18nCache.get(withLocale);
        }
        if (StringUtil.isNotEmpty(withLocale)) {
            ITemplateResource resource = computeTemplateResource(configuration, ownerTemplate, withLocale, super.computeResourceName(configuration, ownerTemplate, withLocale, prefix + DEFAULT_SCREEN_KEY + "/", suffix, templateAliases, templateResolutionAttributes), getCharacterEncoding(), templateResolutionAttributes);
            // If the localized screen exists it is used, otherwise the plain name; both outcomes
            // are cached, misses included.
            if (resource.exists()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Find layout template [" + template + "] for:" + ownerTemplate);
                }
                i18nCache.put(withLocale, withLocale);
                return withLocale;
            }
        }
        i18nCache.put(withLocale, template);
        return template;
    }

    private boolean supportLocale(Locale locale) {
        // Matches when any supported locale shares the language (with localeLanguage on) or the
        // country (with localeCountry on); an empty supportLocales never matches.
        boolean sign = false;
        for (int i = 0; i < supportLocales.length; i++) {
            Locale l = supportLocales[i];
            if (localeLanguage && l.getLanguage().equals(locale.getLanguage())) {
                sign = true;
            }
            if(localeCountry&&l.getCountry().equals(locale.getCountry())) sign= true;
            if (sign) break;
        }
        return sign;
    }

    private String getLocaleTemplate(String name) {
        Locale locale = ThymeleafLayoutView.currentLocale();
        // The default visitor language and unsupported locales keep the plain name.
        if (locale.getLanguage().equals(VisitorLocale.getDefault().getLanguage())) {
            return name;
        } else if (!supportLocale(locale)) {
            return name;
        }
        String fullName = null, suffix = null;
        // Splits at the last dot so the suffix stays last: page.html for fr_CA with both flags on
        // becomes page_fr_CA.html; without a dot the whole name is extended.
        int lastDot = name.lastIndexOf('.');
        if (lastDot == -1) {
            fullName = name;
        } else {
            fullName = name.substring(0, lastDot);
            suffix = name.substring(lastDot);
        }
        StringBuilder localeTemplate = new StringBuilder(fullName);
        if (localeLanguage && StringUtil.isNotEmpty(locale.getLanguage())) {
            localeTemplate.append('_').append(locale.getLanguage());
        }

        if(localeCountry &&StringUtil.isNotEmpty(locale.getCountry())){
            localeTemplate.append('_').append(locale.getCountry());
        }

        if (suffix != null) {
            localeTemplate.append(suffix);
        }
        return localeTemplate.toString();
    }

    private String searchLayoutTemplate(IEngineConfiguration configuration, String ownerTemplate, String template, String prefix, String suffix, Map<String, String> templateAliases, Map<String, Object> templateResolutionAttributes) {
        boolean debug = logger.isDebugEnabled();
        // An explicit layout name from the attribute is returned untouched, with no localization,
        // check or caching.
        if (StringUtil.isNotEmpty(template)) {
            return template;
        }
        // Cached per localized owner template, so each locale of a page gets its own entry.
        String finalTemplateName = getLocaleTemplate(ownerTemplate);
        if (layoutCache.containsKey(finalTemplateName)) {
            return layoutCache.get(finalTemplateName);
        }
        // template is empty here, so the finder always starts from the owner template.
        LayoutFinder finder = new LayoutFinder(StringUtil.isEmpty(template) ? ownerTemplate : template, defaultLayoutNameChars);
        String url = finder.getSameNameLayoutUrl();

        ITemplateResource resource = null;
        // Each candidate is tried first in localized form and then plain, both under prefix plus
        // layout/.
        String withLocale = getLocaleTemplate(url);
        if (StringUtil.isNotEmpty(withLocale)) {
            resource = computeTemplateResource(configuration, ownerTemplate, withLocale, super.computeResourceName(configuration, ownerTemplate, withLocale, prefix + DEFAULT_LAYOUT_KEY + "/", suffix, templateAliases, templateResolutionAttributes), getCharacterEncoding(), templateResolutionAttributes);
            if (resource.exists()) {
                if (debug) {
                    logger.debug("Find layout template [" + url + "] for:" + ownerTemplate);
                }
                layoutCache.put(finalTemplateName, withLocale);
                return withLocale;
            }
        }

        resource = computeTemplateResource(configuration, ownerTemplate, template, super.computeResourceName(configuration, ownerTemplate, url, prefix + DEFAULT_LAYOUT_KEY + "/", suffix, templateAliases, templateResolutionAttributes), getCharacterEncoding(), templateResolutionAttributes);
        if (resource.exists()) {
            if (debug) {
                logger.debug("Find layout template [" + url + "] for:" + ownerTemplate);
            }
            layoutCache.put(finalTemplateName, url);
            return url;
        }

        // Further candidates come from finder.getLayoutUrl until one exists; when it returns null,
        // default is used and cached without checking that it exists.
        do {
            url = finder.getLayoutUrl();
            if (url == null) {
                layoutCache.put(finalTemplateName, DefaultLayoutName);
                return DefaultLayoutName;
            }
            withLocale = getLocaleTemplate(url);
            if (StringUtil.isNotEmpty(withLocale)) {
                resource = computeTemplateResource(configuration, ownerTemplate, withLocale, super.computeResourceName(configuration, ownerTemplate, withLocale, prefix + DEFAULT_LAYOUT_KEY + "/", suffix, templateAliases, templateResolutionAttributes), getCharacterEncoding(), templateResolutionAttributes);
                if (resource.exists()) {
                    if (debug) {
                        logger.debug("Find layout template [" + url + "] for:" + ownerTemplate);
                    }
                    layoutCache.put(finalTemplateName, withLocale);
                    return withLocale;
                }
            }
            resource = computeTemplateResource(configuration, ownerTemplate, template, super.computeResourceName(configuration, ownerTemplate, url, prefix + DEFAULT_LAYOUT_KEY + "/", suffix, templateAliases, templateResolutionAttributes), getCharacterEncoding(), templateResolutionAttributes);

        } while (!resource.exists());

        if (debug) {
            logger.debug("Find layout template [" + url + "] for:" + ownerTemplate);
        }
        layoutCache.put(finalTemplateName, url);
        return url;
    }

    public boolean isLocaleCountry() {
        return localeCountry;
    }

    public void setLocaleCountry(boolean localeCountry) {
        this.localeCountry = localeCountry;
    }

    public boolean isLocaleLanguage() {
        return localeLanguage;
    }

    public void setLocaleLanguage(boolean localeLanguage) {
        this.localeLanguage = localeLanguage;
    }

    @Override
    protected String computeResourceName(IEngineConfiguration configuration, String ownerTemplate, String template, String prefix, String suffix, Map<String, String> templateAliases, Map<String, Object> templateResolutionAttributes) {
        String simpleTemplate = template;
        // The suffix is removed before searching so locale parts land ahead of it.
        if (template.endsWith(suffix)) {
            simpleTemplate = template.substring(0, template.length() - suffix.length());
        }
        // The flag is set only while LayoutProcessor parses a layout, so those lookups go through
        // searchLayoutTemplate under layout/ and all others through searchTemplate under screen/.
        return super.computeResourceName(configuration, ownerTemplate, LayoutProcessor.isLayout() ? searchLayoutTemplate(configuration, ownerTemplate, simpleTemplate, prefix, suffix, templateAliases, templateResolutionAttributes) : searchTemplate(configuration, ownerTemplate, simpleTemplate, prefix, suffix, templateAliases, templateResolutionAttributes), LayoutProcessor.isLayout() ? prefix + DEFAULT_LAYOUT_KEY + "/" : prefix + DEFAULT_SCREEN_KEY + "/", suffix, templateAliases, templateResolutionAttributes);
    }
}
