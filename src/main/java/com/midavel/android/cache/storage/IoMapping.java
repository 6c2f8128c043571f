package com.midavel.android.cache.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.tools.cache.stream.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which stream reader and writer handles which class of values.
 */
public class IoMapping {
	/** A bitmap as PNG. */
	public static final StreamIO<Bitmap> BITMAP = new StreamIO<Bitmap>() {
		@Override
		public Bitmap read(InputStream inputStream) throws IOException {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			if (bitmap == null) {
				throw new IOException("not an image");
			}
			return bitmap;
		}

		@Override
		public void write(Bitmap value, OutputStream outputStream) throws IOException {
			if (!value.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
				throw new IOException("bitmap not written");
			}
		}
	};

	private final Map<Class, StreamIO> streamIOs = new LinkedHashMap<>();

	public <T> IoMapping with(Class<T> valueClass, StreamIO<T> streamIO) {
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
