/*
 * Holds the settings RateDialogManager reads when it builds the dialog: the target store, which
 * defaults to Google Play, an optional view, a weakly held click listener and string resource ids.
 * The ids are resolved into text through a Context only when a getter is called.
 */
package com.fenvabex.rate;

import android.content.Context;
import android.view.View;

import com.fenvabex.utils.max.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class RateDialogOptions {

    private RateStoreType storeType = RateStoreType.GOOGLEPLAY;

    private View view;

    /**
     * Held weakly so the options never keep the listener alive; the caller must keep its own
     * strong reference or callbacks stop.
     */
    private Reference<RateDialogOnClickButtonListener> listener;

    /**
     * No setters exist for the resource ids in this class, so the text getters always return these
     * default strings.
     */
    private int titleResId = R.string.rate_dialog_title;

    private int messageResId = R.string.rate_dialog_message;

    private int textRateButtonResId = R.string.rate_dialog_rate_button_text;

    private int textFeedbackButtonResId = R.string.rate_dialog_feedback_button_text;

    private int textCloseButtonResId = R.string.rate_dialog_close_button_text;

    public RateStoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(RateStoreType type) {
        this.storeType = type;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public RateDialogOnClickButtonListener getListener() {
        // Returns null both when no listener was ever set and when the referenced one has been
        // collected.
        if(listener != null) return listener.get();
        return null;
    }

    public void setListener(RateDialogOnClickButtonListener listener) {
        // A null argument is still wrapped, and getListener then returns null.
        this.listener = new WeakReference<>(listener);
    }

    public String getTitleText(final Context context) {
        return context.getString(titleResId);
    }

    public String getMessageText(final Context context) {
        return context.getString(messageResId);
    }

    public String getRateButtonText(final Context context) {
        return context.getString(textRateButtonResId);
    }

    public String getFeedbackButtonText(final Context context) {
        return context.getString(textFeedbackButtonResId);
    }

    public String getCloseButtonText(final Context context) {
        return context.getString(textCloseButtonResId);
    }

}
