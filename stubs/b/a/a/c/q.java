/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.client.ResponseHandler (httpclient 4.x). It is a real ResponseHandler, so a q
 * can be handed straight to the real client's execute(request, handler).
 */
package b.a.a.c;

import b.a.a.s;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public interface q<T> extends ResponseHandler<T> {

	/** handleResponse(response) */
	T a(s response) throws IOException;

	@Override
	default T handleResponse(HttpResponse response) throws IOException {
		return a(new s(response));
	}
}
