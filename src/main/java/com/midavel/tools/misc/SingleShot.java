package com.midavel.tools.misc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs only the first action it is given; later calls do nothing.
 */
public class SingleShot {
	private final AtomicBoolean fired = new AtomicBoolean(false);

	public void fire(Runnable action) {
		// compareAndSet ensures that only one thread wins a race. Later actions are dropped, not
		// queued.
		if (fired.compareAndSet(false, true)) {
			action.run();
		}
	}
}
