package com.midavel.android.posting_form;

import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * The text that stands for an attached file, [DISK FILE ID=…] in the post's BBCode; a tap on it
 * opens the file.
 */
public class DiskFileStyle extends ClickableSpan implements CloneableStyle {
	public interface OnClick {
		void onClick(View view, DiskFileStyle style);
	}

	public final Attachment attachment;
	protected final OnClick onClick;

	public DiskFileStyle(Attachment attachment, OnClick onClick) {
		this.attachment = attachment;
		this.onClick = onClick;
	}

	@Override
	public void onClick(View view) {
		// The style passes itself so the handler knows which file was tapped.
		onClick.onClick(view, this);
	}

	@Override
	public CloneableStyle cloneStyle() {
		// The copy shares the attachment and the handler, so both open the same file.
		return new DiskFileStyle(attachment, onClick);
	}
}
