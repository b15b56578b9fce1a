/*
 * Consumer for a single current-location lookup that forwards a result the same way as the
 * listener, but as a mode-0 LocationResultTask on LocationHelper's handler.
 */
package app.reader;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kotlin.jvm.functions.Function1;

/** Hands a current-location result, if any, to the main handler. */
public final class LocationConsumer implements Consumer {
	public final AtomicBoolean done;
	public final Runnable timeout;
	public final Context context;
	public final Function1 speech;

	public LocationConsumer(AtomicBoolean done, PickerTask timeout, Context context, Function1 speech) {
		this.done = done;
		this.timeout = timeout;
		this.context = context;
		this.speech = speech;
	}

	@Override
	public final void accept(Object obj) {
		Location l = (Location) obj;
		AtomicBoolean atomicBoolean = this.done;
		Runnable runnable = this.timeout;
		Context context = this.context;
		Function1 earconListener = this.speech;
		// A null result posts nothing and leaves both the done flag and the pending timeout
		// untouched.
		if (l != null) {
			LocationHelper.handler().post(new LocationResultTask(atomicBoolean, (PickerTask) runnable, context, l, earconListener, 0));
		}
	}
}
