package com.fenvabex.recorder;

/**
 * The recorder's replies to the game: the app's message envelope.
 */
public class BaseData<T> extends com.fenvabex.applink.BaseData<T> {
}
