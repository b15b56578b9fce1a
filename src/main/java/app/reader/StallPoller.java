package app.reader;

import android.os.Handler;
import android.os.SystemClock;

public final class StallPoller implements Runnable {
	@Override
	public final void run() {
		if (!ReaderState.logEnabled) {
			return;
		}
		if (ReaderState.gestureActive) {
			long uptime = SystemClock.uptimeMillis();
			Handler mainHandler = ReaderState.mainHandler;
			// Queues work on the main handler at the current uptime with the lock token. A
			// watchdog check is scheduled 150 ms later carrying that same timestamp.
			mainHandler.postAtTime(ReaderState.workerPool, ReaderState.lock, uptime);
			ReaderState.handler().postDelayed(new WatchdogTask(uptime, this, 0), 150);
		}
	}
}
