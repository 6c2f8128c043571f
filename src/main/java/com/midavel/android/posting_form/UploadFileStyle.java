package com.midavel.android.posting_form;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * The text that stands for a file of the device, attached to be uploaded with the post.
 */
public class UploadFileStyle extends DiskFileStyle {
	public UploadFileStyle(Attachment attachment, OnClick onClick) {
		super(attachment, onClick);
	}

	@Override
	public CloneableStyle cloneStyle() {
		// Overridden so a copy stays an UploadFileStyle rather than a DiskFileStyle.
		return new UploadFileStyle(attachment, onClick);
	}
}
