/*
 * Stand-in for the app's obfuscated copy of Jackson core's
 * com.fasterxml.jackson.core.JsonGenerator (jackson-core 2.x). It is a real JsonGenerator (a
 * JsonGeneratorDelegate around the one the factory made), so the full Jackson names work on it
 * too; the short names are the obfuscated ones the app calls.
 */
package com.a.a.a;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

public class e_2 extends JsonGeneratorDelegate {

	public e_2(JsonGenerator generator) {
		super(generator);
	}

	/** writeEndArray() */
	public void b() throws IOException {
		writeEndArray();
	}

	/** writeStartObject() */
	public void c() throws IOException {
		writeStartObject();
	}

	/** writeEndObject() */
	public void d() throws IOException {
		writeEndObject();
	}

	/** writeNull() */
	public void e() throws IOException {
		writeNull();
	}

	/** writeString(text) */
	public void b(String text) throws IOException {
		writeString(text);
	}

	/** writeNumber(value) */
	public void b(int value) throws IOException {
		writeNumber(value);
	}

	/** writeArrayFieldStart(fieldName) */
	public void d(String fieldName) throws IOException {
		writeArrayFieldStart(fieldName);
	}

	/** writeObjectFieldStart(fieldName) */
	public void e(String fieldName) throws IOException {
		writeObjectFieldStart(fieldName);
	}

	/** writeStringField(fieldName, value) */
	public void a(String fieldName, String value) throws IOException {
		writeStringField(fieldName, value);
	}

	/** writeNumberField(fieldName, value) */
	public void a(String fieldName, int value) throws IOException {
		writeNumberField(fieldName, value);
	}

	/** writeNumberField(fieldName, value) */
	public void a(String fieldName, long value) throws IOException {
		writeNumberField(fieldName, value);
	}

	/** writeNumberField(fieldName, value) */
	public void a(String fieldName, float value) throws IOException {
		writeNumberField(fieldName, value);
	}

	/** writeNumberField(fieldName, value) */
	public void a(String fieldName, double value) throws IOException {
		writeNumberField(fieldName, value);
	}
}
