package com.fenvabex.modules;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A feature module. MyApplication creates one for every manifest meta-data entry whose value is
 * "game_module" and hands it the application and activity callbacks and the game's messages.
 */
public interface IModule {
    void onApplicationCreate();

    void onActivityCreate();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * A message from the game that needs no answer; called on the main thread.
     */
    void onReceiveCppMessage(int action, String message);

    /**
     * A message from the game that needs an answer; null means this module does not answer it.
     */
    String onReceiveCppMessageAndReturn(int action, String message);

    default void onNewIntent(Intent intent) {
    }

    default void onConfigurationChanged(Configuration newConfig) {
    }

    default void onRestart() {
    }

    default void onTerminate() {
    }
}
