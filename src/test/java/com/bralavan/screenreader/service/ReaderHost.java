package com.bralavan.screenreader.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** An app posts a notification: Android sends the reader the notification event with it. */
    public void postNotification(String pkg, String title, String body) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(body).build();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setParcelableData(n);
        service.onAccessibilityEvent(e);
    }

    public void disconnect() {
        service.onDestroy();
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 5 s, letting the main looper's clock run in between, so that frame callbacks
     * fire (the reader's own threads run freely).
     */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** The app's string with that id, formatted with the arguments. */
    public static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The file's text; empty while the file is not there. */
    public static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
