/*
 * Picks the reader and writer for each value from the IoMapping, then hands them to the subclass's
 * get and put, which do the stream work.
 */
package com.midavel.android.cache.storage;

import com.midavel.tools.cache.stream.StreamIO;
import com.midavel.tools.log.Logger;

/**
 * A storage that keeps values as streams, each class through its reader and writer.
 */
public abstract class StreamingStorage extends Storage {
	protected final Logger logger = new Logger(getClass().getSimpleName());
	private final IoMapping ioMapping;

	protected StreamingStorage(IoMapping ioMapping) {
		this.ioMapping = ioMapping;
	}

	@Override
	public <T> T get(Object key, Class<T> valueClass) {
		StreamIO streamIO = ioMapping.forClass(valueClass);
		Object value = key != null && streamIO != null ? get(key, streamIO) : null;
		// The class is checked again because a reader mapped for a superclass may give an object
		// that is not of the requested class.
		return valueClass.isInstance(value) ? valueClass.cast(value) : null;
	}

	@Override
	public boolean put(Object key, Object value) {
		StreamIO streamIO = value != null ? ioMapping.forClass(value.getClass()) : null;
		// A null key, a null value or an unmapped class gives false without calling the subclass.
		return key != null && streamIO != null && put(key, value, streamIO);
	}

	protected abstract Object get(Object key, StreamIO streamIO);

	protected abstract boolean put(Object key, Object value, StreamIO streamIO);
}
