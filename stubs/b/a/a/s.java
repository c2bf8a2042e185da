/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.HttpResponse
 * (httpcore 4.x). Wraps a real org.apache.http.HttpResponse and hands each call on to it.
 */
package b.a.a;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class s {

	private final HttpResponse response;

	public s(HttpResponse response) {
		this.response = response;
	}

	/** getStatusLine() */
	public ae a() {
		return new ae(response.getStatusLine());
	}

	/** getEntity(); null when the response has no body. */
	public k_2 b() {
		HttpEntity entity = response.getEntity();
		return entity == null ? null : new k_2(entity);
	}

	/** getFirstHeader(name); null when there is no such header. */
	public e_2 c(String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : new e_2(header);
	}
}
