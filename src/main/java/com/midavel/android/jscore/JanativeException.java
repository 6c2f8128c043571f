package com.midavel.android.jscore;

/**
 * A failure of a script, or of the native side a script called, with the line of the script
 * when it is known.
 */
public class JanativeException extends Exception {
	/**
	 * Null when the failure has no script line.
	 */
	private final String sourceLine;

	public JanativeException(String message) {
		// No script line is known, so getSourceLine returns null.
		this(message, null);
	}

	public JanativeException(String message, String sourceLine) {
		super(message);
		this.sourceLine = sourceLine;
	}

	/** The script's line where it failed, or null. */
	public String getSourceLine() {
		return sourceLine;
	}
}
