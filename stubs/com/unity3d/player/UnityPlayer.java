/*
 * Stand-in for Unity's UnityPlayer, not the Unity engine: it holds the activity that the game runs
 * in and logs each message sent to a game object (tag "UnityPlayer"), so a run shows what reached
 * Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
