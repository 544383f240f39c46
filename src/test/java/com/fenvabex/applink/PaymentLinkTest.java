package com.fenvabex.applink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenvabex.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PaymentLinkTest {
    /**
     * Action 13200 with status 0, and the link's status, orderId and purchaseId carried as strings
     * inside data.
     */
    private static final String REPLY = "__IAP_MANAGER__.Iap_Native_Callback: 13200##@##"
            + "{\"action\":13200,\"status\":0,\"data\":{\"status\":\"1\",\"orderId\":\"A1\",\"purchaseId\":\"P9\"}}";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void capture() {
        // The real stream is kept so release can put it back; autoflush makes each println visible
        // to the next assertion.
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release() {
        System.setOut(out);
    }

    private static Intent link() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("fenvabexmarch://pay?status=1&orderId=A1&purchaseId=P9"));
    }

    @Test
    public void launchLinkIsSentAfterTwoSeconds() {
        Robolectric.buildActivity(AppActivity.class, link()).setup();
        // Nothing at 1900 ms but the reply by 2100 ms places the delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(printed.toString().contains(REPLY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(printed.toString(), printed.toString().contains(REPLY));
    }

    @Test
    public void deliveredLinkIsSentAtOnceAndAPlainIntentSendsNothing() {
        // A VIEW intent with no data must send nothing, even after three seconds.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Searching for the bare action code rules out any 13200 message, not only this reply.
        assertFalse(printed.toString().contains("13200"));
        controller.newIntent(link());
        // No looper idle follows newIntent, so the reply must be sent during that call.
        assertTrue(printed.toString(), printed.toString().contains(REPLY));
    }
}
