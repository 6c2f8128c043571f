package com.midavel.android.app_config;

/**
 * One value as a settings source gives it.
 */
class RawParameter {
	final String id;
	/**
	 * Always text, even for numbers and booleans.
	 */
	final String value;
	final Parameter.Priority priority;

	RawParameter(String id, String value, Parameter.Priority priority) {
		this.id = id;
		this.value = value;
		this.priority = priority;
	}

	@Override
	public String toString() {
		return String.format("%s = %s (%s)", id, value, priority);
	}
}
