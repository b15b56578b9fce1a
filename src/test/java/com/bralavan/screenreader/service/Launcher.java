package com.bralavan.screenreader.service;

import android.app.Application;

import com.bralavan.screenreader.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README "Start"): the Application comes from the manifest,
 * and the service is connected as Android does when the user turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", core loaded: " + Core.INSTANCE.getReady());
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        service.onServiceConnected();
        System.out.println("reader service connected: " + (ReaderService.instance == service));
    }
}
