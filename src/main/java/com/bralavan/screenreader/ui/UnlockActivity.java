/*
 * On API 27 and above it calls LockScreenHelper.showWhenLocked and turnScreenOn, and below that it
 * adds window flags instead. If the keyguard is locked, it requests dismissal with a
 * KeyguardDismissHandler; otherwise it finishes at once.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;

import app.actions.KeyguardDismissHandler;
import app.actions.LockScreenHelper;

public final class UnlockActivity extends Activity {
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenHelper.showWhenLocked(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(2621440);
        }
        KeyguardManager km = getSystemService(KeyguardManager.class);
        // km can be null, and in that case the activity finishes without making a dismissal
        // request.
        if (km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardDismissHandler(this));
        } else {
            finish();
        }
    }
}
