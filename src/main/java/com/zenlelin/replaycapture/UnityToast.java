package com.zenlelin.replaycapture;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Shows a short toast over the Unity activity, then reports it to "ToastObject".
 */
public class UnityToast {

    /**
     * This will show a Toast with the message reported from Unity Activity
     */
    public static void ShowToast(String _message)
    {
           Toast.makeText(UnityPlayer.currentActivity, _message, Toast.LENGTH_SHORT).show();

        UnityPlayer.UnitySendMessage("ToastObject", "ReceiveFromAndroid", "Displayed toast with message: " + _message);
    }
}
