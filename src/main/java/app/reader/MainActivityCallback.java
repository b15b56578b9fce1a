/*
 * SpeechPlayer adapter whose speak maps an integer through a Function1 and applies the result as a
 * sound slot on MainActivity. stop does nothing. speak expects the two-argument constructor:
 * primary must be a MainActivity and secondary a Function1 that returns a Number.
 */
package app.reader;

import app.actions.SoundIndexMapper;
import app.actions.SpeechPlayer;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicInteger;

public final class MainActivityCallback implements SpeechPlayer {
	public final Object primary;
	public final Object secondary;

	public MainActivityCallback() {
		this.primary = new AtomicInteger(0);
		this.secondary = new Object();
	}

	public MainActivityCallback(MainActivity activity, SoundIndexMapper mapper) {
		this.primary = activity;
		this.secondary = mapper;
	}

	@Override
	public void speak(Object obj) {
		// obj must be a Number; its int value is the mapper's input.
		Integer value = ((Number) obj).intValue();
		MainActivity.applySoundSlot(((Number) ((Function1) this.secondary).invoke(value)).intValue(), (MainActivity) this.primary);
	}

	@Override
	public void stop() {
	}
}
