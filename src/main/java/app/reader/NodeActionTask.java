/*
 * Performs one accessibility action on a stored node when invoked: kind 0 clicks (action id 16,
 * ACTION_CLICK), and any other kind long-clicks (32, ACTION_LONG_CLICK). Returns the Boolean from
 * performAction, or false if it throws.
 */
package app.reader;

import android.view.accessibility.AccessibilityNodeInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NodeActionTask extends Lambda implements Function0 {
    public final int kind;
    public final AccessibilityNodeInfo node;

    public NodeActionTask(AccessibilityNodeInfo node, int kind) {
        super(0);
        this.kind = kind;
        this.node = node;
    }

    @Override
    public Object invoke() {
        int actionId;
        boolean result = false;
        switch (this.kind) {
            case 0: actionId = 16; break;
            default: actionId = 32; break;
        }
        try {
            result = node.performAction(actionId);
        } catch (Throwable e) {

        }
        return result;
    }
}
