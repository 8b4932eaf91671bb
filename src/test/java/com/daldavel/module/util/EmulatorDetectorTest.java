/*
 * Runs EmulatorDetector.checkEmulator on a Robolectric device. With Build values faked to match a
 * known emulator, it returns a named result with a rate and a cause listing each matching
 * property. With nothing matching, it returns null.
 */
package com.daldavel.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    @Test
    public void genymotionIsNamedWithItsCause() throws Exception {
        ShadowBuild.setProduct("vbox86p");
        ShadowBuild.setManufacturer("Genymotion");
        // Product and manufacturer both match, giving a rate of 10 and a cause that names the
        // emulator and then lists each matched Build field on its own line.
        EmulatorDetector.Emulator emulator = (EmulatorDetector.Emulator) Host.launch(null).call("EmulatorDetector checkEmulator");

        assertEquals("Genymotion", emulator.getEmulatorName());
        assertEquals(10, emulator.getRate());
        assertEquals("Genymotion\nBuild.PRODUCT = vbox86p\nBuild.MANUFACTURER = Genymotion", emulator.getCause());
    }

    @Test
    public void aDeviceThatMatchesNothingIsNoEmulator() throws Exception {
        assertNull(Host.launch(null).call("EmulatorDetector checkEmulator"));
        // Null external storage folders neither make the check throw nor make it match, so it
        // still returns null.
        assertNull(new EmulatorDetector(Robolectric.setupActivity(NoExternalStorage.class)).checkEmulator());
    }

    /** A device whose external storage is not mounted: the app's external folders are null. */
    public static class NoExternalStorage extends Activity {
        @Override
        public File getExternalCacheDir() {
            return null;
        }

        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }
}
