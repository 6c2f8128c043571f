/*
 * Maps each value class to the StreamIO that turns it into bytes and back. CacheManager fills one
 * by chaining calls to with. The streaming storages look up the stored value's class on put and
 * the requested class on get. The lookup climbs only the superclass chain, so a mapping registered
 * for an interface never matches.
 */
package com.midavel.android.cache.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.tools.cache.stream.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Which stream reader and writer handles which class of values.
 */
public class IoMapping {
	/** A bitmap as PNG. */
	public static final StreamIO<Bitmap> BITMAP = new StreamIO<Bitmap>() {
		@Override
		public Bitmap read(InputStream inputStream) throws IOException {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			// decodeStream gives null for bytes that are not an image; throwing here lets storages
			// treat this like any other failed read.
			if (bitmap == null) {
				throw new IOException("not an image");
			}
			return bitmap;
		}

		@Override
		public void write(Bitmap value, OutputStream outputStream) throws IOException {
			// compress reports failure by returning false, not by throwing, so the result is
			// checked.
			if (!value.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
				throw new IOException("bitmap not written");
			}
		}
	};

	/** A JSON array as UTF-8 text. */
	public static final StreamIO<JSONArray> JSON_ARRAY = new StreamIO<JSONArray>() {
		@Override
		public JSONArray read(InputStream inputStream) throws IOException {
			try {
				return new JSONArray(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// A malformed array is wrapped so callers handle only IOException.
				throw new IOException(e);
			}
		}

		@Override
		public void write(JSONArray value, OutputStream outputStream) throws IOException {
			outputStream.write(value.toString().getBytes(StandardCharsets.UTF_8));
		}
	};

	private final Map<Class, StreamIO> streamIOs = new LinkedHashMap<>();

	public <T> IoMapping with(Class<T> valueClass, StreamIO<T> streamIO) {
		// A second mapping for the same class replaces the first, and returning this lets calls
		// chain.
		streamIOs.put(valueClass, streamIO);
		return this;
	}

	/**
	 * The reader and writer for the class or the nearest class it extends; null when none.
	 */
	public StreamIO forClass(Class valueClass) {
		for (Class cls = valueClass; cls != null; cls = cls.getSuperclass()) {
			if (streamIOs.containsKey(cls)) {
				return streamIOs.get(cls);
			}
		}
		return null;
	}
}
