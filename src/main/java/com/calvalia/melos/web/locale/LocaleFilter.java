/*
 * Servlet filter and Spring LocaleResolver that fix one locale per request. It takes the locale
 * from a "language|country" cookie, then from a request parameter with the same name, then from
 * the request's own locale if supported. Failing that, it uses the first supported locale from the
 * request's preference list or defaultLocale, and writes it to a cookie. The result is kept in a
 * request attribute, which resolveLocale reads and which stops a second run on forwards, and in
 * VisitorLocale for the length of the chain.
 */
package com.calvalia.melos.web.locale;

import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.web.nosession.CookiesManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.servlet.LocaleResolver;

/**
 * 多语言切换的filter,支持本地编码保存在cookie中.
 */
public class LocaleFilter extends GenericFilterBean implements Filter, LocaleResolver{
	/**
	 * Request attribute key, an underscore plus the short class name; it holds the chosen Locale.
	 */
	private static final String ThisTag= "_"+ClassUtils.getShortClassName(LocaleFilter.class);
    //cookie的域名
    private String metaDomain;
    //本地化cookie的保存名字
    private String localeCookieName;
    //支持本地化的语言
    private Locale[] supportLocales;
    //默认的本地化语言
    private Locale defaultLocale;
    
    public void setMetaDomain(String metaDomain) {
        this.metaDomain = metaDomain;
    }
    
    public void setLocaleCookieName(String localeCookieName) {
		this.localeCookieName = localeCookieName;
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain fc) throws IOException, ServletException {
		// Set by an earlier pass on this request, so the filter passes through and leaves
		// VisitorLocale to the outer pass, whose finally clears it.
		if(request.getAttribute(ThisTag)!=null){
			fc.doFilter(request, response);
			return;
		}
		HttpServletRequest httpServletRequest=(HttpServletRequest)request;
		//直接从cookie取出用户本次访问的locale
		String localeCookieStr=CookiesManager.readCookieValue(httpServletRequest.getCookies(),localeCookieName);
		//如果url中有设置locale参数的话，用该参数
		String localeParmStr=httpServletRequest.getParameter(localeCookieName);
	    LocaleStore localeStore=null;
		// The cookie wins over the parameter, and either one needs a '|'; "en|US" gives the parts
		// "en" and "US".
		if(!StringUtil.isEmpty(localeCookieStr)&&localeCookieStr.indexOf("|")>-1){
			String[] ss=StringUtil.splitPreserveAllTokens(localeCookieStr, '|');
			localeStore=new LocaleStore(ss[0],ss[1]);
		}else if(StringUtil.isNotEmpty(localeParmStr)&&localeParmStr.indexOf("|")>-1){
			String[] ss=StringUtil.splitPreserveAllTokens(localeParmStr, '|');
			localeStore=new LocaleStore(ss[0],ss[1]);
		}else{
			localeStore=new LocaleStore();
			Locale locale=httpServletRequest.getLocale();
			//不支持的locale留空,下面取request中可用的locale或defaultLocale
			if(supportLocale(locale)) localeStore.setLocale(locale);
		}
		Locale locale=localeStore.getLocale();
		// Reached when no cookie or parameter applied and the request's locale is unsupported;
		// only this path writes the cookie here.
		if(locale==null) {
			locale=getDefaultLocale(request);
			localeStore.setLocale(locale);
			Cookie localeCookie = new Cookie(localeCookieName, localeStore.getLanguage() + "|" + localeStore.getCountry());
			if (!StringUtil.isEmpty(metaDomain)) {
				localeCookie.setDomain(metaDomain);
			}
			localeCookie.setHttpOnly(false);
			// Max age -1 keeps the cookie for the browser session only, and path "/" sends it for
			// the whole site.
			localeCookie.setMaxAge(-1);
			localeCookie.setPath("/");
			((HttpServletResponse)response).addCookie(localeCookie);
			
		}
		
		// Bound to the thread before the chain and removed in finally, so a pooled thread does not
		// carry it into the next request.
		VisitorLocale.setCurrent(localeStore.getLocale());
		httpServletRequest.setAttribute(ThisTag, localeStore.getLocale());
		try{
			fc.doFilter(httpServletRequest,response);
		}finally{
			VisitorLocale.removeCurrent();
		}
		
	}
	
	/**
	 * Null when the filter has not run for this request.
	 */
	public Locale resolveLocale(HttpServletRequest request) {
		return (Locale)request.getAttribute(ThisTag);
	}

	public void setLocale(HttpServletRequest request, HttpServletResponse response,Locale locale) {
		//检查新的locale是否被支持，不支持就直接返回
		if(locale!=null&&!supportLocale(locale)){
			return;
		}
		
		LocaleStore localeStore=new LocaleStore();
		if(locale!=null) {
			localeStore.setLocale(locale);
			Cookie localeCookie = new Cookie(localeCookieName, localeStore.getLanguage() + "|" + localeStore.getCountry());
			if (!StringUtil.isEmpty(metaDomain)) {
				localeCookie.setDomain(metaDomain);
			}
			localeCookie.setHttpOnly(false);
			localeCookie.setMaxAge(-1);
			localeCookie.setPath("/");
			response.addCookie(localeCookie);
		}
		VisitorLocale.setCurrent(localeStore.getLocale());
		request.setAttribute(ThisTag,localeStore.getLocale());
	}
	
	//先去request里面取可用的locale列表，如果有可用的，就使用之
	//否则使用defaultLocale
	private Locale getDefaultLocale(ServletRequest request){
		Locale locale=getLocaleFromRequest(request);
		if(locale!=null){
			if(this.logger.isDebugEnabled()){
				this.logger.debug("get locale from request get locale:"+locale);
			}
			return locale;
		}
		if(this.logger.isDebugEnabled()){
			this.logger.debug("get default locale:"+defaultLocale);
		}
		
		return this.defaultLocale;
	}
	
	private Locale getLocaleFromRequest(ServletRequest request){
		// Walks the request's locales in preference order and returns the first exact match, so
		// "en_US" does not match a supported "en".
		for(Enumeration<Locale> locales=request.getLocales();locales.hasMoreElements();){
			Locale locale=locales.nextElement();
			//检查是否是支持的locale
			for(int i=0;i<supportLocales.length;i++){
				if(locale.equals(supportLocales[i])){
					return locale;
				}
			}
		}
		
		return null;
	}
	
	private boolean supportLocale(Locale locale){
		for(int i=0;i<supportLocales.length;i++){
			if(locale.equals(supportLocales[i])){
				return true;
			}
		}
		return false;
	}
	
	public void setDefaultLocale(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}
	
	public void setSupportLocales(String[] supportLocales) {
		this.supportLocales=new Locale[supportLocales.length];
		for(int i=0;i<supportLocales.length;i++){
			// Parses strings such as "zh_CN" into a Locale with language "zh" and country "CN".
			this.supportLocales[i]=StringUtils.parseLocaleString(supportLocales[i]);
		}
		
	}

	@Override
	public void afterPropertiesSet()throws ServletException {
		super.afterPropertiesSet();
		// Publishes defaultLocale to VisitorLocale once properties are set.
		VisitorLocale.setDefault(defaultLocale);
	}
	
	
}
