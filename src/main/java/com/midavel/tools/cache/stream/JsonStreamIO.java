package com.midavel.tools.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object as UTF-8 text. Text that is not a JSON object reads as an IOException.
 */
public enum JsonStreamIO implements StreamIO<JSONObject> {
	INSTANCE;

	@Override
	public JSONObject read(InputStream inputStream) throws IOException {
		try {
			return new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(JSONObject value, OutputStream outputStream) throws IOException {
		outputStream.write(value.toString().getBytes(StandardCharsets.UTF_8));
	}
}
