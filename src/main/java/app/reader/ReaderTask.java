/*
 * Runs one of several reader jobs, chosen by kind, as a Runnable that a handler can post; value
 * and index are its two integer arguments and target is the service or activity the job acts on.
 * Kind 0 polls every 250 ms until speech has ended and then restarts listening for an assistant
 * session. Kind 1 turns an OCR item tap into a gesture and keeps its retry state in fields on the
 * service. Kinds 2 to 4 reread a subtree, with kind 2 first moving the work to the worker handler.
 * Kind 5 finds the accessibility node under a point and hands it to Core as a hover. Any other
 * kind reports a sound slot result in MainActivity.
 */
package app.reader;

import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import app.interop.DispatchRunnable;
import kotlin.Pair;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ReaderTask implements Runnable {
    /**
     * Selects the branch in run() and decides what target must be: a ReaderService for kinds 0 to
     * 5 and a MainActivity otherwise, or the cast throws ClassCastException.
     */
    public final int kind;
    /**
     * First integer argument: the session id for kind 0, the x coordinate for kinds 1 and 5, the
     * first rereadSubtree argument for kinds 2 to 4, and a resource id for the default kind.
     */
    public final int value;
    public final ContextWrapper target;
    /**
     * Second integer argument: the poll count for kind 0, the y coordinate for kinds 1 and 5, the
     * second rereadSubtree argument for kinds 2 to 4, and a sound slot for the default kind.
     */
    public final int index;

    /**
     * The argument order differs between the two constructors: here value comes before the target,
     * and kind is last in both.
     */
    public ReaderTask(int i, ContextWrapper contextWrapper, int i2, int i3) {
        this.kind = i3;
        this.value = i;
        this.target = contextWrapper;
        this.index = i2;
    }

    public ReaderTask(ReaderService readerService, int i, int i2, int i3) {
        this.kind = i3;
        this.target = readerService;
        this.value = i;
        this.index = i2;
    }

    @Override
    public final void run() {
        boolean speaking;
        switch (this.kind) {
            case 0: {
                int i = this.value;
                ReaderService readerService = (ReaderService) this.target;
                int i2 = this.index;
                Intrinsics.checkNotNullParameter(readerService, "$r");
                // If a newer session id is current, this poll belongs to a finished session, so it
                // ends without posting again.
                if (i == LightningAssistant.sessionId) {
                    // If querying speech throws, it counts as not speaking, so the poll cannot
                    // stay stuck waiting on a failing call.
                    try {
                        speaking = readerService.getSpeech().isSpeaking();
                    } catch (Throwable th) {
                        speaking = false;
                    }
                    List list = LightningAssistant.endPhrases;
                    // Listening restarts once speech has stopped and at least two polls have
                    // passed, or without condition at 600 polls; starting from 0, that cap is 600
                    // × 250 ms = 150 s. Otherwise the same job is posted again with the count plus
                    // one.
                    if (!speaking && i2 >= 2 || i2 >= 600) {
                        LightningAssistant.startListening();
                    } else {
                        int i3 = i2 + 1;
                        ReaderService readerService2 = LightningAssistant.service;
                        // With no live service the chain of polls simply ends.
                        if (readerService2 != null) {
                            readerService2.mainHandler.postDelayed(new ReaderTask(i, readerService2, i3, 0), 250L);
                        }
                    }
                }
                return;
            }
            case 1: {
                ReaderService readerService = (ReaderService) this.target;
                int x = this.value;
                int y = this.index;
                long[] delays = ReaderService.tapDelaysMs;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                float tapX = x;
                float tapY = y;
                if (readerService.fingerItemIndex >= 0 && 0L > readerService.fingerItemTime && SystemClock.uptimeMillis() < 15000L) {
                    File logFile = DiagnosticLog.logFile;
                    DiagnosticLog.logLine("ocr tap: item under his finger (" + (readerService.fingerItemIndex + 1) + ") at 0,0");
                    tapX = 0.0F;
                    tapY = 0.0F;
                }
                // With ocr97_legacy on, the plain tapAt path runs and none of the retry tracking
                // below is updated.
                if (Core.INSTANCE.flag("ocr97_legacy")) {
                    readerService.tapAt(tapX, tapY, false);
                    File logFile = DiagnosticLog.logFile;
                    DiagnosticLog.logLine("ocr tap (legacy 60 ms) at " + tapX + "," + tapY);
                } else {
                    long now = SystemClock.uptimeMillis();
                    float lastX = readerService.lastTapX;
                    float lastY = readerService.lastTapY;
                    long elapsed = now - readerService.lastTapTime;
                    // Taps close to the previous one within about six seconds count as retries.
                    int repeat;
                    // Elapsed time must be 0 to 6000 ms and both axes within 24 px. For example,
                    // (100,200) followed by (110,190) 3 s later gives repeat 1, while a tap 30 px
                    // away resets repeat to 0.
                    if (0L <= elapsed && elapsed < 6001L && Math.abs(tapX - lastX) <= 24.0F && Math.abs(tapY - lastY) <= 24.0F) {
                        repeat = readerService.tapRepeat + 1;
                    } else {
                        repeat = 0;
                    }
                    // The new tap becomes the reference for the next one, whether or not it was a
                    // retry.
                    readerService.tapRepeat = repeat;
                    readerService.lastTapX = tapX;
                    readerService.lastTapY = tapY;
                    readerService.lastTapTime = now;
                    // Hold time alternates with each retry: repeats 0, 2 and 4 press for 90 ms,
                    // and repeats 1 and 3 press for 220 ms.
                    long duration = repeat % 2 == 0 ? 90L : 220L;
                    TapPoint point;
                    if (Math.abs(0.0F) < 0.001F && Math.abs(0.0F) < 0.001F || repeat % 4 < 2) {
                        point = new TapPoint(tapX, tapY, duration, false);
                    } else {
                        float offset = 0;
                        float rawX = (tapX - offset) / 1.0F;
                        float rawY = (tapY - offset) / 1.0F;
                        if (Math.abs(rawX - tapX) < 8.0F && Math.abs(rawY - tapY) < 8.0F) {
                            point = new TapPoint(tapX, tapY, duration, false);
                        } else {
                            point = new TapPoint(rawX, rawY, duration, true);
                        }
                    }
                    float pointX = point.x;
                    float pointY = point.y;
                    // Stays null if reading the screen size or computing the region throws. That
                    // null is still stored in tappedItemBounds, and it skips the early
                    // pass-through arming below.
                    int[] bounds = null;
                    try {
                        Point size = readerService.getScreenSize();
                        ScaledPoint scale = ScreenUtils.INSTANCE.pointRegion(1.0F, 1.0F, size.x, size.y);
                        readerService.windowOffset();
                        bounds = ScreenUtils.INSTANCE.boundsAround(pointX, pointY, 0.0F * scale.scaleX, 0.0F * scale.scaleY, size.x, size.y);
                    } catch (Throwable th) {
                    }
                    readerService.tappedItemBounds = bounds;
                    if (point.raw) {
                        File logFile = DiagnosticLog.logFile;
                        DiagnosticLog.logLine("ocr tap #" + (repeat + 1) + ": trying the unmapped window point " + (int) point.x + ","
                                + (int) point.y + " (mapped was " + (int) tapX + "," + (int) tapY + ")");
                    }
                    Core core = Core.INSTANCE;
                    boolean ocr99Legacy = core.flag("ocr99_legacy");
                    // With both tap100_legacy and ocr99_legacy off, the tap goes through
                    // injectTap. If either flag is on, the delayed ServiceTask2 path in the else
                    // branch runs instead.
                    if (!core.flag("tap100_legacy") && !ocr99Legacy) {
                        // Each tap takes a new id from the shared counter, and the guard time is
                        // measured from the same start time that is later passed to injectTap.
                        GenerationHolder counter = readerService.tapCounter;
                        counter.generation++;
                        int tapId = counter.generation;
                        String pkg = readerService.currentPackage();
                        long startedAt = SystemClock.uptimeMillis();
                        readerService.tapGuardUntil = startedAt + 8000L;
                        // A package remembered as taking only real touches gets no injected tap at
                        // all, only the log line and a 4000 ms notice.
                        if (((HashSet) readerService.realTouchPackages.getValue()).contains(pkg)) {
                            File logFile = DiagnosticLog.logFile;
                            DiagnosticLog.logLine("ocr tap: " + pkg + " takes only real touches (remembered) -> direct touch");
                            readerService.showNotice("remembered for ".concat(pkg), 4000L);
                        } else {
                            boolean ocr104Legacy = core.flag("ocr104_legacy");
                            boolean ocr103Legacy = core.flag("ocr103_legacy");
                            int[] itemBounds = readerService.tappedItemBounds;
                            // Early arming needs pass-through to be off, known item bounds, SDK 30
                            // or later, and both ocr103_legacy and ocr104_legacy off.
                            if (!readerService.passThroughState.enabled && itemBounds != null) {
                                int sdk = Build.VERSION.SDK_INT;
                                boolean legacy103 = ocr103Legacy;
                                if (!ocr104Legacy && sdk >= 30 && !legacy103 && sdk >= 30) {
                                    // passThroughArmedAt becomes 0 when arming fails and the
                                    // arming time when it succeeds.
                                    if (!readerService.armPassThrough(itemBounds)) {
                                        readerService.passThroughArmedAt = 0L;
                                    } else {
                                        readerService.passThroughArmedAt = SystemClock.uptimeMillis();
                                        File logFile = DiagnosticLog.logFile;
                                        DiagnosticLog.logLine("pass-through: item area " + ArraysKt.joinToString(itemBounds, ", ", "", "", -1, "...", null)
                                                + " armed early (silent) while the injected tap is checked");
                                        // Removing the callback first leaves at most one pending
                                        // check, so a second tap within 250 ms restarts the delay
                                        // instead of queuing a duplicate.
                                        readerService.mainHandler.removeCallbacks(readerService.passThroughCheck);
                                        readerService.mainHandler.postDelayed(readerService.passThroughCheck, 250L);
                                    }
                                }
                            }
                            List all = StrokePatterns.allStyles;
                            StyleStore store = (StyleStore) readerService.tapStyleStore.getValue();
                            TapStyle preferred = (TapStyle) store.styles.get(pkg);
                            List methods = StrokePatterns.allStyles;
                            // A method remembered for this package is tried first.
                            if (preferred != null) {
                                // The rest keep their order from allStyles; with styles A, B and C
                                // and B remembered, the order becomes B, A, C. The identity
                                // comparison drops only that exact object.
                                List first = CollectionsKt.listOf(preferred);
                                ArrayList rest = new ArrayList();
                                for (Object method : methods) {
                                    if (method != preferred) {
                                        rest.add(method);
                                    }
                                }
                                methods = CollectionsKt.plus(first, rest);
                            }
                            readerService.injectTap(tapId, point.x, point.y, repeat, pkg, methods, startedAt);
                        }
                    } else {
                        // The tap itself runs 60 ms later. Unless ocr99_legacy is on, two
                        // follow-up steps are also queued, at 650 + 60 = 710 ms and at 1500 + 60 =
                        // 1560 ms, and only the second has its flag set.
                        readerService.mainHandler.postDelayed(new ServiceTask2(readerService, point, repeat, 0), 60L);
                        if (!ocr99Legacy) {
                            readerService.windowOffset();
                            for (TapPlan step : (List<TapPlan>) CollectionsKt.listOf(new TapPlan[]{new TapPlan(650L, false), new TapPlan(1500L, true)})) {
                                readerService.mainHandler.postDelayed(new DispatchRunnable(readerService, step, 7), step.delayMs + 60L);
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                long[] delays = ReaderService.tapDelaysMs;
                ReaderService readerService = (ReaderService) this.target;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                // Moves to the worker handler at the front of its queue, ahead of work already
                // waiting, and runs there as kind 4 with the same arguments.
                readerService.getWorkerHandler().postAtFrontOfQueue(new ReaderTask(readerService, this.value, this.index, 4));
                return;
            }
            case 3: {
                long[] delays = ReaderService.tapDelaysMs;
                ReaderService readerService = (ReaderService) this.target;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                // Calls rereadSubtree on whichever thread this task was posted to. Kind 4 makes
                // the same call after the move from kind 2.
                readerService.rereadSubtree(this.value, this.index);
                return;
            }
            case 4: {
                long[] delays = ReaderService.tapDelaysMs;
                ReaderService readerService = (ReaderService) this.target;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                readerService.rereadSubtree(this.value, this.index);
                return;
            }
            case 5: {
                long[] delays = ReaderService.tapDelaysMs;
                ReaderService readerService = (ReaderService) this.target;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                Pair found = null;
                List sorted = null;
                try {
                    // If the window list cannot be read, sorted stays null and the hover lookup
                    // does nothing.
                    List<AccessibilityWindowInfo> windows = readerService.getWindows();
                    Intrinsics.checkNotNullExpressionValue(windows, "getWindows(...)");
                    sorted = CollectionsKt.sortedWith(windows, new SortComparator(2));
                } catch (Throwable th) {
                }
                if (sorted != null) {
                    Rect rect = new Rect();
                    // Topmost window first: take the first node found under the point.
                    for (AccessibilityWindowInfo window : (List<AccessibilityWindowInfo>) sorted) {
                        window.getBoundsInScreen(rect);
                        int x = this.value;
                        int y = this.index;
                        // Windows that do not contain the point are skipped. A window whose root
                        // cannot be read is skipped as well, so a lower window can still supply
                        // the node.
                        if (rect.contains(x, y)) {
                            AccessibilityNodeInfo root = null;
                            try {
                                // On API 33 and later the root comes through AccessibilityHelper
                                // instead of getRoot.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    root = AccessibilityHelper.getWindowRoot(window);
                                } else {
                                    root = window.getRoot();
                                }
                            } catch (Throwable th) {
                            }
                            if (root == null) {
                                continue;
                            }
                            AccessibilityNodeInfo node = ReaderService.findNodeAt(root, x, y, rect, 0);
                            if (node != null) {
                                Integer windowId = window.getId();
                                found = new Pair(node, windowId);
                                break;
                            }
                        }
                    }
                }
                if (found != null) {
                    NodeTreeSerializer collector = readerService.nodeCollector;
                    // The collector is reused between calls, so its counts are reset before
                    // adding; otherwise the lengths passed to Core.nodes would include earlier
                    // entries.
                    collector.nodeCount = 0;
                    collector.textOffset = 0;
                    AccessibilityNodeInfo node = (AccessibilityNodeInfo) found.getFirst();
                    Number windowId = (Number) found.getSecond();
                    int id = windowId.intValue();
                    // The window cache maps the window id to a slot, which is passed alongside the
                    // raw id.
                    collector.addNode(node, 0, readerService.windowCache.slotFor(id), windowId.intValue());
                    // Hands the filled buffers and their used lengths to Core as a hover result
                    // for that window.
                    Core.nodes(Core.P_HOVER, windowId.intValue(), false, collector.nodeBuffer, collector.nodeCount, collector.textBuffer, collector.textOffset);
                }
                return;
            }
            default: {
                int[] slots = MainActivity.slotIds;
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                int[] names = SoundBank.EVENT_LABELS;
                int resId = this.value;
                int slot = this.index;
                // A nonzero resId is a message shown with the slot name. Zero means the sound file
                // was set. slot must be a valid index into EVENT_LABELS.
                if (resId != 0) {
                    activity.getUiBuilder().showMessage(activity.text(names[slot]), activity.text(resId));
                } else {
                    activity.toast(activity.text(R.string.snd_file_set, activity.text(names[slot])));
                    ArrayList stack = activity.screenStack;
                    // The import_sounds screen is popped only when it is on top and a sound slot
                    // is pending, so showSoundSlot replaces it instead of stacking over it.
                    if (Intrinsics.areEqual(CollectionsKt.lastOrNull(stack), "import_sounds") && activity.pendingSoundSlot >= 0) {
                        stack.remove(stack.size() - 1);
                    }
                    activity.showSoundSlot(slot);
                }
                return;
            }
        }
    }
}
