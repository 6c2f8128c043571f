/*
 * Every get fetches the value afresh and decodes it with the reader that StreamingStorage picked
 * for the requested class. Nothing is written back, so put, contains and remove report false and
 * clear does nothing. CacheManager uses it as the network layer.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.cache.stream.StreamIO;

import okhttp3.Response;

/**
 * Values read from their URLs, the keys; a path is on the current server. It stores nothing.
 */
public class HttpStorage extends StreamingStorage {
	public HttpStorage(IoMapping ioMapping) {
		super(ioMapping);
	}

	@Override
	protected Object get(Object key, StreamIO streamIO) {
		try (Response response = NetUtils.fetch(UrlRecognizer.getFinalURL(key.toString()))) {
			return streamIO.read(response.body().byteStream());
		} catch (Exception e) {
			logger.log("'%s' not read: %s", key, e);
			return null;
		}
	}

	@Override
	protected boolean put(Object key, Object value, StreamIO streamIO) {
		return false;
	}

	@Override
	public boolean contains(Object key) {
		return false;
	}

	@Override
	public boolean remove(Object key) {
		return false;
	}

	@Override
	public void clear() {
	}
}
