package com.midavel.tools.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes formatted messages to the log under a tag, and to a file in the temporary folder once
 * one is named.
 */
public class Logger {
	public enum Level {
		INFO(Log.INFO),
		ERROR(Log.ERROR);

		/**
		 * The android.util.Log priority passed to Log.println.
		 */
		private final int priority;

		Level(int priority) {
			this.priority = priority;
		}
	}

	private final String tag;
	private File file;

	public Logger(String tag) {
		this.tag = tag;
	}

	/**
	 * The file in the temporary folder that the messages are added to as well.
	 */
	public void setFileName(String fileName) {
		file = new File(System.getProperty("java.io.tmpdir"), fileName);
	}

	/**
	 * Logs at INFO.
	 */
	public void log(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void logObject(Object object) {
		// Passed as an argument rather than as the format, so a '%' in the object's text is not
		// read as a format specifier.
		log("%s", object);
	}

	public void log(Level level, String format, Object... args) {
		// Throws when the format does not match the arguments.
		String message = String.format(format, args);
		Log.println(level.priority, tag, message);
		if (file != null) {
			// Opened in append mode and closed for each message. A write failure goes to the log
			// and is not thrown.
			try (Writer writer = new FileWriter(file, true)) {
				writer.write(level + " " + tag + ": " + message + "\n");
			} catch (IOException e) {
				Log.e(tag, "log file not written", e);
			}
		}
	}
}
