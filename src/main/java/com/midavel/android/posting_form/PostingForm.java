/*
 * Hosts a modal form for composing a post: a rich text field that reads and writes BB code,
 * recipient selection, mentions, emoticons and file attachments, with a send button and a cancel
 * button. initContext must run first to set up the activity, logger and modal Page; onViewCreated
 * then reads the JSON passed under ARGUMENT_INITIAL_DATA and wires each control from it. Picking
 * recipients or mentions pushes a list or web page on the same navigator level and writes the
 * choice back into recipients or into the text. On send or cancel, generateFormData builds one
 * JSONObject from the attachments, BB code text and grouped recipients for the registered
 * listener, and the form page is removed.
 */
package com.midavel.android.posting_form;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.fragments.MentionSuggester;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.ListPage;
import com.midavel.android.lists.ListSettings;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.spannable_searchbar.ContactsCompletionView;
import com.midavel.android.posting_form.spannable_searchbar.TokenCompleteTextView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.concurrency.Async;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import static com.midavel.tools.functional.Fn.ifNone;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.midavel.tools.json.JsonUtils.iterateJson;
import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optString;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Sequences.empty;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * Acts as the form fragment, as the activity's key interceptor for the back key, as the text
 * field's pre-IME key listener while the keyboard is up, and as the text field's change watcher
 * that flags edits.
 */
public class PostingForm extends BXFragment implements AppActivity.KeyInterceptor, RichEditText.KeyPreImeChange, TextWatcher {
	/**
	 * Bundle key whose string value must be a JSON object; onViewCreated parses it, and parse
	 * failure leaves the form unwired.
	 */
	public static final String ARGUMENT_INITIAL_DATA = "initial-data";

	private AppActivity activity;
	private Page postFormPage;
	private OnSubmitListener onSubmitListener;
	private OnCancelListener onCancelListener;

	private EmoticonsManager emoticonsManager;
	private View view;
	private RichEditText textField;
	private ImageView emoticonButton;
	private ImageView attachmentButton;
	private Button postAttachmentVisibilityButton;
	private ActionBarButton sendButton;
	private ActionBarButton cancelButton;
	private ViewGroup postContentContainer;
	/**
	 * Set by any text edit, attachment change or recipient change; the cancel button asks for
	 * confirmation only when it is true.
	 */
	private boolean postIsModified;
	private MentionSuggester mentionSuggester;
	private JSONObject mentionDataSource;
	private ImageView mentionButton;
	private TextView postRecipientsTextView;
	private View postRecipientBar;
	/**
	 * Current recipient selection, replaced as a whole by setRecipients or by a recipient list
	 * submit; never null once onViewCreated has reached setRecipients.
	 */
	private Sequence<Recipient> recipients;
	/**
	 * Defined only when the initial data has a "recipients" object; while it is none, sending
	 * needs no recipients and the recipient bar is hidden unless a web recipient list is
	 * configured.
	 */
	private Option<JSONObject> recipientSettings = Option.none();
	private JSONObject initialData;
	private JSONObject extraData;
	/**
	 * Remembers whether the text field had focus when the attachment sheet opened, so the keyboard
	 * can be raised again when the sheet hides.
	 */
	private boolean keyboardUp;
	/**
	 * Flipped on each emoticon button tap and used as the target visibility of the emoticon panel.
	 */
	private boolean emoticonButtonChecked;

	private Logger logger;
	/**
	 * Holds the button and data-stream subscriptions; cleared in onDestroyView.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();
	private AttachmentsManager attachmentsManager;

	private InputMethodManager inputMethodManager;

	/**
	 * Must be called before the fragment's view is created, since onViewCreated and the key
	 * handlers use the activity, logger, input method manager and page set here.
	 */
	public void initContext(AppActivity activity, String moduleId) {
		this.activity = activity;
		logger = new Logger(getClass().getSimpleName());
		logger.setFileName("post-form.log");

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		postFormPage = new Page(activity, this, moduleId);
		postFormPage.setTitleGravity(Page.TitleGravity.LEFT);
		postFormPage.setIsModal(true);
		// The page is modal and its default close button is disabled; the cancel button set up in
		// onViewCreated replaces it.
		postFormPage.setCloseModalButtonDefault(false);
	}

	public Page asPage() {
		return postFormPage;
	}

	@Override
	public void onKeyPreIme(int keyCode, KeyEvent event) {
		// Runs only while the keyboard is shown, because toggleKeyboard installs this listener on
		// show and removes it on hide. A first back press closes an open mention suggestion list;
		// otherwise it hides the keyboard.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (mentionSuggester.isVisible()) {
				mentionSuggester.hide();
			} else {
				toggleKeyboard(false);
			}
		}
	}

	@Override public boolean interceptKey(int keyCode, KeyEvent event) {
		// When this form is the top page of its navigator, back behaves exactly like tapping
		// cancel, including the unsaved-changes prompt, and the key is consumed. When another page
		// sits on top, the text field is refocused and false is returned so the key is not
		// consumed here.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (activity.getNavigator(postFormPage.getNavigatorLevel()).getCurrentPage().getFragment() == this) {
				cancelButton.callOnClick();
				return true;
			} else {
				switchToTextField();
				return false;
			}
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Ignore
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Ignore
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Registered only after the initial text is set in onViewCreated, so loading the starting
		// text does not count as a change.
		postIsModified = true;
	}

	private void setCancelButton(CustomButtonFactory buttonFactory, ButtonSetting button) {
		cancelButton = buttonFactory.getButtonFromSettings(button);
		// throttleFirst drops any further taps within one second of the first, so a double tap
		// cannot open two dialogs or close twice.
		subscriptions.add(cancelButton.onButtonClicked()
			.throttleFirst(1000, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(ev -> {
				// With unsaved changes a confirmation dialog is shown and the button is re-enabled
				// at once, because the dialog is not modal to this handler; choosing yes calls
				// cancel, choosing no does nothing. Without changes the form closes directly and
				// the cancel listener is not called.
				cancelButton.setEnabled(false);
				if (postIsModified) {
					new AlertDialog.Builder(activity)
						.setMessage(R.string.post_cancel_warning)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.nope, (dialog, which) -> {})
						.setPositiveButton(R.string.yes, (dialog, which) -> cancel())
						.show();
					cancelButton.setEnabled(true);
				} else {
					close();
				}
				// The click event is posted to JavaScript for each accepted tap, whatever the
				// dialog outcome.
				JavascriptEventModule.postButtonClickEvent(activity, button.eventName);
			}));
		List<View> allLeftButtons = new ArrayList<>();
		allLeftButtons.add(cancelButton);
		postFormPage.setLeftButton(Option.some(allLeftButtons));
	}

	private void setSendButton(CustomButtonFactory buttonFactory, ButtonSetting button) {
		sendButton = buttonFactory.getButtonFromSettings(button);
		subscriptions.add(sendButton.onButtonClicked()
			.throttleFirst(1000, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(ev -> {
				// The button stays disabled only when the post is submitted; every refusal
				// re-enables it below. Empty text and missing recipients each raise their own
				// alert, so both can appear for one tap.
				sendButton.setEnabled(false);

				boolean hasText = textField.getText().length() > 0;
				if (!hasText) {
					new AlertDialog.Builder(activity)
						.setMessage(R.string.post_empty_text_warning)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, (dialog, which) -> {})
						.show();
				}
				// Recipients are required only when recipient settings were given; for example,
				// with settings present and an empty selection, hasRecipients is false and the
				// choose-recipients alert is shown.
				boolean hasRecipients = !recipientSettings.isDefined() || !recipients.isEmpty();
				if (!hasRecipients) {
					new AlertDialog.Builder(activity)
						.setMessage(R.string.post_choose_recipients)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, (dialog, which) -> {})
						.show();
				}

				if (hasText && hasRecipients && onSubmitListener != null) {
					// close runs right after the form data task is started, without waiting for
					// the submit callback. With no submit listener registered the form stays open
					// and the button is re-enabled.
					generateFormData(onSubmitListener::onSubmit);
					close();
				} else {
					sendButton.setEnabled(true);
				}

				JavascriptEventModule.postButtonClickEvent(activity, button.eventName);
			}));

		List<View> allRightButtons = new ArrayList<>();
		allRightButtons.add(sendButton);
		postFormPage.setRightButton(Option.some(allRightButtons));
	}

	private void cancel() {
		if (onCancelListener != null) {
			// The cancel listener, when set, gets the same form data as a submit would; close runs
			// without waiting for it.
			generateFormData(onCancelListener::onCancel);
		}
		close();
	}

	private void close() {
		// Removes the form page and any page pushed above it on the same navigator level.
		activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages();
	}

	private void generateFormData(Fn.VoidUnary<JSONObject> callback) {
		// Carries the built JSON from the action step to the after step, where the callback
		// receives it while the progress indicator is hidden.
		Fn.Box<JSONObject> result = new Fn.Box<>();
		new Async.Task()
			.before(Utils::showOperationProgress)
			.action(() -> {
				try {
					// Attachments manager merges extraData, the text converted back to BB code,
					// and the attachment data; any exception is rethrown unchecked so the task's
					// exception handler prints it.
					JSONObject formData = attachmentsManager.generateFormData(extraData, textField.getBBCodeText());
					// selectedRecipients is added only when at least one recipient is chosen, so
					// an empty selection leaves the key out entirely.
					if (!recipients.isEmpty()) {
						formData.put("selectedRecipients", generateRecipients());
					}
					result.put(formData);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			})
			.after(() -> {
				Utils.hideOperationProgress();
				callback.apply(result.get());
			})
			.onException(Throwable::printStackTrace)
			.execute();
	}

	private JSONObject generateRecipients() {
		// Groups recipients by category and maps each category to an array of the recipients'
		// original JSON objects. For example, two recipients in category U and one in G give
		// {"U":[u1,u2],"G":[g1]}.
		return sequence(recipients)
			.groupBy(Recipient::category)
			.fold(new JSONObject(),
				(prevRecipients, e) -> prevRecipients.put(e.key(),
					e.map(Recipient::originalJson).fold(new JSONArray(), JSONArray::put)));
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.posting_form, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.view = view;

		try {
			// Without a parsable initial data string the method returns before any view is looked
			// up, so textField stays null and onDestroyView skips releasing listeners.
			initialData = new JSONObject(getArguments().getString(ARGUMENT_INITIAL_DATA));
		} catch (JSONException ex) {
			logger.log(Logger.Level.ERROR, "missing fragment argument '%s'", ARGUMENT_INITIAL_DATA);
			return;
		}

		logger.log(Logger.Level.INFO, "----POST FORM DATA----\n%s", initialData);

		textField = view.findViewById(R.id.postContent);
		emoticonButton = view.findViewById(R.id.postEmoticonAddButton);
		attachmentButton = view.findViewById(R.id.postAttachmentAddButton);
		postAttachmentVisibilityButton = view.findViewById(R.id.postAttachmentVisibilityButton);

		postContentContainer = view.findViewById(R.id.attachment_container);
		attachmentsManager = new AttachmentsManager(activity, postFormPage.getNavigatorLevel());
		// Waits for the first emission of the page's wrapper view, because the action sheet must
		// be anchored on that wrapper's parent; attachments and the emoticon panel are built only
		// then.
		postFormPage.pageFragment().view().take(1).subscribe(pageWrapper -> {
			ActionSheetManager sheetManager = new ActionSheetManager(activity, (View) pageWrapper.getParent());
			initializeAttachments(sheetManager, postContentContainer);

			// With a smileButton entry the emoticon panel is created, each chosen emoticon is
			// inserted into the text with a space on each side, and the panel starts shifted down
			// by the panel size so it is off screen; without the entry the emoticon button is
			// hidden.
			Fn.OptionMatcher.optionSwitch(optJson(initialData, "smileButton"))
				.caseSome(button -> {
					emoticonsManager = new EmoticonsManager(activity, button);
					View emoticonsView = emoticonsManager.createView(
						postContentContainer,
						(emoticon) -> textField.insertText(" " + emoticon.text + " "));
					emoticonButton.setOnClickListener((v) -> {
							emoticonButtonChecked = !emoticonButtonChecked;
							animateViewVisibility(emoticonsView, emoticonButtonChecked);
					});
					activity.runOnUiThread(() -> {
						postContentContainer.addView(emoticonsView);
						emoticonsView.setTranslationY(activity.getResources().getDimension(R.dimen.emoticon_panel_size));
					});
				})
				.caseNone(() -> emoticonButton.setVisibility(View.GONE));
		});

		// Returning false lets the text field handle the touch itself, so cursor placement still
		// works while the keyboard is raised.
		textField.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				toggleKeyboard(true);
			}
			return false;
		});
		// Losing focus always hides the keyboard and detaches the pre-IME back handler.
		textField.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				toggleKeyboard(false);
			}
		});

		JSONObject initialMessageData = optJson(initialData, "message").getOrElse(JSONObject::new);

		String textFieldPlaceholder = initialMessageData.optString("placeholder", getString(R.string.post_text_hint));
		textField.setHint(textFieldPlaceholder);

		Option<JSONObject> mentionStyleData = optJson(initialMessageData, "mentionStyle");

		// Mention colours are optional; a missing entry or an unparsable colour leaves the option
		// empty.
		Option<Integer> mentionTextColor = mentionStyleData
			.flatMap(optString("textColor"))
			.flatMap(Utils::parseColor);

		Option<Integer> mentionBackgroundColor = mentionStyleData
			.flatMap(optString("backgroundColor"))
			.flatMap(Utils::parseColor);

		// The default BB tags must be registered before the initial text is converted to spans,
		// since the conversion recognises only registered tags.
		textField.addDefaultBBTags(attachmentsManager.getAttachments(), mentionTextColor, mentionBackgroundColor);

		// A missing message object or text yields an empty string, so the field starts empty.
		String initialText = optJson(initialData, "message").flatMap(optString("text")).getOrElse("");

		textField.setText(textField.bbCodeToSpans(initialText));
		textField.addTextChangedListener(this);

		postRecipientsTextView = view.findViewById(R.id.postRecipientList);
		postRecipientBar = view.findViewById(R.id.postRecipientBar);

		recipientSettings = optJson(initialData, "recipients");

		String webRecipientListUrl = optJson(initialData, "webRecipientsList")
			.flatMap(optString("url"))
			.getOrElse("");
		// A non-empty webRecipientsList url switches recipient selection to a web page, whose
		// results arrive on the send-data-to-form stream and replace the recipients; otherwise the
		// native list chooser is used and the bar is hidden when no recipient settings exist.
		boolean hasWebRecipientList = !webRecipientListUrl.isEmpty();

		if (hasWebRecipientList) {
			postRecipientBar.setOnClickListener((v) -> {
				mentionSuggester.cancel();
				openWebRecipientList(webRecipientListUrl);
			});
			subscriptions.add(BitrixMobile.onSendDataToForm()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(data -> setRecipients(some(data))));
		} else {
			postRecipientBar.setOnClickListener((v) -> {
				mentionSuggester.cancel();
				chooseRecipients();
			});
			ifNone(recipientSettings, () -> postRecipientBar.setVisibility(View.GONE));
		}

		// Preloads the selection from recipients.selectedRecipients; absent or malformed data
		// gives an empty selection.
		setRecipients(recipientSettings.flatMap(optJson("selectedRecipients")));

		ifSome(
			recipientSettings.flatMap(optString("title")),
			((TextView) view.findViewById(R.id.postToWhom))::setText);
		SimpleDraweeView icon = view.findViewById(R.id.postAddRecipientIcon);
		// The icon URL is resolved through UrlRecognizer.getFinalURL; an exception there becomes a
		// left value that is dropped, so the icon keeps its default image.
		ifSome(
			recipientSettings.flatMap(optString("imageUrl")).map(s -> Exceptions
				.either(UrlRecognizer::getFinalURL).apply(s)).flatMap(Either::rightOption),
			(url) -> {
				icon.setController(Fresco.newDraweeControllerBuilder()
					.setImageRequest(ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(url))
						.build())
					.setOldController(icon.getController())
					.build());
			});
		// The add icon is shown unless showAddButton is present and not a yes/true value; when the
		// key is absent it defaults to shown.
		boolean showAddButton = recipientSettings.flatMap(optString("showAddButton")).map(com.midavel.tools.Utils::yesOrTrue).getOrElse(true);
		if (!showAddButton) {
			icon.setVisibility(View.GONE);
		}

		CustomButtonFactory buttonFactory = new CustomButtonFactory(activity);

		JSONObject cancelBtn = optJson(initialData, "cancelButton").getOrElse(JSONObject::new);
		// Button captions come from cancelButton.name and okButton.name, falling back to localized
		// defaults.
		String cancelBtnCaption = cancelBtn.optString("name", activity.getString(R.string.cancel));
		ButtonSetting cancelButtonSetting = new ButtonSetting();
		cancelButtonSetting.position = ButtonSetting.Position.LEFT;
		cancelButtonSetting.format = ButtonSetting.Format.WIDE;
		cancelButtonSetting.text = cancelBtnCaption;
		setCancelButton(buttonFactory, cancelButtonSetting);

		JSONObject okBtn = optJson(initialData, "okButton").getOrElse(JSONObject::new);
		String okBtnCaption = okBtn.optString("name", activity.getString(R.string.post_send));
		ButtonSetting okButtonSetting = new ButtonSetting();
		okButtonSetting.position = ButtonSetting.Position.LEFT;
		okButtonSetting.format = ButtonSetting.Format.WIDE;
		okButtonSetting.text = okBtnCaption;
		setSendButton(buttonFactory, okButtonSetting);

		// extraData may be null when absent; it is passed unchanged into form data generation.
		extraData = initialData.optJSONObject("extraData");

		activity.registerKeyEventInterceptor(this);

		mentionButton = view.findViewById(R.id.postMentionAddButton);

		ListView suggesterListView = view.findViewById(R.id.mentionListView);
		mentionSuggester = new MentionSuggester(activity, textField, suggesterListView);

		// The suggester object is always created because the back handler and the recipient bar
		// call it, but it is initialized with a data source only when the resource flag enables
		// mentions.
		if (activity.getResources().getBoolean(R.bool.useMentionSuggester)) {
			Option<JSONObject> mentionButtonSource = optJson(initialData, "mentionButton");

			mentionDataSource = mentionButtonSource
				.flatMap(optJson("dataSource"))
				.getOrElse(new JSONObject());
			// Picks the first present key in the order url, URL, source_url, TABLE_URL.
			String mentionDataUrl =
				mentionDataSource.optString("url",
					mentionDataSource.optString("URL",
						mentionDataSource.optString("source_url",
							mentionDataSource.optString("TABLE_URL"))));
			if (mentionDataUrl != null) {
				mentionSuggester.initialize(mentionDataUrl, mentionDataSource);
				mentionButton.setOnClickListener((v) -> {
					mentionSuggester.cancel();
					chooseMention();
				});
			}
			// The mention button is shown only when the initial data has a mentionButton entry.
			mentionButton.setVisibility(mentionButtonSource.isDefined() ? View.VISIBLE : View.GONE);
		} else {
			mentionButton.setVisibility(View.GONE);
		}

		// Puts the cursor after the initial text before focusing the field.
		textField.setSelection(textField.length());

		switchToTextField();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		activity.unregisterKeyEventInterceptor(this);
		// Every listener and subscription is released here so the destroyed view does not keep
		// this fragment alive. The leak watcher then checks for that after super.onDestroyView.
		// Setup that stopped at unreadable initial data wired none of these.
		if (textField != null) {
			cancelButton.setOnClickListener(null);
			sendButton.setOnClickListener(null);
			textField.setOnFocusChangeListener(null);
			textField.setKeyPreImeChangeListener(null);
			textField.setOnTouchListener(null);
			textField.removeTextChangedListener(this);
			postAttachmentVisibilityButton.setOnClickListener(null);
			emoticonButton.setOnClickListener(null);
			attachmentButton.setOnClickListener(null);
			postRecipientBar.setOnClickListener(null);
			mentionButton.setOnClickListener(null);
			attachmentsManager.clear();
			mentionSuggester.destroy();
		}
		if (emoticonsManager != null) {
			emoticonsManager.clear();
		}
		subscriptions.clear();
		onSubmitListener = null;
		onCancelListener = null;
		postFormPage = null;
		super.onDestroyView();
		App.getRefWatcher(getActivity()).watch(this);
	}

	@Override
	public void onDetach() {
		// After detach, the private child fragment manager field of the support Fragment class is
		// set to null by reflection; if that field does not exist, the stack trace is printed and
		// nothing else changes.
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private void animateViewVisibility(View view, boolean show) {
		activity.runOnUiThread(() -> {
			// A hidden view is first placed one measured height below its resting position and
			// made visible, so showing slides it up from below into place.
			if (view.getVisibility() == View.GONE && show) {
				view.setTranslationY(view.getMeasuredHeight());
				view.setVisibility(View.VISIBLE);
			}
			view
				.animate()
				.translationY(show ? 0 : view.getMeasuredHeight())
				.setDuration(300)
				.withStartAction(() -> {
					if (show) view.setVisibility(View.VISIBLE);
				})
				.withEndAction(() -> {
					if (!show) view.setVisibility(View.GONE);
				})
				.start();
		});
	}

	private Sequence<Recipient> parseSelectedRecipientsJson(JSONObject json) {
		// Expects an object whose keys are categories and whose values are arrays of recipient
		// objects; for example {"U":[a,b]} gives two recipients with category U. A key whose value
		// is not an array makes getJSONArray throw, which setRecipients turns into an empty
		// selection.
		return iterateJson(json)
			.flatMap(recipientCategory -> Fn.let(json.getJSONArray(recipientCategory),
				(array) -> iterateJson(array)
					.map(array::getJSONObject)
					.map((recipientJson) -> new Recipient(recipientCategory, recipientJson))
			));
	}

	private void logMissingOrInvalidParameter(String parameterName) {
		logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has invalid format", parameterName);
	}

	private void initializeAttachments(ActionSheetManager sheetManager, ViewGroup postContentContainer) {
		// Each setting may be absent, in which case null is passed on to the attachments manager.
		attachmentsManager.setFileSettings(initialData.optJSONObject("attachFileSettings"));
		attachmentsManager.setButtonSettings(initialData.optJSONObject("attachButton"));
		attachmentsManager.setAttachedFiles(initialData.optJSONArray("attachedFiles"));

		ImageView attachmentVisibilityArrow = view.findViewById(R.id.postAttachmentVisibilityArrow);

		// When attachments are not usable, the attach button is dimmed and the attachment counter
		// and arrow are hidden, and no attachment listeners are set.
		if (!attachmentsManager.isOperational()) {
			attachmentButton.setAlpha(0.5f);
			postAttachmentVisibilityButton.setVisibility(View.GONE);
			attachmentVisibilityArrow.setVisibility(View.GONE);
			return;
		}

		// At most 10 files can be attached.
		Attachments attachments = attachmentsManager.initialize(sheetManager, postContentContainer, 10);
		// The attachment BB tag is registered so that attachment spans are written back as BB
		// code.
		textField.addDefaultAttachmentBBTag(attachments);
		postAttachmentVisibilityButton.setOnClickListener((v) -> attachments.togglePanelVisibility());
		// The arrow and counter colour follow the panel: arrow down while the panel is shown, up
		// while it is hidden.
		attachments.setOnPanelVisibilityListener((visible) -> {
			attachmentVisibilityArrow.setImageDrawable(getResources().getDrawable(visible
				? R.drawable.post_attachment_arrow_down
				: R.drawable.post_attachment_arrow_up));
			postAttachmentVisibilityButton.setTextColor(getResources().getColor(visible
				? R.color.postFilesAttachedColorVisible
				: R.color.postFilesAttachedColorHidden));
		});

		attachmentButton.setOnClickListener((v) -> {
			// Records whether the keyboard was in use before the sheet opens, then hides it so the
			// sheet is not covered; onHide raises it again only in that case.
			if (textField.hasFocus()) {
				keyboardUp = true;
			} else {
				keyboardUp = false;
			}
			toggleKeyboard(false);
			attachmentsManager.showAttachmentSheet();
		});

		attachmentsManager.setListener(new AttachmentsManager.Listener() {
			@Override
			public void onShow() {
				//Do nothing
			}

			@Override
			public void onHide() {
				if (keyboardUp) {
					toggleKeyboard(true);
				}
			}

			@Override
			public void onRemoteAttachment(Attachment attachment, CloneableStyle style) {
				// A remote attachment is inserted as its file name carrying the given style.
				textField.insertTextWithStyles(attachment.filename, sequence(style));
			}
		});
		attachments.setOnDataChangeListener(new Attachments.OnDataChangeListener() {
			@Override
			public void onRemoved(Attachment attachment) {
				// Scans the file spans in the text and deletes the text covered by each span whose
				// attachment is the removed one, matched by reference; getSpans returns its own
				// array, so editing the text inside the loop does not disturb the iteration.
				Editable text = textField.getText();
				int length = textField.length();
				for (Object span : text.getSpans(0, length, DiskFileStyle.class)) {
					if ((span instanceof UploadFileStyle
						&& ((UploadFileStyle) span).attachment == attachment)
						|| (span instanceof DiskFileStyle
						&& ((DiskFileStyle) span).attachment == attachment)) {
						text.replace(text.getSpanStart(span), text.getSpanEnd(span), "");
					}
				}
			}

			@Override
			public void onDataChanged(int attachedFilesSize) {
				// Any change to the attachment list counts as an edit and refreshes the counter
				// label with the new file count.
				postIsModified = true;
				postAttachmentVisibilityButton.setText(activity.getString(R.string.post_files_attached, String.valueOf(attachedFilesSize)));
			}
		});
		// Sets the counter once for the files already attached from the initial data.
		String filesAttachedText = getActivity().getResources()
			.getString(
				R.string.post_files_attached, String.valueOf(attachments.getAttachmentList().size()));
		postAttachmentVisibilityButton.setText(filesAttachedText);
	}

	private void switchToTextField() {
		// Sends a synthetic ACTION_UP to the field, which reaches the touch listener and raises
		// the keyboard; the field's own touch handling may move the cursor, so the saved selection
		// is restored afterwards.
		int selectionStart = textField.getSelectionStart();
		int selectionEnd = textField.getSelectionEnd();
		textField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		textField.setSelection(selectionStart, selectionEnd);
	}

	private void toggleKeyboard(boolean show) {
		if (show) {
			// Showing focuses the field, marks the keyboard as on for the activity and installs
			// the pre-IME back handler; hiding reverses all three and clears focus.
			textField.requestFocus();
			inputMethodManager.showSoftInput(textField, 0);
			activity.displayInfo.setKeyboardOn(true);
			textField.setKeyPreImeChangeListener(this);
		} else {
			inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			activity.displayInfo.setKeyboardOn(false);
			textField.setKeyPreImeChangeListener(null);
			textField.clearFocus();
		}
	}

	private void chooseRecipients() {
		// Without recipients.dataSource only an error is logged and no list opens.
		Fn.OptionMatcher.optionSwitch(recipientSettings.flatMap(optJson("dataSource")))
			.caseNone(() -> logMissingOrInvalidParameter("recipients.dataSource"))
			.caseSome(dataSource -> {
				try {
					// These table settings are written into the data source object itself before
					// the list is built, so the list is multi-select users with an alphabet index
					// and optional custom ok and cancel captions.
					JSONObject tableSettings = new JSONObject();
					tableSettings.put("type", "users");
					tableSettings.put("name", " ");
					tableSettings.put("markmode", true);
					tableSettings.put("multiple", true);
					tableSettings.put("outsection", true);
					tableSettings.put("alphabet_index", true);
					optString(dataSource, "okname").each(ok -> tableSettings.put("okname", ok));
					optString(dataSource, "cancelname").each(cancel -> tableSettings.put("cancelname", cancel));
					tableSettings.put("showTitle", true);
					dataSource.put("TABLE_SETTINGS", tableSettings);
					JsonList list = new JsonListBuilder(dataSource, activity, none(), postFormPage.getNavigatorLevel()).createList();
					ListPage page = list.page();
					ListFragment fragment = page.getFragment();
					fragment.onViewCreated().subscribe(listFragmentView -> {
						// Keeps the token search view and the list selection in step: selecting a
						// row adds a token, deselecting removes it, and removing a token deselects
						// its row.
						ContactsCompletionView searchView = (ContactsCompletionView) listFragmentView.searchTextView();
						searchView.setTokenListener(new TokenCompleteTextView.TokenListener<ListItem>() {
							@Override
							public void onTokenAdded(ListItem token) {
								fragment.getListAdapter().notifyDataSetChanged();
							}

							@Override
							public void onTokenRemoved(ListItem token) {
								// a removed token deselects its item in the list
								if (token instanceof JsonListItem) {
									((JsonListItem) token).setSelected(false);
								}
								fragment.getListAdapter().notifyDataSetChanged();
							}
						});
						fragment.getListAdapter().setItemClickListener((listItem, isSelected) -> {
							if (isSelected) {
								searchView.addObject(listItem, listItem.title());
							} else {
								searchView.removeObject(listItem);
							}
						});
						fragment.onData().subscribe(data -> {
							// On the first load, rows matching the current recipients by category
							// id and item id are preselected and shown as tokens. On later loads
							// the previous tokens are cleared and rows are reselected by matching
							// category title and item title.
							if (searchView.getObjects().isEmpty()) {
								Fn.forEach(
									sequence(data.items)
										.map(JsonListItem.class::cast),
									jsonListItem -> {
										boolean doSelect = sequence(recipients)
											.filter(r -> jsonListItem.category().id().equals(r.category()))
											.find(r -> jsonListItem.id.is(r.id::equals))
											.isDefined();
										if (doSelect) {
											jsonListItem.setSelected(true);
											searchView.addObject(jsonListItem, jsonListItem.title());
										}
									}
								);
							} else {
								// A copy of the token list is taken before clear, since clear
								// empties the list being matched against.
								ArrayList<ListItem> oldObjects = (ArrayList<ListItem>) searchView.getObjects().clone();
								searchView.clear();
								Fn.forEach(
									sequence(data.items)
										.map(JsonListItem.class::cast),
									jsonListItem -> {
										for (ListItem o : oldObjects) {
											if (o.category().title().equals(jsonListItem.category().title())
												&& o.title().equals(jsonListItem.title())) {
												jsonListItem.setSelected(true);
												searchView.addObject(jsonListItem, jsonListItem.title());
												break;
											}
										}
									}
								);
							}
						});
					});
					fragment.getListSettings().onSubmit = items -> {
						// A parse failure prints the exception and falls back to the current
						// recipients object, so the reference check below leaves the selection
						// unchanged and the list page stays open.
						Either<Exception, Sequence<Recipient>> parsed = Exceptions.either(this::parseSelectedRecipients)
							.apply(items);
						Sequence<Recipient> result = parsed
							.mapLeft(
								ex -> {
									ex.printStackTrace();
									return ex;
								})
							.rightOption()
							.getOrElse(recipients);
						// A successful parse always yields a new sequence, so any submit that
						// parses, even with the same items, marks the post as modified, updates
						// the label and pops the list page.
						if (result != recipients) {
							postIsModified = true;
							recipients = result;
							updateRecipientsTextView();
							activity.getNavigator(postFormPage.getNavigatorLevel()).removeTopPage();
							switchToTextField();
						}
					};
					page.setLeftButton(none());
					page.setUsingBx24ModernStyle(false);
					page.setIsModal(true);
					list.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
	}

	private Sequence<Recipient> parseSelectedRecipients(Iterable<ListItem> items) {
		// Each selected item becomes a recipient in its category id, keeping the item's JSON as
		// is.
		return sequence(items)
			.map(JsonListItem.class::cast)
			.map(item -> new Recipient(item.category().id(), item.json));
	}

	private void chooseMention() {
		// Nothing opens when no mention data source was set, which is the case when the mention
		// flag resource is off.
		if (mentionDataSource != null) {
			try {
				// Single-selection mentions list; these settings are stored into the mention data
				// source before the list is built, and cancelname defaults to Cancel.
				JSONObject tableSettings = new JSONObject();
				tableSettings.put("type", "mentions");
				tableSettings.put("markmode", true);
				tableSettings.put("multiple", false);
				tableSettings.put("outsection", false);
				tableSettings.put("alphabet_index", true);
				tableSettings.put("cancelname", mentionDataSource.optString("cancelname", "Cancel"));
				mentionDataSource.put("TABLE_SETTINGS", tableSettings);
				JsonList list = new JsonListBuilder(mentionDataSource, activity, none(), postFormPage.getNavigatorLevel()).createList();
				ListPage page = list.page();
				ListSettings listSettings = page.getFragment().getListSettings();
				listSettings.selectionMode = ListSettings.SelectionMode.SINGLE;
				listSettings.onSubmit = items -> {
					Fn.forEach(
						sequence(items).map(JsonListItem.class::cast),
						(item) -> {
							try {
								// Each chosen item must carry ID and NAME; the name is inserted
								// with mention styles bound to the ID and followed by a space,
								// while an item missing either key is skipped after printing the
								// exception.
								String id = item.json.getString("ID");
								String name = item.json.getString("NAME");
								textField.insertTextWithStyles(name, textField.createMentionStyles(id, Option.none(), Option.none()));
								textField.insertText(" ");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						});
					// Pops the mention list and anything above the form, then refocuses the text
					// field.
					activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages();
					switchToTextField();
				};
				page.setUsingBx24ModernStyle(false);
				page.setIsModal(true);
				list.fragment().onViewCreated().observeOn(AndroidSchedulers.mainThread()).subscribe(view -> {
					view.setBackground(new ColorDrawable(Color.WHITE));
				});
				list.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setRecipients(Option<JSONObject> data) {
		// Any parse failure or absent data yields an empty selection, and the label is refreshed
		// either way.
		recipients = data
			.flatMap(json -> Exceptions
				.either(this::parseSelectedRecipientsJson).apply(json)
				.rightOption())
			.getOrElse(empty());
		updateRecipientsTextView();
	}

	private void updateRecipientsTextView() {
		if (recipients.isEmpty()) {
			postRecipientsTextView.setText(R.string.post_choose_recipients);
		} else {
			// Joins names with ", " and colours each name with every colour its bubble text colour
			// yields. For example, names of three letters each give spans 0 to 3 and 5 to 8.
			SpannableStringBuilder buffer = new SpannableStringBuilder();
			for (Recipient recipient : recipients) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				int start = buffer.length();
				buffer.append(recipient.name);
				for (int color : recipient.bubbleTextColor) {
					buffer.setSpan(new ForegroundColorSpan(color), start, start + recipient.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			postRecipientsTextView.setText(buffer);
		}
	}

	private void openWebRecipientList(String url) {
		UrlRecognizer parsed = UrlRecognizer.get(url);
		// An invalid url opens nothing.
		if (parsed.isValid()) {
			WebViewFragment fragment = new WebViewFragment();
			fragment.setInitialUrl(parsed.getFinalUrl());
			fragment.setPageId("webRecipientList");
			try {
				// Sends the current selection to the page as {"selected":{category:[ids]}}, for
				// example {"selected":{"U":[1,2]}}. Ids are parsed with Integer.parseInt, so each
				// must be a decimal integer string; a JSONException only prints its trace and the
				// page opens without data.
				JSONObject data = new JSONObject()
					.put("selected", sequence(recipients)
						.groupBy(Recipient::category)
						.fold(new JSONObject(),
							(prevRecipients, e) -> prevRecipients.put(e.key(),
								e.map(recipient -> Integer.parseInt(recipient.id)).fold(new JSONArray(), JSONArray::put)))
					);
				fragment.setData(data.toString());
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			WebViewPage page = new WebViewPage(activity, fragment, postFormPage.getNavigatorLevel());
			page.setLeftButton(none());

			ButtonSetting doneButtonSetting = new ButtonSetting();
			doneButtonSetting.position = ButtonSetting.Position.RIGHT;
			doneButtonSetting.format = ButtonSetting.Format.WIDE;
			doneButtonSetting.text = activity.getString(R.string.done);
			ActionBarButton doneButton = new CustomButtonFactory(activity).getButtonFromSettings(doneButtonSetting);
			subscriptions.add(doneButton.onButtonClicked()
				.throttleFirst(1000, TimeUnit.MILLISECONDS)
				.observeOn(Schedulers.io())
				.subscribe(ev -> {
				activity.runOnUiThread(() -> activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages());
				JavascriptEventModule.postButtonClickEvent(activity, doneButtonSetting.eventName);
			}));

			List<View> rightButtons = new ArrayList<>();
			rightButtons.add(doneButton);
			page.setRightButton(some(rightButtons));
			page.setIsModal(true);
			// The web page is pushed on the form's own navigator level and layer, so close and
			// back handling treat it as the page above the form.
			activity.getNavigator(postFormPage.getNavigatorLevel()).addPage(page, postFormPage.layer(), true);
		}
	}

	public interface OnSubmitListener {
		/**
		 * Receives the JSON built by generateFormData after a successful send.
		 */
		void onSubmit(JSONObject formData);
	}

	public interface OnCancelListener {
		/**
		 * Receives the same JSON when the user confirms cancelling a modified post.
		 */
		void onCancel(JSONObject formData);
	}
}
