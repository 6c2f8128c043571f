package com.midavel.tools.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.midavel.tools.functional.Fn;

public class Async {
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * before runs at once on the calling thread, action on a background thread, and then after on
	 * the main thread. If action throws, onException gets the exception on the main thread and
	 * after does not run.
	 */
	public static class Task {
		private Runnable before = () -> {};
		private Runnable action = () -> {};
		private Runnable after = () -> {};
		private Fn.VoidUnary<Throwable> onException = e -> {};

		public Task before(Runnable before) {
			this.before = before;
			return this;
		}

		public Task action(Runnable action) {
			this.action = action;
			return this;
		}

		public Task after(Runnable after) {
			this.after = after;
			return this;
		}

		public Task onException(Fn.VoidUnary<Throwable> onException) {
			this.onException = onException;
			return this;
		}

		/**
		 * A new thread per call. If before throws, nothing else runs.
		 */
		public void execute() {
			before.run();
			new Thread(() -> {
				try {
					action.run();
					// Reached only when action returned normally.
					UI_HANDLER.post(after);
				} catch (Throwable e) {
					// Catches Throwable, so Errors go to onException too.
					UI_HANDLER.post(() -> onException.apply(e));
				}
			}).start();
		}
	}
}
