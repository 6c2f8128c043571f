/*
 * Checks how OfflineManager.makeStartsUrl picks a start address for each launch mode: the server
 * URL, a file URL to the local copy, or an empty string when neither applies.
 */
package com.midavel.android.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.midavel.android.Pref;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUrlTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private OfflineManager manager;
	private URL server;

	/**
	 * Stores the server in preferences before getting the manager and creating its folders for
	 * that server.
	 */
	@Before
	public void setUp() throws Exception {
		server = new URL("http://localhost:8765/mobile/");
		new Pref(context).setServer(server);
		manager = OfflineManager.getInstance(context, null);
		manager.createFolders(server);
	}

	@After
	public void tearDown() {
		manager.destroy();
	}

	@Test
	public void startUrlFollowsTheLaunchModeAndTheNetwork() throws Exception {
		// createNewFile throws if its parent folder is missing, so this relies on createFolders
		// having made it in setUp.
		File local = new File(context.getFilesDir(), "offline/localhost_8765/production/index.html");
		local.createNewFile();

		manager.setLaunchMode("ONLINE");
		assertEquals("http://localhost:8765/mobile/index.html", manager.makeStartsUrl(context, "/mobile/index.html", "index.html"));
		// Online, an empty page path gives an empty URL.
		assertEquals("", manager.makeStartsUrl(context, "", "left.html"));

		manager.setLaunchMode("offline");
		assertEquals("file://" + local.getAbsolutePath(), manager.makeStartsUrl(context, "/mobile/index.html", "index.html"));
		// Offline, left.html has no local file, so the result is empty.
		assertEquals("", manager.makeStartsUrl(context, "/mobile/left.html", "left.html"));

		manager.setLaunchMode("mixed");
		assertEquals("http://localhost:8765/mobile/index.html", manager.makeStartsUrl(context, "/mobile/index.html", "index.html"));
		// With no active network, mixed mode falls back to the local file.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("file://" + local.getAbsolutePath(), manager.makeStartsUrl(context, "/mobile/index.html", "index.html"));
	}
}
