package example;

import androidx.startup.AppInitializer;

import com.galvivo.core.HiveCoreInitializer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes each Robolectric test a fresh process start: androidx.startup forgets the initializers
 * it ran for an earlier test, so the manifest's initializers run again for the new application,
 * and the SDK keeps no context of an earlier test's application; Unity has no message yet.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HiveCoreInitializer.class, "ctx", null);
        UnityPlayer.messages.clear();
    }
}
