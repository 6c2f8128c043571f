package com.midavel.android.posting_form;

import android.net.Uri;

import com.midavel.android.navigation.BXFragment;

import java.util.List;

/**
 * Picks photos from the device; the "media-type" and "max-selected" arguments say what and how
 * many.
 */
public class GalleryFragment extends BXFragment {
	public interface OnResultSelectListener {
		void onResultSelect(List<Uri> selected);
	}

	private OnResultSelectListener onResultSelectListener;

	public void setOnResultSelectListener(OnResultSelectListener listener) {
		onResultSelectListener = listener;
	}
}
