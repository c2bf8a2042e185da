/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.client.utils.URIBuilder (httpclient 4.2+). It is the real URIBuilder.
 */
package b.a.a.c.e;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

public class b_2 extends URIBuilder {

	public b_2(String uri) throws URISyntaxException {
		super(uri);
	}

	/** addParameter(name, value) */
	public b_2 a(String name, String value) {
		addParameter(name, value);
		return this;
	}

	/** build() */
	public URI a() throws URISyntaxException {
		return build();
	}
}
