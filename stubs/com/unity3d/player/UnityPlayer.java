// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the static
// currentActivity that the plug-in falls back to when a game script passes no Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
