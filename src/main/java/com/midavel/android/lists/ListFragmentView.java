package com.midavel.android.lists;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.midavel.android.R;

/**
 * The view of a list fragment, the layout "list_fragment".
 */
public class ListFragmentView extends LinearLayout {
	public ListFragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeRefreshLayout refreshView() {
		// Each call looks the child up again, so the layout must hold listRefresh.
		return findViewById(R.id.listRefresh);
	}

	/** The search field, which can also hold the chosen items as chips. */
	public View searchTextView() {
		return findViewById(R.id.listSearch);
	}
}
