/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.params.HttpConnectionParams (httpcore 4.x). Hands on to the real one; the four
 * setters used are also in the Android framework's copy (android-all), so either copy works.
 */
package b.a.a.k;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class c_2 {

	private c_2() {
	}

	/** setStaleCheckingEnabled(params, value) */
	public static void b(HttpParams params, boolean value) {
		HttpConnectionParams.setStaleCheckingEnabled(params, value);
	}

	/** setConnectionTimeout(params, millis) */
	public static void c(HttpParams params, int millis) {
		HttpConnectionParams.setConnectionTimeout(params, millis);
	}

	/** setSoTimeout(params, millis): the socket read timeout. */
	public static void a(HttpParams params, int millis) {
		HttpConnectionParams.setSoTimeout(params, millis);
	}

	/** setSocketBufferSize(params, bytes) */
	public static void b(HttpParams params, int bytes) {
		HttpConnectionParams.setSocketBufferSize(params, bytes);
	}
}
