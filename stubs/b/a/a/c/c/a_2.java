/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.client.params.HttpClientParams (httpclient 4.x). Hands on to the real one.
 */
package b.a.a.c.c;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpParams;

public final class a_2 {

	private a_2() {
	}

	/** setRedirecting(params, value): whether the client follows redirects by itself. */
	public static void a(HttpParams params, boolean value) {
		HttpClientParams.setRedirecting(params, value);
	}
}
