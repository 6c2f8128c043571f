/*
 * Covers the photo gallery in two roles. It is a picker opened by Utils.tryOpenGallery, which
 * needs the storage permission and hands the chosen photo uris to a listener. It is also a viewer
 * opened by a page's openPhotos action, which switches between a pager and a grid. Photos are put
 * into the media store through the content resolver. The tests then tap grid cells and header
 * buttons and wait with app.runUntil for the navigator to come back to the starting page.
 */
package ru.evnorex.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midavel.android.Utils;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.gallery.BXGalleryRecyclerFragment;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public final StartedApp app = new StartedApp();

	/** The current page's photo grid, once it shows the number of photos. */
	private RecyclerView grid(int photos) throws InterruptedException {
		// The condition reads the current page on each pass, because the view is null until the
		// fragment is created and the current page may not be the grid yet.
		app.runUntil(() -> {
			View view = app.navigator().getCurrentPage().getFragment().getView();
			return view != null && view.findViewById(R.id.recycler_view) instanceof RecyclerView
					&& ((RecyclerView) view.findViewById(R.id.recycler_view)).getChildCount() == photos;
		});
		// Looked up again after the wait, so the returned grid belongs to the page that is current
		// when the wait ends.
		return app.navigator().getCurrentPage().getFragment().getView().findViewById(R.id.recycler_view);
	}

	@Test
	public void withThePermissionTheGalleryOpensAndPickedPhotosReachTheListener() throws Exception {
		MainActivity activity = app.start();
		Page first = app.navigator().getCurrentPage();
		// The permission is granted before opening, since without it tryOpenGallery asks for it
		// instead of opening, as the next test shows.
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Three photos on the device, c the newest; files holds their files.
		List<Uri> files = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c"}) {
			ContentValues photo = new ContentValues();
			photo.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
			photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri added = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
			// The DATA column holds the path the media store gave the photo; files keep file uris
			// built from that path, the form the listener is expected to receive.
			try (Cursor cursor = activity.getContentResolver().query(added, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
				cursor.moveToFirst();
				files.add(Uri.fromFile(new File(cursor.getString(0))));
			}
		}
		List<Uri> picked = new ArrayList<>();

		// picked::addAll collects whatever selection the picker hands back in one call.
		Utils.tryOpenGallery(activity, "LEVEL_ONE_DEFAULT", 0, 2, picked::addAll);
		RecyclerView grid = grid(3);
		// The picker opens as a modal page.
		assertTrue(app.navigator().getCurrentPage().isModal());
		// Newest first: a, then c, then b past the limit of two.
		for (int position : new int[] {2, 0, 1}) {
			// The grid holds c at position 0, b at 1 and a at 2, so the expected result is files 0
			// and 2, in tap order.
			grid.getChildAt(position).performClick();
		}
		// The first right button confirms the selection and closes the picker.
		app.navigator().getCurrentPage().getRightButton().get().get(0).performClick();

		// One layer left means the modal picker layer is gone.
		app.runUntil(() -> app.navigator().getLayersCount() == 1);
		assertEquals(Arrays.asList(files.get(0), files.get(2)), picked);
		assertEquals(first, app.navigator().getCurrentPage());
	}

	@Test
	public void withoutThePermissionTheGalleryStaysClosed() throws Exception {
		MainActivity activity = app.start();
		Page first = app.navigator().getCurrentPage();
		shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);

		// fail() as the listener makes any delivered selection break the test.
		Utils.tryOpenGallery(activity, "LEVEL_ONE_DEFAULT", 0, 10, selected -> fail());
		// With the permission denied, tryOpenGallery requests it rather than opening.
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Nothing answers the request here, so the denial is fed to the activity directly.
		activity.onRequestPermissionsResult(201, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// Lets queued work run so the error toast is posted before the check.
		app.idle(Duration.ofSeconds(1));

		assertEquals(activity.getString(R.string.permission_error_text, activity.getString(R.string.permission_target_storage)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(first, app.navigator().getCurrentPage());
		assertEquals(1, app.navigator().getLayersCount());
	}

	@Test
	public void aPageOpensTheViewerWhoseGridShowsThePhotosInTwoColumnsAndATapShowsThatPhoto() throws Exception {
		app.start();
		WebViewPage first = (WebViewPage) app.navigator().getCurrentPage();
		// An empty photo list is refused: the error comes back on callback1 and no page opens.
		app.exec(first, "openPhotos", "[[]]");
		assertTrue(app.script(first, "cordova.callbackFromNative(\"callback1\",false").contains("No photos"));
		assertEquals(1, app.navigator().getPageCount());

		app.exec(first, "openPhotos", "[[{\"url\": \"file:///sdcard/a.jpg\"}, {\"url\": \"/upload/b.jpg\", \"preview\": \"/upload/b_small.jpg\"},"
				+ " {\"url\": \"file:///sdcard/c.jpg\"}]]");
		// Also waits for the right button, which the next step taps to switch to the grid.
		app.runUntil(() -> app.navigator().getPageCount() == 2 && app.navigator().getCurrentPage().getRightButton().isDefined());
		Page page = app.navigator().getCurrentPage();
		BXGalleryPagerFragment pager = (BXGalleryPagerFragment) page.getFragment();

		page.getRightButton().get().get(0).performClick();
		RecyclerView grid = grid(3);
		// Equal tops for cells 0 and 1 and a lower top for cell 2 show two cells to a row.
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
		assertTrue(grid.getChildAt(2).getTop() > grid.getChildAt(0).getTop());

		// Tapping the third cell goes back to the pager, which then shows index 2.
		grid.getChildAt(2).performClick();
		app.runUntil(() -> app.navigator().getCurrentPage() == page);
		assertEquals(2, ((ViewPager) pager.getView()).getCurrentItem());

		// A grid no one listens to, as when the system makes it anew, closes on a tap all the same.
		BXGalleryRecyclerFragment alone = new BXGalleryRecyclerFragment();
		// Reusing the pager's arguments gives the lone grid the same three photos.
		alone.setArguments(pager.getArguments());
		app.navigator().addPage(new Page(app.activity(), alone, "LEVEL_ONE_DEFAULT"));
		// Even with no listener, the tap closes the grid, returns to the pager page and destroys
		// the grid's view.
		grid(3).getChildAt(0).performClick();
		app.runUntil(() -> app.navigator().getCurrentPage() == page && alone.getView() == null);
		assertEquals(null, alone.getView());
	}
}
