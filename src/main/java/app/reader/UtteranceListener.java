package app.reader;

import android.os.SystemClock;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.bralavan.screenreader.core.Core;

/** Engine progress callbacks of SpeechController: start/done to the watchdog and the core, audible timing, focus release. */
public final class UtteranceListener extends UtteranceProgressListener {
    public final SpeechController controller;

    /**
     * The closest-to-audible callback this engine has shown so far: 1 onStart, 2
     * onBeginSynthesis, 3 onAudioAvailable. Earlier, less exact callbacks are then not used.
     */
    private volatile int audibleVia;

    public UtteranceListener(SpeechController controller) {
        this.controller = controller;
    }

    /**
     * The core code that TtsHandler used as the utterance id, or -1 for the ids "u" (further
     * chunks), "e" (earcons) and "w" (silent priming).
     */
    static int codeOf(String utteranceId) {
        if (utteranceId == null) {
            return -1;
        }
        try {
            return Integer.parseInt(utteranceId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onStart(String utteranceId) {
        if ("w".equals(utteranceId)) {
            return;
        }
        SpeechController c = this.controller;
        // Speech of this generation has started, so its pending watchdog does nothing.
        c.startedGeneration = c.generation;
        c.setLastStart(SystemClock.uptimeMillis());
        PerfStats.mainHandler.post(PerfStats.cleanupTask);
        markAudible(1);
        int code = codeOf(utteranceId);
        if (code > 0) {
            Core.speechStarted(code);
        }
    }

    @Override
    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
        if (!"w".equals(utteranceId)) {
            markAudible(2);
        }
    }

    @Override
    public void onAudioAvailable(String utteranceId, byte[] audio) {
        if (!"w".equals(utteranceId)) {
            markAudible(3);
        }
    }

    @Override
    public void onDone(String utteranceId) {
        finish(utteranceId);
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        // A flushed barrier is answered too, so the core does not wait for it forever.
        finish(utteranceId);
    }

    @Override
    public void onError(String utteranceId) {
        Log.w("FSR.Speech", "utterance error " + utteranceId);
        finish(utteranceId);
    }

    private void finish(String utteranceId) {
        if ("w".equals(utteranceId)) {
            return;
        }
        SpeechController c = this.controller;
        c.setDoneCount(c.getDoneCount() + 1);
        c.setLastDoneAt(SystemClock.uptimeMillis());
        int code = codeOf(utteranceId);
        if (code > 0) {
            Core.speechDone(code);
        }
        if (!c.isSpeaking()) {
            PerfStats.speaking = false;
        }
        // Focus is given back a second after the last utterance (SpeechTask kind 2 keeps it while
        // the engine still speaks), so it is not dropped in the short gaps between utterances.
        c.sideHandler.removeCallbacks(c.getAbandonFocusRunnable());
        c.sideHandler.postDelayed(c.getAbandonFocusRunnable(), 1000L);
    }

    /**
     * Closes the open speech measurement (PerfStats.beginSpeech) with the event-to-audible time:
     * the 256-sample ring, the histogram of the event type and an "evt→audible" path line.
     */
    private void markAudible(int via) {
        if (via < this.audibleVia) {
            return;
        }
        this.audibleVia = via;
        long start = PerfStats.speechStartNanos;
        if (start == 0L) {
            return;
        }
        PerfStats.speechStartNanos = 0L;
        // DelayedCheck kind 4 then finds speech was heard and logs no "tts-slow" line.
        PerfStats.actionIds.set(0);
        int ms = (int) Math.max(0L, (System.nanoTime() - start) / 1000000L);
        int n = PerfStats.evtCount;
        PerfStats.evtAudibleMs[n & 255] = ms;
        PerfStats.evtCount = n + 1;
        int type = PerfStats.eventType;
        synchronized (PerfStats.byType) {
            Histogram h = PerfStats.byType.get(type);
            if (h == null) {
                h = new Histogram();
                PerfStats.byType.put(type, h);
            }
            h.buckets[h.count & 63] = ms;
            h.count++;
        }
        PerfStats.log("path", "evt→audible " + ms + "ms type=" + PerfStats.eventTypeName(type) + " pkg=" + PerfStats.currentPackage());
    }
}
