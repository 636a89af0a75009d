package com.briverel.khashiah;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every delayMillis while running; restart stops it until it is started again. */
public class BlinkTimer {
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long delayMillis = 500;
	public final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				if(running) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}

	public void restart() {
		handler.removeCallbacks(tick);
		running = false;
	}
}
