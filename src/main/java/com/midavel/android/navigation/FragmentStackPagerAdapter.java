/*
 * Backs a fragment pager with an ordered list of Page objects, giving the pager each page's
 * PageFragment by position. Pages are changed only through add and remove, which edit the list and
 * then notify the pager. After each change, getItemPosition maps a fragment back to its current
 * index so the pager can keep or move it, or drop it when it is gone.
 */
package com.midavel.android.navigation;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.List;

class FragmentStackPagerAdapter extends FragmentStatePagerAdapter {

    private List<Page> pages = new ArrayList<>();

    public FragmentStackPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Page getPage(int pos) {
        return pages.get(pos);
    }

    public Option<Page> tryGetPage(int pos) {
        if (pos >= 0 && pos < pages.size()) return Option.some(pages.get(pos));
        else return Option.none();
    }

    @Override
    public PageFragment getItem(int pos) {
        if (pos >= 0 && pos < pages.size())
            return pages.get(pos).pageFragment();
        // A position outside 0..count-1 yields null instead of throwing.
        return null;
    }

    @Override
    public int getItemPosition(Object fragment) {
        // With no pages no fragment is in the list, so the pager drops each one.
        if (pages.isEmpty())
            return POSITION_NONE;

        // A fragment that is not a PageFragment, or is not found (indexOf gives -1, removed by the
        // >= 0 filter), maps to POSITION_NONE; a fragment now third in the list reports 2, so the
        // pager moves it there.
        Integer indexOfPage = Fn.tryCast(fragment, PageFragment.class)
                .map(pageFragment ->
                    Sequences.sequence(pages)
                    .map(Page::pageFragment)
                    .indexOf(pageFragment)
                ).filter(Predicates.greaterThanOrEqualTo(0))
                .getOrElse(POSITION_NONE);

        return indexOfPage;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public boolean contains(Page page) {
        return pages.contains(page);
    }

    public void add(Page page) {
        pages.add(page);
        handleIllegalArgumentException(this::notifyDataSetChanged);
    }

    public void remove(int pos) {
        // The content is detached while get(pos) can still reach the page; an invalid pos throws
        // here before the list or pager changes.
        pages.get(pos).pageFragment().detachContent();
        pages.remove(pos);
        handleIllegalArgumentException(this::notifyDataSetChanged);
    }

    /**
     * The list change has already been applied, so an IllegalArgumentException from the pager
     * notification is logged through FabricUtils and not rethrown.
     */
    private void handleIllegalArgumentException(Runnable notify){
	    try {
		    notify.run();
	    } catch (IllegalArgumentException e) {
		    FabricUtils.logException(e);
	    }
    }

    public void remove(Page page) {
        // The page must be in the list, because indexOf returns -1 otherwise and get(-1) throws.
        remove(indexOf(page));
    }

    public int indexOf(Page page) {
        return pages.indexOf(page);
    }

    Iterable<Page> pages() {
        return pages;
    }
}
