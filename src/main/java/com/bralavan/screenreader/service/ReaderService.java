package com.bralavan.screenreader.service;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;

import bridge.EffectListener;

/** The screen reader: the accessibility service that receives the core's effects. */
public final class ReaderService extends AccessibilityService implements EffectListener {

    /** The running service, or null when none runs. */
    public static volatile ReaderService instance;

    public Handler mainHandler;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mainHandler = new Handler(Looper.getMainLooper());
        instance = this;
        Core.INSTANCE.setEffects(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
            Core.INSTANCE.setEffects(null);
        }
        super.onDestroy();
    }

    /** Effect sink of the native core (Core.onEffect / Core.onNav). */
    public void handleCommand(int kind, long id, int v1, int v2, String text) {
    }
}
