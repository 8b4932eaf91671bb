package com.daldavel.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    @Test
    public void genymotionIsNamedWithItsCause() throws Exception {
        ShadowBuild.setProduct("vbox86p");
        ShadowBuild.setManufacturer("Genymotion");
        EmulatorDetector.Emulator emulator = (EmulatorDetector.Emulator) Host.launch(null).call("EmulatorDetector checkEmulator");

        assertEquals("Genymotion", emulator.getEmulatorName());
        assertEquals(10, emulator.getRate());
        assertEquals("Genymotion\nBuild.PRODUCT = vbox86p\nBuild.MANUFACTURER = Genymotion", emulator.getCause());
    }

    @Test
    public void aDeviceThatMatchesNothingIsNoEmulator() throws Exception {
        assertNull(Host.launch(null).call("EmulatorDetector checkEmulator"));
    }
}
