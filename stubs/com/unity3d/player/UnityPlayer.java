// Stand-in for Unity's engine class, which no registry serves: not rebuilt, and left out of the
// plug-in's jar. It holds only the member the plug-in reads; the host sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
