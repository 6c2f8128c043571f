package com.midavel.android.navigation;

import android.support.v4.app.Fragment;

/**
 * The content of a page, shown inside the page's PageFragment.
 */
public abstract class BXFragment extends Fragment {
}
