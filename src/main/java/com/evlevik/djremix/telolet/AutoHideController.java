package com.evlevik.djremix.telolet;

import android.os.Handler;

/**
 * Runs a task on the thread that made it, every half second from start() until stop(); the
 * screens blink their time label with it while paused.
 */
public class AutoHideController {
	private static final long PERIOD_MILLIS = 500L;
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public AutoHideController(Runnable task) {
		this.task = task;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
