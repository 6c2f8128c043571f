package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;

import java.util.Collections;
import java.util.List;

/**
 * What a BB tag is: its name, whether it takes a value and which values are valid, whether it is
 * a pair of opening and closing tags, whether tags inside it are parsed, and whether it is a block.
 * Specs are told apart by instance.
 */
public class BBTagSpec {
	/**
	 * For specs that take no arguments.
	 */
	public static final List<String> NO_ARGUMENTS = Collections.emptyList();

	public enum TagHasValue {
		YES,
		NO
	}

	public enum TagValueIsMandatory {
		YES,
		NO
	}

	public enum IsPair {
		YES,
		NO
	}

	/**
	 * YES keeps everything up to the first closing tag of the spec as plain text.
	 */
	public enum DisableInnerTags {
		YES,
		NO
	}

	public enum IsBlock {
		YES,
		NO
	}

	/**
	 * Tells whether a value written in a tag is valid; an invalid tag is left as text.
	 */
	public interface ValueValidator {
		boolean isValid(String name, String value);
	}

	/**
	 * Written out exactly by generateOpening and generateClosing; parsing matches it in any case.
	 */
	public final String name;
	public final Option<ValueValidator> validator;
	public final TagHasValue hasValue;
	public final TagValueIsMandatory valueIsMandatory;
	public final IsPair isPair;
	public final DisableInnerTags disableInnerTags;
	public final IsBlock isBlock;

	public BBTagSpec(
		String name, List<String> arguments, Option<ValueValidator> validator, TagHasValue hasValue,
		TagValueIsMandatory valueIsMandatory, IsPair isPair, DisableInnerTags disableInnerTags, IsBlock isBlock) {
		this.name = name;
		this.validator = validator;
		this.hasValue = hasValue;
		this.valueIsMandatory = valueIsMandatory;
		this.isPair = isPair;
		this.disableInnerTags = disableInnerTags;
		this.isBlock = isBlock;
	}

	/**
	 * The opening tag, [NAME] or [NAME=value].
	 */
	public String generateOpening(Option<String> value) {
		// The value is written as given: the value "a" gives "[NAME=a]".
		return "[" + name + (value.isDefined() ? "=" + value.get() : "") + "]";
	}

	/**
	 * The closing tag, [/NAME].
	 */
	public String generateClosing() {
		return "[/" + name + "]";
	}
}
