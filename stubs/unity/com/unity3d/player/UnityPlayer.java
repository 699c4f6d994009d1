// Stand-in for Unity's host class com.unity3d.player.UnityPlayer, which the Unity app supplies at
// run time and no registry serves. It holds only what this library reads: the activity Unity runs
// in, which the host (or a test, or the example) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
