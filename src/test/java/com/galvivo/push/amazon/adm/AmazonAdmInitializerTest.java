/*
 * Launching the app must run the core initializer, which registers the ADM module and makes
 * PushImpl return an ADM instance for the ADM push type.
 */
package com.galvivo.push.amazon.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.core.HiveCoreInitializer;
import com.galvivo.module.HiveModuleManager;
import com.galvivo.module.interfaces.push.AmazonAdm;
import com.galvivo.push.PushImpl;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonAdmInitializerTest {

    @Test
    public void appStartUpRegistersTheAdmModuleAndItsInstance() {
        Host.launch(null);

        assertTrue(HiveCoreInitializer.isInitContextInitialized());
        // Exactly one module is expected, so registering any other module at start-up fails this
        // check.
        assertEquals(1, HiveModuleManager.INSTANCE.getModules().size());
        assertTrue(HiveModuleManager.INSTANCE.getModules().get(0) instanceof AmazonAdm);
        assertTrue(PushImpl.INSTANCE.getRemotePushInstance(PushImpl.RemotePushType.ADM) instanceof ADM);
    }
}
