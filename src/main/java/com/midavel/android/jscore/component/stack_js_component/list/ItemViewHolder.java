/*
 * Fills one list row from an item and its section: the heading, the HTML-stripped title and
 * subtitle, colors with defaults, the swipe actions and an image that loads later. bind sets every
 * view it touches, so a reused row keeps nothing of its previous item. Taps are wired to the front
 * view rather than the whole row, so a tap on the revealed swipe menu is not an item tap.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.lists.swipe_menu.SwipeMenuLayout;
import com.midavel.tools.misc.Colors;

/**
 * A JS list item's row: the section's title over the first item of a section, the item's image,
 * title and subtitle, and the swipe menu of its actions behind them.
 */
public class ItemViewHolder<T extends ListItem> extends BaseViewHolder<T, ListSection> {
	public final TextView sectionView;
	public final TextView titleView;
	public final TextView subtitleView;
	public final ImageView imageView;
	public final ImageView followIconView;
	public final SwipeMenuLayout swipeLayout;
	/** Three action views, shown for the item's first three actions. */
	public final ViewGroup actionContainer;
	private final View front;

	public ItemViewHolder(View v) {
		super(v);
		sectionView = v.findViewById(R.id.section);
		titleView = v.findViewById(R.id.title);
		subtitleView = v.findViewById(R.id.subtitle);
		imageView = v.findViewById(R.id.image);
		followIconView = v.findViewById(R.id.follow_icon);
		swipeLayout = v.findViewById(R.id.swipe_layout);
		actionContainer = v.findViewById(R.id.action_container);
		front = v.findViewById(R.id.item_front);
	}

	@Override
	public void bind(T item, ListSection section, int position) {
		// The heading shows only on a section's first item, and only when the section has a title;
		// an empty title hides it even on the head item.
		sectionView.setVisibility(item.sectionHead && !section.title.isEmpty() ? View.VISIBLE : View.GONE);
		sectionView.setText(section.title);
		titleView.setText(Utils.getHtmlFreeText(item.title));
		ListItemStyleModel style = item.styles.get("title");
		// With no "title" style, null is passed and the title falls back to the black default.
		titleView.setTextColor(Colors.intColor(style != null ? style.color : null, Color.BLACK));
		subtitleView.setText(Utils.getHtmlFreeText(item.subtitle));
		subtitleView.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
		front.setBackgroundColor(Colors.intColor(item.backgroundColor, Color.WHITE));
		followIconView.setVisibility(View.VISIBLE);
		// Child i shows action i: with two actions and three children, the third child is hidden,
		// and actions beyond the child count are never shown.
		for (int i = 0; i < actionContainer.getChildCount(); i++) {
			TextView view = (TextView) actionContainer.getChildAt(i);
			ListItemAction action = i < item.actions.size() ? item.actions.get(i) : null;
			view.setVisibility(action != null ? View.VISIBLE : View.GONE);
			if (action != null) {
				view.setText(action.title);
				view.setBackgroundColor(Colors.intColor(action.color, Color.GRAY));
			}
		}
		// Hidden until a drawable arrives. The tag marks which image the row wants now, so a late
		// result for an item the row no longer shows fails the identity check below and is
		// dropped.
		imageView.setVisibility(View.GONE);
		imageView.setTag(item.image);
		// The result is posted to the image view so the drawable is set on the view's thread.
		Utils.resolveDrawable(itemView.getContext(), item.image, image -> imageView.post(() -> {
			if (image != null && imageView.getTag() == item.image) {
				imageView.setImageDrawable(image);
				imageView.setVisibility(View.VISIBLE);
			}
		}));
	}

	/** Taps on the row's front, over the swipe menu. */
	@Override
	public void onItemClick(View.OnClickListener listener) {
		front.setOnClickListener(listener);
	}
}
