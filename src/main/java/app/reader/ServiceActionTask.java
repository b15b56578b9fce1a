/*
 * Runs small pieces of deferred service work: each instance stores an integer action code and,
 * when run, calls one static helper on the stored ReaderService. Several codes share a helper: 1
 * and 8 update windows; 3, 18, 20 and 21 stop sounds; 11 and 12 play the same alert; 24 and every
 * unknown code stop and restart sounds. The largest helper, for code 10, inspects the active
 * window, decides whether the screen should be treated as a game, and requests OCR at most once
 * per 8000 ms for the same package or window. Code 5 re-posts a code 10 task through
 * service.fx.post instead of running it inline.
 */
package app.reader;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;
import com.bralavan.screenreader.shizuku.ShizukuShell;
import com.bralavan.screenreader.shizuku.TweakRunner;

import java.io.File;
import java.util.Collection;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Runs one of the service's deferred actions, selected by {@code action}. */
public final class ServiceActionTask implements Runnable {
    public final int action;
    public final ReaderService service;

    public ServiceActionTask(int action, ReaderService service) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ServiceActionTask.toggleHold(service);
                break;
            case 1:
                ServiceActionTask.updateWindows(service);
                break;
            case 2:
                ServiceActionTask.applyAudioSettings(service);
                break;
            case 3:
                ServiceActionTask.stopSounds(service);
                break;
            case 4:
                ServiceActionTask.resetClickDetector(service);
                break;
            case 5:
                ServiceActionTask.postOcrCheck(service);
                break;
            case 6:
                ServiceActionTask.releaseHeldNodes(service);
                break;
            case 7:
                ServiceActionTask.resetAndPlayCue(service);
                break;
            case 8:
                ServiceActionTask.updateWindows(service);
                break;
            case 9:
                ServiceActionTask.reniceIfApplied(service);
                break;
            case 10:
                ServiceActionTask.ocrSceneAfterWindowEvent(service);
                break;
            case 11:
                ServiceActionTask.playAlert(service);
                break;
            case 12:
                ServiceActionTask.playAlert(service);
                break;
            case 13:
                ServiceActionTask.updateHoldWatch(service);
                break;
            case 14:
                ServiceActionTask.switchSoundMode(service);
                break;
            case 15:
                ServiceActionTask.refreshOcrSettings(service);
                break;
            case 16:
                ServiceActionTask.dismissPractice(service);
                break;
            case 17:
                ServiceActionTask.playNotice(service);
                break;
            case 18:
                ServiceActionTask.stopSounds(service);
                break;
            case 19:
                ServiceActionTask.refreshGestureAndHold(service);
                break;
            case 20:
                ServiceActionTask.stopSounds(service);
                break;
            case 21:
                ServiceActionTask.stopSounds(service);
                break;
            case 22:
                ServiceActionTask.refreshGestureMode(service);
                break;
            case 23:
                ServiceActionTask.scanFullScreen(service);
                break;
            case 24:
                ServiceActionTask.stopAndRestartSounds(service);
                break;
            // Any code outside 0 to 24, including negative codes, behaves like 24.
            default:
                ServiceActionTask.stopAndRestartSounds(service);
                break;
        }
    }

    private static void toggleHold(ReaderService service) {
        // The same "toggle" tag is used for both calls, so successive runs alternate between
        // release and acquire (with 8000L).
        if (service.hold.active) {
            service.releaseHold("toggle");
        } else {
            service.acquireHold("toggle", 8000L);
        }
    }

    private static void updateWindows(ReaderService service) {
        service.updateWindows();
    }

    private static void applyAudioSettings(ReaderService service) {
        // When keepAlive is null the audio settings are skipped without any message.
        KeepAliveAudio ka = service.keepAlive;
        if (ka != null)
            ka.applyAudioSettings(service);
    }

    private static void stopSounds(ReaderService service) {
        service.getSounds().stop();
    }

    private static void resetClickDetector(ReaderService service) {
        GestureTracker tracker = service.clickDetector;
        // The pending flag and both timestamps are cleared together, with -1 as the cleared time
        // value, before the cue plays.
        tracker.pending = false;
        tracker.downTime = -1L;
        tracker.lastTime = -1L;
        service.playSoundCue();
    }

    private static void postOcrCheck(ReaderService service) {
        service.fx.post(new ServiceActionTask(10, service));
    }

    private static void releaseHeldNodes(ReaderService service) {
        TapTimingState gate = service.eventGate;
        Collection<?> held = gate.heldNodeIds;
        int size = held.size();
        // The ids are copied into an array first, because removing from heldNodeIds while
        // iterating over it could throw ConcurrentModificationException.
        int[] ids = new int[size];
        int i = 0;
        for (Object item : held) {
            ids[i] = ((Number) item).intValue();
            i++;
        }
        for (int id : ids) {
            // releaseNode runs only when remove reports the id was still present, so an id removed
            // in the meantime is not released twice.
            if (gate.heldNodeIds.remove(Integer.valueOf(id))) {
                service.releaseNode(id);
            }
        }
    }

    private static void resetAndPlayCue(ReaderService service) {
        service.getSounds().reset();
        service.getSounds().play(32);
    }

    private static void reniceIfApplied(ReaderService service) {
        if (TweakRunner.isEnabled("sz_renice")) {
            // The marker key is the setting key plus "_applied", that is "sz_renice_applied", and
            // its value must be exactly "1".
            String applied = Core.INSTANCE.get("sz_renice".concat("_applied"));
            if (Intrinsics.areEqual(applied, "1")) {
                if (ShizukuShell.hasShizukuPermission()) {
                    // All three conditions must hold. DeferredTask kind 0 then runs on a new
                    // thread, not on a handler.
                    new Thread(new DeferredTask(0, service)).start();
                }
            }
        }
    }

    private static void ocrSceneAfterWindowEvent(ReaderService service) {
        // Both values are uptime milliseconds, so the gap ignores time spent in deep sleep.
        long lastGap = SystemClock.uptimeMillis() - service.lastInteractionMs;
        // Too soon after the last interaction: count the skip and check again later.
        if (lastGap < 1000) {
            PerfStats perfStats = PerfStats.INSTANCE;
            PerfStats.ocrNavSkipCount++;
            service.mainHandler.removeCallbacks(service.ocrWatchRunnable);
            // Example: lastGap 300 reschedules after 1000 - 300 + 50 = 750 ms, which is 50 ms past
            // the one-second quiet period. removeCallbacks first keeps only one pending watch.
            service.mainHandler.postDelayed(
                    service.ocrWatchRunnable, 1000 - lastGap + 50);
            return;
        }

        AccessibilityNodeInfo r;
        try {
            // A null root and a thrown exception are handled the same way, through the window
            // fallback below.
            r = service.getRootInActiveWindow();
        } catch (Throwable ignored) {
            r = null;
        }
        if (r == null) {
            AccessibilityWindowInfo vw = null;
            try {
                for (AccessibilityWindowInfo w : service.getWindows()) {
                    // Only application windows that are active or focused qualify, and the first
                    // match is used.
                    if (w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION && (w.isActive() || w.isFocused())) {
                        vw = w;
                        break;
                    }
                }
            } catch (Throwable ignored2) {
                vw = null;
            }
            if (vw != null) {
                long now = SystemClock.uptimeMillis();
                String key = "window:" + vw.getId();
                // Rate limit: the same key triggers OCR again only after 8000 ms, and a different
                // key triggers it at once. The "window:" prefix keeps window keys apart from the
                // package-name keys used below.
                if (!key.equals(service.lastAutoOcrKey) || (now - service.lastAutoOcrAt) >= 8000) {
                    service.lastAutoOcrKey = key;
                    service.lastAutoOcrAt = now;
                    service.setGameMode("window " + vw.getId() + " has no node tree", true);
                    File file = DiagnosticLog.logFile;
                    DiagnosticLog.logLine("auto ocr: window " + vw.getId() + " has no node tree -> OCR the screen");
                    SystemClock.uptimeMillis();
                    Core.runNamed("READER_OCR_SCREEN");
                }
            }
            // With no root there are no nodes to count, so the method ends whether or not a window
            // matched.
            return;
        }
        CharSequence pkgCs = r.getPackageName();
        if (pkgCs == null) return;
        String pkg = pkgCs.toString();
        // The reader's own package and the system UI are never auto-OCRed.
        if (pkg == null || pkg.equals(service.getPackageName()) || pkg.equals("com.android.systemui")) {
            return;
        }

        // Depth-first walk that uses the deque as a stack. It stops after 400 nodes, or as soon as
        // two labeled nodes are found, because two already rules out OCR.
        ArrayDeque stack = new ArrayDeque();
        stack.addLast(r);
        int seen = 0;
        int labeled = 0;
        while (!stack.isEmpty() && seen < 400 && labeled < 2) {
            AccessibilityNodeInfo n = (AccessibilityNodeInfo) stack.removeLast();
            seen++;
            // Only visible nodes are counted, but the children of invisible nodes are still
            // pushed. The content description is checked only when the text is null or blank, so
            // each node counts at most once.
            if (n.isVisibleToUser()) {
                CharSequence t = n.getText();
                if (t != null && !StringsKt.isBlank(t)) {
                    labeled++;
                } else {
                    t = n.getContentDescription();
                    if (t != null && !StringsKt.isBlank(t)) labeled++;
                }
            }
            int c = n.getChildCount();
            for (int i = 0; i < c; i++) {
                AccessibilityNodeInfo ch = n.getChild(i);
                if (ch != null) stack.addLast(ch);
            }
        }
        long runningNow = SystemClock.uptimeMillis();
        // No readable node, or a single one in a game, means the screen gets OCRed.
        boolean probablyGame;
        // Example: 0 labeled nodes means a game. 1 labeled node means a game if
        // ScreenUtils.running is set or the package is categorized or flagged as a game. 2 or more
        // means not a game.
        if (labeled == 0) {
            probablyGame = true;
        } else if (labeled == 1) {
            if (ScreenUtils.running) probablyGame = true;
            else {
                boolean isGame;
                try {
                    ApplicationInfo ai = service.getPackageManager().getApplicationInfo(pkg, 0);
                    if (ai.category == ApplicationInfo.CATEGORY_GAME) isGame = true;
                    else isGame = (ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
                } catch (Throwable ignored) {
                    // A failed lookup, such as an unknown package, counts as not a game.
                    isGame = false;
                }
                probablyGame = isGame;
            }
        } else {
            probablyGame = false;
        }
        // probablyGame is false whenever labeled is 2 or more, so this test reduces to
        // !probablyGame. Both outcomes pass the same description to setGameMode.
        if (labeled >= 2 || !probablyGame) {
            service.setGameMode(pkg + " has " + labeled + " readable nodes", false);
            return;
        }
        service.setGameMode(pkg + " has " + labeled + " readable nodes", true);

        // Same 8000 ms rate limit as the window branch, keyed by the package name.
        if (!pkg.equals(service.lastAutoOcrKey) || (runningNow - service.lastAutoOcrAt) >= 8000) {
            service.lastAutoOcrKey = pkg;
            service.lastAutoOcrAt = runningNow;
            File file = DiagnosticLog.logFile;
            DiagnosticLog.logLine("auto ocr: " + pkg + " has " + labeled + " readable nodes (" + seen + " seen) -> OCR the screen");
            SystemClock.uptimeMillis();
            Core.runNamed("READER_OCR_SCREEN");
        }
    }

    private static void playAlert(ReaderService service) {
        service.getSounds().play(93);
    }

    private static void updateHoldWatch(ReaderService service) {
        service.updateHoldWatch();
    }

    private static void switchSoundMode(ReaderService service) {
        service.getSounds().setMode(2, false);
    }

    private static void refreshOcrSettings(ReaderService service) {
        service.getOcr();
        Core core = Core.INSTANCE;
        // ScreenUtils.running follows the ocr99_legacy flag and is read by the single-label case
        // of code 10.
        ScreenUtils.running = core.flag("ocr99_legacy");
        if (core.flag("auto_ocr_screen")) {
            service.mainHandler.removeCallbacks(service.ocrWatchRunnable);
            // When auto OCR is on, any pending watch is replaced by one scheduled 1200 ms out.
            service.mainHandler.postDelayed(service.ocrWatchRunnable, 1200L);
        }
    }

    private static void dismissPractice(ReaderService service) {
        service.dismissPractice();
    }

    private static void playNotice(ReaderService service) {
        service.getSounds().play(34);
    }

    private static void refreshGestureAndHold(ReaderService service) {
        service.refreshGestureMode();
        service.updateHoldWatch();
    }

    private static void refreshGestureMode(ReaderService service) {
        service.refreshGestureMode();
    }

    private static void scanFullScreen(ReaderService service) {
        service.getOcr().recognize(0, 0L, "0 0 100000 100000");
    }

    private static void stopAndRestartSounds(ReaderService service) {
        service.getSounds().stop();
        service.getSounds().setMode(0, true);
    }

}
