/*
 * Runnable with modes 0 to 12 and an empty default, each casting its two arguments to the types
 * that mode needs. Modes 0 and 1 are ordered-broadcast timeouts: they share an answered flag with
 * a result receiver and report through a one- or two-argument callback only if nothing has
 * answered yet. The other modes dispatch accessibility gestures, hand a process to
 * ShellService.drainOutput, run the sound mixer loop that feeds an AudioTrack, post tap sounds,
 * track the foreground package, register speech earcons, speak a value if it is still current and
 * refresh the voice-pack and sound screens. Errors from gestures, span clicks, earcons and thread
 * priority are swallowed.
 */
package app.interop;

import android.accessibilityservice.GestureDescription;
import android.app.KeyguardManager;
import android.content.ServiceConnection;
import android.graphics.Path;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ShellService;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.FocusSpeechController;
import app.actions.UiBuilder;
import app.reader.ServiceContext;
import app.reader.SoundBank;
import app.reader.SoundTask;
import app.reader.GenerationHolder;
import app.reader.KeepAliveAudio;
import app.reader.PackSelection;
import app.reader.PlaySoundTask;
import app.reader.DiagnosticLog;
import app.reader.SampleBuffer;
import app.reader.TapPlan;
import app.reader.SpeechController;
import app.reader.VoicePack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Runnable shared by several call sites; the mode selects the action to run.
 */
public final class DispatchRunnable implements java.lang.Runnable {

    public final int mode;

    public final Object arg1;
    public final Object arg2;

    /**
     * The int mode is the last constructor argument, although the field is declared first.
     */
    public DispatchRunnable(Object obj, Object obj2, int i) {
        this.mode = i;
        this.arg1 = obj;
        this.arg2 = obj2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Timeout: report "no answer" if nothing answered yet
                Ref.BooleanRef answered = (Ref.BooleanRef) arg1;
                Function1 done = (Function1) arg2;
                if (!answered.element) {
                    answered.element = true;
                    done.invoke(3);
                }
                return;
            }
            case 1: {
                Ref.BooleanRef answered = (Ref.BooleanRef) arg1;
                Function2 done = (Function2) arg2;
                if (!answered.element) {
                    answered.element = true;
                    // Reports the same -2 that requestLiveToggle uses for an old or unlinked app
                    // and that receiver mode 1 uses for an untouched result code, so callers
                    // cannot tell a timeout from those cases.
                    done.invoke(-2, null);
                }
                return;
            }
            case 2:
                ShellService.drainOutput((Process) arg1, (StringBuilder) arg2);
                return;
            case 3: {
                ServiceContext runner = (ServiceContext) arg1;
                Path p = (Path) arg2;
                try {
                    // A single stroke along the given path, starting at time 0 and lasting 300 ms.
                    // Any Throwable, including one from requireService, is dropped, so a failed
                    // gesture gives no sign.
                    runner.requireService().dispatchGesture(new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(p, 0L, 300L)).build(), null, null);
                } catch (Throwable ignored) {}
                return;
            }
            case 4: {
                ServiceContext runner = (ServiceContext) arg2;
                KeyguardManager keyguard = (KeyguardManager) arg1;
                // Swipe up to dismiss a lock screen that has no secure lock
                if (keyguard.isKeyguardLocked() && !keyguard.isDeviceSecure()) {
                    DisplayMetrics displayMetrics = runner.context.getResources().getDisplayMetrics();
                    Path path = new Path();
                    // The swipe runs up the middle of the screen from 90% to 30% of its height.
                    // For example, on a 1080x2400 screen it goes from (540, 2160) to (540, 720) in
                    // 250 ms.
                    path.moveTo(displayMetrics.widthPixels / 2.0F, displayMetrics.heightPixels * 0.9F);
                    path.lineTo(displayMetrics.widthPixels / 2.0F, displayMetrics.heightPixels * 0.3F);
                    try {
                        runner.requireService().dispatchGesture(new GestureDescription.Builder()
                                .addStroke(new GestureDescription.StrokeDescription(path, 0L, 250L)).build(), null,
                                null);
                    } catch (Throwable ignored) {}
                }
                return;
            }
            case 5: {
                ClickableSpan span = (ClickableSpan) arg1;
                ReaderService s = (ReaderService) arg2;
                try {
                    // onClick needs a View, so a new View is built with the service as its
                    // Context; exceptions from the click handler are dropped.
                    span.onClick(new View(s));
                } catch (Throwable ignored) {}
                return;
            }
            case 6: {
                // Mixer loop: sums the active sounds into 120-frame blocks and feeds the track
                KeepAliveAudio mixer = (KeepAliveAudio) arg1;
                AudioTrack t = (AudioTrack) arg2;
                try {
                    // -19 is the urgent-audio thread priority. If the thread cannot be raised, the
                    // loop still runs at its normal priority.
                    android.os.Process.setThreadPriority(-19);
                } catch (Throwable ignored) {}
                // One block holds 120 samples; out is reused for every block and mix holds the
                // float sums before clamping.
                short[] out = new short[120];
                float[] mix = new float[120];
                // At most 8 sounds mix at once. A ninth arrival evicts the oldest entry at index
                // 0.
                ArrayList<SampleBuffer> active = new ArrayList<>(8);
                // Baseline underrun count, so that only underruns occurring after this point grow
                // the buffer.
                int underruns = 0;
                try {
                    underruns = t.getUnderrunCount();
                } catch (Throwable ignored) {}
                // The loop runs until mixer.track no longer refers to t, so installing a different
                // track ends this loop.
                while (mixer.track == t) {
                    // A clear request is handled once per block and drops every active sound.
                    // Sounds still waiting in the queue are polled afterwards and will play.
                    if (mixer.clearRequested) {
                        mixer.clearRequested = false;
                        active.clear();
                    }
                    // The inner loop moves every queued sound into active before mixing exactly
                    // one block; the break at the end returns to the outer loop.
                    while (true) {
                        SampleBuffer next = (SampleBuffer) mixer.queue.poll();
                        if (next == null) {
                            if (active.isEmpty()) {
                                Arrays.fill(out, (short) 0);
                            } else {
                                Arrays.fill(mix, 0.0F);
                                Iterator<SampleBuffer> iterator = active.iterator();
                                while (iterator.hasNext()) {
                                    SampleBuffer sound = iterator.next();
                                    int length = sound.samples.length;
                                    for (int i = 0; i < 120; i++) {
                                        // lastValue acts as a fractional read position that
                                        // advances by maxLevel per output sample, and minLevel
                                        // scales each sample. With maxLevel 0.5, positions 0, 0.5,
                                        // 1 and 1.5 read source samples 0, 0, 1 and 1, so each
                                        // sample plays twice.
                                        double pos = sound.lastValue;
                                        int index = (int) pos;
                                        // The sound ran out partway through the block, so the rest
                                        // of the block gets nothing from it.
                                        if (index >= length) {
                                            break;
                                        }
                                        float current = mix[i];
                                        mix[i] = sound.samples[index] * sound.minLevel + current;
                                        sound.lastValue = pos + sound.maxLevel;
                                    }
                                    // A finished sound is removed through the iterator after its
                                    // last contribution, which avoids a
                                    // ConcurrentModificationException.
                                    if (sound.lastValue >= length) {
                                        iterator.remove();
                                    }
                                }
                                for (int i = 0; i < 120; i++) {
                                    // Sums are clamped to the 16-bit range so overlapping loud
                                    // sounds clip instead of wrapping. For example, 20000 plus
                                    // 20000 gives 40000, which is written as 32767.
                                    out[i] = (short) (int) RangesKt.coerceIn(mix[i], -32768.0F, 32767.0F);
                                }
                            }
                            // The short-array write blocks while the track's buffer is full, which
                            // paces the loop. A negative result is an error that closes the track
                            // and ends the loop.
                            if (t.write(out, 0, 120) < 0) {
                                mixer.closeTrack(t);
                                return;
                            }
                            // 3 is PLAYSTATE_PLAYING. Playback is started or restarted after a
                            // block is written, so data is already queued when it starts.
                            if (t.getPlayState() != 3) {
                                try {
                                    t.play();
                                } catch (Throwable e) {
                                    mixer.closeTrack(t);
                                    return;
                                }
                            }
                            int now = 0;
                            try {
                                now = t.getUnderrunCount();
                            } catch (Throwable ignored) {}
                            // Grow the buffer after an underrun
                            if (now > underruns) {
                                try {
                                    // Each time new underruns are seen, the buffer grows by
                                    // bufferStep frames, capped at the track's capacity. latencyMs
                                    // then assumes 48000 frames per second; for example, 960
                                    // frames gives 20 ms.
                                    t.setBufferSizeInFrames(Math.min(t.getBufferSizeInFrames() + KeepAliveAudio.bufferStep,
                                            t.getBufferCapacityInFrames()));
                                    KeepAliveAudio.latencyMs = t.getBufferSizeInFrames() * 1000 / 48000;
                                } catch (Throwable ignored) {}
                                underruns = now;
                            }
                            break;
                        }
                        if (active.size() >= 8) {
                            active.remove(0);
                        }
                        active.add(next);
                    }
                }
                return;
            }
            case 7: {
                ReaderService service = (ReaderService) arg1;
                TapPlan pl = (TapPlan) arg2;
                boolean accent = pl.probe;
                GenerationHolder holder = service.tapGeneration;
                // The generation is bumped before posting, so each PlaySoundTask carries a higher
                // number than any posted before it.
                holder.generation++;
                int generation = holder.generation;
                // The tap sound is posted only when SoundBank.enabled is false, but the generation
                // increments either way.
                if (!SoundBank.enabled) {
                    Handler fx = service.fx;
                    fx.post(new PlaySoundTask(service, generation, "tap", 0, accent));
                }
                return;
            }
            case 8: {
                CharSequence pkg = (CharSequence) arg1;
                ReaderService service = (ReaderService) arg2;
                String imeId = null;
                // Only a real change of package is examined; the screen cache is invalidated on
                // every call.
                if (pkg != null && !pkg.equals(service.lastPackage)) {
                    try {
                        // The setting holds a component such as "a.b/.C", and substringBefore
                        // keeps the package "a.b". An id without '/' is compared whole.
                        imeId = Settings.Secure.getString(service.getContentResolver(), "default_input_method");
                    } catch (Throwable ignored) {}
                    // Ignore windows that belong to the current keyboard
                    if (imeId == null ? true : !StringsKt.substringBefore(imeId, '/', imeId).equals(pkg.toString())) {
                        service.lastPackage = pkg;
                        DiagnosticLog.pendingText = pkg;
                        Core.setState(8, 0, pkg.toString());
                    }
                }
                service.screenCache().invalidate();
                return;
            }
            case 9: {
                SpeechController controller = (SpeechController) arg1;
                File[] files = (File[]) arg2;
                // Without a TextToSpeech instance nothing is registered and the loaded flags are
                // left as they were.
                TextToSpeech tts = controller.tts;
                if (tts != null) {
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        boolean[] loaded = controller.earconLoaded;
                        // Files beyond the earconLoaded array are ignored. File i is registered
                        // under the tag "[fsr" + i + "]", so index 2 becomes "[fsr2]".
                        if (i >= loaded.length) {
                            return;
                        }
                        File file = files[i];
                        boolean ok;
                        if (file != null) {
                            try {
                                // 0 is TextToSpeech.SUCCESS; any other return counts as not
                                // loaded.
                                if (tts.addEarcon("[fsr" + i + "]", file) == 0) {
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            } catch (Throwable e) {
                                ok = false;
                            }
                        } else {
                            ok = false;
                        }
                        // A null file or a failed registration stores false, so each slot reflects
                        // only this call.
                        loaded[i] = ok;
                    }
                }
                return;
            }
            case 10: {
                // Deliver the value only if it is still the latest one
                FocusSpeechController controller = (FocusSpeechController) arg1;
                // pending is cleared first so a new value can be scheduled. If current changed
                // from A to B after A was posted, A's task speaks nothing.
                controller.pending = null;
                Object latest = controller.current;
                Object value = arg2;
                if (Objects.equals(latest, value)) {
                    controller.player.speak(value);
                }
                return;
            }
            case 11: {
                PackSelection r = (PackSelection) arg1;
                MainActivity activity = (MainActivity) arg2;
                VoicePack pack = r.pack;
                // When no pack was found, the "none" message is shown and the page stack is left
                // untouched.
                if (pack == null) {
                    activity.dialogs().showMessage(activity.str(R.string.up_title), activity.str(R.string.up_none));
                } else {
                    UiBuilder ui = activity.dialogs();
                    String title = activity.str(R.string.up_title);
                    Object[] args = new Object[3];
                    Integer added = r.first;
                    Integer total = r.second;
                    args[0] = pack.packName;
                    args[1] = added;
                    args[2] = total;
                    ui.showMessage(title, activity.str(R.string.up_done, args));
                    // The page stack is rebuilt as home, sounds, my_packs and the new pack's page,
                    // then render() draws it with that pack's page on top.
                    ArrayList pages = activity.pages;
                    pages.clear();
                    pages.add("home");
                    pages.add("sounds");
                    pages.add("my_packs");
                    pages.add("upack:" + pack.id);
                    activity.render();
                }
                return;
            }
            case 12: {
                SoundBank n = (SoundBank) arg1;
                MainActivity activity = (MainActivity) arg2;
                n.reload();
                // The reload runs first; SoundTask mode 6 follows on the activity handler 150 ms
                // later.
                activity.handler.postDelayed(new SoundTask(n, 6), 150L);
                return;
            }
            default: {
                return;
            }
        }
    }
}
