/*
 * Gives scripts timers backed by one scheduler thread. Each set call twins the function, schedules
 * a task that moves onto the runtime thread to call it, and files the future under a new integer
 * id returned to the script. The clear calls look that id up and cancel it, and a one-shot timer
 * removes its own entry when it fires. Destroying the module stops the scheduler and forgets all
 * ids.
 */
package com.midavel.android.jscore.j2v8.modules;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * setTimeout, setInterval, clearTimeout and clearInterval for scripts; the functions run on the
 * runtime thread.
 */
public class TimingEventsModule implements IJsModule {
	private final J2V8BaseContext context;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final Map<Integer, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
	/**
	 * incrementAndGet hands out 1 first, so 0 is never an id.
	 */
	private final AtomicInteger ids = new AtomicInteger();

	public TimingEventsModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		context.getJsContext().run(v8 -> {
			v8.registerJavaMethod((receiver, parameters) -> schedule(parameters, false), "setTimeout");
			v8.registerJavaMethod((receiver, parameters) -> schedule(parameters, true), "setInterval");
			v8.registerJavaMethod((receiver, parameters) -> cancel(parameters), "clearTimeout");
			v8.registerJavaMethod((receiver, parameters) -> cancel(parameters), "clearInterval");
		});
	}

	private Integer schedule(V8Array parameters, boolean repeat) {
		// twin gives the timer its own handle of the function, apart from this call's parameters.
		V8Function function = ((V8Function) parameters.get(0)).twin();
		// A missing or non-numeric delay gives 1 ms, and delays below 1 are raised to 1:
		// setTimeout(f, 0) waits 1 ms, and setTimeout(f, 250.7) waits 250.
		long delay = parameters.length() > 1 && parameters.get(1) instanceof Number ? Math.max(1, ((Number) parameters.get(1)).longValue()) : 1;
		int id = ids.incrementAndGet();
		Runnable fire = () -> context.getJsContext().run(v8 -> {
			// A one-shot timer drops its id before calling, so clearTimeout from inside its own
			// function finds nothing to cancel.
			if (!repeat) {
				timers.remove(id);
			}
			function.call(v8, null);
		});
		// An interval first waits delay ms, then repeats every delay ms.
		timers.put(id, repeat ? timer.scheduleAtFixedRate(fire, delay, delay, TimeUnit.MILLISECONDS)
				: timer.schedule(fire, delay, TimeUnit.MILLISECONDS));
		return id;
	}

	private Object cancel(V8Array parameters) {
		Object id = parameters.length() > 0 ? parameters.get(0) : null;
		// Unknown or non-Integer ids are ignored, as is a second clear of the same id.
		ScheduledFuture<?> future = id instanceof Integer ? timers.remove(id) : null;
		if (future != null) {
			// false lets a run already in progress finish.
			future.cancel(false);
		}
		return null;
	}

	@Override
	public void destroyModule() {
		timer.shutdownNow();
		timers.clear();
	}
}
