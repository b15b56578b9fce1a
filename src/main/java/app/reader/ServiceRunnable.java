/*
 * Runs one piece of ReaderService work on whatever thread executes it, with kind chosen by the
 * constructor used. Kind 0 applies a text-editing command (select, copy, cut or paste) to an
 * editable node, and kind 1 passes a captured accessibility event to the service's handleEvent.
 * The fields are shared between both kinds with different meanings: action is the edit command or
 * the event type, position is the selection start or the window id, and payload is the selection
 * end text or the event. All failures in kind 0 are swallowed.
 */
package app.reader;

import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final ReaderService service;
    public final long nodeId;
    /**
     * Edit command for kind 0 (1 select, 2 copy, 3 cut, 4 paste), or the event type for kind 1.
     */
    public final int action;
    /**
     * Selection start for kind 0, or the window id for kind 1.
     */
    public final int position;

    /**
     * Selection end as text for kind 0, or the AccessibilityEvent for kind 1.
     */
    public final Object payload;

    public ServiceRunnable(ReaderService service, long nodeId, int action, int fallback, String text) {
        this.kind = 0;
        this.service = service;
        this.nodeId = nodeId;
        this.action = action;
        this.position = fallback;
        this.payload = text;
    }

    public ServiceRunnable(ReaderService service, AccessibilityEvent event, int eventType, long nodeId, int windowId) {
        this.kind = 1;
        this.service = service;
        this.payload = event;
        this.action = eventType;
        this.nodeId = nodeId;
        this.position = windowId;
    }

    @Override
    public void run() {
        Object raw = payload;

        switch (kind) {
            case 0: {
                // Select, copy, cut or paste on the focused editable field.
                long[] pad = ReaderService.tapDelaysMs;
                ReaderService svc = service;
                Intrinsics.checkNotNullParameter(svc, "this$0");
                // The end defaults to the start, so a null or non-numeric text gives an empty
                // selection at the start; e.g. start 3 and text "8" select 3 to 8.
                int from = position;
                int to = from;
                String text = (String) raw;
                if (text != null) {
                    Integer parsed = StringsKt.toIntOrNull(text);
                    if (parsed != null) to = parsed.intValue();
                }
                AccessibilityNodeInfo field = svc.findNodeById(nodeId);
                AccessibilityNodeInfo target;
                // The node found by id is only used when it is editable.
                if (field != null) {
                    AccessibilityNodeInfo aniEd = field.isEditable() ? field : null;
                    target = aniEd != null ? aniEd : null;
                } else {
                    target = null;
                }
                // Fall back to the node holding input focus.
                if (target == null) {
                    try {
                        AccessibilityNodeInfo root = svc.getRootInActiveWindow();
                        // findFocus(1) asks for the input-focus holder; with no root or no focus,
                        // nothing happens.
                        target = (root != null) ? root.findFocus(1) : null;
                    } catch (Throwable t) {

                        return;
                    }
                    if (target == null) {
                        return;
                    }
                }

                AccessibilityNodeInfo n = target;
                int act = action;

                switch (act) {
                    case 1: { // set selection
                        try {
                            Bundle reuse = new Bundle();
                            reuse.putInt("ACTION_ARGUMENT_SELECTION_START_INT", from);
                            reuse.putInt("ACTION_ARGUMENT_SELECTION_END_INT", to);
                            // 131072 is ACTION_SET_SELECTION; start and end are passed in the
                            // given order.
                            n.performAction(131072, reuse);
                        } catch (Throwable t) {

                        }
                        return;
                    }
                    case 2: // copy
                    case 3: { // cut
                        try {
                            int curStart = n.getTextSelectionStart();
                            int curEnd = n.getTextSelectionEnd();
                            // Comparing against the ordered range means a matching selection given
                            // backwards, e.g. 8 to 3, does not reselect.
                            int wantStart = Math.min(from, to);
                            int wantEnd = Math.max(from, to);
                            if (curStart != wantStart || curEnd != wantEnd) {
                                Bundle selArgs = new Bundle();
                                selArgs.putInt("ACTION_ARGUMENT_SELECTION_START_INT", from);
                                selArgs.putInt("ACTION_ARGUMENT_SELECTION_END_INT", to);
                                n.performAction(131072, selArgs);
                            }
                            // 16384 is ACTION_COPY and 65536 is ACTION_CUT.
                            n.performAction(action == 2 ? 16384 : 65536);
                            if (action == 3) {
                                SoundBank snd = svc.getSounds();
                                // Only cut plays a sound; copy gives no sound feedback here.
                                snd.play(74);
                            }
                        } catch (Throwable t) {

                        }
                        return;
                    }
                    case 4: { // paste
                        try {
                            // A sound is played only when the paste call did not throw.
                            ScreenUtils.pasteClipboard(svc, n);
                            SoundBank snd = svc.getSounds();
                            snd.play(75);
                        } catch (Throwable t) {

                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            default: {
                long[] cfg = ReaderService.tapDelaysMs;
                ReaderService svc = service;
                Intrinsics.checkNotNullParameter(svc, "this$0");
                // Passes the event with the type, node id and window id captured at construction.
                AccessibilityEvent ev = (AccessibilityEvent) raw;
                Intrinsics.checkNotNullParameter(ev, "$copy");
                svc.handleEvent(ev, action, nodeId, position);
                return;
            }
        }
    }
}
