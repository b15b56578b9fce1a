/*
 * One Function1 class whose index picks its behavior. Indices 0 to 2 read a field of an Item, 3
 * speaks a string through Core, and 4 to 29 store a boolean setting in Core. Each behavior is
 * published as a shared static constant, so callers pass these constants as callbacks. Setting
 * cases write to Core first and only then, when ReaderService.instance is non-null, make some
 * service state re-read or copy the stored value, so what is stored is what takes effect.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Locale;

// Item accessors, speech and setting toggles, selected by index.
public final class FlagSetter extends Lambda implements Function1 {
	/**
	 * Every constant passes arity 1, matching invoke's single argument.
	 */
	public FlagSetter(int arity, int index) {
		super(arity);
		this.index = index;
	}

	/**
	 * Values 0 to 28 have their own case; 29 and any other value fall to the default branch, which
	 * sets vibrate.
	 */
	public final int index;

	public static final FlagSetter IsEnabledFilter = new FlagSetter(1, 0);
	public static final FlagSetter LowercaseText = new FlagSetter(1, 1);
	public static final FlagSetter GetText = new FlagSetter(1, 2);
	public static final FlagSetter SpeakText = new FlagSetter(1, 3);
	public static final FlagSetter EarlySpeak = new FlagSetter(1, 4);
	public static final FlagSetter FastMode = new FlagSetter(1, 5);
	public static final FlagSetter StopGrace = new FlagSetter(1, 6);
	public static final FlagSetter LangSwitchLegacy = new FlagSetter(1, 7);
	public static final FlagSetter StopOrderLegacy = new FlagSetter(1, 8);
	public static final FlagSetter WalkCapLegacy = new FlagSetter(1, 9);
	public static final FlagSetter SwipeOcrLegacy = new FlagSetter(1, 10);
	public static final FlagSetter Ocr97Legacy = new FlagSetter(1, 11);
	public static final FlagSetter GestureBurstLegacy = new FlagSetter(1, 12);
	public static final FlagSetter MuteOnMic = new FlagSetter(1, 13);
	public static final FlagSetter HoldPctSay = new FlagSetter(1, 14);
	public static final FlagSetter ConfinePopups = new FlagSetter(1, 15);
	public static final FlagSetter AllowExternal = new FlagSetter(1, 16);
	public static final FlagSetter AutoOcr = new FlagSetter(1, 17);
	public static final FlagSetter AutoOcrScreen = new FlagSetter(1, 18);
	public static final FlagSetter OcrUpscale = new FlagSetter(1, 19);
	public static final FlagSetter OcrContrast = new FlagSetter(1, 20);
	public static final FlagSetter SoundsOn = new FlagSetter(1, 21);
	public static final FlagSetter EarconFirst = new FlagSetter(1, 22);
	public static final FlagSetter ElementSounds = new FlagSetter(1, 23);
	public static final FlagSetter ProgressSound = new FlagSetter(1, 24);
	public static final FlagSetter TtsEarcons = new FlagSetter(1, 25);
	public static final FlagSetter Hints = new FlagSetter(1, 26);
	public static final FlagSetter ListPosition = new FlagSetter(1, 27);
	public static final FlagSetter AnnounceWindows = new FlagSetter(1, 28);
	public static final FlagSetter Vibrate = new FlagSetter(1, 29);

	@Override
	public final Object invoke(Object o1) {
		switch (index) {
			case 0: {
				final Item it = (Item) o1;
				// This returns true for items that are not exported, so used as a filter it keeps
				// the non-exported ones.
				return !it.exported;
			}
			case 1: {
				final Item it = (Item) o1;
				return it.label.toLowerCase(Locale.ROOT);
			}
			case 2: {
				final Item it = (Item) o1;
				return it.cls;
			}
			case 3: {
				final String text = (String) o1;
				Core.speak(text, false, false);
				return Unit.INSTANCE;
			}
			case 4: {
				final boolean on = (Boolean) o1;
				// Unlike the later cases, early_speak and fast_mode are stored as the strings "1"
				// and "0" through set rather than setFlag.
				Core.INSTANCE.set("early_speak", on ? "1" : "0");
				ReaderService s = ReaderService.instance;
				// The service value is read back from Core instead of taken from on, and anything
				// but "0" counts as enabled.
				if (s != null) s.earlySpeak = !"0".equals(Core.INSTANCE.get("early_speak"));
				return Unit.INSTANCE;
			}
			case 5: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.set("fast_mode", b ? "1" : "0");
				final ReaderService s = ReaderService.instance;
				if (s != null) {
					// The mic-mute callback is synced before sound settings are re-read; either
					// step is skipped on its own null check.
					if (s.micMute != null) s.micMute.syncRecordingCallback();
					s.readSoundSettings();
					if ("0".equals(Core.INSTANCE.get("fast_mode")) && "voiceover".equals(Core.INSTANCE.get("sound_pack")) && "0".equals(Core.INSTANCE.get("vo_pacing"))) {
					}
				}
				return Unit.INSTANCE;
			}
			case 6: {
				final boolean b = (Boolean) o1;
				// stop_grace_16 and stop_order_legacy both end in refreshStopSettings, so the
				// speech component picks up either change.
				Core.INSTANCE.setFlag("stop_grace_16", b);
				ReaderService s = ReaderService.instance;
				if (s != null) s.getSpeech().refreshStopSettings();
				return Unit.INSTANCE;
			}
			case 7: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("lang_switch_legacy", b);
				ReaderService s = ReaderService.instance;
				// Only the language mode is refreshed, not the stop settings.
				if (s != null) s.getSpeech().refreshLanguageMode();
				return Unit.INSTANCE;
			}
			case 8: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("stop_order_legacy", b);
				ReaderService s = ReaderService.instance;
				if (s != null) s.getSpeech().refreshStopSettings();
				return Unit.INSTANCE;
			}
			case 9: {
				final boolean b = (Boolean) o1;
				// Indices 9, 10 and 11 only store their flag; nothing in the running service is
				// told here.
				Core.INSTANCE.setFlag("walk_cap_legacy", b);
				return Unit.INSTANCE;
			}
			case 10: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("swipe_ocr_legacy", b);
				return Unit.INSTANCE;
			}
			case 11: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("ocr97_legacy", b);
				return Unit.INSTANCE;
			}
			case 12: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("gesture_burst_legacy", b);
				ReaderService s = ReaderService.instance;
				// The field is copied from Core after the write rather than from b, keeping it
				// equal to the stored flag.
				if (s != null) s.gestureBurstLegacy = Core.INSTANCE.flag("gesture_burst_legacy");
				return Unit.INSTANCE;
			}
			case 13: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("mute_on_mic", on);
				ReaderService s = ReaderService.instance;
				// Both the service and its micMute must be present; otherwise the flag is stored
				// but no callback is synced.
				if (s != null && s.micMute != null)
					s.micMute.syncRecordingCallback();
				return Unit.INSTANCE;
			}
			case 14: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("hold_pct_say", b);
				return Unit.INSTANCE;
			}
			case 15: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("confine_popups", b);
				return Unit.INSTANCE;
			}
			case 16: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("allow_external", b);
				return Unit.INSTANCE;
			}
			case 17: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("auto_ocr", b);
				return Unit.INSTANCE;
			}
			case 18: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("auto_ocr_screen", b);
				return Unit.INSTANCE;
			}
			case 19: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("ocr_upscale", b);
				return Unit.INSTANCE;
			}
			case 20: {
				final boolean b = (Boolean) o1;
				Core.INSTANCE.setFlag("ocr_contrast", b);
				return Unit.INSTANCE;
			}
			case 21: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("sounds_on", on);
				return Unit.INSTANCE;
			}
			case 22: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("earcon_first", on);
				return Unit.INSTANCE;
			}
			case 23: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("element_sounds", on);
				return Unit.INSTANCE;
			}
			case 24: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("progress_sound", on);
				ReaderService s = ReaderService.instance;
				// Among the sound flags 21 to 25, only progress_sound makes the service re-read
				// its sound settings.
				if (s != null) s.readSoundSettings();
				return Unit.INSTANCE;
			}
			case 25: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("tts_earcons", on);
				return Unit.INSTANCE;
			}
			case 26: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("hints", on);
				return Unit.INSTANCE;
			}
			case 27: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("list_position", on);
				return Unit.INSTANCE;
			}
			case 28: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("announce_windows", on);
				return Unit.INSTANCE;
			}
			default: {
				final boolean on = (Boolean) o1;
				Core.INSTANCE.setFlag("vibrate", on);
				return Unit.INSTANCE;
			}
		}
	}
}
