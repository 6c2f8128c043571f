package com.midavel.android.disk_uploading;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Lets the user choose where shared files go: shows the storages of the account its intent names
 * and returns the chosen one.
 */
public class FolderSelectionActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment, so adding it again would stack
		// a second one.
		if (savedInstanceState == null) {
			StorageListFragment fragment = new StorageListFragment();
			// The intent's account extras become the fragment's arguments, read under the
			// "fragment.arguments." keys.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
