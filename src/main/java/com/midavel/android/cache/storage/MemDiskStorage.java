/*
 * Gets try memory and then disk. Puts and removals go to both layers, and each boolean result is
 * true when either layer succeeded.
 */
package com.midavel.android.cache.storage;

/**
 * A memory cache in front of a disk cache: what is read from disk stays in memory too.
 */
public class MemDiskStorage extends Storage {
	private final Storage memory;
	private final Storage disk;

	public MemDiskStorage(Storage memory, Storage disk) {
		this.memory = memory;
		this.disk = disk;
	}

	@Override
	public <T> T get(Object key, Class<T> valueClass) {
		T value = memory.get(key, valueClass);
		if (value == null) {
			value = disk.get(key, valueClass);
			if (value != null) {
				// A disk hit is copied into memory so the next get for that key skips the disk.
				memory.put(key, value);
			}
		}
		return value;
	}

	@Override
	public boolean put(Object key, Object value) {
		boolean inMemory = memory.put(key, value);
		// disk.put sits left of the or so it always runs; memory's result was taken on the line
		// before.
		return disk.put(key, value) || inMemory;
	}

	@Override
	public boolean contains(Object key) {
		return memory.contains(key) || disk.contains(key);
	}

	@Override
	public boolean remove(Object key) {
		boolean fromMemory = memory.remove(key);
		return disk.remove(key) || fromMemory;
	}

	@Override
	public void clear() {
		memory.clear();
		disk.clear();
	}
}
