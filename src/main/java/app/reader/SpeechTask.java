/*
 * Four speech-engine jobs on a SpeechController, chosen by $arity: 0 stops speech still marked
 * active, 1 requests audio focus, 2 releases focus once speech has ended, and any other value
 * rebuilds the engine. Each job returns quietly when its precondition does not hold.
 */
package app.reader;

import android.media.AudioFocusRequest;
import android.speech.tts.TextToSpeech;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicInteger;

public final class SpeechTask implements Runnable {
    public final int $arity;
    public final SpeechController speech;

    public SpeechTask(SpeechController ttsController, int i) {
        this.$arity = i;
        this.speech = ttsController;
    }

    @Override
    public final void run() {
        int outcome = 0;
        switch (this.$arity) {
            case 0:
                SpeechController ttsController = this.speech;
                Intrinsics.checkNotNullParameter(ttsController, "this$0");
                TextToSpeech textToSpeech = ttsController.tts;
                if (textToSpeech != null) {
                    MainActivityCallback speechState = ttsController.speakState;
                    // The stop path starts only from state 1. It passes through 2 while stop()
                    // runs, then tries to move the state back to 0.
                    if (((AtomicInteger) speechState.primary).get() == 1) {
                        boolean speaking = true;
                        // If isSpeaking throws, speaking stays true and the locked stop path is
                        // used.
                        try {
                            speaking = textToSpeech.isSpeaking();
                        } catch (Throwable th) {
                        }
                        if (!speaking) {
                            // Nothing is playing, so the state is just reset; outcome is 1 only if
                            // this thread won the switch from 1.
                            outcome = ((AtomicInteger) speechState.primary).compareAndSet(1, 0) ? 1 : 0;
                        } else {
                            // Stop only if no one else changed the state in between
                            synchronized (speechState.secondary) {
                                // Another thread moved the state away from 1 before the lock was
                                // taken. Stopping is skipped and counted in
                                // PerfStats.stopLateSkips as outcome 2.
                                if (!((AtomicInteger) speechState.primary).compareAndSet(1, 2)) {
                                    outcome = 2;
                                } else {
                                    try {
                                        textToSpeech.stop();
                                    } catch (Throwable th2) {
                                    }
                                    ((AtomicInteger) speechState.primary).compareAndSet(2, 0);
                                    outcome = 3;
                                }
                            }
                        }
                    }
                    if (outcome == 2) {
                        PerfStats.stopLateSkips++;
                    }
                }
                return;
            case 1:
                SpeechController ttsController2 = this.speech;
                Intrinsics.checkNotNullParameter(ttsController2, "this$0");
                // Skipped when the channel does not use focus or focusGranted is already true, so
                // repeated posts do not request focus again while it is held.
                if (!ttsController2.channel.usesFocus() || ttsController2.focusGranted) {
                    return;
                }
                try {
                    ttsController2.focusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(ttsController2.channel.audioAttributes(true)).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(new NoOpAudioFocusListener()).build();
                    // focusGranted becomes true only when requestAudioFocus returns 1; an
                    // exception leaves it unchanged.
                    boolean z = ttsController2.audioManager.requestAudioFocus(ttsController2.focusRequest) == 1;
                    ttsController2.focusGranted = z;
                    return;
                } catch (Throwable th3) {
                    return;
                }
            case 2:
                SpeechController ttsController3 = this.speech;
                Intrinsics.checkNotNullParameter(ttsController3, "this$0");
                // Focus is kept while speech is still playing, so a release posted mid-utterance
                // does nothing.
                if (ttsController3.isSpeaking()) {
                    return;
                }
                ttsController3.abandonFocus();
                return;
            default:
                SpeechController ttsController4 = this.speech;
                Intrinsics.checkNotNullParameter(ttsController4, "this$0");
                ttsController4.recreateEngine();
                return;
        }
    }
}
