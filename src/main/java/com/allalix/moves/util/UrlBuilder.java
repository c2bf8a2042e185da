package com.allalix.moves.util;

import android.content.Context;
import android.text.TextUtils;

import com.allalix.moves.AppConfig;
import com.allalix.moves.ProfileStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an API URL: the server base, a path and query parameters in the order added.
 * The base is the developer mock server when that is switched on, otherwise the server named in
 * the registration, otherwise the configured API URL.
 */
public class UrlBuilder {

	private final String base;
	private String path = "";
	private final StringBuilder query = new StringBuilder();

	public UrlBuilder(Context context) {
		ProfileStore store = ProfileStore.getInstance(context);
		String server;
		if (store.isMockServerEnabled() && !TextUtils.isEmpty(store.getMockServerAddress())) {
			server = store.getMockServerAddress();
		} else if (!TextUtils.isEmpty(store.getServer())) {
			server = store.getServer();
		} else {
			server = AppConfig.DEFAULT.getApiUrl();
		}
		// a trailing slash is dropped, the path brings its own
		this.base = (server != null && server.endsWith("/")) ? server.substring(0, server.length() - 1) : server;
	}

	/**
	 * Sets the path that follows the base, e.g. "/api/v1/user/places/search".
	 */
	public UrlBuilder setPath(String path) {
		this.path = path.startsWith("/") ? path : "/" + path;
		return this;
	}

	public UrlBuilder addIntParam(String key, int value) {
		return addTextParam(key, String.valueOf(value), false);
	}

	public UrlBuilder addDoubleParam(String key, double value) {
		return addTextParam(key, String.valueOf(value), false);
	}

	/**
	 * Adds key=value; with encode the value is URL encoded (UTF-8) first.
	 */
	public UrlBuilder addTextParam(String key, String value, boolean encode) {
		if (encode) {
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException("UTF-8 not supported", e);
			}
		}
		query.append(query.length() == 0 ? '?' : '&').append(key).append('=').append(value);
		return this;
	}

	@Override
	public String toString() {
		return base + path + query;
	}

}
