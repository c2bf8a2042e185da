/*
 * Stand-in for the app's obfuscated copy of Jackson core's com.fasterxml.jackson.core.JsonFactory
 * (jackson-core 2.x). It is the real JsonFactory.
 */
package com.a.a.a;

import java.io.IOException;
import java.io.OutputStream;

import com.fasterxml.jackson.core.JsonFactory;

public class b_2 extends JsonFactory {

	private static final long serialVersionUID = 1L;

	/** createGenerator(out): a UTF-8 JSON writer on the stream. */
	public e_2 b(OutputStream out) throws IOException {
		return new e_2(createGenerator(out));
	}
}
