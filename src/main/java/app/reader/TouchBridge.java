package app.reader;

import android.accessibilityservice.TouchInteractionController;
import android.accessibilityservice.TouchInteractionController.Callback;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Feeds the MotionEvents of the system's TouchInteractionController into
 * the native touch engine (Core.touch) and executes the action the engine
 * returns packed in one long.
 */
public final class TouchBridge implements Callback {

    public final ReaderService service;
    /** Reused event buffer: 5 header ints + 10 pointers * 3 ints = 140 bytes. */
    public final ByteBuffer buffer;

    public final Handler handler;
    public TouchInteractionController controller;

    // Posted with the delay the engine returns.
    public final DeferredTask pendingTask;

    /** Copies of the current gesture's MotionEvents (at most 400). */
    public final ArrayList<MotionEvent> pendingEvents = new ArrayList<>();
    public long lastUpTime;

    public TouchBridge(ReaderService service) {
        this.service = service;
        // Direct buffer in native byte order. Layout: ints at 0..16 are masked action, action
        // index, pointer count, event time low half and event time high half. Each pointer then
        // takes 12 bytes at 20 + p * 12 (id, raw x bits, raw y bits), so ten pointers end at 140.
        buffer = ByteBuffer.allocateDirect(140)
                .order(ByteOrder.nativeOrder());
        // Urgent-display priority for the gesture pipeline.
        HandlerThread worker = new HandlerThread("fsr-touch",
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        worker.start();
        // The handler runs on the started worker thread, so pendingTask and its delays run there.
        handler = new Handler(worker.getLooper());
        pendingTask = new DeferredTask(7, this);
    }

    public boolean isRegistered() {
        return controller != null;
    }

    // Controller state reported by onStateChanged.
    public static volatile int controllerState;

    public static volatile int downX = -1;
    // Last registration error for diagnostics, empty when registered.
    public static volatile String lastError = "";
    public static volatile int downY = -1;
    // Number of gestures begun by the engine.
    public static volatile long actionCount;
    // Number of MotionEvents fed to the engine.
    public static volatile long eventCount;

    // Executes the action packed in the engine's result: the low byte is the
    // action code, the upper 32 bits the delay for the next pending task.
    public void performAction(long action, long eventTime) {
        // Example: 0x000000C8_00000306 gives code 6, param 3 and nextDelay 200.
        int code = (int) (action & 0xFF);
        int param = (int) ((action >>> 8) & 0xFF);
        int nextDelay = (int) (action >>> 32);

        // Any concrete action beats the pending timeout; a 0 (nothing to do) leaves it pending.
        if (action != 0) handler.removeCallbacks(pendingTask);

        // A local copy, so a concurrent unregister cannot null it between the check and the calls.
        TouchInteractionController tic = controller;
        if (tic == null) return;
        try {
            switch (code) {
                case 6:
                    // Start of a recognized gesture.
                    PerfStats.beginGesture(param);
                    service.onOwnGesture(param);
                    // Use the last UP as gesture start if it was less than 50 ms ago.
                    service.beginGesture(lastUpTime != 0 && System.nanoTime() - lastUpTime < 50_000_000L ? lastUpTime : System.nanoTime());
                    PerfStats.endRecognition();
                    service.getDeviceEvents().onGesture();
                    service.gestureState = 1;
                    actionCount++;
                    break;
                case 1: tic.requestTouchExploration(); break;
                case 2: {
                    // The controller's click runs only when doubleTapAction returns false.
                    if (!service.doubleTapAction(false)) tic.performClick(); break;
                }
                case 3: {
                    if (!service.doubleTapAction(true)) tic.performLongClickAndStartDrag(); break;
                }
                case 4: tic.requestDelegating(); break;
                case 5: {
                    // The two 16-bit fields occupy the same upper 32 bits that nextDelay is read
                    // from. The early return keeps them from being posted as a delay.
                    service.getWalkerHandler().post(new ReaderTask(service, (int) ((action >>> 32) & 0xFFFF), (int) ((action >>> 48) & 0xFFFF), 5));
                    return;
                }
            }
        } catch (Throwable t) {
            Log.w("FSR-TIC", "action " + code + " failed", t);
        }
        // getEventTime and postAtTime both use the uptimeMillis clock, so the timeout is measured
        // from the event. It is still posted after an action that threw.
        if (nextDelay > 0) handler.postAtTime(pendingTask, eventTime + nextDelay);
    }

    /** Registers with the system's touch interaction controller.
     *  Returns true on success. */
    public boolean register() {
        // Idempotent while a controller is held.
        if (controller != null) return true;
        try {
            TouchInteractionController tic = AccessibilityHelper.getTouchController(service);
            // Pass the display density to the engine.
            Core.touchSetup((float) service.getResources().getDisplayMetrics().density);
            tic.registerCallback(new TouchHandlerExecutor(this),
                    AccessibilityHelper.asTouchCallback(this));

            // Assigned only after registerCallback returns, so a failed registration leaves
            // isRegistered false.
            controller = tic;
            lastError = "";
            Log.i("FSR-TIC", "controller registered, display=" + tic.getDisplayId()
                    + " state=" + tic.getState());
            return true;

        } catch (Throwable t) {
            controller = null;
            // Format "Class: message", where a null message becomes empty.
            lastError = t.getClass().getSimpleName() + ": "
                    + (t.getMessage() != null ? t.getMessage() : "");
            Log.w("FSR-TIC", "controller registration failed", t);
            return false;
        }
    }

    public void unregister() {
        handler.removeCallbacks(pendingTask);
        try {
            TouchInteractionController tic = controller;
            if (tic != null) tic.unregisterAllCallbacks();
        } catch (Throwable ignored) {
        }
        // Cleared even if unregisterAllCallbacks threw.
        controller = null;
    }

    // ---- TIC callback -----------------

    /** Packs the event into the buffer and feeds it to the engine. */
    public void onMotionEvent(MotionEvent ev) {
        // Up to ten pointers are packed into the buffer.
        int count = Math.min(ev.getPointerCount(), 10);
        ByteBuffer b = buffer;
        long t = ev.getEventTime();
        b.putInt(0, ev.getActionMasked());
        b.putInt(4, ev.getActionIndex());
        b.putInt(8, count);
        // The 64-bit event time is split into low and high ints.
        b.putInt(12, (int) t);
        b.putInt(16, (int) (t >>> 32));
        for (int p = 0; p < count; p++) {
            int off = 20 + p * 12;
            b.putInt(off, ev.getPointerId(p));
            b.putInt(off + 4, Float.floatToRawIntBits(ev.getX(p)));
            b.putInt(off + 8, Float.floatToRawIntBits(ev.getY(p)));
        }
        eventCount++;

        // A new gesture (DOWN) replaces the copies of the previous one.
        int mAct = ev.getActionMasked();
        if (mAct == MotionEvent.ACTION_DOWN) {
            // The copies come from MotionEvent.obtain and are recycled before being dropped.
            for (MotionEvent old : pendingEvents) old.recycle();
            pendingEvents.clear();
        }
        // Past 400 copies, events still reach the engine but are no longer kept.
        if (pendingEvents.size() < 400) pendingEvents.add(MotionEvent.obtain(ev));

        if (mAct == MotionEvent.ACTION_DOWN) {
            service.getSpeech().stop();
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            Log.i("FSR-TIC", "own engine DOWN x=" + downX + " y=" + downY + " events=" + eventCount);
        }
        // In nanoTime, to match the comparison in action 6.
        if (mAct == MotionEvent.ACTION_UP) lastUpTime = System.nanoTime();
        if (mAct == MotionEvent.ACTION_MOVE) {
            if (ev.getPointerCount() == 1) {
                ev.getX();
                ev.getY();
            }
        }

        // The engine runs after the copies, counters and down position are updated for this event.
        performAction(Core.touch(buffer), t);
    }

    /** Remembers the controller's state. */
    public void onStateChanged(int state) {
        controllerState = state;
    }
}
