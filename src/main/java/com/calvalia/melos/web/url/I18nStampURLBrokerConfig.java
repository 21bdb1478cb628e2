/*
 * Maps the current visitor's locale to a country-specific URL and to a "/country/language" path
 * prefix. Both maps are filled by setters, and lookups fall back to defaults taken from
 * setDefaultLocale. That setter should run before any lookup, since otherwise the fallbacks are
 * null.
 */
package com.calvalia.melos.web.url;

import com.calvalia.melos.web.locale.VisitorLocale;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 返回本地化后的url 地址
 * 
 */
public class I18nStampURLBrokerConfig extends URLConfig {

    private static final Logger logger = Logger.getLogger(I18nStampURLBrokerConfig.class);
    protected Map<String, String> country2Url = new LinkedHashMap<String, String>();
    protected Map<Locale, String> locale2path = new LinkedHashMap<Locale, String>();

    protected String defalutPath;
    protected String defaultCountry;

    /**
     * Looks up the lowercased visitor country, so locale zh_CN finds key "cn"; an unknown country
     * or absent locale yields the default URL.
     */
    @Override
    public String getURL() {
        Locale locale = VisitorLocale.getCurrent();
        if (locale == null) {
            return getDefaultUrl();
        }
        String country = locale.getCountry();
        if (country == null) {
            country = VisitorLocale.getDefault().getCountry();
        }
        if (country == null) {
            return getDefaultUrl();
        }
        country = country.toLowerCase();
        String host = country2Url.get(country);
        if (host == null) {
            return getDefaultUrl();
        }
        return host;
    }

    /**
     * Returns null when no default locale was set or its country has no URL entry.
     */
    public String getDefaultUrl() {
        return country2Url.get(defaultCountry);
    }

    /**
     * @return 根据当前用户 请前的 url 访问都加上国家与地区的路径,如 中国:/cn/zh
     */
    public String getLanPath() {
        Locale locale = VisitorLocale.getCurrent();
        if (locale == null) {
            return defalutPath;
        }
        return getCountryLanPath(locale);
    }

    /**
     * Lookup is by exact Locale equality, so a supported zh_CN does not match a plain zh locale,
     * which gets the default path instead.
     */
    public String getCountryLanPath(Locale locale) {
        String find = locale2path.get(locale);
        if (find != null) {
            return find;
        }
        return defalutPath;
    }

    /**
     * 设置url,将分解为 Map<国家,Url>
     * 
     * @param urls
     *            ,分隔的所有国家与域名
     */
    public void setUrls(String urls) {
        country2Url = new LinkedHashMap<String, String>();
        for (String s : urls.split(",")) {
            if (s == null) {
                continue;
            }
            s = s.trim();
            String[] kv = s.split("=");
            country2Url.put(kv[0].trim().toLowerCase(), kv[1].trim());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("init urls:" + country2Url);
        }
    }

    /**
     * Copies the entries into a new map, normalising keys the same way as setUrls while keeping
     * the values as given.
     */
    public void setCountry2Url(Map<String, String> country2Url) {
        this.country2Url = new LinkedHashMap<String, String>(country2Url.size());
        for (Map.Entry<String, String> en : country2Url.entrySet()) {
            this.country2Url.put(en.getKey().trim().toLowerCase(), en.getValue());
        }
    }

    public Map<String, String> getCountry2Url() {
        return country2Url;
    }

    /**
     * Sets the default country key and the default path together, e.g. zh_CN gives "cn" and
     * "/cn/zh".
     */
    public void setDefaultLocale(Locale locale) {
        defaultCountry = locale.getCountry().toLowerCase();
        defalutPath = buildPath(locale);
    }

    /**
     * 国家与区域的path 路径,如 语言_国家 zh_CN => /cn/zh
     * 
     * @param localPath
     */
    public void setSupportLocales(String[] localPath) {
        locale2path = new LinkedHashMap<Locale, String>(localPath.length);
        for (int i = 0; i < localPath.length; i++) {
            Locale lo = StringUtils.parseLocaleString(localPath[i]);
            locale2path.put(lo, buildPath(lo));
        }
    }

    /**
     * Uses country then language, so en_US becomes "/us/en".
     */
    private String buildPath(Locale lo) {
        return "/" + lo.getCountry().toLowerCase() + "/" + lo.getLanguage().toLowerCase();
    }

}
