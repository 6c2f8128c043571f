package com.midavel.android.posting_form;

import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.googlecode.totallylazy.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attaching files to a post. The action sheet offers the portal's disk, a list from the
 * "attachFileSettings" (a native list description), and the device's gallery. The form's data
 * then holds the text and the attached files.
 */
public class AttachmentsManager {
	public interface Listener {
		void onShow();

		void onHide();

		/** A file of the disk was attached, to be shown in the text with the style. */
		void onRemoteAttachment(Attachment attachment, CloneableStyle style);
	}

	private final AppActivity activity;
	private final String navigatorLevel;
	private final Attachments attachments;
	/**
	 * Null until set. While it is null, isOperational is false.
	 */
	private JSONObject fileSettings;
	private JSONObject buttonSettings;
	private ActionSheetManager sheet;
	private Listener listener;

	public AttachmentsManager(AppActivity activity, String navigatorLevel) {
		this.activity = activity;
		this.navigatorLevel = navigatorLevel;
		this.attachments = new Attachments(activity, navigatorLevel);
	}

	public Attachments getAttachments() {
		return attachments;
	}

	/** The disk's file list, as a native list description; null when files can't be attached. */
	public void setFileSettings(JSONObject fileSettings) {
		this.fileSettings = fileSettings;
	}

	/** The attach button's settings: {"diskTitle", "galleryTitle"}. */
	public void setButtonSettings(JSONObject buttonSettings) {
		// Null becomes {}, so initialize falls back to the default titles.
		this.buttonSettings = buttonSettings != null ? buttonSettings : new JSONObject();
	}

	/** The files the post holds already. */
	public void setAttachedFiles(JSONArray files) {
		// A null array adds nothing, and entries that aren't objects are skipped.
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			if (file != null) {
				// These go through add. Before initialize the limit is Integer.MAX_VALUE, so every
				// file is kept.
				attachments.add(new Attachment(file));
			}
		}
	}

	public boolean isOperational() {
		return fileSettings != null;
	}

	/**
	 * Call this before showAttachmentSheet, which uses the sheet. setButtonSettings must have run
	 * first, since buttonSettings is read here.
	 */
	public Attachments initialize(ActionSheetManager sheet, ViewGroup container, int maxCount) {
		this.sheet = sheet;
		attachments.showIn(container, maxCount);
		sheet.addAction(buttonSettings.optString("diskTitle", activity.getString(R.string.post_attach_disk)), this::chooseDiskFile);
		sheet.addAction(buttonSettings.optString("galleryTitle", activity.getString(R.string.post_gallery_title)), this::choosePhoto);
		sheet.setOnHide(() -> {
			if (listener != null) {
				listener.onHide();
			}
		});
		return attachments;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void showAttachmentSheet() {
		if (listener != null) {
			listener.onShow();
		}
		sheet.show();
	}

	private void chooseDiskFile() {
		try {
			// Copying through toString keeps the put below from changing fileSettings.
			JSONObject parameters = new JSONObject(fileSettings.toString());
			// The list title is the settings' own "name", else the default disk title.
			parameters.put("TABLE_SETTINGS", new JSONObject().put("type", "files").put("markmode", true).put("name",
					parameters.optString("name", activity.getString(R.string.post_attach_disk))));
			JsonList list = new JsonListBuilder(parameters, activity, Option.none(), navigatorLevel).createList();
			list.fragment().getListSettings().onSubmit = items -> {
				for (ListItem item : items) {
					Attachment attachment = new Attachment(((JsonListItem) item).json);
					// A file past the limit isn't attached, and the listener doesn't hear of it.
					if (attachments.add(attachment) && listener != null) {
						listener.onRemoteAttachment(attachment, new DiskFileStyle(attachment, (view, style) -> attachments.openAttachment(attachment)));
					}
				}
				// The list page closes after every submit, even when nothing was added.
				activity.getNavigator(navigatorLevel).removeTopPage();
			};
			list.page().setIsModal(true);
			list.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void choosePhoto() {
		// The selection is handled on the UI thread because adding a file changes the panel's
		// views.
		Utils.tryOpenGallery(activity, navigatorLevel, 0, 10, selected -> activity.runOnUiThread(() -> {
			for (android.net.Uri uri : selected) {
				Attachment attachment = Attachment.local(uri);
				if (attachments.add(attachment) && listener != null) {
					// Device files get UploadFileStyle so they stay apart from disk files.
					listener.onRemoteAttachment(attachment, new UploadFileStyle(attachment, (view, style) -> attachments.openAttachment(attachment)));
				}
			}
		}));
	}

	public void clear() {
		// The listener is dropped first, so the hide callback from sheet.hide doesn't reach it.
		listener = null;
		if (sheet != null) {
			sheet.hide();
		}
	}

	/**
	 * {"text": the BBCode, "attachedFiles": [the files' JSON], "extraData": as the form got it}.
	 */
	public JSONObject generateFormData(JSONObject extraData, String text) throws JSONException {
		// Files appear in attachment order, each as its own JSON: disk files with "URL", device
		// files with "localUri".
		JSONArray files = new JSONArray();
		for (Attachment attachment : attachments.getAttachmentList()) {
			files.put(attachment.json);
		}
		// A null extraData is written as {}.
		return new JSONObject()
				.put("text", text)
				.put("attachedFiles", files)
				.put("extraData", extraData != null ? extraData : new JSONObject());
	}
}
