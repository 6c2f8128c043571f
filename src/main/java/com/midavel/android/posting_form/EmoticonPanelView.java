package com.midavel.android.posting_form;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The panel of emoticons under the post's text, the layout "recycler_emoticon_layout".
 */
public class EmoticonPanelView extends RecyclerView {
	public EmoticonPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Seven emoticons per row.
		setLayoutManager(new GridLayoutManager(context, 7));
	}

	/** Lets go of the emoticons. */
	public void clear() {
		// With no adapter the grid shows nothing and no longer holds the emoticon list.
		setAdapter(null);
	}
}
