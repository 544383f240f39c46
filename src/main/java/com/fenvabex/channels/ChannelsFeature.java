package com.fenvabex.channels;

/**
 * The feature switches read from assets/game_switch.json. Keys it does not know are passed over.
 */
public class ChannelsFeature {
}
