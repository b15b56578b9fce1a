package app.actions;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Routes a view's accessibility events to FocusSpeechController before normal dispatch, and tags
 * its node with a sound id.
 */
public final class SoundAccessibilityDelegate extends View.AccessibilityDelegate {
    public final Function0 soundSource;
    public final Function0 itemSource;
    public final FocusSpeechController controller;
    // Set while super.sendAccessibilityEvent runs, which re-sends the event unchecked through this delegate.
    public boolean sending;

    public SoundAccessibilityDelegate(Function0 action, FocusSpeechController controller, Function0 action2) {
        this.soundSource = action;
        this.controller = controller;
        this.itemSource = action2;
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        Intrinsics.checkNotNullParameter(view, "host");
        Intrinsics.checkNotNullParameter(accessibilityNodeInfo, "info");
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        Function0 action = this.soundSource;
        // Without a sound source the node gets no extra. When present, the source must return a
        // Number.
        if (action != null) {
            accessibilityNodeInfo.getExtras().putInt("com.bralavan.screenreader.snd", ((Number) action.invoke()).intValue());
        }
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void sendAccessibilityEvent(View view, int i) {
        Intrinsics.checkNotNullParameter(view, "host");
        // The item is fetched on each event so the controller sees the view's current item. The
        // controller runs before super sends the event, and not again for super's unchecked re-send.
        Object item = this.itemSource.invoke();
        FocusSpeechController.onAccessibilityEvent(this.controller, i, item);
        sending = true;
        try {
            super.sendAccessibilityEvent(view, i);
        } finally {
            sending = false;
        }
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void sendAccessibilityEventUnchecked(View view, AccessibilityEvent accessibilityEvent) {
        Intrinsics.checkNotNullParameter(view, "host");
        Intrinsics.checkNotNullParameter(accessibilityEvent, "event");
        // Unchecked sends of their own are routed the same way, using the event's own type.
        if (!sending) {
            int eventType = accessibilityEvent.getEventType();
            Object item = this.itemSource.invoke();
            FocusSpeechController.onAccessibilityEvent(this.controller, eventType, item);
        }
        super.sendAccessibilityEventUnchecked(view, accessibilityEvent);
    }
}
