/*
 * Listener for location updates that does no work on the calling thread. Each update is wrapped in
 * a mode-1 LocationResultTask, together with the shared done flag, timeout runnable, context and
 * speech callback, and posted to LocationHelper's handler. Reports of a provider being enabled or
 * disabled, and status changes, are ignored.
 */
package app.reader;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/** Hands a location update to the main handler. */
public final class LocationCallback implements LocationListener {
	public final AtomicBoolean done;
	public final Runnable timeout;
	public final Context context;
	public final Function1 speech;

	public LocationCallback(AtomicBoolean done, PickerTask timeout, Context context, Function1 speech) {
		this.done = done;
		this.timeout = timeout;
		this.context = context;
		this.speech = speech;
	}

	@Override
	public final void onLocationChanged(Location location) {
		AtomicBoolean atomicBoolean = this.done;
		Runnable runnable = this.timeout;
		Context context = this.context;
		Function1 earconListener = this.speech;
		// The timeout is cast back to PickerTask because that is the type the task's constructor
		// takes. The posted task checks done, not this listener, so repeated updates can all be
		// posted but only the first to run describes anything.
		LocationHelper.handler().post(new LocationResultTask(atomicBoolean, (PickerTask) runnable, context, location, earconListener, 1));
	}

	// Abstract before API 30, where a disabled provider is reported at once; the timeout answers then.
	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
