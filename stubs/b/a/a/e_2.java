/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's org.apache.http.Header
 * (httpcore 4.x). A real BasicHeader copied from a response header.
 */
package b.a.a;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class e_2 extends BasicHeader {

	public e_2(Header header) {
		super(header.getName(), header.getValue());
	}

	/** getValue() */
	public String d() {
		return getValue();
	}
}
