package com.midavel.android.cache;

import android.graphics.Bitmap;

import com.midavel.android.cache.storage.DiskStorage;
import com.midavel.android.cache.storage.HttpStorage;
import com.midavel.android.cache.storage.IoMapping;
import com.midavel.android.cache.storage.MemDiskStorage;
import com.midavel.android.cache.storage.MemoryStorage;
import com.midavel.android.cache.storage.Storage;
import com.midavel.tools.cache.stream.JsonStreamIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's caches: in memory, on disk, and the network read through.
 */
public class CacheManager {
	/**
	 * The lookup walks superclasses, so a subclass of these types uses the same reader and writer.
	 */
	private static final IoMapping IO_MAPPING = new IoMapping()
			.with(Bitmap.class, IoMapping.BITMAP)
			.with(JSONObject.class, JsonStreamIO.INSTANCE)
			.with(JSONArray.class, IoMapping.JSON_ARRAY);

	/**
	 * Shared by the whole process. getMemDiskStorage puts its own MemoryStorage in front of the
	 * disk, not this one.
	 */
	private static final Storage memoryStorage = new MemoryStorage();
	private static final Storage httpStorage = new HttpStorage(IO_MAPPING);
	private static Storage diskStorage;
	private static Storage memDiskStorage;

	public static Storage getMemoryStorage() {
		return memoryStorage;
	}

	public static Storage getHttpStorage() {
		return httpStorage;
	}

	/**
	 * Made on first use, in the folder of the first activity created.
	 */
	public static synchronized Storage getDiskStorage() {
		// Synchronized so that concurrent first calls build only one DiskStorage.
		if (diskStorage == null) {
			diskStorage = new DiskStorage(IO_MAPPING);
		}
		return diskStorage;
	}

	/**
	 * Its own memory in front of the disk storage.
	 */
	public static synchronized Storage getMemDiskStorage() {
		if (memDiskStorage == null) {
			// Wraps the same DiskStorage instance that getDiskStorage returns.
			memDiskStorage = new MemDiskStorage(new MemoryStorage(), getDiskStorage());
		}
		return memDiskStorage;
	}
}
