package ru.evnorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, as the README's start command runs it: MainActivity in Robolectric, with the
 * stand-in portal on this machine. It prints what the screen holds and saves it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void start() throws Exception {
		app.startPortal();
		MainActivity activity = app.launch();
		View splash = activity.findViewById(R.id.splash_screen);
		// && binds tighter than ||, so a dialog alone, such as an error at start, ends the wait
		// too.
		app.runUntil(() -> activity.getNavigatorStack() != null && app.navigator().getCurrentPage() != null && splash.getVisibility() == View.GONE
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		// Main-thread work queued for the next half second, such as delayed view changes, runs
		// before the report.
		app.idle(Duration.ofMillis(500));
		report(activity);
		screenshot(activity.getWindow().getDecorView(), new File("target/start.png"));
	}

	private static String url(Fragment fragment) {
		// Web fragments report their url argument; any other fragment prints its toString().
		return fragment instanceof WebViewFragment ? fragment.getArguments().getString("url") : String.valueOf(fragment);
	}

	private void report(MainActivity activity) {
		// The navigator is read only once the stack exists; otherwise the page is reported as
		// none.
		Page page = activity.getNavigatorStack() != null ? app.navigator().getCurrentPage() : null;
		System.out.println("First page: " + (page != null ? url(page.getFragment()) + " \"" + page.getTitle() + "\"" : "none"));
		// Drawers are reported only when the activity built a drawer controller.
		if (activity.drawerController != null) {
			System.out.println("Left drawer: " + (activity.drawerController.getLeft() != null ? url(activity.drawerController.getLeft()) : "none"));
			System.out.println("Right drawer: " + (activity.drawerController.getRight() != null ? url(activity.drawerController.getRight()) : "none"));
		}
		System.out.println("Splash: " + (activity.findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}

	private static void screenshot(View view, File file) throws Exception {
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
	}
}
