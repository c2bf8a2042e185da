/*
 * Stand-in for the app's obfuscated copy of Apache httpmime's
 * org.apache.http.entity.mime.content.ByteArrayBody (httpmime 4.x). It is the real ByteArrayBody.
 */
package b.a.a.g.a.a;

import org.apache.http.entity.mime.content.ByteArrayBody;

@SuppressWarnings("deprecation")
public class b_2 extends ByteArrayBody {

	public b_2(byte[] data, String mimeType, String filename) {
		super(data, mimeType, filename);
	}

	/** getContentLength() */
	public long e() {
		return getContentLength();
	}
}
