/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.util.EntityUtils
 * (httpcore 4.x). Hands on to the real EntityUtils.
 */
package b.a.a.n;

import b.a.a.k_2;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.util.EntityUtils;

public final class d {

	private d() {
	}

	/** toString(entity): the body as text, decoded as the real EntityUtils does (entity charset first). */
	public static String c(k_2 entity) throws IOException {
		return EntityUtils.toString(entity);
	}

	/** toString(entity, defaultCharset) */
	public static String a(k_2 entity, Charset defaultCharset) throws IOException {
		return EntityUtils.toString(entity, defaultCharset);
	}
}
