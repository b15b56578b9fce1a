/*
 * Adapts SpeechPlayer to sound slots. speak casts its argument to Number and passes it to
 * MainActivity.applySoundSlot, with actId choosing the slot; the Handler constructor sets actId 2,
 * so speak does nothing for that instance.
 */
package app.actions;

import android.os.Handler;

import com.bralavan.screenreader.ui.MainActivity;

public final class ActivityHandler implements SpeechPlayer {
	public ActivityHandler(int actId, MainActivity activity) {
		this.actId = actId;
		this.target = activity;
	}

	public final int actId;
	public final Object target;

	private final void onResume() {
	}

	private final void onPause() {
	}

	@Override
	public void speak(Object value) {
		switch (actId) {
			case 0: {
				// actId 0 offsets the slot by 900, so a value of 5 applies slot 905; other non-2
				// ids pass the value unchanged.
				MainActivity.applySoundSlot(((Number) value).intValue() + 900, (MainActivity) target);
				break;
			}
			case 2: {
				// The Handler-backed instance only schedules posts; it has no activity to apply a slot to.
				break;
			}
			default: {
				MainActivity.applySoundSlot(((Number) value).intValue(), (MainActivity) target);
				break;
			}
		}
	}

	@Override
	public void stop() {
		switch (actId) {
			case 0: {
				onResume();
				break;
			}
			default: {
				onPause();
				break;
			}
		}
	}

	/**
	 * target holds the Handler here, so any branch that cast it to MainActivity would fail; actId
	 * 2 keeps speak away from those casts.
	 */
	public ActivityHandler(Handler h) {
		this.actId = 2;
		this.target = h;
	}
}
