/*
 * Stand-in for the Unity engine's player (not rebuilt here): a plain view in place of the game,
 * and UnitySendMessage, which prints each message sent to the game on standard output.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[to game] " + gameObject + "." + method + ": " + message);
    }
}
