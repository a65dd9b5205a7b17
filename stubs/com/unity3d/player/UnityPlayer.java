// Stand-in for Unity's UnityPlayer, for building and testing outside Unity; Unity supplies the real
// class, and the plugin's jar leaves this one out. Whoever plays Unity's part sets currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Logs what Unity would receive: the game object, its method and the message. */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Logs only; Unity calls the method.
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
