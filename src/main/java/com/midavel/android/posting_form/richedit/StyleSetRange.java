package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.text.TextRange;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The range of a text that a set of styles covers together. The set can grow, so equality stays
 * on the range alone.
 */
public class StyleSetRange extends TextRange {
	public final Set<CloneableStyle> styles;

	public StyleSetRange(int start, int end) {
		this(start, end, new LinkedHashSet<>());
	}

	public StyleSetRange(int start, int end, Set<CloneableStyle> styles) {
		super(start, end);
		// Copied, so later changes to the caller's set don't reach this range; insertion order is
		// kept.
		this.styles = new LinkedHashSet<>(styles);
	}

	/**
	 * A new set holding the same style objects.
	 */
	public Set<CloneableStyle> cloneStyles() {
		// Only the set is new: the style objects themselves are shared, not cloned.
		return new LinkedHashSet<>(styles);
	}
}
