package com.bralavan.screenreader.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.stubs.GeminiStandIn;
import com.bralavan.screenreader.stubs.ShizukuStandIn;
import com.bralavan.screenreader.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README "Start"): the Application comes from the manifest, the
 * Shizuku stand-in is installed, the Gemini stand-in runs and the AI setting points at it, MainActivity opens as the launcher icon opens it, and the service is
 * connected as Android does when the user turns it on. Prints the main screen and what the reader speaks.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static final String LOCAL_KEY = "local-key";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", core loaded: " + Core.INSTANCE.getReady());
        ShizukuStandIn.install();
        GeminiStandIn gemini = GeminiStandIn.start(LOCAL_KEY);
        app.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).edit().putString("gemini_base", gemini.base()).commit();
        System.out.println("AI endpoint: " + gemini.base() + " (the Gemini stand-in; it takes the key " + LOCAL_KEY + ")");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("main screen:");
        print(activity.getWindow().getDecorView(), "  ");

        ReaderHost host = ReaderHost.connect();
        System.out.println("reader service connected: " + (ReaderService.instance == host.service));
        Core.speak(app.getString(com.bralavan.screenreader.lite.R.string.app_name), false, false);
        host.awaitSpoken("Screen Reader Lite");
        System.out.println("reader speaks: " + host.spoken());
        ShizukuStandIn.remove();
        gemini.close();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
