/*
 * Poll step of the main-thread stall watch. When logging is on and a gesture is active, it posts
 * PerfStats.cleanupTask to the main handler at the current uptime, tagged with PerfStats.lock. It
 * then schedules a mode-0 WatchdogTask on PerfStats' handler 150 ms later. That task measures the
 * delay and reposts this poller, which closes the loop.
 */
package app.reader;

import android.os.Handler;
import android.os.SystemClock;

public final class StallPoller implements Runnable {
	@Override
	public final void run() {
		if (!PerfStats.logEnabled) {
			return;
		}
		if (PerfStats.gestureActive) {
			long uptime = SystemClock.uptimeMillis();
			Handler mainHandler = PerfStats.mainHandler;
			mainHandler.postAtTime(PerfStats.cleanupTask, PerfStats.lock, uptime);
			PerfStats.handler().postDelayed(new WatchdogTask(uptime, this, 0), 150);
		}
	}
}
