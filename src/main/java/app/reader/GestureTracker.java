/*
 * Keeps the per-gesture timing and phase that onEvent reads and updates on each event.
 */
package app.reader;

public final class GestureTracker {
    public boolean pending;
    public long downTime;
    public long lastTime;
    public int phase;

    public final GestureAction onEvent(long now, boolean scrolling) {
        GestureAction action = GestureAction.NONE;
        if (this.pending) {
            this.pending = false;
            if (scrolling) {
                return GestureAction.CANCEL;
            }
            this.lastTime = now;
            action = GestureAction.PLAY_NOW;
        } else if (scrolling && this.lastTime >= 0 && this.downTime >= 0 && now - this.downTime < 90) {
            this.lastTime = -1L;
            this.downTime = -1L;
            action = GestureAction.CUT;
        } else {
            this.phase = scrolling ? 2 : Math.max(this.phase, 1);
        }
        return action;
    }
}
