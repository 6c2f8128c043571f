package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;

import java.util.Collections;
import java.util.List;

/**
 * A parsed BB tag: its spec, the value written after "=", and its content as String text nodes and
 * nested BBTags. Tags that are not pairs have no children.
 */
public class BBTag {
	public final BBTagSpec spec;
	public final Option<String> value;
	public final List<Object> children;

	public BBTag(BBTagSpec spec, Option<String> value, List<Object> children) {
		this.spec = spec;
		this.value = value;
		// This is a read-only view: the tag can't change its content, but the list passed in still
		// backs it.
		this.children = Collections.unmodifiableList(children);
	}
}
