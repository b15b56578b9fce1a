/*
 * Tests that shell commands run through Shizuku and that their results reach callers and the
 * reader. The exec helper calls ShizukuShell.exec from a worker thread, and the reader tests send
 * SYS_SHELL or NET_WIFI actions through Core.run, then wait for ReaderHost to speak.
 * ShizukuStandIn.install, install(false) and remove set what Shizuku state the client sees, and
 * the shadow package manager decides whether the Shizuku package counts as installed. Before each
 * test Shizuku is removed; after it the host is disconnected and the package is deleted, so every
 * test begins with nothing installed.
 */
package com.bralavan.screenreader.shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderHost;
import com.bralavan.screenreader.stubs.ShizukuStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell through Shizuku: the client binds ShellService, runs the command and reports back. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuShellTest {

    /**
     * Shared by exec, the status checks, the package-manager shadow and the string lookups for
     * expected spoken text.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that connect the reader, so tearDown disconnects it only when it was
     * connected.
     */
    private ReaderHost host;

    @Before
    public void noShizukuYet() {
        // Starts from the "not running" state, so each test installs exactly the Shizuku state it
        // needs.
        ShizukuStandIn.remove();
    }

    @After
    public void tearDown() {
        if (host != null) host.disconnect();
        ShizukuStandIn.remove();
        // Undoes the package that statusCheckRefusesWithTheMessageOfTheFirstMissingStep installs;
        // left in place, a later test would no longer see shz_not_installed.
        shadowOf(app.getPackageManager()).deletePackage(ShizukuStandIn.PACKAGE);
    }

    /** exec waits for a bind that runs on the main looper, so it runs off it as the app's callers do. */
    private ShellResult exec(String command) throws InterruptedException {
        // exec's return value crosses threads through this reference, and it stays null if the
        // call throws.
        AtomicReference<ShellResult> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(ShizukuShell.exec(app, command)));
        caller.start();
        // The test fails here if the worker thread does not finish within ReaderHost.await's wait.
        assertTrue(ReaderHost.await(() -> !caller.isAlive()));
        return result.get();
    }

    @Test
    public void execRunsTheCommandInShellServiceAndReturnsOutputAndExitCode() throws Exception {
        ShizukuStandIn.install();
        // stdout and stderr end up in one output in the order written, so "from-shell\n" comes
        // before "to-stderr\n", and exit 3 becomes exitCode 3.
        ShellResult r = exec("echo from-shell; echo to-stderr >&2; exit 3");
        assertNotNull(r);
        assertEquals("from-shell\nto-stderr\n", r.output);
        assertEquals(3, r.exitCode);
        // The binding stays for the next call.
        assertEquals(0, exec("true").exitCode);
    }

    @Test
    public void shellActionOfTheReaderSpeaksTheCommandsOutputOrItsFailure() {
        host = ReaderHost.connect();
        // The reader is connected before Shizuku is installed, so the actions below find both
        // ready.
        ShizukuStandIn.install();
        Core.run("{\"type\":\"SYS_SHELL\",\"param\":\"echo shell-said-this\"}", false);
        assertTrue(host.spoken().toString(), host.awaitSpoken("shell-said-this"));
        // A nonzero exit status is spoken as act_failed, not as the command's own output.
        Core.run("{\"type\":\"SYS_SHELL\",\"param\":\"exit 3\"}", false);
        assertTrue(host.spoken().toString(), host.awaitSpoken(app.getString(R.string.act_failed)));
    }

    @Test
    public void statusCheckRefusesWithTheMessageOfTheFirstMissingStep() {
        // Each check adds one more step, and the message names the first step still missing: no
        // package gives shz_not_installed.
        assertEquals(Integer.valueOf(R.string.shz_not_installed), ShizukuShell.checkShizukuStatus(app));

        PackageInfo info = new PackageInfo();
        info.packageName = ShizukuStandIn.PACKAGE;
        // With the package present but Shizuku not running, the result becomes shz_not_running.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(Integer.valueOf(R.string.shz_not_running), ShizukuShell.checkShizukuStatus(app));

        // install(false) brings the state up to the permission step, so the result is
        // shz_need_permission.
        ShizukuStandIn.install(false);
        assertEquals(Integer.valueOf(R.string.shz_need_permission), ShizukuShell.checkShizukuStatus(app));
    }

    @Test
    public void shellActionWithoutShizukuSpeaksWhyItCannotRun() {
        host = ReaderHost.connect();
        // Without Shizuku, a Wi-Fi action gets the same first-missing-step message that
        // checkShizukuStatus gives.
        Core.run("{\"type\":\"NET_WIFI\",\"mode\":\"ON\"}", false);
        assertTrue(host.spoken().toString(), host.awaitSpoken(app.getString(R.string.shz_not_installed)));
    }
}
