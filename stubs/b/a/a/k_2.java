/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.HttpEntity
 * (httpcore 4.x). A real HttpEntityWrapper around the response's entity.
 */
package b.a.a;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.util.EntityUtils;

public class k_2 extends HttpEntityWrapper {

	public k_2(HttpEntity entity) {
		super(entity);
	}

	/** consumeContent(): reads the rest of the body and closes its stream. */
	public void h() throws IOException {
		EntityUtils.consume(this);
	}
}
