/*
 * Covers the posting form that a page opens through the openPostForm action, with initial data and
 * the callback names onPost and onCancel. open starts the app, stores the opening page in the page
 * field and returns the form fragment. answer then finds the script the form sent back to that
 * page and parses its JSON payload. The tests cover BB code round trips, recipients chosen from a
 * list, unreadable data, cancel confirmation, emoticons and mention suggestions.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.LinearLayout;

import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.EmoticonPanelView;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.text.TextRange;
import com.midavel.android.web.WebViewPage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostingFormTest {
	/**
	 * The newlines are written as \\n so they stay escaped inside the JSON built by open;
	 * comparisons use the version with real newlines.
	 */
	private static final String TEXT = "Hello [I]world[/I]\\n[QUOTE]as said[/QUOTE]\\n[USER=7]Vera[/USER] ";

	@Rule
	public final StartedApp app = new StartedApp();

	/**
	 * Set by open; answer reads scripts sent to this page, so open must run first.
	 */
	private WebViewPage page;

	/** Opens the form as a page does, through the plugin; answers come back to app.onPost. */
	private PostingForm open(String initialData) throws Exception {
		app.start();
		page = (WebViewPage) app.navigator().getCurrentPage();
		app.exec(page, "openPostForm", "[" + initialData + ", \"onPost\", \"onCancel\"]");
		// A different current page that has a view means the form has been created.
		app.runUntil(() -> app.navigator().getCurrentPage() != page && app.navigator().getCurrentPage().getFragment().getView() != null);
		return (PostingForm) app.navigator().getCurrentPage().getFragment();
	}

	private void tap(Page page, boolean right) {
		// Idles a second before each tap so the header button accepts it; right selects the right
		// button, otherwise the left one is tapped.
		app.idle(Duration.ofSeconds(1));
		(right ? page.getRightButton() : page.getLeftButton()).get().get(0).performClick();
	}

	private JSONObject answer(String callback) throws Exception {
		String start = "app.executeCallback(\"" + callback + "\"";
		String script = app.script(page, start);
		// The payload lies between the first comma, which follows the callback name, and the last
		// parenthesis.
		return new JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')));
	}

	@Test
	public void bbCodeComesBackWithTheBoldApplied() throws Exception {
		PostingForm form = open("{\"message\": {\"text\": \"" + TEXT + "\"}}");
		RichEditText text = form.getView().findViewById(R.id.postContent);
		// The BB code comes back as given, with its tags kept.
		assertEquals(TEXT.replace("\\n", "\n"), text.getBBCodeText());

		// The range 0 to 5 covers "Hello", so bold wraps exactly that word.
		text.toggleStyle(new BoldStyle(), text.getText(), new TextRange(0, 5));
		tap(form.asPage(), true);

		JSONObject data = answer("onPost");
		assertEquals("[B]Hello[/B] [I]world[/I]\n[QUOTE]as said[/QUOTE]\n[USER=7]Vera[/USER] ", data.getString("text"));
		// After posting, the form closes and the opening page is current again.
		assertEquals(page, app.navigator().getCurrentPage());
	}

	@Test
	public void aChosenRecipientReachesTheData() throws Exception {
		PostingForm form = open("{\"message\": {\"text\": \"Hi\"}, \"recipients\": {\"dataSource\": {\"url\": \"/mobile/list.json\"}}}");

		// The recipient bar opens a list page fed from the given dataSource url.
		form.getView().findViewById(R.id.postRecipientBar).performClick();
		app.runUntil(() -> app.navigator().getCurrentPage() instanceof ListPage
				&& app.navigator().getCurrentPage().getFragment().getView() != null
				&& ((ListView) app.navigator().getCurrentPage().getFragment().getView().findViewById(R.id.listView)).getChildCount() == 3);
		ListPage list = (ListPage) app.navigator().getCurrentPage();
		((ListView) list.getFragment().getView().findViewById(R.id.listView)).getChildAt(1).performClick();
		app.runUntil(() -> list.getRightButton().isDefined());
		tap(list, true);
		// Confirming the list returns to the form, which is then posted.
		app.runUntil(() -> app.navigator().getCurrentPage() == form.asPage());
		tap(form.asPage(), true);

		JSONObject recipient = answer("onPost").getJSONObject("selectedRecipients").getJSONArray("users").getJSONObject(0);
		assertEquals("Boris Ivanov", recipient.getString("NAME"));
	}

	@Test
	public void aFormWhoseDataCantBeReadClosesQuietly() throws Exception {
		// A string instead of an object as initial data; the form still opens, and back closes it
		// without sending anything.
		PostingForm form = open("\"not an object\"");

		app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.runUntil(() -> app.navigator().getCurrentPage() == page && form.getView() == null);
		assertEquals(null, form.getView());
	}

	@Test
	public void cancelAsksBeforeDiscardingTheText() throws Exception {
		PostingForm form = open("{\"message\": {\"text\": \"Draft\"}}");
		RichEditText text = form.getView().findViewById(R.id.postContent);
		text.append(" more");

		// The left button cancels, and because the text has changed it asks before discarding.
		tap(form.asPage(), false);
		app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.post_cancel_warning), shadowOf(dialog).getMessage().toString());
		assertTrue(app.navigator().getCurrentPage() == form.asPage());

		// Confirming sends the current text to onCancel, and the opening page is visible again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Draft more", answer("onCancel").getString("text"));
		assertEquals(View.VISIBLE, page.getFragment().getView().getVisibility());
	}

	@Test
	public void thePortalsEmoticonsGoIntoTheText() throws Exception {
		PostingForm form = open("{\"message\": {\"text\": \"Hi\"}, \"smileButton\": {\"dataSourceUrl\": \"/mobile/emoticons.json\"}}");
		LinearLayout container = form.getView().findViewById(R.id.attachment_container);
		// The emoticon panel is the last child of the attachment container and is ready once it
		// holds the two emoticons loaded from the url.
		app.runUntil(() -> container.getChildAt(container.getChildCount() - 1) instanceof EmoticonPanelView
				&& ((EmoticonPanelView) container.getChildAt(container.getChildCount() - 1)).getChildCount() == 2);
		EmoticonPanelView panel = (EmoticonPanelView) container.getChildAt(container.getChildCount() - 1);
		assertEquals(";)", panel.getChildAt(1).getContentDescription());

		panel.getChildAt(1).performClick();
		RichEditText text = form.getView().findViewById(R.id.postContent);
		// "Hi" becomes "Hi ;) ": a space is added before the emoticon and another after it.
		assertEquals("Hi ;) ", text.getText().toString());
	}

	@Test
	public void typingAMentionSuggestsTheMatchingPeople() throws Exception {
		PostingForm form = open("{\"message\": {\"text\": \"\"}, \"mentionButton\": {\"dataSource\": {\"url\": \"/mobile/list.json\"}}}");
		RichEditText text = form.getView().findViewById(R.id.postContent);
		ListView suggestions = form.getView().findViewById(R.id.mentionListView);
		// The text is cleared and retyped on each pass because suggestions may load after the
		// first typing; "@pav" then matches only Vera Pavlova.
		app.runUntil(() -> {
			text.getText().clear();
			text.append("Hi @pav");
			return suggestions.getVisibility() == View.VISIBLE;
		});
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("Vera Pavlova", suggestions.getAdapter().getItem(0));

		// Choosing the suggestion replaces "@pav" with the full name and a space, and hides the
		// list.
		suggestions.performItemClick(null, 0, 0);
		assertEquals("Hi Vera Pavlova ", text.getText().toString());
		assertEquals(View.GONE, suggestions.getVisibility());
	}
}
