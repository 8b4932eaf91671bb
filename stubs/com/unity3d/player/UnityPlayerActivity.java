/*
 * Plain stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity).
 * The engine itself is not part of this project: this is a bare Activity, so that MainActivity,
 * which extends it, runs under Robolectric. It overrides none of the lifecycle methods.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
