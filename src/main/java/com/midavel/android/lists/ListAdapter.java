/*
 * Android list adapter that sorts items, assigns section headers and shows a filtered view over
 * the sorted list. setItems sorts, fills in sections, indexes them, then rebuilds the filter. The
 * filter's callback swaps in the shown items and re-indexes them, so getCount, getItem and getView
 * see filtered results while getTotalCount sees all of them. Scroll state is passed on to a
 * PublishSubject and decides whether row views may show download icons.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.midavel.android.R;
import com.midavel.tools.ComparisonChain;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.LogicalPredicate;

import java.lang.reflect.Constructor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.subjects.PublishSubject;

public class ListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, android.widget.SectionIndexer, Filterable {

    /**
     * updateFilter reflects on this class, so setFilterClass must run before setItems or clear.
     */
    private Class<? extends ListItemFilter> filterClass;
    /**
     * Shown list; it is the same reference as unfilteredItems until a filter result replaces it,
     * and getView tests that identity to tell filtered from unfiltered.
     */
    private List<ListItem> items = Collections.emptyList();
    private List<ListItem> unfilteredItems = Collections.emptyList();
    /**
     * Every inflated row view is kept here, so rows can be found by item and have their icons
     * refreshed when scrolling stops.
     */
    private final Collection<ListItemView> listItemViews = new ArrayList<>();
    private boolean listIsScrolling = false;
    private final LayoutInflater layoutInflater;
    private PublishSubject<Integer> listScrollState = PublishSubject.create();
    private Option<ListItemView.OnItemClickListener> listener = Option.none();
    protected final ListSettings listSettings;
    private final SectionIndexer sectionIndexer;
    private Filter filter;

    boolean sectionVisible = true;

    public ListAdapter(Context context, final ListSettings listSettings){
        this.layoutInflater = LayoutInflater.from(context);
        this.listSettings = listSettings;
        this.sectionIndexer = new SectionIndexer();
        // Placeholder filter with a no-op callback; it is replaced on the first updateFilter.
        this.filter = new StrictListItemFilter(Collections.<ListItem>emptyList(), items ->{});
    }

    /**
     * Matches by identity; if several views hold the item, the last one wins, and null is returned
     * when none do.
     */
    public ListItemView getListItemView(ListItem item) {
        ListItemView found = null;
        for (ListItemView v : listItemViews) {
            if (v.getItem() == item) {
                found = v;
            }
        }

        return found;
    }

    public PublishSubject<Integer> getListScrollState() {
        return listScrollState;
    }

    public void setItems(List<ListItem> newItems) {
        Collator collator = Collator.getInstance();
        // PRIMARY strength makes the collator ignore case and accent differences, so "é" and "E"
        // sort together.
        collator.setStrength(Collator.PRIMARY);
        // Both comparators put topmost items first and only then apply their own order.
        Comparator<ListItem> comparator = listSettings.sectionMode == ListSettings.SectionMode.ALPHABETIC ? (item1, item2) -> inAlphabeticOrder(item1, item2, collator) : (item1, item2) -> byUserDefinedComparator(item1, item2);
        items = unfilteredItems = Sequences.sequence(newItems).sort(comparator).toList();

        if (listSettings.sectionMode == ListSettings.SectionMode.ALPHABETIC) {
            assignAlphabeticSections();
        } else {
            assignUserDefinedSections();
        }

        // Must follow section assignment, because the indexer reads the sections just set.
        sectionIndexer.index(unfilteredItems);

        updateFilter();
        notifyDataSetChanged();
    }

    void clear() {
        items = unfilteredItems = Collections.emptyList();
        sectionIndexer.clear();
        updateFilter();
        notifyDataSetChanged();
    }

    public Filter setFilterClass(Class<? extends ListItemFilter> clazz) {
        filterClass = clazz;
        updateFilter();
        return filter;
    }

    /**
     * An item with no section of its own takes the one before it: items A(X), B(none), C(Y) give B
     * section X; items before the first sectioned one keep none.
     */
    private void assignUserDefinedSections() {
        Option<ListSection> currentSection = Option.none();
        for (ListItem item : unfilteredItems) {
            currentSection = item.section().orElse(currentSection);
            item.setSection(currentSection);
        }
    }

    /**
     * Opens a new section whenever the upper-cased first letter changes; since items are already
     * sorted, "apple", "Avocado", "banana" give sections A, A, B.
     */
    private void assignAlphabeticSections() {
        Option<Character> prevLetter = Option.none();
        Option<ListSection> currentSection = Option.none();
        LogicalPredicate<String> isFull = Predicates.not(String::isEmpty);
        for (ListItem item : unfilteredItems) {
            // An empty title gives no letter, and its section has an empty title.
            Option<Character> letter = Option.some(item.title())
                    .filter(isFull)
                    .map(title -> Character.toUpperCase(title.charAt(0)));
            if (!letter.equals(prevLetter)) {
                currentSection = Option.some(new ListSection(letter.map(String::valueOf).getOrElse("")));
                prevLetter = letter;
            }
            item.setSection(currentSection);
        }
    }

    private int inAlphabeticOrder(ListItem item1, ListItem item2, Collator collator) {
        return ComparisonChain.start().compare(item1, item2, this::topmostItemsFirst).compare(item1, item2, (a, b) -> collator.compare(a.title(), b.title())).result();
    }

    private int byUserDefinedComparator(ListItem item1, ListItem item2) {
        return ComparisonChain.start().compare(item1, item2, this::topmostItemsFirst).compare(item1, item2, listSettings.itemComparator).result();
    }

    private void updateFilter() {
        try {
            // The filter class must declare a (List, Fn.VoidUnary) constructor; any reflection
            // failure is rethrown unchecked.
            Constructor<? extends ListItemFilter> constructor = filterClass.getDeclaredConstructor(List.class, Fn.VoidUnary.class);
            // Filter results replace the shown items and rebuild the index over them, so section
            // positions match what is displayed.
            Fn.VoidUnary<List<ListItem>> listener = newItems -> {
                items = newItems;
                sectionIndexer.index(items);
                notifyDataSetChanged();
            };
            filter = constructor.newInstance(unfilteredItems, listener);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns 0 when both or neither are topmost, so the next comparator in the chain decides.
     */
    private int topmostItemsFirst(ListItem item1, ListItem item2) {
        if (item1.isTopmost() && !item2.isTopmost()) return -1;
        if (item2.isTopmost() && !item1.isTopmost()) return 1;
        return 0;
    }

    private int byTitle(ListItem item1, ListItem item2) {
        return item1.title().compareToIgnoreCase(item2.title());
    }


    @Override
    public int getCount() {
        return items.size();
    }

    public int getTotalCount() {
        return unfilteredItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ListItem item = getItem(position);
        // A convertView is reused only if it is a ListItemView; a newly inflated view is
        // registered for later lookups and icon refreshes.
        final ListItemView itemView = (ListItemView) (convertView instanceof ListItemView ? convertView : layoutInflater.inflate(getItemLayoutResourceId(), parent, false));
        if (itemView != convertView) {
            listItemViews.add(itemView);
        }
        itemView.setItem(item);
        itemView.setListSettings(listSettings);

        // Download icons are withheld while the list scrolls and restored in onScrollStateChanged
        // when it goes idle.
        final ListItemView.AllowDownloadIcon showDownload = listIsScrolling ? ListItemView.AllowDownloadIcon.NO : ListItemView.AllowDownloadIcon.YES;
        final int sectionVisibility;
        // Headers are GONE when filtered or when sections are disabled; otherwise INVISIBLE keeps
        // the header's space on rows that don't start a section.
        if (unfilteredItems != items || listSettings.sectionMode == ListSettings.SectionMode.DISABLED) {
            sectionVisibility = View.GONE;
        } else {
            sectionVisibility = sectionIndexer.isSectionStartAt(position) ? View.VISIBLE : View.INVISIBLE;
        }
        itemView.update(showDownload, sectionVisibility);
        Fn.ifSome(listener, l -> itemView.setItemClickListener(l));
        return itemView;
    }

    @LayoutRes
    protected int getItemLayoutResourceId() {
        return R.layout.list_item;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Returning to idle re-enables download icons on every view created so far.
        listIsScrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            for (ListItemView v : listItemViews) {
                v.updateIcon(ListItemView.AllowDownloadIcon.YES);
            }
        }
        // Every state change is emitted, idle included.
        listScrollState.onNext(scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public Object[] getSections() {
        return sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setItemClickListener(ListItemView.OnItemClickListener listener) {
        this.listener = Option.some(listener);
    }

    public boolean isFiltered() {
        // Compares sizes only, so a filter result with the same count as the full list counts as
        // unfiltered.
        return items.size() != unfilteredItems.size();
    }

    public void setSectionVisibility(boolean visible) {
        sectionVisible = visible;
    }

}
