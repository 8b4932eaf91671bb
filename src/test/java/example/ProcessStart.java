package example;

import androidx.startup.AppInitializer;

import com.galvivo.core.HiveCoreInitializer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes each Robolectric test a fresh process start: androidx.startup forgets the initializers
 * it ran for an earlier test, so the manifest's initializers run again for the new application,
 * and the SDK keeps no context of an earlier test's application.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HiveCoreInitializer.class, "ctx", null);
        com.prilerex.hivecore.Configuration.INSTANCE.setMirrorUrl(null);
    }
}
