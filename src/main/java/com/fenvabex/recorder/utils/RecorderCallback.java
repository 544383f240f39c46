/*
 * Callback for recording start, stop with the output path, and errors.
 */
package com.fenvabex.recorder.utils;

public interface RecorderCallback {
    void onRecordStarted();
    void onRecordStopped(String path);

    void onRecordError(String message);
}
