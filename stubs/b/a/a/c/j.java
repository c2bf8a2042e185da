/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.client.HttpClient
 * (httpclient 4.x). A real HttpClient; b.a.a.h.b.i is the implementation.
 */
package b.a.a.c;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public interface j extends HttpClient {

	/** execute(request, responseHandler): runs the request and returns what the handler makes of the response. */
	<T> T a(HttpUriRequest request, q<? extends T> responseHandler) throws IOException;
}
