package wj.utils;

import com.unity3d.player.UnityPlayer;

/**
 * The game's side of the bridge: replies go to its AndroidUnityGameV2 object.
 */
public class AndroidUnityGameV2 {
    public static final String GAME_OBJECT = "AndroidUnityGameV2";
    public static final String GAME_METHOD = "NativeCallback";

    /**
     * Sends a JSON reply to the game.
     */
    public static void nativeCallback(String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, json);
    }
}
