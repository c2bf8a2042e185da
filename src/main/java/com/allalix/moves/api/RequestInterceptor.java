/*
 * Adds a gzip Accept-Encoding header to outgoing requests and logs each request line in debug
 * builds.
 */
package com.allalix.moves.api;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Asks for gzip-compressed answers on every request that does not choose its encoding itself;
 * ResponseInterceptor unpacks them.
 */
public class RequestInterceptor implements HttpRequestInterceptor {

	private final static boolean DEBUG = DeepLinks.debugMode;
	private final static String TAG = Logger.tagFor(RequestInterceptor.class);

	final ApiClientProvider provider;

	public RequestInterceptor(ApiClientProvider provider) {
		this.provider = provider;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		// A header the request already set is kept: HttpAccountApi.fetchData sets identity when
		// gzip is off, so that answer comes back uncompressed.
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
		if (DEBUG) {
			Logger.logDebug(TAG, "request: " + request.getRequestLine());
		}
	}
}
