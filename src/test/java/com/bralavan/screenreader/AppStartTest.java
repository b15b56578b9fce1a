/*
 * Checks under Robolectric that the Application created from the manifest is App, and that the
 * core reports itself ready once the application has started.
 */
package com.bralavan.screenreader;

import static org.junit.Assert.assertTrue;

import com.bralavan.screenreader.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromTheManifestLoadsTheCore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(Core.INSTANCE.getReady());
    }
}
