package com.midavel.tools.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads values of one kind from a stream and writes them to one.
 */
public interface StreamIO<T> {
	T read(InputStream inputStream) throws IOException;

	void write(T value, OutputStream outputStream) throws IOException;
}
