package app.reader;

import app.interop.DispatchRunnable;

import com.bralavan.screenreader.service.ReaderService;

import java.io.File;

public final class ReaderCallback extends o.f_2 implements n.l_2 {
    public final ReaderService service;
    public final int kind;

    public ReaderCallback(int kind, ReaderService service) {
        super(1);
        this.kind = kind;
        this.service = service;
    }

    @Override
    public Object b(Object obj) {
        // Any kind except 0 takes a Boolean mute state. Kind 0 takes an array of files.
        if (this.kind != 0) {
            boolean muted = ((Boolean) obj).booleanValue();
            // The flag is set before stopping, and a failing stop is ignored, so the mute still
            // holds.
            service.getSpeech().silenced = muted;
            if (muted) {
                try {
                    service.getSpeech().stopSpeaking();
                } catch (Throwable ignored) {
                }
            }
        } else {
            File[] files = (File[]) obj;
            TtsController speech = service.getSpeech();
            speech.sideHandler.post(new DispatchRunnable(speech, files, 9));
            speech.cacheFiles = files;
        }
        return f.f_2.c;
    }
}
