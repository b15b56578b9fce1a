/*
 * Static wrappers that make the unlock activity show above the lock screen and turn the screen on.
 */
package app.actions;

import com.bralavan.screenreader.ui.UnlockActivity;

public abstract class LockScreenHelper {
    public static void showWhenLocked(UnlockActivity unlockActivity) {
        unlockActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(UnlockActivity unlockActivity) {
        unlockActivity.setTurnScreenOn(true);
    }
}
