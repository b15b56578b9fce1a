/*
 * Runs on LocationHelper's handler and describes one location, racing the timeout and any other
 * posted results through the shared done flag.
 */
package app.reader;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/** Describes a received location once, cancelling the pending timeout. */
public final class LocationResultTask implements Runnable {
	/** Selects which callback this instance runs. */
	public final int mode;
	/** One-shot guard shared with the timeout. */
	public final AtomicBoolean done;
	/** Timeout runnable to cancel. */
	public final Runnable timeout;
	public final Context context;
	public final Location location;
	public final Function1 speech;

	public LocationResultTask(AtomicBoolean done, PickerTask timeout, Context context, Location location, Function1 speech, int mode) {
		this.mode = mode;
		this.done = done;
		this.timeout = timeout;
		this.context = context;
		this.location = location;
		this.speech = speech;
	}

	@Override
	public final void run() {
		// Mode 0 (from the current-location consumer) and other modes (from the update listener)
		// run the same steps.
		switch (mode) {
			case 0:
				// compareAndSet lets exactly one of these tasks or the timeout win. The winner
				// removes the timeout from the handler before describing, so a timeout that has
				// not run yet is dropped. A later result finds done already set and does nothing.
				if (this.done.compareAndSet(false, true)) {
					LocationHelper.handler().removeCallbacks(this.timeout);
					LocationHelper.describeLocation(this.context, this.location, this.speech);
				}
				break;
			default:
				if (this.done.compareAndSet(false, true)) {
					LocationHelper.handler().removeCallbacks(this.timeout);
					LocationHelper.describeLocation(this.context, this.location, this.speech);
				}
				break;
		}
	}
}
