package com.fenvabex.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvabex.modules.ModuleProvider;

/**
 * The layer over the game view that ads are placed in.
 */
public class AdsUtils {
    private static RelativeLayout sdkViewFrame;

    /**
     * The running activity's ad layer, made on first use.
     */
    public static RelativeLayout getSDKViewFrame() {
        Activity activity = ModuleProvider.get().getActivity();
        if (sdkViewFrame == null || sdkViewFrame.getContext() != activity) {
            sdkViewFrame = new RelativeLayout(activity);
            activity.addContentView(sdkViewFrame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return sdkViewFrame;
    }
}
