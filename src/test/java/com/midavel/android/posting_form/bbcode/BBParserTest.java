/*
 * Checks BBParser against a small set of tag specs: which bracketed runs become BBTag nodes, which
 * stay as text, and how untagifySequence writes a parsed sequence back.
 */
package com.midavel.android.posting_form.bbcode;

import static org.junit.Assert.assertEquals;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BBParserTest {
	private final BBParser parser = new BBParser();

	/**
	 * Specs are registered afresh for each test because the parser is a per-instance field.
	 */
	@Before
	public void addSpecs() {
		parser.addSpec(pair("B", BBTagSpec.TagHasValue.NO, BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.DisableInnerTags.NO));
		parser.addSpec(pair("I", BBTagSpec.TagHasValue.NO, BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.DisableInnerTags.NO));
		parser.addSpec(pair("URL", BBTagSpec.TagHasValue.YES, BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.DisableInnerTags.YES));
		parser.addSpec(pair("CODE", BBTagSpec.TagHasValue.NO, BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.DisableInnerTags.YES));
		// COLOR accepts a value only if the validator sees # followed by six hex digits.
		parser.addSpec(new BBTagSpec(
			"COLOR", BBTagSpec.NO_ARGUMENTS,
			Option.some((BBTagSpec.ValueValidator) (name, value) -> value.matches("#\\p{XDigit}{6}")),
			BBTagSpec.TagHasValue.YES, BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.IsPair.YES,
			BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO));
		parser.addSpec(new BBTagSpec(
			"DISK FILE ID", BBTagSpec.NO_ARGUMENTS, Option.none(),
			BBTagSpec.TagHasValue.YES, BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.IsPair.NO,
			BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO));
	}

	@Test
	public void pairTagsNestWhateverTheCaseOfTheirNames() {
		assertEquals("'a', B('b', I('c')), 'd'", parse("a[B]b[I]c[/I][/B]d"));
		assertEquals("B('x')", parse("[b]x[/B]"));
		assertEquals("B(B('x'))", parse("[B][B]x[/B][/B]"));
		// Writing back upper-cases the tag names, so a[b]x[/b] becomes a[B]x[/B].
		assertEquals("a[B]x[/B]", BBParser.untagifySequence(parser.parse("a[b]x[/b]")));
	}

	@Test
	public void valuesFollowTheSpecOrTheTagStaysText() {
		assertEquals("COLOR=#ff0000('x')", parse("[COLOR=#ff0000]x[/COLOR]"));
		// The value runs to the closing bracket, keeping the later = and ? inside the URL.
		assertEquals("URL=http://e.com/?a=b('x')", parse("[URL=http://e.com/?a=b]x[/URL]"));
		assertEquals("URL('x')", parse("[URL]x[/URL]"));
		// red fails the validator, a bare COLOR lacks its mandatory value, and B takes no value,
		// so each of these stays whole as text.
		assertEquals("'[COLOR=red]x[/COLOR]'", parse("[COLOR=red]x[/COLOR]"));
		assertEquals("'[COLOR]x[/COLOR]'", parse("[COLOR]x[/COLOR]"));
		assertEquals("'[B=1]x[/B]'", parse("[B=1]x[/B]"));
	}

	@Test
	public void tagNamesMayHoldSpacesAndSingleTagsHaveNoContent() {
		// Names match ignoring case; since the tag is single, its closer and the space before it
		// stay text.
		assertEquals("'see ', DISK FILE ID=15(), ' [/DISK FILE ID]'", parse("see [disk file id=15] [/DISK FILE ID]"));
		assertEquals("'[DISK FILE ID]'", parse("[DISK FILE ID]"));
		assertEquals("[DISK FILE ID=15]", BBParser.untagifySequence(parser.parse("[DISK FILE ID=15]")));
	}

	@Test
	public void unknownAndUnbalancedTagsStayText() {
		assertEquals("'[X]a[/X]'", parse("[X]a[/X]"));
		assertEquals("'[B]a'", parse("[B]a"));
		assertEquals("'a[/B]b'", parse("a[/B]b"));
		// A closer pairs with the nearest open tag of its name, so the outer [B] stays text.
		assertEquals("'[B]a', B('b')", parse("[B]a[B]b[/B]"));
		assertEquals("B('a[I]b'), 'c[/I]'", parse("[B]a[I]b[/B]c[/I]"));
		// A lone [ and a tag cut off at the end both stay text.
		assertEquals("'[', B('x'), '[b'", parse("[[B]x[/B][b"));
	}

	@Test
	public void nothingIsParsedInsideTagsThatDisableInnerTags() {
		assertEquals("CODE('[B]x[/B]')", parse("[CODE][B]x[/B][/CODE]"));
		assertEquals("CODE()", parse("[CODE][/CODE]"));
		// The first closer, in any case, ends CODE, so the second stays text.
		assertEquals("CODE('a'), 'b[/CODE]'", parse("[code]a[/code]b[/CODE]"));
		// Inside CODE, [/B] is plain text, so B closes only at the final [/B].
		assertEquals("B(CODE('[/B]'))", parse("[B][CODE][/B][/CODE][/B]"));
		// Without its closer, CODE stays text while the B after it is still parsed.
		assertEquals("'[CODE]', B('x')", parse("[CODE][B]x[/B]"));
	}

	private static BBTagSpec pair(
		String name, BBTagSpec.TagHasValue hasValue, BBTagSpec.TagValueIsMandatory mandatory,
		BBTagSpec.DisableInnerTags disableInnerTags) {
		return new BBTagSpec(
			name, BBTagSpec.NO_ARGUMENTS, Option.none(), hasValue, mandatory, BBTagSpec.IsPair.YES,
			disableInnerTags, BBTagSpec.IsBlock.NO);
	}

	/** The parsed nodes written out: text in quotes, tags as NAME=value(children). */
	private String parse(String text) {
		return describe(parser.parse(text));
	}

	private static String describe(List<Object> nodes) {
		List<String> described = new ArrayList<>();
		for (Object node : nodes) {
			if (node instanceof BBTag) {
				BBTag tag = (BBTag) node;
				// Children are described recursively inside the parentheses; text nodes print
				// through toString.
				described.add(tag.spec.name + (tag.value.isDefined() ? "=" + tag.value.get() : "") + "(" + describe(tag.children) + ")");
			} else {
				described.add("'" + node + "'");
			}
		}
		return String.join(", ", described);
	}
}
