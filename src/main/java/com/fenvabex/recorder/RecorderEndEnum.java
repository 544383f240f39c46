/*
 * Stop and save status codes; value is what gets sent to native code.
 */
package com.fenvabex.recorder;

public enum RecorderEndEnum {
    StopRecord(0), NoRecording(1), ERROR(3);

    public int value;

    private RecorderEndEnum(int value) {
        this.value = value;
    }


}
