/*
 * Exercises the rating dialog that RateDialogManager builds from RateDialogOptions, whose listener
 * records each button code it receives into clicks. rate() shows the dialog, sets the star count
 * and presses the rate button. The tests then check the started activities, the latest toast, the
 * saved preference and the recorded codes.
 */
package com.fenvabex.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;

import com.fenvabex.AppActivity;
import com.fenvabex.utils.max.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateDialogManagerTest {

    private final List<Integer> clicks = new ArrayList<>();
    /**
     * A method reference to clicks.add, so every code the dialog reports is appended in order.
     */
    private final RateDialogOnClickButtonListener listener = clicks::add;

    private Dialog rate(AppActivity activity, float stars) {
        RateDialogOptions options = new RateDialogOptions();
        options.setListener(listener);
        Dialog dialog = RateDialogManager.create(activity, options);
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        dialog.findViewById(R.id.button_rate).performClick();
        return dialog;
    }

    @Test
    public void aHighRatingOpensTheStoreAndThreeStarsOnlyThanks() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // Three stars starts no activity and only shows the thanks toast. The final check that
        // clicks is [1] shows this rating recorded no code either.
        rate(activity, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.new_rate_dialog_rate_toast), ShadowToast.getTextOfLatestToast());

        // Five stars opens the store page for the app's package, sets the
        // android_rate_is_agree_show_dialog preference to false, closes the dialog and reports
        // code 1.
        Dialog dialog = rate(activity, 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.fenvabex.march", store.getDataString());
        assertFalse(activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .getBoolean("android_rate_is_agree_show_dialog", true));
        assertFalse(dialog.isShowing());
        assertEquals(List.of(1), clicks);
    }

    @Test
    public void closeGivesThree() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        RateDialogOptions options = new RateDialogOptions();
        options.setListener(listener);
        Dialog dialog = RateDialogManager.create(activity, options);
        dialog.show();
        // The close button reports code 3 and dismisses the dialog.
        dialog.findViewById(R.id.button_close).performClick();
        assertEquals(List.of(3), clicks);
        assertFalse(dialog.isShowing());
    }
}
