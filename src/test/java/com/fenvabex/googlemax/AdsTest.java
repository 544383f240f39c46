/*
 * Checks ad behaviour by sending numbered messages and reading both direct answers from
 * receiveCppMessageAndReturn and JSON replies from GameMessages. Banner and MREC views are checked
 * where they sit in the frame from AdsUtils.getSDKViewFrame. The tests share modules that live for
 * the whole process and run in name order, so the consent-region test, whose name sorts first,
 * runs before any ads have started. Time-based behaviour is reached by advancing the main looper's
 * clock with idleFor.
 */
package com.fenvabex.googlemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.utils.AdsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import wj.utils.WJUtils;

/** The modules live as long as the process, as on a device: the GDPR user's test comes first, before ads have started. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    private GameMessages game;

    @Before
    public void start() throws Exception {
        game = new GameMessages();
        Robolectric.buildActivity(AppActivity.class).setup();
        game.await("");
    }

    @After
    public void stop() {
        game.close();
    }

    /**
     * Returns the answer string for the action straight away; no JSON reply is involved.
     */
    private static String ask(int action) {
        return WJUtils.receiveCppMessageAndReturn(action, "");
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theBannerShowsAtTheAskedEdgeHidesAndGoes() throws Exception {
        WJUtils.receiveCppMessage(7010, "");
        assertTrue(game.await("{\"action\":180,\"status\":0,\"data\":\"stand-in\"}"));
        int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Under xxhdpi, 102 answers the screen width in pixels and zero, inside braces.
        assertEquals("{" + screenWidth + ",0}", ask(102));
        // With "0,0,-2" the banner container gets ALIGN_PARENT_BOTTOM; the later "0,0,-1" moves it
        // to the top.
        WJUtils.receiveCppMessage(12, "0,0,-2");
        game.await("");
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        View container = frame.getChildAt(0);
        // getRules is indexed by rule verb; TRUE means the rule is set and 0 means it is not.
        int[] rules = ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals("Y", ask(36));
        // Advances the main looper's clock six seconds so that delayed tasks run before 57 is
        // asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Y", ask(57));
        WJUtils.receiveCppMessage(12, "0,0,-1");
        game.await("");
        rules = ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        // Moving to the top must also clear the bottom rule, not just add the top one.
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // After 13 both 36 and 57 answer N and the container is INVISIBLE; after 35 the frame has
        // no children left.
        WJUtils.receiveCppMessage(13, "");
        game.await("");
        assertEquals("N", ask(36));
        assertEquals("N", ask(57));
        assertEquals(View.INVISIBLE, container.getVisibility());
        WJUtils.receiveCppMessage(35, "");
        game.await("");
        assertEquals(0, frame.getChildCount());
        assertEquals("N", ask(57));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aUserInTheGdprRegionIsAskedAndAdsWaitForConsent() throws Exception {
        // In the German region this answers "10", where the start test outside it gets "11".
        assertEquals("10", ask(138));
        // Ten seconds of looper time later, 131 must have been sent while no 182 has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(game.await("{\"action\":131,"));
        assertTrue(!game.text().contains("\"action\":182"));
        // Sending consent "1" is what lets the 182 and then the 184 replies follow.
        WJUtils.receiveCppMessage(132, "1");
        assertTrue(game.await("{\"action\":182,"));
        assertTrue(game.await("{\"action\":184,"));
    }

    @Test
    public void theMrecShowsCentredAtTheAskedHeightAndHides() throws Exception {
        WJUtils.receiveCppMessage(7004, "");
        // The last field, 0.5, puts the MREC's centre at half the screen height.
        WJUtils.receiveCppMessage(139, "0|||0.5");
        game.await("");
        View mrec = AdsUtils.getSDKViewFrame().getChildAt(0);
        assertEquals(View.VISIBLE, mrec.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mrec.getLayoutParams();
        int screenHeight = mrec.getResources().getDisplayMetrics().heightPixels;
        // The top margin is screen height times the fraction minus half the view height; a 1920
        // pixel screen with a 250 pixel view gives 960 - 125 = 835.
        assertEquals((int) (screenHeight * 0.5 - params.height / 2), params.topMargin);
        WJUtils.receiveCppMessage(140, "");
        game.await("");
        assertEquals(View.GONE, mrec.getVisibility());
    }

    @Test
    public void anInterstitialShowsClosesAndReloads() throws Exception {
        assertEquals("1", ask(118));
        // The split length is one more than the number of 182 replies so far, so after the show
        // exactly one more must be present.
        int loads = game.text().split("\"action\":182,").length;
        WJUtils.receiveCppMessage(31, "1");
        assertTrue(game.await("{\"action\":120,\"status\":0,\"data\":\"stand-in\"}"));
        assertTrue(game.text().contains("{\"action\":119,"));
        game.await("");
        assertEquals(game.text(), loads + 1, game.text().split("\"action\":182,").length);
        // Revenue must be logged under the attribution tag once the interstitial has been shown.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.startsWith("ad revenue")));
    }

    @Test
    public void aWatchedRewardedAdRewards() throws Exception {
        // 52 answers "1" before the show; after 51 the replies include 55 with status 0, 54, and
        // 53 with status 1.
        assertEquals("1", ask(52));
        WJUtils.receiveCppMessage(51, "shop");
        assertTrue(game.await("{\"action\":55,\"status\":0,\"data\":\"stand-in\"}"));
        assertTrue(game.text().contains("{\"action\":54,"));
        assertTrue(game.text().contains("{\"action\":53,\"status\":1,"));
    }
}
