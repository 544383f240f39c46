/*
 * Implements every IModule callback with an empty body, so a subclass overrides only the
 * lifecycle, permission, result or message hooks it needs.
 */
package com.fenvabex.iap;

import android.content.Intent;

import com.fenvabex.modules.IModule;

/**
 * Base of the modules that handle only some callbacks: every callback does nothing, and no
 * message is answered.
 */
public abstract class AbstractGameIapModule implements IModule {
    @Override
    public void onApplicationCreate() {
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onReceiveCppMessage(int action, String message) {
    }

    /**
     * Answers any message with null. A subclass that must return data for an action overrides this
     * method.
     */
    @Override
    public String onReceiveCppMessageAndReturn(int action, String message) {
        return null;
    }
}
