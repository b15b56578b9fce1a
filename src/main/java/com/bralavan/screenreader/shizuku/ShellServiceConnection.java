/*
 * Receives bind callbacks for the Shizuku shell user service and publishes the outcome in
 * ShizukuShell.shellService. Both callbacks release ShizukuShell.bindLatch, so a thread waiting
 * for the bind wakes up whether or not a usable service arrived.
 */
package com.bralavan.screenreader.shizuku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class ShellServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        Handler handler = ShizukuShell.mainHandler;
        // A null binder or one that fails pingBinder is stored as null, so callers see no service
        // instead of a dead interface.
        ShizukuShell.shellService = iBinder != null && iBinder.pingBinder() ? IShellService.Stub.asInterface(iBinder) : null;
        CountDownLatch countDownLatch = ShizukuShell.bindLatch;
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Handler handler = ShizukuShell.mainHandler;
        ShizukuShell.shellService = null;
        CountDownLatch countDownLatch = ShizukuShell.bindLatch;
        // The latch is optional; without one the callbacks only update the service reference.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }
}
