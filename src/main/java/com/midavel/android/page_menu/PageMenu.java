package com.midavel.android.page_menu;

import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;

/**
 * A page's menu: its items in the page's menu list, over the background.
 */
public class PageMenu {
	private final PageMenuAdapter adapter;
	private final Observable<ListView> list;
	private final Subscription binding;

	public PageMenu(AppActivity activity, Page page, List<PageMenuItem> items, Drawable background) {
		adapter = new PageMenuAdapter(activity, items, page);
		list = page.menuListView;
		// Only the first list view is bound, and always on the main thread.
		binding = list.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(list -> {
					list.setAdapter(adapter);
					list.setBackground(background);
				});
	}

	public Observable<PageMenuItem> onClick() {
		return adapter.onClick();
	}

	/**
	 * The items leave the list, unless another menu has taken it.
	 */
	public void destroy() {
		// This stops the binding if the list has not arrived yet.
		binding.unsubscribe();
		adapter.destroy();
		list.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.filter(view -> view.getAdapter() == adapter)
				.subscribe(view -> view.setAdapter(null));
	}
}
