/*
 * Keeps attached files in a list and, once showIn gives it a container, mirrors each as a row of a
 * vertical panel in the same order. add and remove change list and panel together and report
 * through the OnDataChangeListener; tapping a row removes its file. togglePanelVisibility shows or
 * hides the panel and tells its listener.
 */
package com.midavel.android.posting_form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * The files attached to a post, shown in a panel with a remove control each, up to a count.
 */
public class Attachments {
	public interface OnDataChangeListener {
		void onRemoved(Attachment attachment);

		void onDataChanged(int attachedFilesSize);
	}

	private final AppActivity activity;
	private final String navigatorLevel;
	private final List<Attachment> attachments = new ArrayList<>();
	private LinearLayout panel;
	private int maxCount = Integer.MAX_VALUE;
	private boolean panelVisible;
	private Fn.VoidUnary<Boolean> onPanelVisibility = visible -> {};
	private OnDataChangeListener onDataChange;

	Attachments(AppActivity activity, String navigatorLevel) {
		this.activity = activity;
		this.navigatorLevel = navigatorLevel;
	}

	/** Shows the files in a panel at the end of the container. */
	void showIn(ViewGroup container, int maxCount) {
		// Files added before this, when there was no limit, get their rows now and all stay even
		// past maxCount.
		this.maxCount = maxCount;
		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setVisibility(View.GONE);
		container.addView(panel);
		for (Attachment attachment : attachments) {
			addRow(attachment);
		}
	}

	public List<Attachment> getAttachmentList() {
		return attachments;
	}

	/** The file with this disk id or post object id. */
	public Option<Attachment> findAttachmentById(String id) {
		for (Attachment attachment : attachments) {
			// Matches either id; the first match in list order wins.
			if (attachment.id.is(id::equals) || attachment.objectId.is(id::equals)) {
				return Option.some(attachment);
			}
		}
		return Option.none();
	}

	/**
	 * @return whether it was added; past the count it isn't
	 */
	boolean add(Attachment attachment) {
		// With maxCount 3 and three files held, the fourth is refused and no listener hears of it.
		if (attachments.size() >= maxCount) {
			return false;
		}
		attachments.add(attachment);
		if (panel != null) {
			addRow(attachment);
		}
		changed();
		return true;
	}

	public void remove(Attachment attachment) {
		// Found by identity, as Attachment keeps Object's equals; the row at the same index is its
		// own, since rows are added in list order.
		int index = attachments.indexOf(attachment);
		if (index >= 0) {
			attachments.remove(index);
			panel.removeViewAt(index);
			if (onDataChange != null) {
				// onRemoved comes before onDataChanged, which then reports the smaller size.
				onDataChange.onRemoved(attachment);
			}
			changed();
		}
	}

	private void addRow(Attachment attachment) {
		TextView row = new TextView(activity);
		row.setText("✕  " + attachment.filename);
		row.setPadding(24, 12, 24, 12);
		row.setOnClickListener(v -> remove(attachment));
		panel.addView(row);
	}

	private void changed() {
		if (onDataChange != null) {
			onDataChange.onDataChanged(attachments.size());
		}
	}

	public void openAttachment(Attachment attachment) {
		// A disk file opens by its URL, a device file by its localUri; with neither nothing opens.
		String url = attachment.json.optString("URL", attachment.json.optString("localUri", ""));
		if (!url.isEmpty()) {
			FileViewer.openFile(activity, attachment.filename, url, false, navigatorLevel);
		}
	}

	public void togglePanelVisibility() {
		// Starts false, matching the GONE panel that showIn makes.
		panelVisible = !panelVisible;
		panel.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
		onPanelVisibility.apply(panelVisible);
	}

	public void setOnPanelVisibilityListener(Fn.VoidUnary<Boolean> listener) {
		onPanelVisibility = listener;
	}

	public void setOnDataChangeListener(OnDataChangeListener listener) {
		onDataChange = listener;
	}
}
