/*
 * Converts between BB code strings and styled spans in an editable text view, and lets the user
 * toggle character styles from the text selection menu. Each tag kind is registered through
 * registerBBTag, which adds the spec to the parser and fills up to four lookup maps keyed by tag
 * spec or by style class. bbCodeToSpans walks parsed nodes through those maps to build spans, and
 * getBBCodeText walks the spans back to tag text. Two text watchers are installed at construction:
 * one flags a pending backspace before a change, and the other strips disallowed nested spans and
 * trims mentions after it. Programmatic edits that must not reach these watchers detach every
 * tracked watcher with disableWatchers and must reattach them with enableWatchers.
 */
package com.midavel.android.posting_form.richedit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.midavel.android.R;
import com.midavel.android.events.Herald;
import com.midavel.android.posting_form.Attachments;
import com.midavel.android.posting_form.DiskFileStyle;
import com.midavel.android.posting_form.bbcode.BBParser;
import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;
import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.BackgroundColorStyle;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.CodeStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.FontNameStyle;
import com.midavel.android.posting_form.richedit.styles.FontSizeStyle;
import com.midavel.android.posting_form.richedit.styles.ItalicStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.MonospaceStyle;
import com.midavel.android.posting_form.richedit.styles.QuoteStyle;
import com.midavel.android.posting_form.richedit.styles.StrikethroughStyle;
import com.midavel.android.posting_form.richedit.styles.UnderlineStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;
import com.midavel.android.text.FluentTextWatcher;
import com.midavel.android.text.IntervalTree;
import com.midavel.android.text.TextRange;
import com.midavel.tools.HashSetMultimap;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edit text view that keeps styled spans and converts them to and from BB code.
 * For example [B]text[/B] becomes a bold span and [USER=id]name[/USER] becomes a mention span.
 */
public class RichEditText extends EditText {
    /**
     * appendBbNodes attaches instances to the newlines it adds around block tags, and
     * spansToBBCode skips any character that carries one.
     */
    private static class SynthesizedNewlineSpan {
        // Marks newline character injected by ourselves to represent block tag nesting, not real user input.
        // Needed to distinguish such newlines from ordinary user-typed ones when converting spans to bbcode.
    }

    /**
     * Carries a SelectionChange post from onSelectionChanged. The style action mode subscribes
     * under the callback object as its key, while clear() unsubscribes under this view as key.
     */
    public final Herald events = new Herald();

    /**
     * Maps each registered tag spec to the factory that turns a parsed tag into the spans set over
     * that tag's content in appendBbNodes.
     */
    private final Map<BBTagSpec, BBTagSpanFactory> spanFactories = new HashMap<>();
    /**
     * Holds only non-pair specs that were given a generator. appendBbNodes uses the generator to
     * produce the text that stands in place of such a tag, for example an attachment's filename.
     */
    private final Map<BBTagSpec, Callable1<BBTag, String>> nonPairTagConvertors = new HashMap<>();
    /**
     * Reverse lookup from a span's exact runtime class to its spec, so subclasses do not match. A
     * span whose class is missing here is ignored by spansToBBCode and by the inner-tag check, and
     * registering a second spec for the same class replaces the first.
     */
    private final Map<Class, BBTagSpec> specsByStyleClass = new HashMap<>();
    /**
     * Keyed like specsByStyleClass; supplies the opening and closing tag text for a style during
     * serialization.
     */
    private final Map<Class, StyleToBBTagConverter> spanToBbtagConvertors = new HashMap<>();
    private final BBParser bbParser = new BBParser();
    /**
     * Maps a menu item id to style prototypes; being a multimap, one item could toggle several
     * styles. applyStyle only ever sets clones of a prototype, never the prototype itself.
     */
    private final HashSetMultimap<Integer, CloneableStyle> stylePrototypeByMenuItemId = new HashSetMultimap<>();
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode. It is not reset after one
     * skip, so every focus change in between is kept from the superclass.
     */
    private boolean skipNextOnWindowFocusChanged = false;
    /**
     * Raised by the before-change watcher for a one-character deletion at a collapsed caret that
     * follows a non-space character. stripSpansWhereDisallowed consumes and resets it after the
     * same change.
     */
    private volatile boolean deleteSpan = false;

    /**
     * Fallback mention colors stored by addDefaultBBTags; while they are none, createMentionStyles
     * falls back to color resources.
     */
    private Option<Integer> mentionTextColor = Option.none();
    private Option<Integer> mentionBackgroundColor = Option.none();
    /**
     * Mirrors every watcher added through this view, including the two from init, so
     * disableWatchers and enableWatchers can detach and reattach them all. Both loops lock the
     * list while iterating it.
     */
    private final List<TextWatcher> watchers = Collections.synchronizedList(new LinkedList<>());
    /**
     * When non-null, receives every pre-IME key event, and onKeyPreIme then reports the event as
     * consumed.
     */
    private KeyPreImeChange keyPreImeChangeListener;

    public interface KeyPreImeChange {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Every constructor ends in init, so the watchers, movement method and style menu are set up
     * however the view is created.
     */
    public RichEditText(Context context) {
        super(context);
        init(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument View constructor exists only from API level 21.
     */
    @TargetApi(21)
    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Registers certain BB tag to be parsed and generated
     * @param tagSpec BB tag specification for registering
     * @param spanFactory factory that generate span instance from parsed BB tag
     * @param nonPairTagGenerator this parameter needed only if tag is not pair (isPair == NO).
     *                            Defines a generator that produces the replacement content for that non pair tag.
     * @param styleClass class that corresponds to style which will be used as span
     * @param spanToBbtagConvertor convertor that generate bb tag string from spans.
     */
    public <Style extends CloneableStyle>
    void registerBBTag(
        BBTagSpec tagSpec, BBTagSpanFactory spanFactory, Option<Callable1<BBTag, String>> nonPairTagGenerator,
        Class<Style> styleClass, StyleToBBTagConverter<Style> spanToBbtagConvertor) {
        // The parser learns the spec so later bbCodeToSpans calls recognise the tag; the remaining
        // maps let the resulting spans be turned back into tags.
        bbParser.addSpec(tagSpec);
        spanFactories.put(tagSpec, spanFactory);
        // Pair tags normally pass none, because their content is their children's text.
        if (nonPairTagGenerator.isDefined()) {
            nonPairTagConvertors.put(tagSpec, nonPairTagGenerator.get());
        }
        // Keyed by style class only, so the same class registered under two specs keeps the later
        // spec and converter.
        specsByStyleClass.put(styleClass, tagSpec);
        spanToBbtagConvertors.put(styleClass, spanToBbtagConvertor);
    }

    private void init(final Context context) {
        // Registered through the overridden addTextChangedListener, so this watcher is also
        // tracked in watchers and can be detached.
        addTextChangedListener(
            FluentTextWatcher
                .textWatcher()
                .onBeforeChange((s, start, count, after) -> handleDeleteButton(s, start, count, after)));

        // Runs after each change, removing spans nested in styles that disable inner tags and
        // finishing a pending mention trim.
        addTextChangedListener(
            FluentTextWatcher
                .textWatcher()
                .onAfterChange(s -> stripSpansWhereDisallowed(s)));

        // Installs the movement method for clickable spans, such as the attachment style's handler
        // that opens the attachment on tap.
        setMovementMethod(MovementMethodForClickableSpans.getInstance());

        // Only these four menu ids have prototypes; any other item in rich_edit_actions is
        // reported unhandled by onActionItemClicked.
        stylePrototypeByMenuItemId.put(R.id.actionBold, new BoldStyle());
        stylePrototypeByMenuItemId.put(R.id.actionItalic, new ItalicStyle());
        stylePrototypeByMenuItemId.put(R.id.actionUnderline, new UnderlineStyle());
        stylePrototypeByMenuItemId.put(R.id.actionStrikethrough, new StrikethroughStyle());

        // Replaces the selection menu with the style menu, whose items are checked when the
        // selection carries the matching style.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflates the style items into the menu that the framework passes in.
                MenuInflater menuInflater = new MenuInflater(context);
                menuInflater.inflate(R.menu.rich_edit_actions, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // window focus changes are ignored while the style action mode shows
                skipNextOnWindowFocusChanged = true;
                // Check states are refreshed once now and again on each SelectionChange while the
                // mode is shown.
                updateStyleMenuItems(menu);
                events.subscribe(this, SelectionChange.class, c -> updateStyleMenuItems(menu));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Stays false when the item has no prototype, leaving the click to the framework.
                boolean handled = false;
                for (CloneableStyle style : stylePrototypeByMenuItemId.get(item.getItemId())) {
                    if (style != null) {
                        toggleStyle(style);
                        handled = true;
                    }
                }

                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Drops the selection subscription made in onPrepareActionMode; the key is this
                // callback, not the view.
                skipNextOnWindowFocusChanged = false;
                events.unsubscribe(this);
            }
        });
    }

    /**
     * Detaches every tracked watcher and then forgets them, so a later enableWatchers reattaches
     * nothing. It also unsubscribes this view from events.
     */
    public void clear() {
        events.unsubscribe(this);
        disableWatchers();
        watchers.clear();
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Records each watcher so that disableWatchers and enableWatchers can toggle it later.
        super.addTextChangedListener(watcher);
        watchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        watchers.remove(watcher);
    }

    /**
     * Calls the superclass method directly so the tracked list stays intact while the watchers are
     * detached.
     */
    private void disableWatchers() {
        synchronized (watchers) {
            for (TextWatcher watcher : watchers) {
                super.removeTextChangedListener(watcher);
            }
        }
    }

    /**
     * Each call adds every tracked watcher to the superclass again, so it must pair with an
     * earlier disableWatchers.
     */
    private void enableWatchers() {
        synchronized (watchers) {
            for (TextWatcher watcher : watchers) {
                super.addTextChangedListener(watcher);
            }
        }
    }

    /**
     * Payload posted on events for each selection change, holding the values given to
     * onSelectionChanged.
     */
    public static class SelectionChange {
        public final int start;
        public final int end;

        public SelectionChange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // onSelectionChanged() may be called from the super constructor, before events is initialized.
        if (events != null) {
            // Posted for every selection change, whether typed or set in code.
            events.post(new SelectionChange(selStart, selEnd));
        }
    }

    private void handleDeleteButton(CharSequence s, int start, int count, int after) {
        if (count - after == 1 && !deleteSpan && getSelectionStart() == getSelectionEnd() && getSelectionStart() > 0) {
            if (s.charAt(getSelectionStart() - 1) != ' ') {
                deleteSpan = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!skipNextOnWindowFocusChanged) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * An item is checked when any span of its prototype's class lies within or touches the
     * selection, even if it covers only part of it. When an item has several prototypes, the last
     * one decides.
     */
    private void updateStyleMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            for (CloneableStyle stylePrototype : stylePrototypeByMenuItemId.get(menuItem.getItemId())) {
                if (stylePrototype != null) {
                    menuItem.setChecked(getText().getSpans(getSelectionStart(), getSelectionEnd(),
                                                           stylePrototype.getClass()).length > 0);
                }
            }
        }
    }

    /**
     * Toggles the style over the current selection of this view's own text.
     */
    private void toggleStyle(CloneableStyle style) {
        toggleStyle(style, getText(), getSelectionRange());
    }

    /**
     * SET always leaves the style over the whole range. TOGGLE removes it instead when every
     * character of the range already has it.
     */
    public enum StyleApplyMethod {
        SET,
        TOGGLE
    }

    public void toggleStyle(CloneableStyle style, Spannable text, TextRange range) {
        applyStyle(style, text, range, StyleApplyMethod.TOGGLE);
    }

    /**
     * Spans of the same class that getSpans returns for the range are all removed and replaced
     * with clones. When TOGGLE is used and every position in the range is covered, the clones go
     * on what subtract leaves of the union outside the range. Otherwise one clone covers the union
     * of the range with all the touched spans. Example: with bold spans [0,3) and [6,10) and a
     * toggle over [2,8), positions 4 and 5 lie in neither span, so the and-fold is false and a
     * single bold span is set over the union.
     */
    public void applyStyle(
        CloneableStyle style, Spannable text, final TextRange range,
        StyleApplyMethod applyMethod
    ) {
        final CloneableStyle[] spans = text.getSpans(range.start, range.end, style.getClass());
        if (spans.length > 0) {
            Collection<TextRange> spanRanges = Sequences.sequence(spans).map(
                span -> new TextRange(text.getSpanStart(span), text.getSpanEnd(span))).toList();

            // Has one mark per range position. On an empty range, such as a collapsed caret, the
            // array is empty and the and-fold over it yields true.
            Boolean[] rangeSpanExistsForCharMark = new Boolean[range.length()];
            Arrays.fill(rangeSpanExistsForCharMark, false);
            for (TextRange spanRange : spanRanges) {
                for (int i = range.start; i < range.end; ++i) {
                    if (spanRange.contains(i)) {
                        rangeSpanExistsForCharMark[i - range.start] = true;
                    }
                }
            }

            // Every touched span is removed before clones are added, so the old pieces never stay
            // next to the merged or split result.
            for (CloneableStyle span : spans) {
                text.removeSpan(span);
            }

            final boolean unapplyStyle = Sequences.sequence(rangeSpanExistsForCharMark).fold(true,
                                                                                              Functions.and) &&
                applyMethod == StyleApplyMethod.TOGGLE;
            // Starting the fold from the range itself means the union always includes the
            // requested range, even when the spans only touch its edges.
            TextRange union = Sequences.sequence(spanRanges).fold(range, TextRange::span);
            for (TextRange spanRange : unapplyStyle ? union.subtract(range) : Sequences.sequence(union)) {
                text.setSpan(style.cloneStyle(), spanRange.start, spanRange.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // No span of this class touches the range, so SET and TOGGLE both just set a clone
            // over it.
            text.setSpan(style.cloneStyle(), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * With the watchers detached, neither the backspace flag nor span stripping runs for the new
     * text.
     */
    public void setTextSilently(CharSequence text) {
        disableWatchers();
        setText(text);
        enableWatchers();
    }

    /**
     * getSelectionStart returns -1 when there is no selection, so the values are clamped to 0; min
     * and max then order a backward selection for replace. The watchers stay attached, so this
     * edit goes through span stripping.
     */
    public void insertText(CharSequence text) {
        int selStart = Math.max(getSelectionStart(), 0);
        int selEnd = Math.max(getSelectionEnd(), 0);
        getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), text, 0, text.length());
    }

    /**
     * Replaces the word before the caret, such as a partly typed name, with a styled mention
     * followed by a space.
     */
    public void insertMention(CharSequence openingTagText, String text) {
        int currentSelStart, currentSelEnd;
        currentSelStart = currentSelEnd = getSelectionEnd();

        Editable editable = getText();
        // Walks left from the caret over non-whitespace characters. Example: in "hi @an" with the
        // caret at 6 it stops at 3, so "@an" is the text removed.
        while (currentSelStart - 1 >= 0 && !Character.isWhitespace(editable.charAt(currentSelStart - 1))) {
            --currentSelStart;
        }

        // replace the typed word with the mention while text watchers are detached
        disableWatchers();
        editable.replace(currentSelStart, currentSelEnd, "");
        setSelection(currentSelStart);

        // Both color options are none, so the stored defaults or the color resources decide the
        // mention colors.
        insertTextWithStyles(
            openingTagText,
            createMentionStyles(text, Option.none(), Option.none()));
        enableWatchers();

        // Inserted after the watchers are reattached, so it is ordinary text; because of it, a
        // later backspace right after the mention deletes only the space and does not set the trim
        // flag.
        insertText(" ");
    }

    /**
     * Each style is applied with SET over exactly the inserted characters. A span of the same
     * class that already overlaps them is merged into one span rather than toggled off.
     */
    public void insertTextWithStyles(CharSequence text, Iterable<CloneableStyle> styles) {
        int selStart = Math.max(getSelectionStart(), 0);
        int selEnd = Math.max(getSelectionEnd(), 0);
        int replaceStart = Math.min(selStart, selEnd);
        int replaceEnd = Math.max(selStart, selEnd);

        // The watchers stay attached, so the after-change watcher runs on the plain text before
        // the styles below are applied.
        getText().replace(replaceStart, replaceEnd, text);
        for (CloneableStyle style : styles) {
            applyStyle(
                style,
                getText(),
                new TextRange(replaceStart, replaceStart + text.length()),
                StyleApplyMethod.SET);
        }
    }

    /**
     * Start and end are passed as returned, without clamping or reordering.
     */
    private TextRange getSelectionRange() {
        return new TextRange(getSelectionStart(), getSelectionEnd());
    }

    /**
     * The first pass removes any span that lies fully inside a style whose spec disables inner
     * tags (URL and CODE by default). The second pass, taken only if a backspace was flagged,
     * trims the mention under the caret.
     */
    private void stripSpansWhereDisallowed(Editable s) {
        int textLength = s.length();
        // Gathers every span of any type, not only the registered styles.
        List<SpanRange> spanRanges =
            Sequences
                .sequence(s.getSpans(0, textLength, Object.class))
                .map(SpanRange.fromSpan(s))
                .toList();

        // The restricting ranges are styles whose exact class maps to a spec with
        // DisableInnerTags.YES.
        Set<StyleRange> restrictedRanges =
            Sequences
                .sequence(spanRanges)
                .filter(range -> range.span instanceof CloneableStyle)
                .map(range -> new StyleRange(range.start, range.end, (CloneableStyle)range.span))
                .filter(range -> specsByStyleClass.containsKey(range.style.getClass()) &&
                    specsByStyleClass.get(range.style.getClass()).disableInnerTags == BBTagSpec.DisableInnerTags.YES)
                .toSet();

        IntervalTree<StyleRange> intersectionTree = new IntervalTree<>(restrictedRanges);

        // Ranges for which intersectionTree.find returns a value are left out of the removal
        // check.
        List<SpanRange> spansForDisabling =
            Sequences
                .sequence(spanRanges)
                .filter(range -> !intersectionTree.find(range).isDefined())
                .toList();

        for (SpanRange range : spansForDisabling) {
            // Only the one intersection returned is tested, and the span is removed only when that
            // range fully contains it; spans that only partly overlap stay.
            Option<StyleRange> restrictingRange = intersectionTree.findIntersection(range);
            if (restrictingRange.isDefined() && restrictingRange.get().contains(range)) {
                s.removeSpan(range.span);
            }
        }

        // The flag is reset before any work, so each flagged backspace trims at most once.
        if (deleteSpan) {
            deleteSpan = false;

            // This is the caret position after the deletion has been applied.
            final int position = getSelectionStart();

            List<MentionStyle> mentionStyles = Sequences.sequence(s.getSpans(0, s.length(), MentionStyle.class)).toList();

            // Picks the first mention span whose range includes the caret. If there is none, the
            // text stays as the deletion left it.
            SpanRange mention = Sequences
                .sequence(mentionStyles)
                .map(SpanRange.fromSpan(s))
                .find(t -> t.include(position))
                .getOrNull();

            if (mention == null) return;

            // The number of mention characters before the caret.
            int length = position - mention.start;
            String mentionText = s
                .subSequence(mention.start, mention.end)
                .toString();

            // Trims only when the caret is at the end of the mention or right before a space
            // inside it. Example: "Ann Lee" with its last character deleted becomes "Ann Le" with
            // the caret at offset 6, which equals the length. The last space is at 3, so lastIndex
            // is 4.
            if (length == mentionText.length() || mentionText.charAt(length) == ' ') {
                mentionText = mentionText.substring(0, length);

                int lastIndex = 0;
                if (mentionText.lastIndexOf(" ") != -1) {
                    lastIndex = mentionText.lastIndexOf(" ") + 1;
                }

                disableWatchers();

                // Cuts the word that ends at the caret, from lastIndex to length, out of a copy of
                // the whole mention text, so text after the caret survives. In the example, "Ann
                // Le" minus 4..6 gives "Ann ". With the caret at 3 in "Ann Lee", cutting 0..3
                // gives " Lee".
                Editable value = Editable.Factory.getInstance().newEditable(s
                        .subSequence(mention.start, mention.end)
                        .toString())
                        .delete(lastIndex, length);

                // Trimming drops the space left at the cut, so the two examples end as "Ann" and
                // "Lee".
                String text = value.toString().trim();

                // Replaces the whole mention range, and this runs while the watchers are detached.
                s.replace(mention.start, mention.end, text);

                enableWatchers();
            }
        }
    }

    // Since spans can intersect with each other,
    // we need to resolve the intersections to produce the valid bbcode string.
    // We use Interval Tree of intersections to decompose overlapping spans into distinct ranges.
    private Sequence<StyleRange> resolveOverlappingRanges(Iterable<StyleRange> ranges) {
        // Each input range enters the tree as a set holding one style, and
        // addRangeResolvingOverlapping splits partial overlaps as it goes.
        IntervalTree<StyleSetRange> intervalTree = new IntervalTree<>();
        for (StyleRange range : ranges) {
            StyleSetRange newRange = new StyleSetRange(range.start, range.end);
            newRange.styles.add(range.style);

            addRangeResolvingOverlapping(newRange, intervalTree);
        }

        // Flattens back to one StyleRange per style, so a set holding bold and italic over [2,5)
        // yields two ranges with the same bounds.
        return Sequences
            .sequence(intervalTree.collectIntervals())
            .map(range ->
                Sequences.sequence(range.styles)
                    .map(style -> new StyleRange(range.start, range.end, style))
            )
            .fold(Sequences.sequence(), Sequences::join);
    }

    /**
     * An entry that partly overlaps the new range, with neither containing the other, is removed
     * and split into two pieces: its intersection with the new range, and its remainder. Both
     * pieces are re-added recursively with copies of the old styles. Example: with bold at [0,6),
     * adding italic at [4,10) re-adds bold as [4,6), now nested inside the italic range, and as
     * [0,4).
     */
    private void addRangeResolvingOverlapping(StyleSetRange range, IntervalTree<StyleSetRange> tree) {
        List<StyleSetRange> partlyOverlapping =
            Sequences
                .sequence(tree.findIntersections(range))
                .filter(intersect -> !range.contains(intersect) && !intersect.contains(range))
                .toList();

        // Reuses the entry that tree.find returns, so its style set absorbs the new styles;
        // otherwise a fresh set with the same bounds is used.
        StyleSetRange foundAbsorbingRange = tree.find(range).getOrElse(new StyleSetRange(range.start, range.end));
        foundAbsorbingRange.styles.addAll(range.styles);

        tree.add(foundAbsorbingRange);

        // partlyOverlapping was collected before the add, so the new entry itself is never split
        // here.
        for (StyleSetRange oldRange : partlyOverlapping) {
            tree.remove(oldRange);

            TextRange intersection = oldRange.intersection(range).get();
            StyleSetRange newRange = new StyleSetRange(intersection.start, intersection.end, oldRange.cloneStyles());
            // Only the first piece is used, because a partial overlap leaves the old range
            // sticking out on one side only.
            TextRange remainder = oldRange.subtract(range).iterator().next();
            StyleSetRange remainderRange = new StyleSetRange(remainder.start, remainder.end, oldRange.cloneStyles());

            addRangeResolvingOverlapping(newRange, tree);
            addRangeResolvingOverlapping(remainderRange, tree);
        }
    }

    /**
     * Serializes the view's current text; characters that are not under a registered non-pair span
     * and do not carry a SynthesizedNewlineSpan are copied as they are.
     */
    public String getBBCodeText() {
        return spansToBBCode(getText());
    }

    /**
     * Visits every position from 0 to length inclusive. At each one it closes ranges that end
     * there, opens ranges that start there, then copies the character; the extra final step closes
     * whatever is still open.
     */
    private String spansToBBCode(Spanned text) {
        StringBuilder resultBuilder = new StringBuilder();

        // Only spans whose exact class has a registered spec take part. Others, such as
        // BackgroundColorStyle, MonospaceStyle and SynthesizedNewlineSpan, produce no tags.
        List<StyleRange> rangesThatHaveBBTags =
            Sequences
                .sequence(text.getSpans(0, text.length(), Object.class))
                .filter(span -> specsByStyleClass.containsKey(span.getClass()))
                .map(span -> (CloneableStyle)span)
                .map(style -> new StyleRange(text.getSpanStart(style), text.getSpanEnd(style), style))
                .toSortedList(TextRange::compareTo);

        // Sorted longest first, so at a shared start the outer range opens before the inner one;
        // for example QUOTE over [0,10) opens before B over [0,3).
        List<StyleRange> nonIntersectingAndNonNestingRanges = resolveOverlappingRanges(rangesThatHaveBBTags)
            .toSortedList((a, b) -> Numbers.compare(b.length(), a.length()));

        // Holds open ranges in opening order. Closing iterates a reversed copy, so the most
        // recently opened, innermost ranges close first and removal during that loop is harmless.
        List<StyleRange> spansOpenedNow = new ArrayList<>();

        for (int i = 0; i <= text.length(); ++i) {
            // 1. Add closing tags

            for (StyleRange range : Sequences.sequence(spansOpenedNow).reverse().toList()) {
                // only pair tags get a closing tag
                if (i == range.end || i == text.length()) {
                    // A range closes when i reaches its end, or at the text's end for any range
                    // still open.
                    spansOpenedNow.remove(range);
                    final Class styleClazz = range.style.getClass();
                    final BBTagSpec spec = specsByStyleClass.get(styleClazz);
                    if (spec.isPair == BBTagSpec.IsPair.YES) {
                        resultBuilder
                            .append(
                                spanToBbtagConvertors.get(styleClazz).convert(
                                    range.style,
                                    StyleToBBTagConverter.IsOpen.NO,
                                    spec));
                    }
                }
            }

            // 2. Add opening tags

            for (StyleRange range : nonIntersectingAndNonNestingRanges) {
                final Class styleClazz = range.style.getClass();
                StyleToBBTagConverter converter = spanToBbtagConvertors.get(styleClazz);
                BBTagSpec spec = specsByStyleClass.get(styleClazz);

                // Each range is added to the open list when i equals its start, and its opening
                // tag is emitted at that point.
                if (i == range.start) {
                    spansOpenedNow.add(range);
                    resultBuilder.append(converter.convert(range.style, StyleToBBTagConverter.IsOpen.YES, spec));
                }
            }

            // 3. Add regular character

            // Newlines marked as synthesized are skipped, inside tags or not; a non-pair tag's text
            // is only its generated replacement, so its characters are not copied either.
            boolean stopToProcessChar = i < text.length() && text.getSpans(i, i + 1, SynthesizedNewlineSpan.class).length > 0;
            // Once any open non-pair range covers i, the character is skipped.
            for (StyleRange range : Sequences.sequence(spansOpenedNow).reverse().toList()) {
                if (!stopToProcessChar && range.start <= i && i < range.end &&
                    specsByStyleClass.containsKey(range.style.getClass()) &&
                    specsByStyleClass.get(range.style.getClass()).isPair == BBTagSpec.IsPair.NO) {
                    stopToProcessChar = true;
                }
            }

            // Position text.length() has no character, so that last step only emits closing tags.
            if (i < text.length() && !stopToProcessChar) {
                resultBuilder.append(text.charAt(i));
            }
        }

        return resultBuilder.toString();
    }

    /**
     * Builds a new spanned value and leaves the view untouched. Empty input returns an empty
     * builder without calling the parser.
     */
    public Spanned bbCodeToSpans(String bbCodeText) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (bbCodeText.isEmpty()) {
            return result;
        }

        // The parser output mixes BBTag nodes with other nodes, and the other nodes are appended
        // through toString().
        final Iterable<Object> nodes = bbParser.parse(bbCodeText);
        appendBbNodes(nodes, result);
        return result;
    }

    /**
     * Recursively appends node text and sets spans. Block tags are wrapped in newlines marked with
     * SynthesizedNewlineSpan, outside the tag's own span, so spansToBBCode can drop them again.
     * Example: "a[QUOTE]b[/QUOTE]" becomes "a\nb\n" with the quote span over "b" only.
     */
    private void appendBbNodes(Iterable<Object> nodes, SpannableStringBuilder sb) {
        for (Object node : nodes) {
            if (node instanceof BBTag) {
                BBTag bbTag = (BBTag) node;
                if (bbTag.spec.isBlock == BBTagSpec.IsBlock.YES) {
                    sb.append("\n");
                    sb.setSpan(new SynthesizedNewlineSpan(), sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                final int position = sb.length();
                // Pair tags take their children's text and nested spans. Non-pair tags take only
                // the generated replacement text, which needs a generator registered for the spec.
                if (bbTag.spec.isPair == BBTagSpec.IsPair.YES) {
                    appendBbNodes(bbTag.children, sb);
                } else {
                    sb.append(Functions.function(nonPairTagConvertors.get(bbTag.spec)).apply(bbTag));
                }

                final int endPosition = sb.length();
                // Spans are set after the content is appended, so they cover exactly that content,
                // from position to endPosition.
                for (Object span : spanFactories.get(bbTag.spec).createSpans(bbTag)) {
                    sb.setSpan(span, position, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (bbTag.spec.isBlock == BBTagSpec.IsBlock.YES) {
                    sb.append("\n");
                    sb.setSpan(new SynthesizedNewlineSpan(), sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                sb.append(node.toString());
            }
        }
    }

    /**
     * Registers only the attachment tag, built the same way as the one addDefaultBBTags registers
     * when given attachments. Output writes just an opening tag whose value is the attachment's
     * objectId, or its id when that is absent.
     */
    public void addDefaultAttachmentBBTag(@NonNull final Attachments attachments) {
        registerBBTag(
            new BBTagSpec(
                "DISK FILE ID",
                BBTagSpec.NO_ARGUMENTS,
                Option.some((BBTagSpec.ValueValidator) (name, value) -> attachments.findAttachmentById(value).isDefined()),
                BBTagSpec.TagHasValue.YES,
                BBTagSpec.TagValueIsMandatory.YES,
                BBTagSpec.IsPair.NO,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> {
                // The single span keeps the attachment and opens it through attachments when
                // tapped.
                return Sequences.sequence(
                    new DiskFileStyle(
                        attachments.findAttachmentById(tag.value.get()).get(),
                        (view, style) -> attachments.openAttachment(style.attachment)));
            },
            Option.option((Callable1<BBTag, String>) tag -> attachments.findAttachmentById(tag.value.get()).get().filename),
            DiskFileStyle.class,
            (style, isOpen, bbTagSpec) -> bbTagSpec.generateOpening(style.attachment.objectId.orElse(style.attachment.id)));
    }

    /**
     * Registers the default bb tags: DISK FILE ID (when attachments are given), USER, B, I, U, S, URL,
     * QUOTE, CODE, COLOR, SIZE and FONT
     */
    public void addDefaultBBTags(final /*nullable*/ Attachments attachments,
                                 Option<Integer> mentionTextColor,
                                 Option<Integer> mentionBackgroundColor) {
        // Stored first so that createMentionStyles can fall back on these colors, including for
        // mentions added later by insertMention.
        this.mentionTextColor = mentionTextColor;
        this.mentionBackgroundColor = mentionBackgroundColor;

        // Without attachments, no attachment tag is registered.
        if (attachments != null) {
            registerBBTag(
                new BBTagSpec(
                    "DISK FILE ID",
                    BBTagSpec.NO_ARGUMENTS,
                    Option.some((BBTagSpec.ValueValidator) (name, value) -> attachments.findAttachmentById(value).isDefined()),
                    BBTagSpec.TagHasValue.YES,
                    BBTagSpec.TagValueIsMandatory.YES,
                    BBTagSpec.IsPair.NO,
                    BBTagSpec.DisableInnerTags.NO,
                    BBTagSpec.IsBlock.NO),
                tag -> {
                    return Sequences.sequence(
                        new DiskFileStyle(
                            attachments.findAttachmentById(tag.value.get()).get(),
                            (view, style) -> attachments.openAttachment(style.attachment)));
                },
                Option.option((Callable1<BBTag, String>) tag -> attachments.findAttachmentById(tag.value.get()).get().filename),
                DiskFileStyle.class,
                (style, isOpen, bbTagSpec) -> bbTagSpec.generateOpening(style.attachment.objectId.orElse(style.attachment.id)));
        }

        // The USER value must be non-empty and becomes the mention's user id. Parsing yields a
        // mention span and a background span, but only MentionStyle is registered, so only it is
        // written back with its user id.
        registerBBTag(
            new BBTagSpec("USER",
                          BBTagSpec.NO_ARGUMENTS,
                          Option.some((BBTagSpec.ValueValidator) (name, value) -> !value.isEmpty()),
                          BBTagSpec.TagHasValue.YES,
                          BBTagSpec.TagValueIsMandatory.YES,
                          BBTagSpec.IsPair.YES,
                          BBTagSpec.DisableInnerTags.NO,
                          BBTagSpec.IsBlock.NO),
            tag -> createMentionStyles(tag.value.get(), mentionTextColor, mentionBackgroundColor),
            Option.none(),
            MentionStyle.class,
            (style, isOpen, bbTagSpec) ->
                (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                    bbTagSpec.generateOpening(Option.some(style.userId)) : bbTagSpec.generateClosing());

        // B, I, U and S share one shape: pair tags without a value, each mapped to a single style
        // and to the generic converter that writes the tag with no value.
        registerBBTag(
            new BBTagSpec(
                "B",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
                tag -> Sequences.sequence(new BoldStyle()),
            Option.none(),
            BoldStyle.class,
            createStyleToBBTagConverter());

        registerBBTag(
            new BBTagSpec(
                "I",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
                tag -> Sequences.sequence(new ItalicStyle()),
            Option.none(),
            ItalicStyle.class,
            createStyleToBBTagConverter());

        registerBBTag(
            new BBTagSpec(
                "U",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new UnderlineStyle()),
            Option.none(),
            UnderlineStyle.class,
            createStyleToBBTagConverter());

        registerBBTag(
            new BBTagSpec(
                "S",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new StrikethroughStyle()),
            Option.none(),
            StrikethroughStyle.class,
            createStyleToBBTagConverter());

        // The URL value is optional; without it, the span's URL is the children's text from
        // untagifySequence. Output always writes the URL as the value, and styles inside a link
        // are removed because inner tags are disabled.
        registerBBTag(
            new BBTagSpec(
                "URL",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.YES,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.YES,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new UrlStyle(tag.value.getOrElse(BBParser.untagifySequence(tag.children)))),
            Option.none(),
            UrlStyle.class,
            (style, isOpen, bbTagSpec) ->
                (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                    bbTagSpec.generateOpening(Option.some(style.url)) : bbTagSpec.generateClosing());

        // As a block tag, its content is surrounded by synthesized newlines in bbCodeToSpans.
        registerBBTag(
            new BBTagSpec(
                "QUOTE",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.YES),
            tag -> Sequences.sequence(new QuoteStyle()),
            Option.none(),
            QuoteStyle.class,
            createStyleToBBTagConverter());

        // Produces two spans, but only CodeStyle is registered, so only it is written back as
        // CODE. Like URL, it disables inner tags, and it is also a block tag.
        registerBBTag(
            new BBTagSpec(
                "CODE",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.NO,
                BBTagSpec.TagValueIsMandatory.NO,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.YES,
                BBTagSpec.IsBlock.YES),
            tag -> Sequences.sequence(new CodeStyle(), new MonospaceStyle()),
            Option.none(),
            CodeStyle.class,
            createStyleToBBTagConverter());

        // Accepts only '#' followed by six hex digits. On output the alpha byte is masked off and
        // the rest is printed as six lowercase hex digits; for example, color 0xFF00AA33 is
        // written as #00aa33.
        registerBBTag(
            new BBTagSpec(
                "COLOR",
                BBTagSpec.NO_ARGUMENTS,
                Option.some((BBTagSpec.ValueValidator) (name, value) -> value.matches("#\\p{XDigit}{6}")),
                BBTagSpec.TagHasValue.YES,
                BBTagSpec.TagValueIsMandatory.YES,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new ColorStyle(Color.parseColor(tag.value.get()))),
            Option.none(),
            ColorStyle.class,
            (style, isOpen, bbTagSpec) ->
                (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                bbTagSpec.generateOpening(
                    Option.some(String.format("#%06x", style.color & 0xffffff))) : bbTagSpec.generateClosing());

        // The value must be digits followed by "pt", such as 12pt. The number is parsed after
        // removing "pt", and "pt" is appended again on output.
        registerBBTag(
            new BBTagSpec(
                "SIZE",
                BBTagSpec.NO_ARGUMENTS,
                Option.some((BBTagSpec.ValueValidator) (name, value) -> value.matches("\\d+pt")),
                BBTagSpec.TagHasValue.YES,
                BBTagSpec.TagValueIsMandatory.YES,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new FontSizeStyle(Integer.parseInt(tag.value.get().replace("pt", "")))),
            Option.none(),
            FontSizeStyle.class,
            (style, isOpen, bbTagSpec) ->
                (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                    bbTagSpec.generateOpening(
                        Option.some(String.format("%spt", style.size))) : bbTagSpec.generateClosing());

        // The value is mandatory but has no validator; it is stored as the font name and written
        // back unchanged.
        registerBBTag(
            new BBTagSpec(
                "FONT",
                BBTagSpec.NO_ARGUMENTS,
                Option.none(),
                BBTagSpec.TagHasValue.YES,
                BBTagSpec.TagValueIsMandatory.YES,
                BBTagSpec.IsPair.YES,
                BBTagSpec.DisableInnerTags.NO,
                BBTagSpec.IsBlock.NO),
            tag -> Sequences.sequence(new FontNameStyle(tag.value.get())),
            Option.none(),
            FontNameStyle.class,
            (style, isOpen, bbTagSpec) ->
                (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                    bbTagSpec.generateOpening(
                        Option.some(style.name)) : bbTagSpec.generateClosing());
    }

    /**
     * Each color resolves in order: the argument, then the defaults stored by addDefaultBBTags,
     * then the color resource. Returns a MentionStyle carrying the user id and text color, plus a
     * background-color span.
     */
    public Iterable<CloneableStyle> createMentionStyles(
        String userId,
        Option<Integer> mentionTextColor,
        Option<Integer> mentionBackgroundColor
    ) {

        int textColor = mentionTextColor
            .getOrElse(this.mentionTextColor.getOrElse(
                getResources().getColor(R.color.defaultMentionTextColor)));

        int backgroundColor = mentionBackgroundColor
            .getOrElse(this.mentionBackgroundColor.getOrElse(
                getResources().getColor(R.color.defaultMentionBackgroundColor)));

        return Sequences.sequence(
            new MentionStyle(userId, textColor),
            new BackgroundColorStyle(backgroundColor));
    }

    /**
     * Generic converter for tags without a value: it writes an opening tag with no value, or a
     * closing tag.
     */
    private <Style extends CloneableStyle>
    StyleToBBTagConverter<Style> createStyleToBBTagConverter() {
        return (style, isOpen, bbTagSpec) ->
            (isOpen == StyleToBBTagConverter.IsOpen.YES) ?
                bbTagSpec.generateOpening(Option.none()) : bbTagSpec.generateClosing();
    }

    /**
     * With a listener set, the superclass handler is skipped and returning true marks every
     * pre-IME key event as consumed.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreImeChangeListener != null) {
            keyPreImeChangeListener.onKeyPreIme(keyCode, event);
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null restores the superclass's pre-IME handling.
     */
    public void setKeyPreImeChangeListener(KeyPreImeChange listener) {
        this.keyPreImeChangeListener = listener;
    }

}
