/*
 * Stand-in for the app's obfuscated copy of Apache httpmime's
 * org.apache.http.entity.mime.FormBodyPart (httpmime 4.x). It is the real FormBodyPart, so it can
 * go straight into a real MultipartEntityBuilder (addPart).
 */
package b.a.a.g.a;

import b.a.a.g.a.a.b_2;

import org.apache.http.entity.mime.FormBodyPart;

@SuppressWarnings("deprecation")
public class a_2 extends FormBodyPart {

	public a_2(String name, b_2 body) {
		super(name, body);
	}

	/** getName() */
	public String a() {
		return getName();
	}

	/** getBody(); always the b_2 given to the constructor. */
	public b_2 b() {
		return (b_2) getBody();
	}
}
