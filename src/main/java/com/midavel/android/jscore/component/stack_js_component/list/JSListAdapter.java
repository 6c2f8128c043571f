/*
 * Keeps a list of JS-described items for a RecyclerView, grouped by sections and sorted by
 * configurable keys. Each public mutation is posted to the UI thread, re-sorts through applySort,
 * and then notifies the RecyclerView only while autoUpdate is on. The item's type string picks a
 * view type, and the view type picks a holder. bind then wires row taps to the inherited
 * itemSelected stream, swipe-menu actions to actionSelected, and carousel rows to a nested
 * SublistAdapter whose subscriptions are tracked until destroy.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.lists.swipe_menu.ViewBinderHelper;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.BitrixProgressBar;
import com.googlecode.totallylazy.numbers.Numbers;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * MODEL must extend ListItem because sorting, sections, swipe actions and binding all read
 * ListItem fields directly.
 */
public class JSListAdapter<MODEL extends ListItem> extends BaseListAdapter<MODEL> {

    /**
     * Values of ListItem.type that getItemViewType maps to view types; any other string, including
     * an unknown one, becomes TYPE_ITEM.
     */
    public static final String ITEM_TYPE_INFO = "info";
    public static final String ITEM_TYPE_DESTRUCT = "destruct";
    public static final String ITEM_TYPE_BUTTON = "button";
    public static final String ITEM_TYPE_LOADING = "loading";
    public static final String ITEM_TYPE_CAROUSEL = "carousel";

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and bind.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SEARCH_LOADING = 2;
    public static final int TYPE_HORIZONTAL_LIST = 3;
    public static final int TYPE_EXIT = 4;
    public static final int TYPE_BUTTON = 5;
    public static final int TYPE_SUBLIST = 6;
    public static final int TYPE_INFO = 7;

    /**
     * Order matters: applySort groups items section by section in this list's order. When it is
     * empty, sortParams is used for the whole list instead.
     */
    protected final List<ListSection> sections = new LinkedList<>();
    /**
     * Maps a sortValues key to a direction: "desc" sorts descending and any other value ascending.
     * It applies only while no sections are set.
     */
    protected final Map<String, String> sortParams = new HashMap<>();
    /**
     * Swipe layouts are registered and opened or closed by item title, see bindSwipeMenu.
     */
    private final ViewBinderHelper swipeLayoutController = new ViewBinderHelper(true);
    /**
     * Emits one map per swipe-action tap, holding "action" and "item" as plain JSON-derived maps.
     */
    private final PublishSubject<Map<String, Object>> actionSelected = PublishSubject.create();
    /**
     * Holds the selection subscriptions of carousel rows so they can be dropped on rebind and
     * cleared in destroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private Collator collator = Collator.getInstance();

    /**
     * When false, data still changes and is re-sorted, but no notify call is made; the caller must
     * refresh the RecyclerView itself.
     */
    private boolean autoUpdate = true;


    @Override
    public Class<MODEL> getItemModel() {
        // A class literal cannot carry a type argument, so ListItem.class is cast through the raw
        // Class to Class<MODEL>.
        return (Class<MODEL>) (Class) ListItem.class;
    }

    public Observable<Map<String, Object>> onActionSelected() {
        return actionSelected;
    }


    public JSListAdapter(Activity activity) {
        super(activity);

		// PRIMARY strength makes string sorting ignore case and accent differences.
		collator.setStrength(Collator.PRIMARY);
    }

    public void setItems(List<MODEL> items) {
        activity.runOnUiThread(() -> {
            // applySort works in place on the caller's list before it is copied, so that list is
            // reordered, and with sections it may also lose entries.
            applySort(items, sections);
            this.items.clear();
            this.items.addAll(items);
			if (autoUpdate)
				notifyDataSetChanged();
		});
    }

    public void setItems(List<MODEL> items, List<ListSection> sections) {
        activity.runOnUiThread(() -> {
            // Passing null keeps the current sections, and the new items are sorted by them.
            if (sections != null) {
                this.sections.clear();
                this.sections.addAll(sections);
            }

            applySort(items, this.sections);
            this.items.clear();
            this.items.addAll(items);

			if (autoUpdate)
				notifyDataSetChanged();
		});
    }

    public void setSections(List<ListSection> sections) {
        // Only the section list is replaced; the current items are not re-sorted against the new
        // sections.
        activity.runOnUiThread(() -> {
            this.sections.clear();
            this.sections.addAll(sections);

			if (autoUpdate)
				notifyDataSetChanged();
		});
    }

    /**
     * Items are appended and then the whole list is re-sorted. With animation, each new item is
     * announced at the index it ends up at after sorting, lowest first.
     */
    void addItems(List<MODEL> itemsToAdd, boolean shouldAnimate) {
        activity.runOnUiThread(() -> {
            this.items.addAll(itemsToAdd);
            applySort(this.items, sections);

			if (autoUpdate) {
				if (shouldAnimate) {
					List<Integer> positions = new ArrayList<>();
					for (ListItem itemToAdd : itemsToAdd) {
						positions.add(this.items.indexOf(itemToAdd));
					}
					Collections.sort(positions);
					for (int position : positions) {
						notifyItemInserted(position);
					}
				} else {
					notifyDataSetChanged();
				}
			}
		});
    }

    /**
     * Each index is taken just before its own removal. That makes it relative to the list as
     * already shrunk by earlier removals, which matches the order of the notifyItemRemoved calls
     * below. An item that is not present records -1 and is not announced.
     */
    void removeItems(List<MODEL> idsList) {
        activity.runOnUiThread(() -> {
            List<Integer> indexes = new LinkedList<>();
            for (ListItem item : idsList) {
                indexes.add(items.indexOf(item));
				items.remove(item);
			}
			if (autoUpdate) {
				for (Integer idx : indexes) {
					if (idx >= 0)
						notifyItemRemoved(idx);
				}
			}
		});
    }

    /**
     * Posted to the UI thread, so the position is read when the tap happens, not when removal
     * runs. The range change makes rows below rebind with their shifted position.
     */
    private void removeItem(int adapterPosition) {
        activity.runOnUiThread(() -> {
            items.remove(adapterPosition);
			if (autoUpdate) {
				notifyItemRemoved(adapterPosition);
				notifyItemRangeChanged(adapterPosition, items.size());
			}
		});
    }

    @UiThread
    boolean updateItems(SparseArray<MODEL> newItemsArray) {
        final int length = newItemsArray.size();
        final int[] oldPoses = new int[length];

		for (int i = 0; i < length; i++) {
			int key = newItemsArray.keyAt(i);
            items.set(key, newItemsArray.valueAt(i));
			oldPoses[i] = key;
		}

		applySort(items, sections);

        final int[] newPoses = new int[length];
        boolean isImmediateItem = false;
		for (int i = 0; i < length; i++) {
			// indexOf matches by equals, so the new position is found by the replacement object
			// itself.
			newPoses[i] = items.indexOf(newItemsArray.valueAt(i));
			isImmediateItem |= newPoses[i] == 0 && newPoses[i] != oldPoses[i];

		}

		if (autoUpdate) {
			// Each update is announced as a move from its old key to its new index, plus a change
			// from that index onward so shifted rows rebind.
			for (int i = 0; i < oldPoses.length; i++) {
				notifyItemMoved(oldPoses[i], newPoses[i]);
				notifyItemRangeChanged(newPoses[i], items.size());
			}
		}

		return isImmediateItem;
	}

    void setSort(Map sort) {
        // An empty map is ignored on the calling thread, so the previous sort stays in force.
        if (sort.size() == 0)
            return;

        activity.runOnUiThread(() -> {
            sortParams.clear();
            sortParams.putAll(sort);

            applySort(items, sections);
			if (autoUpdate)
				notifyDataSetChanged();
		});
    }

    /**
     * With sections, the matching items for each section in turn are pulled out of the input,
     * sorted with that section's sortItemParams, and appended. The input is then replaced by the
     * result. An item whose sectionCode matches no section is discarded. Example: sections [A, B]
     * and items x(B), y(A), z(C) give y, x, and z is gone. Because matches are removed while
     * iterating, an item joins only the first section with its id.
     */
    private void applySort(List<MODEL> items, List<ListSection> sections) {
        if (!sections.isEmpty()) {
            List<MODEL> sortedItems = new LinkedList<>();
            for (ListSection section : sections) {
                List<MODEL> sectionItems = new LinkedList<>();

                ListIterator<MODEL> sectionIterator = items.listIterator();
                while (sectionIterator.hasNext()) {
                    MODEL item = sectionIterator.next();
					if (item.sectionCode.equals(section.id)) {
						sectionItems.add(item);
						sectionIterator.remove();
					}
				}
				sortList(sectionItems, section.sortItemParams.entrySet());
				sortedItems.addAll(sectionItems);
			}
			items.clear();
			items.addAll(sortedItems);
		} else {
			sortList(items, sortParams.entrySet());
		}
	}

	/**
	 * Empty lists are skipped, since get(0) below would fail.
	 */
	private void sortList(List<MODEL> items, Set<Map.Entry<String, String>> sort) {
		if (items.isEmpty())
			return;

		// the item that ends up first after sorting becomes the section head
		items.get(0).sectionHead = false;

		// Every entry triggers a full stable sort, so the entry iterated last is the primary key
		// and earlier ones only break ties. With name then date:desc, the result is ordered by
		// date descending, with equal dates ordered by name.
		for (Map.Entry<String, String> order : sort) {
			final String key = order.getKey();
			// A key missing from sortValues yields null, which compare treats as equal.
			Comparator<MODEL> comparator = (left, right) -> compare(left.sortValues.get(key), right.sortValues.get(key));
			if ("desc".equals(order.getValue())) {
				comparator = Collections.reverseOrder(comparator);
			}
			Collections.sort(items, comparator);
		}

		items.get(0).sectionHead = true;

	}

	/**
	 * Two numbers or two strings are compared. Strings go through the PRIMARY-strength collator,
	 * so "apple" and "Apple" compare equal. Any other pair, including a missing value, compares
	 * as 0 and keeps its relative order.
	 */
	private int compare(Object obj1, Object obj2) {
		if (obj1 instanceof Number && obj2 instanceof Number)
			return Numbers.compare((Number) obj1, (Number) obj2);
		else if (obj1 instanceof String && obj2 instanceof String)
			return collator.compare(obj1, obj2);

		return 0;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		String type = items.get(position).type;

		switch (type) {
			case ITEM_TYPE_DESTRUCT:
				return TYPE_EXIT;
			case ITEM_TYPE_BUTTON:
				return TYPE_BUTTON;
			case ITEM_TYPE_CAROUSEL:
				return TYPE_HORIZONTAL_LIST;
			case ITEM_TYPE_INFO:
				return TYPE_INFO;
			case ITEM_TYPE_LOADING:
				return TYPE_SEARCH_LOADING;
			default:
				return TYPE_ITEM;
		}
	}

	/**
	 * Info rows reuse the plain item layout with a holder that hides the follow icon. Button and
	 * ordinary rows go through overridable factory methods.
	 */
	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final LayoutInflater inflater = LayoutInflater.from(activity);
		switch (viewType) {
			case TYPE_HORIZONTAL_LIST:
				return new HorizontalListHolder(inflater.inflate(R.layout.js_horizontal_sublist, parent, false));
			case TYPE_SEARCH_LOADING:
				return new SearchLoadingViewHolder(inflater.inflate(R.layout.js_list_search_loading, parent, false));
			case TYPE_EXIT:
				return new ExitButtonViewHolder(inflater.inflate(R.layout.js_list_exit_item, parent, false));
			case TYPE_BUTTON:
				return createButtonViewHolder(parent, inflater);
			case TYPE_INFO:
				return new InfoViewHolder(inflater.inflate(R.layout.js_list_item, parent, false));
			default:
				return createItemViewHolder(parent, inflater);
		}
	}

	@Override
	public final void onBindViewHolder(BaseViewHolder holder, int position) {
		// A position past the end leaves the holder unbound rather than throwing.
		if (items.size() <= position)
			return;

		MODEL item = items.get(position);
		ListSection section = getAssociatedSection(item);
		// The holder fills its own views first; the adapter's bind then attaches listeners that
		// need adapter state.
		holder.bind(item, section, position);
		this.bind(item, section, position, holder);
	}

	protected void bind(MODEL item, ListSection section, int position, BaseViewHolder holder) {

		// Info and loading rows get no click handling here.
		switch (holder.getItemViewType()) {
			case TYPE_ITEM:
				final ItemViewHolder viewHolder = (ItemViewHolder) holder;

				viewHolder.onItemClick(v -> {
                    // A tap while any swipe menu is open only closes the menus, so a tap cannot
                    // both dismiss a menu and select a row.
                    if (swipeLayoutController.getOpenCount() == 0)
                        itemSelected.onNext(item);
                    else
                        swipeLayoutController.closeAll();
                });

				bindSwipeMenu(item, viewHolder, position);
				break;
			case TYPE_EXIT:
			case TYPE_BUTTON:
                holder.onItemClick(v -> itemSelected.onNext(item));
                break;
            case TYPE_HORIZONTAL_LIST:
                final HorizontalListHolder listHolder = (HorizontalListHolder) holder;

                // Every bind creates a fresh sublist adapter; the row's previous subscription is
                // dropped from the shared set, which is cleared in destroy.
                final SublistAdapter adapter = new SublistAdapter(activity);
                if (listHolder.subscription != null)
                    subscriptions.remove(listHolder.subscription);
                listHolder.subscription = adapter.onItemSelected()
                        .observeOn(Schedulers.io())
                        .subscribe(selected -> itemSelected.onNext(selected));
                subscriptions.add(listHolder.subscription);

                final List<ListItem> srcSublistItems = new ArrayList<>();
                // Child items are decoded from their JSON form into ListItem on every bind.
                for (Any childItem : item.childItems)
                    srcSublistItems.add(childItem.as(ListItem.class));
                // An empty section list makes the sublist sort by its own sortParams rather than
                // by sections.
                adapter.setItems(srcSublistItems, new LinkedList<>());

                listHolder.sublistView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                listHolder.sublistView.setAdapter(adapter);

                break;
        }

	}

    /**
     * Linear search by id. With no match, a default ListSection is returned for binding only and
     * is not added to sections.
     */
    protected ListSection getAssociatedSection(MODEL item) {
        for (ListSection section : sections) {
            if (section.id.equals(item.sectionCode))
                return section;
        }

        return new ListSection();
    }

    protected void bindSwipeMenu(final MODEL item, ItemViewHolder holder, int position) {
        // Swipe state is keyed by title, so rows sharing a title share open/closed state. Closing
        // on bind makes a recycled row start with its menu shut.
        swipeLayoutController.bind(holder.swipeLayout, item.title);
        swipeLayoutController.closeLayout(item.title);
        Iterator<ListItemAction> actionIterator = item.actions.iterator();

        // The container is expected to hold at least three TextView children; only the first three
        // actions get a listener, and any further actions are not shown.
        for (int i = 0; i < 3; i++) {
            final TextView view = (TextView) holder.actionContainer.getChildAt(i);
            if (actionIterator.hasNext()) {
                final ListItemAction action = actionIterator.next();
                view.setOnClickListener(v -> {
                    Map<String, Object> params = new HashMap<>();
                    // Action and item are serialized and parsed back into TreeMaps, so listeners
                    // receive detached plain maps with sorted keys rather than model objects.
                    params.put("action", JsonIterator.deserialize(JsonStream.serialize(action), TreeMap.class));
                    params.put("item", JsonIterator.deserialize(JsonStream.serialize(item), TreeMap.class));

                    // The row's current position is taken, as rows above it may have gone since
                    // bind; the row is removed before listeners receive the action.
                    if (action.destruct)
                        removeItem(holder.getAdapterPosition());

                    actionSelected.onNext(params);
                });
            }
        }
    }

    @Override
    public void destroy() {
        // clear unsubscribes every carousel subscription while leaving the container usable.
        if (!subscriptions.isUnsubscribed())
            subscriptions.clear();
        sections.clear();
        // Completing the subject signals the end to onActionSelected subscribers; later actions
        // are not delivered.
        actionSelected.onCompleted();
        collator = null;
        super.destroy();
    }

    /**
     * An ordinary item row with its follow icon hidden.
     */
    protected static class InfoViewHolder extends ItemViewHolder<ListItem> {

        public InfoViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {
            super.bind(item, section, position);
            followIconView.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a progress indicator with the item title stripped of HTML.
     */
    protected static class SearchLoadingViewHolder extends BaseViewHolder<ListItem, ListSection> {

        BitrixProgressBar searchProgress;
        AppCompatTextView searchProgressText;

        SearchLoadingViewHolder(View itemView) {
            super(itemView);
            searchProgress = itemView.findViewById(R.id.search_progress);
            searchProgressText = itemView.findViewById(R.id.search_progress_title);
        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {
            searchProgressText.setText(Utils.getHtmlFreeText(item.title));

            // Without a "title" style, a default style is used and the color falls back to the
            // fixed gray passed to Colors.intColor.
            final ListItemStyleModel style = item.styles.get("title") != null
                    ? item.styles.get("title") : new ListItemStyleModel();

            searchProgressText.setTextColor(Colors.intColor(style.color, Color.parseColor("#FF4E5665")));
        }
    }

    protected static class HorizontalListHolder extends BaseViewHolder<ListItem, ListSection> {
        TextView sectionView;
        RecyclerView sublistView;
        /**
         * The sublist selection subscription of the current bind, kept so the next bind of this
         * holder can remove it from the adapter's set.
         */
        Subscription subscription;

        public HorizontalListHolder(View v) {
            super(v);
            sectionView = v.findViewById(R.id.section);
            sublistView = v.findViewById(R.id.sublist);
        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {
            // The section header is hidden when the section has no title.
            sectionView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);
            sectionView.setText(section.title);
            sectionView.setBackgroundColor(Colors.intColor(section.backgroundColor, Color.WHITE));

            final ListItemSectionStyle style = section.styles.get("title") != null
                    ? section.styles.get("title")
                    : new ListItemSectionStyle();

            sectionView.setTextColor(Colors.intColor(style.color, Color.parseColor("#c9c9c9")));
        }
    }

	/**
	 * Subclasses can override these factories to supply their own item or button holders.
	 */
	protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
		return new ItemViewHolder<>(inflater.inflate(R.layout.js_list_item, parent, false));
	}

	protected ButtonViewHolder createButtonViewHolder(ViewGroup parent, LayoutInflater inflater) {
		return new ButtonViewHolder(inflater.inflate(R.layout.js_list_button_item, parent, false));
	}

    protected static class ExitButtonViewHolder extends BaseViewHolder<ListItem, ListSection> {

        TextView titleView;
        View dividerView;

        public ExitButtonViewHolder(View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.divider);
            titleView = itemView.findViewById(R.id.title);

        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {

			titleView.setText(Utils.getHtmlFreeText(item.title));
		}
	}

    public static class ButtonViewHolder extends BaseViewHolder<ListItem, ListSection> {
        TextView titleView;
        TextView subtitleView;

        protected ButtonViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            subtitleView = v.findViewById(R.id.subtitle);
        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {
            titleView.setText(Utils.getHtmlFreeText(item.title));
            subtitleView.setText(Utils.getHtmlFreeText(item.subtitle));
            subtitleView.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);

			final int bgColor = Colors.intColor(item.backgroundColor, Color.WHITE);
			// Selectable buttons get a state drawable with a pressed color, while unselectable
			// ones get a flat background.
			itemView.setBackground(!item.unselectable
					? Colors.createStatesDrawable(
							bgColor, Color.parseColor("#c9c9c9"))
					: new ColorDrawable(bgColor));

            final ListItemStyleModel style = item.styles.get("title") != null
                    ? item.styles.get("title")
                    : new ListItemStyleModel();

			titleView.setTextColor(Colors.intColor(style.color, Color.parseColor("#888888")));
		}
	}

    /**
     * Posted updates read the field when they run, so a change applies to updates still queued on
     * the UI thread.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Returns an iterator over the live backing list; changes made through it skip sorting and
     * notification.
     */
    public ListIterator<MODEL> getItemsIterator() {
        return items.listIterator();
    }
}
