package com.midavel.tools.log;

import android.util.Log;

/**
 * Writes formatted messages to the log under a tag.
 */
public class Logger {
	public enum Level {
		INFO(Log.INFO),
		ERROR(Log.ERROR);

		private final int priority;

		Level(int priority) {
			this.priority = priority;
		}
	}

	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void log(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void logObject(Object object) {
		log("%s", object);
	}

	public void log(Level level, String format, Object... args) {
		Log.println(level.priority, tag, String.format(format, args));
	}
}
