/*
 * Finishes setting up a text-to-speech engine for SpeechController once the engine reports its
 * initialisation status. On success it attaches the progress listener, applies settings, primes
 * the engine and marks it ready. It then reloads flags, posts work on the cached files to the side
 * handler, signals the service once, and speaks any text queued while the engine was starting.
 */
package app.reader;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final Ref.ObjectRef holder;
    public final SpeechController controller;

    public TtsInitListener(Ref.ObjectRef holder, SpeechController controller, long created) {
        this.holder = holder;
        this.controller = controller;
    }

    @Override
    public final void onInit(int status) {
        // The engine is read from the holder when the callback runs, not when the listener was
        // built, so the holder can be filled after this listener is created.
        Ref.ObjectRef $created = this.holder;
        SpeechController this$0 = this.controller;
        Intrinsics.checkNotNullParameter($created, "$created");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Only the engine the controller currently holds is set up; stale engines are ignored.
        TextToSpeech engine = (TextToSpeech) $created.element;
        if (engine != null && engine == this$0.tts) {
            if (status != TextToSpeech.SUCCESS) {
                long[] LEVELS = com.bralavan.screenreader.service.ReaderService.tapDelaysMs;
                com.bralavan.screenreader.service.ReaderService r = com.bralavan.screenreader.service.ReaderService.instance;
                // A failed init plays sound 35 through the running service instance, if there is
                // one, and leaves engineReady unchanged.
                if (r != null) {
                    r.getSounds().play(35);
                }
            } else {
                // Setup errors are only logged. The engine is still marked ready after them.
                try {
                    engine.setOnUtteranceProgressListener(this$0.ttsListener);
                    engine.getDefaultEngine();
                    this$0.applySettings(engine);
                    this$0.primeEngine(engine, 0);
                } catch (Throwable t) {
                    android.util.Log.w("FSR.Speech", "setup", t);
                }
                SystemClock.elapsedRealtime();
                this$0.engineReady = true;
                this$0.loadFlags();
                java.io.File[] cacheFiles = this$0.cacheFiles;
                if (cacheFiles != null) {
                    // Hands the cached files to the side handler, so that work runs on its thread
                    // rather than inside this callback.
                    this$0.sideHandler.post(new app.interop.DispatchRunnable(this$0, cacheFiles, 9));
                    this$0.cacheFiles = cacheFiles;
                }
                // ready is set only once per controller. Service action task 17 is therefore
                // posted only on the first successful init, not when a later engine replaces the
                // old one.
                if (!this$0.ready) {
                    this$0.ready = true;
                    long[] LEVELS2 = com.bralavan.screenreader.service.ReaderService.tapDelaysMs;
                    com.bralavan.screenreader.service.ReaderService r2 = com.bralavan.screenreader.service.ReaderService.instance;
                    if (r2 != null) {
                        r2.getWalkerHandler().postDelayed(new ServiceActionTask(17, r2), 0L);
                    }
                }
                String pending = this$0.pendingText;
                // Text requested before the engine was ready is cleared first and then spoken, so
                // it is spoken once.
                if (pending != null) {
                    this$0.pendingText = null;
                    this$0.speak(pending, true, 0, 0, 0);
                }
            }
        }
    }
}
