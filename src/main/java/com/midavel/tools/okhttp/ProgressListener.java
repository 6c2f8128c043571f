package com.midavel.tools.okhttp;

/**
 * Told how far a transfer has come: bytes so far, the whole size (-1 when unknown), and whether
 * it is over.
 */
public interface ProgressListener {
	/**
	 * Called from the thread doing the transfer.
	 */
	void update(long bytesWritten, long totalSize, boolean done);
}
