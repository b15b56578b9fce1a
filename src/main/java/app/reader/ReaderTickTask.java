/*
 * A Runnable whose mode selects one of five self-rescheduling loops on the reader service. Mode 0
 * drains queued accessibility events and refreshes deferred nodes once input has been quiet for
 * 250 ms. Mode 1 times out the early item area. Mode 2 keeps sounds and the speech engine warm
 * every 15 s. Mode 3 watches a pass-through session every 150 ms. Any other mode drives a 1 s OCR
 * watch loop. Each loop re-posts this same instance to a handler, and it stops by returning
 * without re-posting once its condition fails.
 */
package app.reader;

import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

public final class ReaderTickTask implements Runnable {
    /**
     * Values 0 to 3 are named cases in run(); every other value falls to the OCR watch loop.
     */
    public final int mode;
    public final ReaderService service;

    public ReaderTickTask(int i, ReaderService readerService) {
        this.mode = i;
        this.service = readerService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Flush the deferred events once 250 ms have passed since the last interaction.
                long now = SystemClock.uptimeMillis();
                long readyAt = this.service.lastInteractionMs + 250;
                // Example: a last interaction at 1000 and now 1100 gives readyAt 1250. The task
                // then re-posts itself 150 ms later instead of flushing.
                if (readyAt - now > 0) {
                    this.service.getWalkerHandler().postDelayed(this, readyAt - now);
                    return;
                }
                this.service.deferredFlag.set(false);
                while (true) {
                    // Events are handled oldest first. Each Triple carries the event, an int and a
                    // long, which go straight to handleEvent with -1 as the last argument.
                    Triple queuedEvent = (Triple) this.service.pendingEvents.pollFirst();
                    if (queuedEvent == null) {
                        ConcurrentHashMap.KeySetView<Long, Boolean> keySetView = this.service.deferredNodes;
                        // A snapshot of the key set is taken, and only those keys are removed.
                        // Keys added while the refresh runs therefore stay queued for a later
                        // pass.
                        List snapshot = CollectionsKt.toList(keySetView);
                        this.service.deferredNodes.removeAll(CollectionsKt.toSet(snapshot));
                        Iterator it = snapshot.iterator();
                        while (it.hasNext()) {
                            // Each key packs two ints. The high 32 bits become the first
                            // refreshNode argument, and the low 32 bits, by truncating cast,
                            // become the second. For example, (5L << 32) | 7 gives refreshNode(5,
                            // 7).
                            long key = ((Number) it.next()).longValue();
                            this.service.refreshNode((int) (key >> 32), (int) key);
                        }
                        return;
                    }
                    this.service.handleEvent((AccessibilityEvent) queuedEvent.getFirst(), ((Number) queuedEvent.getSecond()).intValue(), ((Number) queuedEvent.getThird()).longValue(), -1);
                }
            }
            case 1: {
                // Ends the early item area after 4 s unless pass-through is active inside it.
                if (this.service.earlyItemAreaStartMs != 0) {
                    long startedAt = this.service.earlyItemAreaStartMs;
                    long now = SystemClock.uptimeMillis();
                    ReaderService readerService = this.service;
                    boolean inItemArea = readerService.passThroughState.enabled && readerService.passThroughItemArea;
                    // Example: started at 10000 and now at 14100 gives 4100 ms, so the area ends.
                    // At 13900 it polls again 250 ms later. While pass-through covers the item
                    // area, it keeps polling regardless of age.
                    if (startedAt > 0 && !inItemArea && now - startedAt >= 4000) {
                        this.service.endEarlyItemArea("timeout");
                        return;
                    } else {
                        this.service.mainHandler.postDelayed(this, 250L);
                        return;
                    }
                }
                return;
            }
            case 2: {
                // Periodic keep-alive while this is the running service instance.
                if (ReaderService.instance == this.service) {
                    PowerManager powerManager = this.service.getSystemService(PowerManager.class);
                    if (powerManager != null && powerManager.isInteractive()) {
                        this.service.getSounds().keepAlive();
                    }
                    // After 15 s without interaction on an interactive screen, an idle, ready
                    // engine is primed with argument 1. Errors are ignored so the loop keeps its
                    // schedule.
                    if (powerManager != null && powerManager.isInteractive() && SystemClock.uptimeMillis() - this.service.lastInteractionMs > 15000) {
                        SpeechController speech = this.service.getSpeech();
                        TextToSpeech textToSpeech = speech.tts;
                        if (textToSpeech != null && speech.engineReady && !speech.isSpeaking()) {
                            try {
                                speech.primeEngine(textToSpeech, 1);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Re-posts every 15 s whether or not the screen is on, as long as the instance
                    // check passes.
                    this.service.mainHandler.postDelayed(this, 15000L);
                }
                return;
            }
            case 3: {
                // Pass-through watchdog: ends the session or keeps polling.
                if (this.service.passThroughState.enabled) {
                    long now = SystemClock.uptimeMillis();
                    boolean screenOn;
                    boolean touchActive = true;
                    try {
                        // If the power service cannot be queried, the screen is treated as on, so
                        // a lookup failure alone never ends the session.
                        screenOn = this.service.getSystemService(PowerManager.class).isInteractive();
                    } catch (Throwable ignored) {
                        screenOn = true;
                    }
                    // touchActive stays true only when touchStartMs is later than touchEndMs (a
                    // finger is down) and not before the session start.
                    if (this.service.touchStartMs <= this.service.touchEndMs || this.service.touchStartMs < this.service.passThroughState.since) {
                        touchActive = false;
                    }
                    // Marks the user's touch as done once a touch has ended after the session
                    // started. This is skipped while the item-area form of pass-through is active.
                    if (!this.service.passThroughItemArea && this.service.touchEndMs >= this.service.passThroughState.since && this.service.touchEndMs > 0 && this.service.passThroughState.enabled) {
                        this.service.passThroughState.touchDone = true;
                    }
                    ReaderService readerService = this.service;
                    TouchState touchState = readerService.passThroughState;
                    String foregroundPackage = readerService.foregroundPackage();
                    long touchStartMs = this.service.touchStartMs;
                    long passThroughMs = this.service.passThroughMs;
                    String endReason;
                    // Reasons are checked in priority order. Screen off comes first, then leaving
                    // the app, where a foreground package of "?" counts as staying. An active
                    // touch comes next, then the timeout. Last is a finished touch that began
                    // after the session start at least 700 ms ago.
                    if (!touchState.enabled) {
                        endReason = null;
                    } else if (!screenOn) {
                        endReason = "screen off";
                    } else if (!(foregroundPackage.equals("?") || foregroundPackage.equals(touchState.foregroundPackage))) {
                        endReason = "left the app";
                    } else if (touchActive) {
                        endReason = null;
                    } else if (!touchState.touchDone || touchStartMs <= touchState.since || now - touchStartMs < 700) {
                        endReason = now - touchState.since >= passThroughMs ? "timeout" : null;
                    } else {
                        endReason = "his touch done";
                    }
                    // An active touch does not escape the timeout: when no reason was found, the
                    // session still ends once passThroughMs has passed. Example: since 1000,
                    // passThroughMs 5000 and now 6200 ends with "timeout" even with a finger down.
                    String reason = "timeout";
                    if (endReason == null) {
                        if (now - readerService.passThroughState.since < readerService.passThroughMs) {
                            reason = null;
                        }
                    } else {
                        reason = endReason;
                    }
                    if (reason != null) {
                        this.service.endPassThrough(reason);
                        return;
                    } else {
                        // While no finger is down, a screen comparison is requested at most every
                        // 700 ms. Each request bumps ocrTapCounter and passes the new generation,
                        // 6, and a listener for the session's package.
                        if (!touchActive && now - this.service.passStartMs >= 700) {
                            this.service.getOcr();
                            readerService.passStartMs = now;
                            GenerationHolder ocrTapCounter = readerService.ocrTapCounter;
                            ocrTapCounter.generation++;
                            int tapCount = ocrTapCounter.generation;
                            readerService.comparePicture(tapCount, 6, new ActionListener(readerService, readerService.passThroughState.foregroundPackage, 3));
                        }
                        // The session stays open, so the watchdog polls again in 150 ms.
                        this.service.mainHandler.postDelayed(this, 150L);
                        return;
                    }
                }
                return;
            }
            default: {
                // OCR watch loop while game mode and auto_ocr_screen are on.
                boolean screenOn = true;
                try {
                    // Unlike the pass-through watchdog, a failed lookup here leaves screenOn at
                    // its initial true.
                    screenOn = this.service.getSystemService(PowerManager.class).isInteractive();
                } catch (Throwable ignored) {
                }
                if (this.service.gameMode && screenOn && !ScreenUtils.running && Core.INSTANCE.flag("auto_ocr_screen")) {
                    // Until ocrAllowedAtMs has passed, the loop only re-posts without scanning.
                    if (SystemClock.uptimeMillis() > this.service.ocrAllowedAtMs) {
                        boolean gameMode = this.service.gameMode;
                        this.service.getOcr();
                        long idleMs = SystemClock.uptimeMillis() - this.service.lastInteractionMs;
                        // A rescan runs only after 1.5 s without interaction. The navCounter
                        // generation taken here is handed to it as its scan id.
                        if (screenOn && gameMode && idleMs >= 1500) {
                            ReaderService readerService = this.service;
                            GenerationHolder navCounter = readerService.navCounter;
                            navCounter.generation++;
                            int scanId = navCounter.generation;
                            // ScreenUtils.running is checked again just before posting to
                            // fxHandler.
                            if (!ScreenUtils.running) {
                                Handler handler = readerService.fxHandler;
                                handler.post(new OcrRescanTask(readerService, scanId, "watch", 0, true));
                            }
                        }
                    }
                    ReaderService readerService = this.service;
                    Handler mainHandler = readerService.mainHandler;
                    readerService.getOcr();
                    mainHandler.postDelayed(this, 1000L);
                    return;
                }
                // When any condition fails, the scheduled flag is cleared and the stop is logged
                // with the game and screen states.
                this.service.ocrWatchScheduled = false;
                DiagnosticLog.logLine("ocr watch: stopped (game=" + this.service.gameMode + " screen=" + screenOn + ")");
                return;
            }
        }
    }
}
