/*
 * Extends OkHttp's request builder so that, once uploadProgress has set a listener, a body passed
 * through method is wrapped to report the bytes sent. The listener must be set before post, put or
 * a similar call, because the wrapping happens in method.
 */
package com.midavel.tools.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request builder whose body, once set, tells the listener how much of it has been sent.
 */
public class ProgressRequestBuilder extends Request.Builder {
	private ProgressListener listener;

	public ProgressRequestBuilder uploadProgress(ProgressListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Request.Builder method(String method, RequestBody body) {
		// A null body, as for GET, or a missing listener leaves the body as given.
		return super.method(method, body != null && listener != null ? new ProgressRequestBody(body, listener) : body);
	}

	private static class ProgressRequestBody extends RequestBody {
		private final RequestBody body;
		private final ProgressListener listener;

		ProgressRequestBody(RequestBody body, ProgressListener listener) {
			this.body = body;
			this.listener = listener;
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return body.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// The total is read once, before writing. When it is unknown (-1), done stays false.
			final long total = contentLength();
			BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
				private long written = 0;

				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					super.write(source, byteCount);
					written += byteCount;
					// For a 10000-byte body written as 8192 and then 1808 bytes, the listener
					// hears 8192 and then 10000 with done.
					listener.update(written, total, written == total);
				}
			});
			body.writeTo(counting);
			// The buffered wrapper holds bytes until it is flushed, so without this the tail of
			// the body would not reach the sink.
			counting.flush();
		}
	}
}
