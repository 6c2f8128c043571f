/*
 * A row view bound to one ListItem at a time. Callers set the item, the settings and a listener,
 * then call update, which fills the section header, texts, check box, follow arrow and icon. A tap
 * goes to onTap, where the settings' click listener may take it. Otherwise SINGLE mode selects and
 * submits the item, MULTIPLE toggles it, and the row's own listener then gets the new state.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.facebook.drawee.view.SimpleDraweeView;
import com.googlecode.totallylazy.Option;

import java.util.Collections;

/**
 * A row of a native list, the layout "list_item": the section header, the icon, title and
 * details, the selection mark and the follow-link arrow. A tap goes to the list's click
 * listener; when that doesn't take it and the list selects, it selects the item.
 */
public class ListItemView extends LinearLayout {
	/**
	 * YES lets updateIcon load the item's image; NO leaves only the placeholder.
	 */
	public enum AllowDownloadIcon {
		YES,
		NO
	}

	public interface OnItemClickListener {
		void onItemClick(ListItem item, boolean isSelected);
	}

	private ListItem item;
	private ListSettings listSettings = new ListSettings();
	/**
	 * Without a listener a tap still selects, but only the settings' callbacks hear of it.
	 */
	private Option<OnItemClickListener> listener = Option.none();

	public ListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A click anywhere on the row goes through onTap.
		setOnClickListener(v -> onTap());
	}

	public ListItem getItem() {
		return item;
	}

	public void setItem(ListItem item) {
		this.item = item;
	}

	public void setListSettings(ListSettings listSettings) {
		this.listSettings = listSettings;
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.listener = Option.some(listener);
	}

	/**
	 * setItem must come first, because item is read without a check. The caller chooses
	 * sectionVisibility, so it decides which rows show their section title.
	 */
	public void update(AllowDownloadIcon allowDownloadIcon, int sectionVisibility) {
		TextView section = findViewById(R.id.listItemSection);
		section.setText(item.section().map(ListSection::title).getOrElse(""));
		section.setVisibility(sectionVisibility);
		((TextView) findViewById(R.id.listItemTitle)).setText(item.title());
		TextView details = findViewById(R.id.listItemDetails);
		details.setText(item.details());
		// Empty details are hidden so no blank line is left under the title.
		details.setVisibility(item.details().isEmpty() ? GONE : VISIBLE);
		CheckBox check = findViewById(R.id.listItemCheck);
		// The box is visible only in MULTIPLE mode, but its checked state is set in every mode.
		check.setVisibility(listSettings.selectionMode == ListSettings.SelectionMode.MULTIPLE ? VISIBLE : GONE);
		check.setChecked(item.isSelected());
		findViewById(R.id.listItemFollow).setVisibility(item.showFollowLinkIcon() ? VISIBLE : GONE);
		updateIcon(allowDownloadIcon);
	}

	/**
	 * The item's image once downloads are allowed; until then, or without one, the list's
	 * default icon.
	 */
	public void updateIcon(AllowDownloadIcon allowDownloadIcon) {
		if (item == null) {
			return;
		}
		SimpleDraweeView icon = findViewById(R.id.listItemIcon);
		// The loop body runs once for each resource id held; with none, the placeholder already
		// set stays.
		for (Integer resourceId : listSettings.defaultItemIconResourceId) {
			icon.getHierarchy().setPlaceholderImage(resourceId);
		}
		if (allowDownloadIcon == AllowDownloadIcon.YES && item.iconUri().isDefined()) {
			icon.setImageURI(UrlRecognizer.getFinalURL(item.iconUri().get().toString()));
		} else {
			// Clearing the URI leaves only the placeholder, so a reused row doesn't keep the
			// previous item's image.
			icon.setImageURI((String) null);
		}
	}

	private void onTap() {
		// A true answer from the settings' listener takes the tap: selection doesn't change and
		// the row listener isn't called.
		if (item == null || listSettings.onItemClickListener.onItemClick(item)) {
			return;
		}
		switch (listSettings.selectionMode) {
			case SINGLE:
				// SINGLE marks this item and submits a one-item list at once; other items'
				// selection is not cleared here.
				item.setSelected(true);
				listSettings.onSubmit.apply(Collections.singletonList(item));
				break;
			case MULTIPLE:
				// MULTIPLE toggles the item and updates the box directly, without a full update.
				item.setSelected(!item.isSelected());
				((CheckBox) findViewById(R.id.listItemCheck)).setChecked(item.isSelected());
				break;
			default:
				// In other modes the tap ends here, so the row listener is not told.
				return;
		}
		// Runs once when a listener was set, and not at all otherwise.
		for (OnItemClickListener l : listener) {
			l.onItemClick(item, item.isSelected());
		}
	}
}
