package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses BB code into String text nodes and BBTag nodes, for the tags whose specs were added, and
 * writes nodes back as BB code.
 * Tag names match whatever their case. A tag that is unknown, has a value it may not have or lacks
 * one it needs, or is a pair without its closing tag, stays in the text as written.
 */
public class BBParser {
	/**
	 * Keys are upper-cased with Locale.ROOT, so lookups ignore case whatever the device locale is.
	 */
	private final Map<String, BBTagSpec> specsByName = new HashMap<>();

	/** A pair tag whose closing tag is not reached yet. */
	private static class OpenTag {
		final BBTagSpec spec;
		final Option<String> value;
		final String source;
		final List<Object> children = new ArrayList<>();

		OpenTag(BBTagSpec spec, Option<String> value, String source) {
			this.spec = spec;
			this.value = value;
			this.source = source;
		}
	}

	/**
	 * Adds a tag to parse; a spec with the name of an added one replaces it.
	 */
	public void addSpec(BBTagSpec spec) {
		specsByName.put(key(spec.name), spec);
	}

	public List<Object> parse(String text) {
		// The root has no spec and is never closed. Its children are the result.
		OpenTag root = new OpenTag(null, Option.none(), "");
		Deque<OpenTag> open = new ArrayDeque<>();
		open.push(root);

		int position = 0;
		while (position < text.length()) {
			int tagStart = text.indexOf('[', position);
			// A '[' with no ']' after it means there are no more tags: "a[b" gives ["a[b"].
			int tagEnd = tagStart < 0 ? -1 : text.indexOf(']', tagStart + 1);
			if (tagEnd < 0) {
				appendText(open.peek().children, text.substring(position));
				break;
			}
			appendText(open.peek().children, text.substring(position, tagStart));
			position = tagEnd + 1;

			// The source is kept so a tag that is never closed can be written back exactly.
			String source = text.substring(tagStart, position);
			String content = text.substring(tagStart + 1, tagEnd);
			if (content.startsWith("/")) {
				// A closing tag with nothing of its spec open falls through and is left as text.
				if (close(specsByName.get(key(content.substring(1))), open)) {
					continue;
				}
			} else {
				int equals = content.indexOf('=');
				// The name is everything before the first '='. The value is everything after it,
				// which may hold more '=' or be empty.
				BBTagSpec spec = specsByName.get(key(equals < 0 ? content : content.substring(0, equals)));
				Option<String> value = equals < 0 ? Option.none() : Option.some(content.substring(equals + 1));
				if (spec != null && isValid(spec, value)) {
					// A tag that isn't a pair takes no children.
					if (spec.isPair == BBTagSpec.IsPair.NO) {
						open.peek().children.add(new BBTag(spec, value, new ArrayList<>()));
						continue;
					}
					if (spec.disableInnerTags == BBTagSpec.DisableInnerTags.NO) {
						open.push(new OpenTag(spec, value, source));
						continue;
					}
					// Inner tags aren't parsed, so everything up to the first matching close is
					// text: "[code][b]x[/code]" gives code with the child "[b]x".
					int closingStart = findClosing(text, spec, position);
					if (closingStart >= 0) {
						List<Object> children = new ArrayList<>();
						appendText(children, text.substring(position, closingStart));
						open.peek().children.add(new BBTag(spec, value, children));
						// The 3 covers "[/" and "]".
						position = closingStart + spec.name.length() + 3;
						continue;
					}
				}
			}
			// Not a tag: the bracket is text, and what follows it is read again.
			appendText(open.peek().children, "[");
			// "[[b]x[/b]" gives "[" followed by a b tag holding "x".
			position = tagStart + 1;
		}

		// Tags still open at the end become text, innermost first, so their content keeps its
		// order.
		while (open.size() > 1) {
			leaveAsText(open.pop(), open.peek());
		}
		return root.children;
	}

	/**
	 * Closes the innermost open tag of the spec, leaving the tags opened inside it as text; false
	 * when no such tag is open.
	 */
	private static boolean close(BBTagSpec spec, Deque<OpenTag> open) {
		// A closing tag is text for an unknown spec or one that isn't a pair.
		if (spec == null || spec.isPair == BBTagSpec.IsPair.NO) {
			return false;
		}
		boolean isOpen = false;
		for (OpenTag tag : open) {
			// Specs are compared by instance.
			isOpen |= tag.spec == spec;
		}
		if (!isOpen) {
			return false;
		}
		// "[b][i]x[/b]" gives a b tag whose single child is "[i]x".
		while (open.peek().spec != spec) {
			leaveAsText(open.pop(), open.peek());
		}
		OpenTag closed = open.pop();
		open.peek().children.add(new BBTag(closed.spec, closed.value, closed.children));
		return true;
	}

	private static void leaveAsText(OpenTag unclosed, OpenTag parent) {
		// The tag's source comes first, then its children, with text merged into the neighbouring
		// text.
		appendText(parent.children, unclosed.source);
		for (Object child : unclosed.children) {
			if (child instanceof String) {
				appendText(parent.children, (String) child);
			} else {
				parent.children.add(child);
			}
		}
	}

	private static boolean isValid(BBTagSpec spec, Option<String> value) {
		if (value.isDefined()) {
			// A value is allowed only for specs that take one, and only if the validator accepts
			// it.
			return spec.hasValue == BBTagSpec.TagHasValue.YES &&
				(spec.validator.isEmpty() || spec.validator.get().isValid(spec.name, value.get()));
		}
		// Without a value the tag is valid unless a value is mandatory.
		return spec.valueIsMandatory == BBTagSpec.TagValueIsMandatory.NO;
	}

	/** Where the first closing tag of the spec starts, at or after the position; -1 if there is none. */
	private static int findClosing(String text, BBTagSpec spec, int position) {
		int length = spec.name.length();
		// Matching ignores case, so "[/CODE]" closes "[code]".
		for (int at = text.indexOf("[/", position); at >= 0; at = text.indexOf("[/", at + 1)) {
			if (text.regionMatches(true, at + 2, spec.name, 0, length) &&
				at + 2 + length < text.length() && text.charAt(at + 2 + length) == ']') {
				return at;
			}
		}
		return -1;
	}

	private static void appendText(List<Object> nodes, String text) {
		if (text.isEmpty()) {
			return;
		}
		int last = nodes.size() - 1;
		// Adjacent text is merged, so no two String nodes ever sit side by side.
		if (last >= 0 && nodes.get(last) instanceof String) {
			nodes.set(last, nodes.get(last) + text);
		} else {
			nodes.add(text);
		}
	}

	private static String key(String name) {
		return name.toUpperCase(Locale.ROOT);
	}

	/**
	 * Writes nodes back as BB code: text as it is, tags with the opening and closing their specs
	 * generate.
	 */
	public static String untagifySequence(Iterable<?> nodes) {
		StringBuilder result = new StringBuilder();
		for (Object node : nodes) {
			if (node instanceof BBTag) {
				BBTag tag = (BBTag) node;
				// The spec's name is written as the spec spells it: "[B]" parsed with spec "b" is
				// written back as "[b]".
				result.append(tag.spec.generateOpening(tag.value));
				if (tag.spec.isPair == BBTagSpec.IsPair.YES) {
					// A tag that isn't a pair gets no content and no closing tag.
					result.append(untagifySequence(tag.children)).append(tag.spec.generateClosing());
				}
			} else {
				result.append(node);
			}
		}
		return result.toString();
	}
}
