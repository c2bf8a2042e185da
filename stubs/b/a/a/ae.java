/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.StatusLine
 * (httpcore 4.x). A real BasicStatusLine copied from the response's status line.
 */
package b.a.a;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;

public class ae extends BasicStatusLine {

	public ae(StatusLine statusLine) {
		super(statusLine.getProtocolVersion(), statusLine.getStatusCode(), statusLine.getReasonPhrase());
	}

	/** getStatusCode() */
	public int b() {
		return getStatusCode();
	}

	/** getReasonPhrase() */
	public String c() {
		return getReasonPhrase();
	}
}
