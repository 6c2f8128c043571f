package com.midavel.android.app_config;

/**
 * A value bound to a settings field, with the priority of the source it came from.
 */
class Parameter {
	/** In rising order: a server value beats an app value, which beats a base value. */
	enum Priority {
		/**
		 * The order of the constants is the ranking. Defaults get LOWEST, so a value from any
		 * source beats them.
		 */
		LOWEST,
		BASE,
		APP,
		SERVER
	}

	final String id;
	final String value;
	final Priority priority;
	final ParameterGroup group;
	final Param description;

	Parameter(RawParameter rawParameter, ParameterGroup group, Param description) {
		this(rawParameter.id, rawParameter.value, rawParameter.priority, group, description);
	}

	/** The binding's parameter, with another parameter's value and priority. */
	Parameter(Binding binding, Parameter source) {
		// Lets one binding take over a value that came in under another id, with that value's
		// rank.
		this(binding.id, source.value, source.priority, binding.group, binding.description);
	}

	/** The binding's parameter with a default value, at the lowest priority. */
	Parameter(Binding binding, String defaultValue) {
		this(binding.id, defaultValue, Priority.LOWEST, binding.group, binding.description);
	}

	private Parameter(String id, String value, Priority priority, ParameterGroup group, Param description) {
		this.id = id;
		this.value = value;
		this.priority = priority;
		this.group = group;
		this.description = description;
	}

	Priority priority() {
		return priority;
	}

	ParameterGroup group() {
		return group;
	}

	/**
	 * Plain string order of the ids, e.g. "config.a" before "config.b".
	 */
	int compareId(Parameter other) {
		return id.compareTo(other.id);
	}

	@Override
	public String toString() {
		// Gives e.g. "config.slider.enable_left = true (APP, group @3)".
		return String.format("%s = %s (%s, group %s)", id, value, priority, group.name);
	}
}
