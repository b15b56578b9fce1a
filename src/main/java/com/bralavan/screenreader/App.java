package com.bralavan.screenreader;

import android.app.Application;
import android.content.Context;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.internal.Intrinsics;

public final class App extends Application {

    public static final int NONE = 0;

    @Override
    public final void attachBaseContext(Context base) {
        Intrinsics.checkNotNullParameter(base, "base");
        super.attachBaseContext(base);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Core loads only after super.onCreate, so the Application context is fully set up before
        // Core uses it.
        Core.INSTANCE.load(this);
    }
}
