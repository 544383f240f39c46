/*
 * Shows PrivacyDialogFragment over a launched AppActivity and clicks through it: the Policies link
 * opens a second dialog with a web view whose back button closes only that one, OK and No each
 * close the consent dialog, and the callback receives 1 for OK then 2 for No.
 */
package com.fenvabex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvabex.AppActivity;
import com.fenvabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogFragmentTest {

    /**
     * Idles the main looper first so pending fragment transactions land, then keeps only
     * PrivacyDialogFragment instances in the manager's order; the detail page passes this check
     * too.
     */
    private static List<DialogFragment> shown(FragmentManager manager) {
        shadowOf(Looper.getMainLooper()).idle();
        List<DialogFragment> dialogs = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof PrivacyDialogFragment) {
                dialogs.add((DialogFragment) fragment);
            }
        }
        return dialogs;
    }

    @Test
    public void agreeRejectAndTheLinkToTheDetailPage() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        List<Integer> actions = new ArrayList<>();

        PrivacyDialogFragment.show(manager, actions::add);
        // The only dialog shown so far is the consent dialog.
        DialogFragment consent = shown(manager).get(0);
        TextView link = consent.getDialog().findViewById(R.id.tv_url_content);
        Spanned text = (Spanned) link.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span in the link text must cover the word Policies, once trimmed.
        assertEquals("Policies", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().trim());
        spans[0].onClick(link);
        List<DialogFragment> dialogs = shown(manager);
        assertEquals(2, dialogs.size());
        // In the manager's order the detail page comes after the consent dialog.
        DialogFragment detail = dialogs.get(1);
        assertNotNull(detail.getDialog().findViewById(R.id.web));
        detail.getDialog().findViewById(R.id.tv_back).performClick();
        // Back removes the detail page and leaves the consent dialog showing.
        assertEquals(1, shown(manager).size());

        consent.getDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(0, shown(manager).size());
        PrivacyDialogFragment.show(manager, actions::add);
        shown(manager).get(0).getDialog().findViewById(R.id.tv_no).performClick();
        assertEquals(0, shown(manager).size());
        assertEquals(List.of(1, 2), actions);
        // Once both dialogs are closed, no fragment remains under the detail page's tag.
        assertNull(manager.findFragmentByTag("privacy_detail"));
    }
}
