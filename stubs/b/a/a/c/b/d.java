/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.client.methods.HttpGet (httpclient 4.x). It is the real HttpGet.
 */
package b.a.a.c.b;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public class d extends HttpGet {

	public d(URI uri) {
		super(uri);
	}
}
