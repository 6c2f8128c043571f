/*
 * Subclasses supply the URL suffix, the parsing of the answer, the handling of an empty list and
 * each cell's result arguments. performRequest fetches the list asynchronously with basic
 * authorization. show parses the answer on the callback thread and fills the adapter on the UI
 * thread. A tap then returns the chosen cell.
 */
package com.midavel.android.disk_uploading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A list of Disk cells asked from the portal with the account its arguments name. Choosing a cell
 * ends the activity with the cell's arguments as its result.
 */
public abstract class CellsListFragment extends ListFragment {
	private List<Cell> cells = new ArrayList<>();

	/**
	 * onActivityCreated calls only this, not performRequest, so the subclass decides when the
	 * request starts.
	 */
	abstract void checkBeforeRequest();

	abstract Bundle createArguments(Cell cell);

	/**
	 * Receives null after a failure or a non-success status. It must still return a list, empty
	 * when there is nothing to show, because show calls isEmpty on it.
	 */
	abstract List<Cell> generateDataListFromResponse(String response);

	abstract void processEmptyList();

	abstract String getUrlAppendix();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkBeforeRequest();
	}

	/**
	 * Asks the portal for the list; an answer that can't be had is read as no answer.
	 */
	void performRequest() {
		Bundle arguments = getArguments();
		new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
				.basicAuthorization(arguments.getString("fragment.arguments.ACCOUNT_LOGIN"), arguments.getString("fragment.arguments.ACCOUNT_PASSWORD"))
				.build()
				.newCall(new Request.Builder().url(arguments.getString("fragment.arguments.ACCOUNT_SERVER")
						+ DiskUploadingActivity.DISK_UPLOADING_DEFAULT_PATH + getUrlAppendix()).build())
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						show(null);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// string() reads and closes the body. A non-success status is passed on as
						// null, the same as a failure.
						show(response.isSuccessful() ? response.body().string() : null);
					}
				});
	}

	private void show(String response) {
		List<Cell> list = generateDataListFromResponse(response);
		Activity activity = getActivity();
		// The fragment may have been detached while the request ran; getActivity is then null and
		// the answer is dropped.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(() -> {
			if (list.isEmpty()) {
				processEmptyList();
				return;
			}
			// cells is replaced together with the adapter, so a position from onListItemClick
			// indexes the same list the names came from.
			cells = list;
			List<String> names = new ArrayList<>();
			for (Cell cell : list) {
				names.add(cell.getName());
			}
			setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
		});
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(createArguments(cells.get(position))));
		getActivity().finish();
	}

	void cancelSelectionAndClose() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}
}
