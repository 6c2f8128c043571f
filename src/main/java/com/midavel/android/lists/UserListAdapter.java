/*
 * Shows rows as the base adapter does, then makes each row's icon round.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A list of people: their pictures are round.
 */
public class UserListAdapter extends ListAdapter {
	public UserListAdapter(Context context, ListSettings listSettings) {
		super(context, listSettings);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rounding is set on every call, so a reused row gets it too; the icon view must be a
		// SimpleDraweeView or the cast throws.
		View view = super.getView(position, convertView, parent);
		((SimpleDraweeView) view.findViewById(R.id.listItemIcon)).getHierarchy().setRoundingParams(RoundingParams.asCircle());
		return view;
	}
}
