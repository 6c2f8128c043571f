package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * A spinner over the screen, with the "message" argument under it, while an operation runs.
 */
public class OperationProgressFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, because the fragment manager adds the view itself.
		View view = inflater.inflate(R.layout.operation_progress, container, false);
		// No arguments, or no "message", shows an empty line.
		String message = getArguments() != null ? getArguments().getString("message", "") : "";
		((TextView) view.findViewById(R.id.operationProgressMessage)).setText(message);
		return view;
	}
}
