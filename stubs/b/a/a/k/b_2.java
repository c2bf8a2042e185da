/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.params.BasicHttpParams (httpcore 4.x). It is the real BasicHttpParams; only the
 * HttpParams interface methods are used on it, which the Android framework's own copy of
 * HttpParams (in android-all) has too.
 */
package b.a.a.k;

import org.apache.http.params.BasicHttpParams;

public class b_2 extends BasicHttpParams {
}
