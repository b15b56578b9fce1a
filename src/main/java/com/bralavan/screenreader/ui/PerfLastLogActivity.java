/*
 * Shows the most recent performance log in a scrolling text view. It reads the last 80000
 * characters of PerfStats.logFile and falls back to PerfStats.dumpLog whenever the file is null,
 * missing, blank or unreadable. If that text is blank too, a fixed empty-log message is shown
 * instead.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralavan.screenreader.lite.R;

import java.io.File;

import app.reader.PerfStats;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class PerfLastLogActivity extends Activity {
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.perf_last_log));
        TextView tv = new TextView(this);
        PerfStats perfStats = PerfStats.INSTANCE;
        String text = null;
        try {
            File file = PerfStats.logFile;
            if (file != null) {
                if (!file.exists()) {
                    file = null;
                }
                if (file != null) {
                    String content = StringsKt.takeLast(FilesKt.readText(file, Charsets.UTF_8), 80000);
                    if (!StringsKt.isBlank(content)) {
                        text = content;
                    }
                    if (text == null) {
                        text = perfStats.dumpLog(this);
                    }
                } else {
                    text = perfStats.dumpLog(this);
                }
            } else {
                text = perfStats.dumpLog(this);
            }
        } catch (Throwable th) {
            text = perfStats.dumpLog(this);
        }
        // This also catches text from dumpLog that is empty or only whitespace.
        if (StringsKt.isBlank(text)) {
            text = getString(R.string.perf_log_empty);
        }
        tv.setText(text);
        tv.setTextSize(16.0f);
        tv.setPadding(48, 48, 48, 48);
        // The whole text is set as the view's content description, and both views are marked
        // important for accessibility.
        tv.setContentDescription(tv.getText());
        tv.setImportantForAccessibility(1);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        // The ScrollView is made focusable so it can take focus and scroll the long text.
        sv.setFocusable(true);
        sv.setImportantForAccessibility(1);
        setContentView(sv);
    }
}
