package com.midavel.android.app_config;

/**
 * Writes the value under a key of a Dictionary field.
 */
class DictionaryKeyBinding extends Binding {
	private final Dictionary dictionary;
	private final String key;

	DictionaryKeyBinding(Param description, String id, Class valueClass, ParameterGroup group, Dictionary dictionary, String key) {
		super(description, id, valueClass, group);
		this.dictionary = dictionary;
		this.key = key;
	}

	@Override
	@SuppressWarnings("unchecked")
	void write(Object value) {
		// A second write to the same key replaces the first.
		dictionary.put(key, value);
	}
}
