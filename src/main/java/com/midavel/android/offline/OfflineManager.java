package com.midavel.android.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.io.IoUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the portal's pages for use without a network. A server's files lie in
 * files/offline/host_port/production; the app's assets under the mobile app folder are copied
 * there on the first start after an install or update.
 */
public class OfflineManager {
	/**
	 * MIXED chooses between online and offline on each call, by whether the network is up.
	 */
	public enum LaunchMode {
		ONLINE,
		OFFLINE,
		MIXED
	}

	public interface PreparationListener {
		void onPreparationDone();

		void onEndDownloadingList();
	}

	private static final String PREFERENCES = "offline_manager";
	private static final String FIRST_TIME = "first_time";
	private static final String VERSION_CODE = "version_code";
	/**
	 * The full server URL is appended, so each server keeps its own mark.
	 */
	private static final String CHANGE_MARK = "change_mark_";

	private static OfflineManager instance;

	private final Context context;
	private PreparationListener listener;
	private LaunchMode launchMode = LaunchMode.ONLINE;
	private File serverFolder;

	private OfflineManager(Context context) {
		this.context = context;
	}

	/**
	 * The first context is kept until destroy. Later callers only replace the listener, and there
	 * is one listener at a time.
	 */
	public static synchronized OfflineManager getInstance(Context context, PreparationListener listener) {
		if (instance == null) {
			instance = new OfflineManager(context);
		}
		instance.listener = listener;
		return instance;
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public void createFolders(URL server) {
		// java.net.URL gives port -1 when none is written, so "host_-1" and "host_443" are
		// different folders for the same server.
		serverFolder = new File(new File(context.getFilesDir(), "offline"), server.getHost() + "_" + server.getPort());
		getProductionFolder().mkdirs();
		getTempFolder().mkdirs();
	}

	/**
	 * createFolders must run before any path here is used.
	 */
	private File getProductionFolder() {
		return new File(serverFolder, "production");
	}

	private File getTempFolder() {
		return new File(serverFolder, "tempProduction");
	}

	public String getAppmap(Context context, URL server) {
		return new Pref(context).getAppmap(server);
	}

	public void saveAppmap(Context context, URL server, String appmap) {
		new Pref(context).setAppmap(server, appmap);
	}

	/**
	 * "offline" and "mixed" in any case; anything else is online.
	 */
	public void setLaunchMode(String mode) {
		launchMode = "offline".equalsIgnoreCase(mode) ? LaunchMode.OFFLINE
				: "mixed".equalsIgnoreCase(mode) ? LaunchMode.MIXED
				: LaunchMode.ONLINE;
	}

	public LaunchMode getLaunchMode() {
		return launchMode;
	}

	/**
	 * On the first start, copies the app's assets under the mobile app folder into the
	 * production folder.
	 */
	public void handleAssets(Context context) {
		// A missing flag means the first start.
		if (!preferences(context).getBoolean(FIRST_TIME, true)) {
			return;
		}
		// Other contexts copy the whole asset root.
		String folder = context instanceof AppActivity ? ((AppActivity) context).getMobileAppFolder() : "";
		try {
			copyAssets(context.getAssets(), folder, getProductionFolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The flag is cleared even when the copy failed, so it is not tried again until
		// reEnableFirstTimeFlag.
		preferences(context).edit().putBoolean(FIRST_TIME, false).apply();
	}

	/**
	 * A path that lists no children is copied as a file. The root is never opened as a file, so an
	 * empty root copies nothing.
	 */
	private void copyAssets(AssetManager assets, String path, File target) throws IOException {
		String[] children = assets.list(path);
		if (children == null || children.length == 0) {
			if (!path.isEmpty()) {
				IoUtils.createFileFromInputStream(assets.open(path), target);
			}
			return;
		}
		target.mkdirs();
		for (String child : children) {
			copyAssets(assets, path.isEmpty() ? child : path + "/" + child, new File(target, child));
		}
	}

	public void reEnableFirstTimeFlag(Context context) {
		preferences(context).edit().putBoolean(FIRST_TIME, true).apply();
	}

	public void handleCleanTemp(Context context) {
		deleteContents(getTempFolder());
	}

	/**
	 * Would remove production folders that the portal's offline file masks no longer allow. The
	 * production files here come only from the assets, with no masks, so there is nothing to
	 * remove.
	 */
	public void handleNewFiles() {
	}

	public void deleteProductionFiles() {
		deleteContents(getProductionFolder());
	}

	private static void deleteContents(File folder) {
		try {
			// A missing folder is no error. The folder itself stays; only its contents go.
			if (folder.isDirectory()) {
				FileUtils.cleanDirectory(folder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getOldVersionCode(Context context) {
		// 0 when no version was saved yet.
		return preferences(context).getInt(VERSION_CODE, 0);
	}

	public void setCurrentVersionCode(Context context, int versionCode) {
		preferences(context).edit().putInt(VERSION_CODE, versionCode).apply();
	}

	/**
	 * The offline settings name the local start files. When they differ from the last start's,
	 * the production files are made anew from the assets. Then the preparation is done.
	 */
	public void handleChangeMark(Context context, URL server, AppConfig.Offline offline) {
		// For example, main "a.html", no left, right "b.html" gives "a.html||b.html". Without
		// offline settings the mark is "".
		String mark = offline != null ? offline.main + "|" + offline.left + "|" + offline.right : "";
		String key = CHANGE_MARK + server;
		// The stored mark defaults to the current one, so the first start for a server counts as
		// unchanged.
		if (!mark.equals(preferences(context).getString(key, mark))) {
			// The order matters: clear production, allow the first-start copy again, then copy the
			// assets.
			deleteProductionFiles();
			reEnableFirstTimeFlag(context);
			handleAssets(context);
		}
		preferences(context).edit().putString(key, mark).apply();
		// The listener is told on every call, changed or not.
		if (listener != null) {
			listener.onPreparationDone();
		}
	}

	/**
	 * The URL a page starts at: the page's path on the server online, the local file offline,
	 * and in mixed mode the server while the network is there. Empty when there is none.
	 */
	public String makeStartsUrl(Context context, String url, String file) {
		boolean online = launchMode == LaunchMode.ONLINE
				|| launchMode == LaunchMode.MIXED && NetUtils.isNetworkAvailable(context);
		if (online) {
			if (url == null || url.isEmpty()) {
				return "";
			}
			URL server = new Pref(context).getServer();
			URL start = Utils.makeValidUrl(server, url, server.getProtocol());
			// An empty string means no start URL.
			return start != null ? start.toString() : "";
		}
		File local = file != null && !file.isEmpty() ? new File(getProductionFolder(), file) : null;
		// Only an existing regular file counts. A folder or a missing file gives "".
		return local != null && local.isFile() ? "file://" + local.getAbsolutePath() : "";
	}

	/**
	 * The next getInstance makes a fresh manager, back to ONLINE and without a server folder.
	 */
	public void destroy() {
		listener = null;
		synchronized (OfflineManager.class) {
			instance = null;
		}
	}
}
