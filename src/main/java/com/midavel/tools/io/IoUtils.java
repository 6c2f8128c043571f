package com.midavel.tools.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class IoUtils {
	/**
	 * Writes the array's length as a 4-byte int, then its bytes, at the channel's position.
	 */
	public static void serializeByteArray(FileChannel channel, byte[] bytes) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + bytes.length);
		buffer.putInt(bytes.length).put(bytes).flip();
		// A single channel write may write only part of the buffer.
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	/**
	 * Reads back what serializeByteArray wrote. A channel that ends early is an IOException.
	 */
	public static byte[] deserializeByteArray(FileChannel channel) throws IOException {
		ByteBuffer length = ByteBuffer.allocate(Integer.BYTES);
		// IOUtils.readFully throws EOFException when the channel ends before the buffer is full.
		IOUtils.readFully(channel, length);
		// Absolute read from index 0, so the buffer's position does not matter.
		int size = length.getInt(0);
		// Rejected before any allocation, because a negative size would make ByteBuffer.allocate
		// throw.
		if (size < 0) {
			throw new IOException("negative length " + size);
		}
		ByteBuffer bytes = ByteBuffer.allocate(size);
		IOUtils.readFully(channel, bytes);
		return bytes.array();
	}

	/**
	 * The raw resource's text as UTF-8.
	 */
	public static String readFromRaw(Context context, int resId) {
		// The stream is closed even when reading fails; an IOException becomes unchecked.
		try (InputStream inputStream = context.getResources().openRawResource(resId)) {
			return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies the stream into the file, replacing what it held, and closes the stream.
	 */
	public static void createFileFromInputStream(InputStream inputStream, File file) throws IOException {
		// Both streams are closed even when the copy fails. FileOutputStream truncates the file
		// first.
		try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(in, out);
		}
	}
}
