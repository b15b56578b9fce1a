package com.bralavan.screenreader.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * What Android and the TTS engine do for the reader under Robolectric: connect the service as the
 * system does when the user turns it on, report the engine ready, and read back what was spoken.
 */
public final class ReaderHost {

    public final ReaderService service;
    public final TextToSpeech tts;

    private ReaderHost(ReaderService service, TextToSpeech tts) {
        this.service = service;
        this.tts = tts;
    }

    public static ReaderHost connect() {
        ShadowTextToSpeech.reset();
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        service.onServiceConnected();
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return new ReaderHost(service, tts);
    }

    public List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    /** Waits until some spoken text contains the given text; returns whether it came. */
    public boolean awaitSpoken(String text) {
        return await(() -> spoken().stream().anyMatch(s -> s.contains(text)));
    }

    public void disconnect() {
        service.onDestroy();
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for up to 5 s, running the main looper in between (the reader's threads run freely). */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }
}
