/*
 * Start status codes; value is what gets sent to native code.
 */
package com.fenvabex.recorder;

public enum RecorderStartEnum {
    StartRecord(0),Recording(1), ERROR (3),NOPERMISSION(4);

    public int value;

    private RecorderStartEnum(int value) {
        this.value = value;
    }

}
