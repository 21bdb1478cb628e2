/*
 * Binds Thymeleaf and web settings from properties, each with a default, and builds the beans for
 * the view layer. The support property is shared: the locale filter and the template resolver each
 * split it into their supported locales. The beans form a chain. The template resolver bean is
 * injected into the template engine bean, and the engine is injected into the view resolver. The
 * setters can change the bound values, but only before a bean method reads them, because each bean
 * copies the values when it is built.
 */
package com.calvalia.melos;

import com.calvalia.melos.util.ObjectFactory;
import com.calvalia.melos.util.SpringObjectFactory;
import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.util.httpclient.ConnectionManager;
import com.calvalia.melos.web.dialect.MelosDialect;
import com.calvalia.melos.web.dialect.MelosObjectDialect;
import com.calvalia.melos.web.locale.LocaleFilter;
import com.calvalia.melos.web.templateresolver.I18nSpringResourceTemplateResolver;
import com.calvalia.melos.web.thymeleaf.view.ThymeleafLayoutViewResolver;
import com.calvalia.melos.web.url.URLBrokerLauncherInterceptor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.filter.OrderedCharacterEncodingFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.thymeleaf.ITemplateEngine;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.spring4.SpringTemplateEngine;
import org.thymeleaf.templateresolver.ITemplateResolver;

@Configuration
public class MelosConfig {

    @Value("${spring.thymeleaf.prefix:classpath:/templates/}")
    private String prefix;
    @Value("${spring.thymeleaf.suffix:.htm}")
    private String suffix;
    @Value("${spring.thymeleaf.templateMode:HTML5}")
    private String templateMode;
    @Value("${spring.thymeleaf.cacheable:false}")
    private boolean cacheable;
    @Value("${spring.thymeleaf.encoding:UTF-8}")
    private String thymeleafEncoding;
    @Value("${facewall.web.encoding:UTF-8}")
    private String encoding;
    @Value("${spring.thymeleaf.content-type:text/html}")
    private String contentType;

    @Value("${facewall.web.locale.country:false}")
    private boolean localeCountry = false;
    @Value("${facewall.web.locale.language:true}")
    private boolean localeLanguage = true;
    /**
     * Holds a comma-separated list of locales in language_country form. The default, zh_CN, gives
     * a single locale.
     */
    @Value("${facewall.web.locale.support:zh_CN}")
    private String support = "zh_CN";

    /**
     * Overrides the injected value. It only takes effect if it is called before templateResolver()
     * copies the field.
     */
    public void setLocaleCountry(boolean localeCountry) {
        this.localeCountry = localeCountry;
    }

    public void setLocaleLanguage(boolean localeLanguage) {
        this.localeLanguage = localeLanguage;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTemplateMode(String templateMode) {
        this.templateMode = templateMode;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    @Bean(name = "encodingFilterBean")
    public CharacterEncodingFilter encodingFilterBean() {
        // Ordered first, so the encoding is set before any other filter reads a parameter.
        CharacterEncodingFilter characterEncodingFilter = new OrderedCharacterEncodingFilter();
        // Takes its value from facewall.web.encoding, not from the Thymeleaf encoding used by the
        // view resolver.
        characterEncodingFilter.setEncoding(encoding);
        return characterEncodingFilter;
    }

    @Bean(name = "objectFactory")
    public ObjectFactory objectFactory() {
        return new SpringObjectFactory();
    }

    /**
     * The visitor locale filter, also the LocaleResolver of the views. Its default locale is the
     * first supported one.
     */
    @Bean(name = "localeResolver")
    public LocaleFilter localeResolver() {
        LocaleFilter localeFilter = new LocaleFilter();
        // A value such as "zh_CN,en_US" gives two entries. The first one, zh_CN, becomes the
        // default locale, and Spring's parseLocaleString turns it into Locale("zh", "CN").
        String[] supportLocales = StringUtil.split(support, ",");
        localeFilter.setLocaleCookieName("locale");
        localeFilter.setSupportLocales(supportLocales);
        localeFilter.setDefaultLocale(StringUtils.parseLocaleString(supportLocales[0]));
        return localeFilter;
    }

    @Bean(name = "connectionManager")
    public ConnectionManager connectionManager() {
        return new ConnectionManager();
    }

    @Bean(name = "urlBrokerLauncherInterceptor")
    public URLBrokerLauncherInterceptor urlBrokerLauncherInterceptor() {
        return new URLBrokerLauncherInterceptor();
    }

    @Bean(name = "templateResolver")
    public I18nSpringResourceTemplateResolver templateResolver() {
        I18nSpringResourceTemplateResolver i18nSpringResourceTemplateResolver = new I18nSpringResourceTemplateResolver();
        i18nSpringResourceTemplateResolver.setPrefix(prefix);
        i18nSpringResourceTemplateResolver.setSuffix(suffix);
        i18nSpringResourceTemplateResolver.setTemplateMode(templateMode);
        i18nSpringResourceTemplateResolver.setCacheable(cacheable);
        i18nSpringResourceTemplateResolver.setLocaleCountry(localeCountry);
        i18nSpringResourceTemplateResolver.setLocaleLanguage(localeLanguage);
        // Each entry is split at '_' and both ss[0] and ss[1] are read, so every entry needs a
        // country part. For example, "en_US" gives new Locale("en", "US").
        String[] supportLocalesStrs = StringUtil.split(support, ",");
        Locale[] supportLocales = new Locale[supportLocalesStrs.length];
        for (int n = 0; n < supportLocalesStrs.length; n++) {
            String[] ss = StringUtil.split(supportLocalesStrs[n], '_');
            supportLocales[n] = new Locale(ss[0], ss[1]);
        }
        i18nSpringResourceTemplateResolver.setSupportLocales(supportLocales);
        return i18nSpringResourceTemplateResolver;
    }

    @Bean(name = "templateEngine")
    public SpringTemplateEngine templateEngine(ITemplateResolver templateResolver) {
        final SpringTemplateEngine templateEngine = new SpringTemplateEngine();
        templateEngine.setTemplateResolver(templateResolver);
        // A HashSet, so the two dialects are held in no particular order.
        Set<IDialect> additionalDialects = new HashSet<IDialect>();
        additionalDialects.add(new MelosObjectDialect());
        additionalDialects.add(new MelosDialect());
        templateEngine.setAdditionalDialects(additionalDialects);
        return templateEngine;
    }

    @Bean
    public ThymeleafLayoutViewResolver viewResolver(ITemplateEngine templateEngine) {
        ThymeleafLayoutViewResolver viewResolver = new ThymeleafLayoutViewResolver();
        // Spring consults view resolvers in ascending order value, so resolvers with an order
        // below 10 are tried first.
        viewResolver.setOrder(10);
        // Uses spring.thymeleaf.encoding for the response, which is separate from the request
        // encoding set by encodingFilterBean.
        viewResolver.setCharacterEncoding(thymeleafEncoding);
        viewResolver.setContentType(contentType);
        viewResolver.setTemplateEngine(templateEngine);
        return viewResolver;
    }

}
