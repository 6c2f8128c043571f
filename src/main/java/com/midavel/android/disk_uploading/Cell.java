package com.midavel.android.disk_uploading;

/**
 * One row of a Disk list, a storage or a folder, as the portal's JSON gives it.
 */
public class Cell {
	/**
	 * There are no setters; the values come from the portal's JSON.
	 */
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
