package com.bralavan.screenreader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigTest {

    @Test
    public void aSettingSurvivesLoadingTheCoreAgainFromItsFile() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsr_config.json").getAbsolutePath();
        assertTrue(Core.init(path));
        Core.INSTANCE.setFlag("early_speak", true);
        Core.INSTANCE.set("speech_rate", "135");

        assertTrue(Core.init(path));

        assertTrue(Core.INSTANCE.flag("early_speak"));
        assertEquals(135, Core.INSTANCE.int_("speech_rate", 100));
    }
}
