/*
 * Backs OkHttp's cookie jar with the platform CookieManager. Cookies from responses are written
 * into it, and the cookies it holds for a URL are parsed back for requests. One shared instance
 * serves every client.
 */
package com.midavel.android.web;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Lets OkHttp share the web views' cookies, so native requests and pages keep one session.
 */
public class WebkitCookieManagerProxy implements CookieJar {
	private static final WebkitCookieManagerProxy INSTANCE = new WebkitCookieManagerProxy();

	public static WebkitCookieManagerProxy getInstance() {
		return INSTANCE;
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : cookies) {
			// cookie.toString() gives Set-Cookie form, so attributes such as path and expiry go in
			// along with the name and value.
			cookieManager.setCookie(url.toString(), cookie.toString());
		}
		cookieManager.flush();
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> cookies = new ArrayList<>();
		String header = CookieManager.getInstance().getCookie(url.toString());
		if (header != null) {
			// The manager returns one header such as "a=1; b=2", which is split here into trimmed
			// pairs. A pair that Cookie.parse rejects is skipped, and a null header gives an empty
			// list.
			for (String pair : header.split(";")) {
				Cookie cookie = Cookie.parse(url, pair.trim());
				if (cookie != null) {
					cookies.add(cookie);
				}
			}
		}
		return cookies;
	}
}
