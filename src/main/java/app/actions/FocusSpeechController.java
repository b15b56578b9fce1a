/*
 * Speaks an item when its view is selected or focused and stops it when focus leaves, with a
 * repeat guard and an optional delay. attach puts a SoundAccessibilityDelegate and a
 * FocusChangeListener on a view, and both route events into speak and cancel. The current item,
 * the time of the last speak and the pending delayed runnable are shared across calls. A speak
 * that is not skipped as a repeat first drops any pending runnable and stops the player, so at
 * most one item is pending or playing.
 */
package app.actions;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import app.interop.DispatchRunnable;

public final class FocusSpeechController {
    /**
     * Returns the delay in milliseconds before speaking. A value of zero or less speaks at once.
     */
    public final Function0 delayProvider;
    public long lastSpeakTime;
    public Object current;
    public final SpeechPlayer player;
    public DispatchRunnable pending;
    public final ActivityHandler scheduler;

    public FocusSpeechController(SpeechPlayer player, ActivityHandler scheduler, Function0 action) {
        Intrinsics.checkNotNullParameter(player, "player");
        this.player = player;
        this.scheduler = scheduler;
        this.delayProvider = action;
        // A far-negative start makes the 300 ms test fail before the first speak, and now minus
        // this value still fits in a long.
        this.lastSpeakTime = -4611686018427387904L;
    }

    public FocusSpeechController(SpeechPlayer player, ActivityHandler scheduler) {
        // The default delay supplier returns 0, so speech starts immediately.
        this(player, scheduler, new LongZeroSupplier());
    }

    // Selection and (accessibility) focus events speak the item; clearing accessibility focus stops it.
    public static final void onAccessibilityEvent(FocusSpeechController controller, int eventType, Object item) {
        if (item != null) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                controller.speak(item);
            } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED && Intrinsics.areEqual(item, controller.current)) {
                controller.cancel();
            }
        }
    }

    /**
     * soundSource is not checked here. The delegate skips its sound extra when soundSource is
     * null.
     */
    public final void attach(View view, Function0 soundSource, Function0 itemSource) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(itemSource, "item");
        view.setAccessibilityDelegate(new SoundAccessibilityDelegate(soundSource, this, itemSource));
        view.setOnFocusChangeListener(new FocusChangeListener(itemSource, this));
    }

    public final void speak(Object obj) {
        // The uptime clock does not jump when the wall clock is changed, so the 300 ms window
        // stays reliable.
        long now = SystemClock.uptimeMillis();
        // The same item is not restarted while pending or within 300 ms.
        if (Intrinsics.areEqual(obj, this.current) && (this.pending != null || now - this.lastSpeakTime < 300)) {
            return;
        }
        // An older delayed item is removed before the new one starts, so it can't be spoken
        // afterwards.
        DispatchRunnable dispatchRunnable = this.pending;
        ActivityHandler activityHandler = this.scheduler;
        if (dispatchRunnable != null) {
            ((Handler) activityHandler.target).removeCallbacks(dispatchRunnable);
        }
        this.pending = null;
        SpeechPlayer speechPlayer = this.player;
        speechPlayer.stop();
        this.current = obj;
        this.lastSpeakTime = now;
        // With a delay of 0 the item goes straight to the player. With 200, a runnable is posted
        // to run 200 ms later, and it is kept in pending so cancel can remove it and repeats of
        // the item are ignored meanwhile.
        long delay = ((Number) this.delayProvider.invoke()).longValue();
        if (delay <= 0) {
            speechPlayer.speak(obj);
            return;
        }
        DispatchRunnable dispatchRunnable2 = new DispatchRunnable(this, obj, 10);
        this.pending = dispatchRunnable2;
        ((Handler) activityHandler.target).postDelayed(dispatchRunnable2, delay);
    }

    public final void cancel() {
        DispatchRunnable dispatchRunnable = this.pending;
        if (dispatchRunnable != null) {
            ActivityHandler activityHandler = this.scheduler;
            ((Handler) activityHandler.target).removeCallbacks(dispatchRunnable);
        }
        this.pending = null;
        this.player.stop();
        // Clearing current means a later speak of the same item is not taken for a repeat.
        this.current = null;
    }
}
