/*
 * Checks two ModuleManager services through host commands. The first is the deprecated-API toast,
 * which needs a non-empty name and an activity that is still alive. The second is the property
 * store, which writes to the hive_property shared preferences and ignores an empty key or value.
 */
package com.daldavel.module.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldavel.module.modulemanager.ModuleUtilManager;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @Test
    public void deprecatedApiToastNeedsANameAndARecentActivity() throws Exception {
        Host host = Host.launch(null);
        host.call("ModuleManager showToastMessageAboutDeprecatedApi ''");
        // An empty API name shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());

        host.call("ModuleManager showToastMessageAboutDeprecatedApi oldApi");
        assertEquals("[API : oldApi] deprecated.", ShadowToast.getTextOfLatestToast());

        // Once the activity is destroyed no toast shows, so the count stays at the 1 from oldApi.
        host.controller.pause().stop().destroy();
        host.call("ModuleManager showToastMessageAboutDeprecatedApi otherApi");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void propertiesPersistAndEmptyOnesAreNotSaved() throws Exception {
        Host host = Host.launch(null);
        host.call("ModuleUtilManager setProperty k v");
        assertEquals("v", host.call("ModuleUtilManager getProperty k"));
        assertEquals("v", host.activity.getSharedPreferences("hive_property", 0).getString("k", null));

        // Neither an empty value nor an empty key overwrites anything: k still reads v, and the
        // empty key stays unset.
        host.call("ModuleUtilManager setProperty k ''");
        host.call("ModuleUtilManager setProperty '' v");
        assertEquals("v", host.call("ModuleUtilManager getProperty k"));
        assertNull(ModuleUtilManager.getInstance().getProperty(""));
    }
}
