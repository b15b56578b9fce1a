/*
 * A one-argument function whose kind picks the input. Any nonzero kind takes a Boolean mute flag,
 * as MicMuteController passes it, and silences speech. Kind 0 takes a File array and hands it to
 * the speech controller.
 */
package app.reader;

import app.interop.DispatchRunnable;

import com.bralavan.screenreader.service.ReaderService;

import java.io.File;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ReaderCallback extends Lambda implements Function1 {
    public final ReaderService service;
    public final int kind;

    public ReaderCallback(int kind, ReaderService service) {
        super(1);
        this.kind = kind;
        this.service = service;
    }

    @Override
    public Object invoke(Object obj) {
        if (this.kind != 0) {
            boolean muted = ((Boolean) obj).booleanValue();
            service.getSpeech().silenced = muted;
            if (muted) {
                try {
                    // Stopping is best-effort: a failure here is swallowed, so the silenced flag
                    // set above still holds.
                    service.getSpeech().stopSpeaking();
                } catch (Throwable ignored) {
                }
            }
        } else {
            File[] files = (File[]) obj;
            SpeechController speech = service.getSpeech();
            // The files are posted to the speech side handler with code 9, and only then stored as
            // cacheFiles.
            speech.sideHandler.post(new DispatchRunnable(speech, files, 9));
            speech.cacheFiles = files;
        }
        return Unit.INSTANCE;
    }
}
