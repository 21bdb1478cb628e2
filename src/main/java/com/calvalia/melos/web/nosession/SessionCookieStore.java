/*
 * Keeps session data in cookies for one request in place of a server session. The constructor
 * reads the request cookies and decodes the metadata cookie, which holds the id and timestamps.
 * Each config maps a set of attribute names to one cookie. get decodes a config's cookie into the
 * in-memory context the first time any of its names is read, and put records a change and marks it
 * modified. commit then writes the metadata cookie and re-encodes the cookie of each config
 * holding a modified attribute. commit must run before the response is committed.
 */
package com.calvalia.melos.web.nosession;

import com.calvalia.melos.util.ObjectUtil;
import com.calvalia.melos.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionCookieStore {
	/**
	 * Log entries go out under the NoSessionFilter category.
	 */
	private static final Log log = LogFactory.getLog(NoSessionFilter.class);
	
    /**
     * context in memory
     */
    private Map<String,StoreContext> context = new ConcurrentHashMap<String, StoreContext>();
    /**
     * store config
     */
    private List<SessionCookieStoreConfig> configs;
    /**
     * meta store config
     */
	private SessionCookieStoreConfig metaConfig;
	/**
	 * is new for all config
	 */
	private boolean isNew;
	/**
	 * httpServlet's cookie for response write back
	 */
	private Cookie[] cookies;
	/**
	 * meta data
	 */
	private SessionMetaData metaData;
	
	/**
	 * Initialize SessionCookieStore ! for reload data
	 * @param metaSessionCookieStoreConfig meta data config
	 * @param sessionCookieStoreConfigs cookie store config
	 * @param cookieReader httpServletRequest
	 */
	public SessionCookieStore(SessionCookieStoreConfig metaSessionCookieStoreConfig,List<SessionCookieStoreConfig> sessionCookieStoreConfigs,HttpServletRequest cookieReader){
		this.metaConfig=metaSessionCookieStoreConfig;
		this.configs=sessionCookieStoreConfigs;
		this.cookies=cookieReader.getCookies();
		// The metadata config's encoder must be non-null; with an empty cookie a fresh
		// SessionMetaData is used.
		String cookieValue=CookiesManager.readCookieValue(this.cookies, this.metaConfig.getCookieName());
		if(!StringUtil.isEmpty(cookieValue)){
			this.metaData=(SessionMetaData)this.metaConfig.getEncode().decode(cookieValue);
		}else{
			this.metaData=new SessionMetaData();
		}
	}
	
	/**
	 * invalidate this store
	 */
    public void invalidate() {
        // Only names already loaded into context are cleared; names never read are untouched.
        for(String key:context.keySet()){
        	context.get(key).setValue(null);
        }
    }
    /**
     * Return the object bound with the specified name in this session, or
     * {@code null} if no object is bound under the name.
     *
     * @param key a string specifying the name of the object
     * @return the object with the specified name
     */
    public Object get(String key) {
    	// A cached entry, even one holding null, means this name's cookie was already read.
    	if(this.context.containsKey(key)) return this.context.get(key).getValue();
    	// The first config that lists the key is used, and all of that config's names are loaded
    	// together.
    	for(SessionCookieStoreConfig config:configs){
    		if(!config.getAttributeNames().contains(key)) continue;
    		String cookieValue=CookiesManager.readCookieValue(this.cookies,config.getCookieName());
    		// With no cookie, every name of the config is cached as null so the cookie is not
    		// looked up again.
    		if(StringUtil.isEmpty(cookieValue)) {
    			for(String keyTemp:config.getAttributeNames()) {
    				this.context.put(keyTemp, new StoreContext(null));
    			}
    			break;
    		}
    		// If you set one value Direct custom encode method
    		if(config.getAttributeNames().size()==1) {
    			Object value=config.getEncode()!=null?config.getEncode().decode(cookieValue):SessionDefaultEncode.decode(cookieValue);
    			this.context.put(key,new StoreContext(value));
    		}
    		// If you set more than one value try reduce cookie data for MutiMap
    		else if(config.getAttributeNames().size()>1) {
    			Map<String,Object> map=(Map<String, Object>) (config.getEncode()!=null?config.getEncode().decode(cookieValue):SessionDefaultEncode.decode(cookieValue));
    			for(String keyTemp:config.getAttributeNames()) {
    				this.context.put(keyTemp,new StoreContext(map.get(keyTemp)));
    			}
    		}
    		else {
    			this.context.put(config.getAttributeNames().iterator().next(),new StoreContext(config.getEncode()!=null?config.getEncode().decode(cookieValue):SessionDefaultEncode.decode(cookieValue)));
    		}
    		break;
    	}
        return this.context.containsKey(key)?this.context.get(key).getValue():null;
    }


    /**
     *  put object by key
     * @param key key
     * @param value object
     */
    public void put(String key, Object value) {
    	// A key not yet loaded is stored only through configs that allow updates; a key listed in
    	// none of them is ignored.
    	if(!this.context.containsKey(key)) {
        	for(SessionCookieStoreConfig config:configs){
        		if(!config.isCanUpdate()) continue;
        		for(String name:config.getAttributeNames()){
		        	if(name.equals(key)){
						// Loads the other names sharing this cookie first, so commit, which builds
						// the cookie from context, writes them back with the new value.
						this.get(key);
						this.context.put(key,new StoreContext(value));
						this.context.get(key).setModified(true);
						break;
		        	}
        		}
        	}
    	}else{
    		// An equal value marks nothing, so rewriting the same value causes no cookie write.
    		if(!ObjectUtil.equals(value,this.context.get(key).getValue())) {
    			this.context.get(key).setValue(value);
    			this.context.get(key).setModified(true);
    		}
    	}	
    }

    /**
     *  contain for key
     */
    public boolean containsKey(String key){
    	// Reports whether any config lists the key, not whether a value is stored.
    	for(SessionCookieStoreConfig config:configs){
    		if(config.getAttributeNames().contains(key)) return true;
    	}
    	return false;
    }
    
    /**
     * commit for response
     * @param httpServletResponse
     */
    public void commit(HttpServletResponse httpServletResponse) {
    	if(this.metaData==null) return;
    	try {
    		// The metadata cookie is written on every commit, with its settings taken from
    		// metaConfig.
    		Cookie cookie=new Cookie(metaConfig.getCookieName(), metaConfig.getEncode().encode(this.metaData));
    		if(!StringUtil.isEmpty(metaConfig.getDomain()))
    			cookie.setDomain(metaConfig.getDomain());
    		cookie.setHttpOnly(metaConfig.isHttpOnly());
    		cookie.setMaxAge(metaConfig.getMaxAge());
    		if(!StringUtil.isEmpty(metaConfig.getPath()))
    			cookie.setPath(metaConfig.getPath());
    		cookie.setSecure(metaConfig.isSecure());
    		CookiesManager.writeCookie(cookies, httpServletResponse, cookie, metaConfig.getMaxLength(), metaConfig.getMaxCount());
		}catch(SessionEncoderException e) {
			throw new RuntimeException(e);
		}
    	for(SessionCookieStoreConfig config:configs){
    		// only configs with modified attributes are written back
    		HashMap<String,Object> tmp=new HashMap<String, Object>();
    		// A config whose loaded names are all unmodified is skipped, and its cookie is left as
    		// the browser sent it.
    		boolean allNotModified=true;
    		for(Map.Entry<String, StoreContext> entry:this.context.entrySet()) {
    			if(config.getAttributeNames().contains(entry.getKey())) {
    				if(entry.getValue().isModified()) allNotModified=false;
    				// Null values are left out, so a cleared name disappears from the encoded map.
    				if(entry.getValue().getValue()!=null) tmp.put(entry.getKey(),entry.getValue().getValue());
    			}
    		}
    		try {
    			if(allNotModified) continue;
	    		// Names {a,b} with a set to 1 and b null give tmp {a=1}, which is encoded as a
	    		// map; a single-name config encodes its bare value, and an empty tmp gives a null
	    		// cookie value.
	    		Object value=tmp.size()>0?(
	    				config.getAttributeNames().size()==1?tmp.values().iterator().next():tmp):null;
		    	Cookie cookie=new Cookie(config.getCookieName(), value!=null?(
		    			config.getEncode()!=null?config.getEncode().encode(value):SessionDefaultEncode.encode(value)):null);
	    		// Empty or zero settings on a config fall back to metaConfig's values.
	    		cookie.setDomain(StringUtil.isEmpty(config.getDomain())?metaConfig.getDomain():config.getDomain());
	    		cookie.setHttpOnly(config.isHttpOnly());
	    		int age=config.getMaxAge()==0?metaConfig.getMaxAge():config.getMaxAge();
	    		// The age is doubled: 1800 becomes 3600, -1 stays a session cookie, and anything
	    		// above Integer.MAX_VALUE/2 becomes Integer.MAX_VALUE so the doubling cannot
	    		// overflow.
	    		cookie.setMaxAge(age==-1?-1:Integer.MAX_VALUE/2>=age?age * 2:Integer.MAX_VALUE);
	    		cookie.setPath(StringUtil.isEmpty(config.getPath())?metaConfig.getPath():config.getPath());
	    		cookie.setSecure(config.isSecure());
	    		// A zero max count becomes 1.
	    		CookiesManager.writeCookie(cookies, httpServletResponse, cookie,config.getMaxLength()==0?metaConfig.getMaxLength():config.getMaxLength(),config.getMaxCount()==0?1:config.getMaxCount());
	    	}catch(SessionEncoderException e) {
	    		// An encoding failure skips only this cookie, while a metadata encoding failure
	    		// above is rethrown as a RuntimeException.
	    		log.error("encode attribute cookie "+config.getCookieName()+" error, not written !",e);
	    	}
    	}
    }
    public void setId(String id) {
    	this.metaData.setId(id);
    }
    public void setCreationTime(long creationTime) {
    	this.metaData.setCreationTime(creationTime);
	}
    
    public void setLastAccessedTime(long lastAccessedTime) {
    	this.metaData.setLastAccessedTime(lastAccessedTime);
	}
    
    public long  getLastAccessedTime() {
    	return this.metaData.getLastAccessedTime();
	}
    
    public long getCreationTime() {
		return this.metaData.getCreationTime();
	}

	public String getId() {
		return this.metaData.getId();
	}

	public boolean isNew() {
		return this.isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean timeOut() {
		long nowTime=System.currentTimeMillis();
		// maxAge is in seconds, and 1000L keeps the product in long arithmetic; with maxAge 1800
		// the store times out 1,800,000 ms after the last access, and -1 never times out.
		if(this.metaConfig.getMaxAge()!=-1&&nowTime>this.getLastAccessedTime()+this.metaConfig.getMaxAge()*1000L) return true;
		return false;
	}

	public Set<String> keys(){
		// Holds only names loaded so far, as the live key view of the context map.
		return this.context.keySet();
	}
}
