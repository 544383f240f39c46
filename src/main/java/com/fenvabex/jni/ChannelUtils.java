package com.fenvabex.jni;

/**
 * Device facts the game reads.
 */
public class ChannelUtils {
    public static boolean isNotchScreen;
    /**
     * The cutout's safe insets as "left,top,right,bottom", set only on a notch screen.
     */
    public static String notchProperties;
}
