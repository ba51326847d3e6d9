// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which the Unity engine ships
// and which no registry serves. It holds only what this library calls: the game's current activity
// and resume(), which only logs that it ran. It is compiled with the library and left out of its jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public void resume() {
        // Unity's own resume() resumes the paused player; this one only writes the log line the
        // tests count.
        Log.i("UnityPlayer", "resume() ran (stand-in)");
    }
}
