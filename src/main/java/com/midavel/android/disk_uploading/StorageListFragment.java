/*
 * Supplies the Disk storage level of the cells list: the request is sent at once, the JSON reply
 * is turned into cells, and the chosen storage's name and id are passed on to the next level.
 */
package com.midavel.android.disk_uploading;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment to show a list of Disk storages.
 */
public class StorageListFragment extends CellsListFragment {

	@Override
	void checkBeforeRequest() {
		performRequest();
	}

	@Override
	Bundle createArguments(final Cell cell) {
		final Bundle arg = new Bundle();
		arg.putString("fragment.arguments.FOLDER_NAME", cell.getName());
		arg.putString("fragment.arguments.STORAGE_ID", cell.getId());
		return arg;
	}

	@Override
	List<Cell> generateDataListFromResponse(String response) {
		final List<Cell> dataList = new ArrayList<>();
		try {
			// The reply is a JSON object whose values are Cells, and its keys are dropped.
			// Malformed JSON is only logged and leaves an empty list, and a null result does the
			// same.
			final Map<String, Cell> result = new Gson().fromJson(
					response, new TypeToken<Map<String, Cell>>() {}.getType()
			);

			if (result != null) {
				for (final Map.Entry<String, Cell> entry : result.entrySet()) {
					dataList.add(entry.getValue());
				}
			}
		} catch (final JsonSyntaxException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	@Override
	void processEmptyList() {
		// With no storages there is nothing to pick, so the selection is cancelled and the list is
		// closed.
		cancelSelectionAndClose();
	}

	@Override
	String getUrlAppendix() {
		return "listStorages";
	}
}
