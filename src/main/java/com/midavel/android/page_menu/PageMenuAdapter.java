/*
 * Backs a list view of page menu items. Each row is inflated from the page_menu_item layout or
 * reused from convertView, then filled from the item at its position. A tap on a row pushes that
 * item into a subject, which callers observe through onClick(). The page's navigation-bar-colour
 * flag is read again on every bind. After destroy() the stream is completed and the page dropped,
 * so later binds use the flag as false.
 */
package com.midavel.android.page_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.midavel.android.R;
import com.midavel.android.navigation.Page;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class PageMenuAdapter extends BaseAdapter {
    private List<PageMenuItem> items;
    private LayoutInflater layoutInflater;
    private Page page;

    /**
     * Publishes without replay, so a subscriber sees only taps made after it subscribed.
     */
    private Subject<PageMenuItem, PageMenuItem> onClick = PublishSubject.create();

    public PageMenuAdapter(Context context, List<PageMenuItem> items, Page page) {
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
        this.page = page;
    }

    public void destroy() {
        onClick.onCompleted();
        page = null;
    }

    public Observable<PageMenuItem> onClick() {
        return onClick;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PageMenuItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageMenuItem item = getItem(position);

        PageMenuItemView view = (PageMenuItemView) (convertView != null
                ? convertView
                : layoutInflater.inflate(R.layout.page_menu_item, parent, false));

        // page is null after destroy(), so this check falls back to false instead of dereferencing
        // it.
        final boolean useNavigationBarColor = page != null && page.isUseNavigationBarColor();
        view.update(item, () -> onClick.onNext(item), useNavigationBarColor);
        return view;
    }
}
