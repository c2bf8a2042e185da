/*
 * Wraps a gzip-encoded answer's entity in a decompressing entity before the response handler reads
 * it; any other answer passes through untouched.
 */
package com.allalix.moves.api;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.DecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Unpacks gzip-encoded answers (asked for by RequestInterceptor), so the response handlers always
 * read plain bodies.
 */
public class ResponseInterceptor implements HttpResponseInterceptor {

	private final static boolean DEBUG = DeepLinks.debugMode;
	private final static String TAG = Logger.tagFor(ResponseInterceptor.class);

	final ApiClientProvider provider;

	public ResponseInterceptor(ApiClientProvider provider) {
		this.provider = provider;
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		final HttpEntity entity = response.getEntity();
		// An entity the client has already unpacked is left as it is.
		if (entity == null || entity instanceof DecompressingEntity) {
			return;
		}
		// A missing Content-Encoding header means a plain body. The header may list several
		// codings, and the first element named gzip, compared without case, triggers the wrap.
		final Header encoding = entity.getContentEncoding();
		if (encoding != null) {
			for (HeaderElement element : encoding.getElements()) {
				if ("gzip".equalsIgnoreCase(element.getName())) {
					if (DEBUG) {
						Logger.logDebug(TAG, "unpacking gzip response");
					}
					// Returning here keeps the entity from being wrapped twice. The wrapper
					// unpacks the bytes as the handler reads its content.
					response.setEntity(new GzipDecompressingEntity(entity));
					return;
				}
			}
		}
	}
}
