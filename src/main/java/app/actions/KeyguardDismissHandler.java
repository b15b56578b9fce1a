/*
 * Finishes the unlock activity once a keyguard dismiss request ends. It does the same thing on
 * success, cancellation and error, so the activity closes however the request resolves.
 */
package app.actions;

import android.app.KeyguardManager;

import com.bralavan.screenreader.ui.UnlockActivity;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
    public final UnlockActivity activity;

    public KeyguardDismissHandler(UnlockActivity unlockActivity) {
        super();
        this.activity = unlockActivity;
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissCancelled() {
        this.activity.finish();
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissError() {
        this.activity.finish();
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissSucceeded() {
        this.activity.finish();
    }
}
