package app.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bralavan.screenreader.core.Core;

import java.util.concurrent.atomic.AtomicInteger;

/** Handler on SpeechController's "fsr-tts" thread: message 1, queued by speak(), hands one text to the engine. */
public final class TtsHandler extends Handler {
    public final SpeechController controller;

    public TtsHandler(SpeechController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        SpeechController c = this.controller;
        String text = (String) msg.obj;
        int code = msg.arg2;
        // arg1 as speak() packs it: bit 0 interrupt, bits 1-16 splitAt (the early split point of
        // speakText, 0 for none), bits 17-20 repeat (extra times the text is said), bits 21-27
        // earcon level + 1, bit 28 queued while a stop was pending.
        int token = msg.arg1;
        boolean interrupt = (token & 1) != 0;
        int splitAt = (token >>> 1) & 0xFFFF;
        int repeat = (token >>> 17) & 0xF;
        int earcon = ((token >>> 21) & 0x7F) - 1;
        boolean afterStop = (token & (1 << 28)) != 0;
        boolean barrier = code >= Core.POLITE_TAG_BASE;

        TextToSpeech t = c.tts;
        if (t == null || !c.engineReady) {
            // The engine was replaced after speak() queued this; TtsInitListener speaks it once the
            // new one is ready.
            c.pendingText = text;
            if (barrier) {
                Core.speechDone(code);
            }
            return;
        }
        if (afterStop) {
            // The stop stopSpeaking() left pending would also cut off this text. It is cancelled
            // under the stop lock, and this text flushes the old speech instead.
            MainActivityCallback state = c.speakState;
            synchronized (state.secondary) {
                if (((AtomicInteger) state.primary).compareAndSet(1, 0)) {
                    interrupt = true;
                }
            }
        }
        // Only earcons that DispatchRunnable registered with this engine can be played.
        if (earcon >= c.earconLoaded.length || earcon >= 0 && !c.earconLoaded[earcon]) {
            earcon = -1;
        }

        Bundle params = c.getStreamParams();
        if ("auto".equals(c.getSpeechLang())) {
            String lang = isMostlyArabic(text) ? "ar" : "en";
            Bundle ap = c.getArabicParams();
            Bundle ep = c.getEnglishParams();
            if (ap != null && ep != null) {
                // Both voices are known, so the voice travels with the utterance and the engine
                // language is left alone.
                params = "ar".equals(lang) ? ap : ep;
                if (c.getLastLang().length() > 0 && !lang.equals(c.getLastLang())) {
                    PerfStats.recordLanguageSwitch(0L, true);
                }
            } else if (!lang.equals(c.getCurrentLang())) {
                long t0 = System.nanoTime();
                c.applyLanguage(t, lang);
                PerfStats.recordLanguageSwitch(System.nanoTime() - t0, false);
            }
            c.setLastLang(lang);
        }

        // Audio focus is requested on the side thread, so the binder call does not delay speech.
        c.sideHandler.post(c.getRequestFocusRunnable());
        c.setLastQueuedAt(SystemClock.uptimeMillis());
        // The code is the utterance id, so UtteranceListener can report it to the core. A barrier is
        // chained: its id rides on the last chunk and is answered only after all of the text.
        String utteranceId = String.valueOf(code);
        try {
            for (int i = 0; i < repeat; i++) {
                c.speakText(t, text, interrupt && i == 0, earcon, barrier, splitAt, params, "u");
            }
            c.speakText(t, text, interrupt && repeat == 0, earcon, barrier, splitAt, params, utteranceId);
        } catch (Throwable e) {
            Log.w("FSR.Speech", "speak", e);
            if (barrier) {
                Core.speechDone(code);
            }
            return;
        }
        // Without an onStart for this generation within 800 ms the engine is taken as stuck, and
        // ServiceTask2 kind 2 re-creates it and queues the text again.
        postDelayed(new ServiceTask2(c.generation, c, text), 800L);
    }

    /** True when at least half of the letters are Arabic; text without letters counts as English. */
    static boolean isMostlyArabic(String text) {
        int letters = 0;
        int arabic = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isLetter(cp)) {
                letters++;
                if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.ARABIC) {
                    arabic++;
                }
            }
            i += Character.charCount(cp);
        }
        return arabic > 0 && arabic * 2 >= letters;
    }
}
