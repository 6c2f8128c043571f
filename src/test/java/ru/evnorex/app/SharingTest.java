package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.midavel.android.disk_uploading.FolderSelectionActivity;
import com.midavel.android.disk_uploading.UploadFile;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	@Rule
	public final StartedApp app = new StartedApp();

	/** Shares files named by the Uri's last segment, of 2048 bytes, as PNG pictures. */
	public static class SharedFiles extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor takes the caller's projection as its columns, and the row below holds two
			// values (name, then size); MatrixCursor rejects a row whose length differs from the
			// projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {uri.getLastPathSegment(), 2048L});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports PNG, so an extension can come from the type when the name lacks
			// one.
			return "image/png";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns no Uri, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void theStoragesComeFromThePortalAndTheChosenOneIsReturned() throws Exception {
		app.startPortal();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderSelectionActivity.class)
				.putExtra("fragment.arguments.ACCOUNT_SERVER", "http://localhost:8765")
				.putExtra("fragment.arguments.ACCOUNT_LOGIN", "anna")
				.putExtra("fragment.arguments.ACCOUNT_PASSWORD", "secret");
		Activity activity = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		// The list view may not exist yet and fills once the portal answers, so both conditions
		// are polled.
		app.runUntil(() -> activity.findViewById(android.R.id.list) != null
				&& ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);
		ListView list = activity.findViewById(android.R.id.list);

		assertEquals(Arrays.asList("My drive", "Company drive"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
		// Position 1 is the second item, "Company drive", whose storage id from the portal is "7".
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("7", shadowOf(activity).getResultIntent().getStringExtra("fragment.arguments.STORAGE_ID"));
		assertEquals("Company drive", shadowOf(activity).getResultIntent().getStringExtra("fragment.arguments.FOLDER_NAME"));
	}

	private UploadFile resolve(Uri uri) throws Exception {
		AtomicReference<UploadFile> file = new AtomicReference<>();
		// Resolution runs in the background; the callback stores the result, and runUntil waits
		// for it.
		UploadFile.create(RuntimeEnvironment.getApplication(), uri, new View(RuntimeEnvironment.getApplication()))
				.execute(RuntimeEnvironment.getApplication(), file::set);
		app.runUntil(() -> file.get() != null);
		return file.get();
	}

	@Test
	public void aSharedContentUriGivesItsNameSizeAndType() throws Exception {
		Robolectric.setupContentProvider(SharedFiles.class, "shared.files");
		// Robolectric's MimeTypeMap is empty, so the mapping is added for the type to turn back
		// into "png".
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");

		UploadFile named = resolve(Uri.parse("content://shared.files/notes.txt"));
		UploadFile unnamed = resolve(Uri.parse("content://shared.files/scan"));

		// The extension comes from the name "notes.txt", not from the provider's PNG type.
		assertEquals(Arrays.asList("notes.txt", 2048L, "txt", false), Arrays.asList(named.getName(), named.getRawSize(), named.getExtension(), named.isUnknownFilePath()));
		// "scan" has no dot, so its extension is derived from image/png.
		assertEquals(Arrays.asList("scan", "png"), Arrays.asList(unnamed.getName(), unnamed.getExtension()));
		assertEquals(Uri.parse("content://shared.files/scan"), unnamed.getContentProviderLink());
	}
}
