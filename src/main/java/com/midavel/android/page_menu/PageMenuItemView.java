/*
 * Fills one menu row with an item's icon, name and text colour, and wires its tap to the given
 * callback. Each update replaces the row's earlier click listener, so a reused row only triggers
 * its latest item.
 */
package com.midavel.android.page_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.tools.functional.Fn;

/**
 * A row of a page's menu: the item's icon and name, the layout "page_menu_item".
 */
public class PageMenuItemView extends LinearLayout {
	public PageMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void update(PageMenuItem item, Fn.VoidProcedure onClick, boolean useNavigationBarColor) {
		((ImageView) findViewById(R.id.pageMenuItemIcon)).setImageResource(item.iconResourceId);
		TextView name = findViewById(R.id.pageMenuItemName);
		name.setText(item.name);
		// When the row sits on the navigation bar's colour, the bar's title colour is used instead
		// of the item's own text colour.
		name.setTextColor(useNavigationBarColor ? item.navigationBarTextColor : item.textColor);
		setOnClickListener(v -> onClick.call());
	}
}
