package com.bralavan.screenreader;

import android.app.Application;
import android.content.Context;

import com.bralavan.screenreader.core.Core;

import app.reader.DiagnosticLog;
import app.reader.PerfStats;

import java.io.File;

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
        // The logs' files, so that the last run's logs can be read and shared with the reader off.
        PerfStats.logFile = new File(getFilesDir(), "perf_log.txt");
        DiagnosticLog.logFile = new File(getFilesDir(), "stall_log.txt");
    }
}
