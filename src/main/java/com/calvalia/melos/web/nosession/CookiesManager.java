package com.calvalia.melos.web.nosession;

import javax.servlet.http.Cookie;

public class CookiesManager {

	/**
	 * value of the named cookie, or null when the request carries none
	 */
	public static String readCookieValue(Cookie[] cookies, String name) {
		if (cookies == null || name == null) return null;
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) return cookie.getValue();
		}
		return null;
	}
}
