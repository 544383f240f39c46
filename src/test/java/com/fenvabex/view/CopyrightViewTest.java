/*
 * Checks the splash view tagged logo_view that AppActivity adds to its window. texts() collects
 * the text of every TextView under a view, depth first and one per line. The test checks that the
 * advice line and the approval-number line are shown, and that the view is removed about three
 * seconds after start.
 */
package com.fenvabex.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvabex.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CopyrightViewTest {

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void theSplashShowsTheAdviceAndPublicationLinesForThreeSeconds() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        View splash = root.findViewWithTag("logo_view");
        assertNotNull(splash);
        // Together, the 300 ms sleep and 2800 ms of looper time stay just under three seconds, so
        // the view is still present. Another 300 ms of looper time must remove it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        String text = texts(splash);
        assertTrue(text, text.contains("适度游戏益脑"));
        assertTrue(text, text.contains("批准文号：-"));
        assertNotNull(root.findViewWithTag("logo_view"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(root.findViewWithTag("logo_view"));
    }
}
