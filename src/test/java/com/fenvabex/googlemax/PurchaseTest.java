/*
 * Tests BillingManager against the billing library's static purchaseFlow hook. The hook turns the
 * chosen product details into a Purchase, or into null when no payment is made. Replies are
 * strings whose fields are split by "##@##" and which start with a numeric code, and the tests
 * match their codes and fields. Most tests first sync the catalogue, then buy, finish, query or
 * check the region through messages or direct BillingManager calls. The hook is static and
 * outlives each test, so @After sets it back.
 */
package com.fenvabex.googlemax;

import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.utils.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private GameMessages game;
    private BillingManager iab;

    /**
     * A fixed time makes the subscription expiry exact: plus 31 days, 2,678,400,000 ms, gives
     * 1702678400000.
     */
    private static final long PURCHASE_TIME = 1700000000000L;

    /** A paid Play purchase of the product, as Play's JSON gives it. */
    private static Purchase paid(String productId) throws Exception {
        // purchaseState 0 marks the purchase as paid, and the token embeds the product id so a
        // test can find it in the reply text.
        return new Purchase("{\"orderId\":\"GPA.1-" + productId + "\",\"productId\":\"" + productId
                + "\",\"purchaseState\":0,\"purchaseTime\":" + PURCHASE_TIME + ",\"purchaseToken\":\"token-" + productId + "\"}", "sig");
    }

    @Before
    public void start() throws Exception {
        game = new GameMessages();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        iab = (BillingManager) activity.getIabHelper();
    }

    /** The game's product list: the sync's last reply lists both kinds. */
    private String sync() throws Exception {
        // The list is id#number pairs split by "|"; waiting for vip_month, the last id, waits for
        // the whole sync.
        iab.syncIabInfo("gems_100#100|gems_1200#100|no_ads#200|vip_month#300");
        assertTrue(game.text(), game.await("\"productID\":\"vip_month\""));
        // Each product reply starts with 12100##@##, so the last piece is the latest reply, which
        // lists both kinds.
        String[] replies = game.text().split("12100##@##");
        return replies[replies.length - 1];
    }

    private static void userPays() {
        // From here on every purchase flow returns a paid purchase of the requested product; the
        // checked exception from paid is wrapped because the lambda cannot throw it.
        BillingClient.purchaseFlow = productDetails -> {
            try {
                return paid(productDetails.getProductId());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @After
    public void stop() {
        // Puts back the unpaid flow, so a test that never calls userPays gets null, as the
        // catalogue test does.
        BillingClient.purchaseFlow = productDetails -> null;
        game.close();
    }

    @Test
    public void theCatalogueSyncsAndAPurchaseEndsUnpaid() throws Exception {
        String products = sync();
        assertTrue(products, products.contains("\"productID\":\"gems_100\""));
        assertTrue(products.contains("\"productPrice\":\"$4.99\""));
        assertTrue(products.contains("\"productPrice\":\"$0.99\""));
        WJUtils.receiveCppMessage(11, "gems_1200");
        // With no payment, the reply carries code 100 and user_canceled.
        assertTrue(game.text(), game.await("12110##@##100##@##gems_1200##@##user_canceled"));
    }

    @Test
    public void aPaidPurchaseIsReportedThenFinished() throws Exception {
        sync();
        userPays();
        WJUtils.receiveCppMessage(11, "gems_100");
        assertTrue(game.text(), game.await("12110##@##0##@##gems_100##@##"));
        assertTrue(game.text().contains("token-gems_100"));
        // Finishing the paid purchase must bring a 13000 reply with code 0 for the same product.
        iab.finishTransaction("gems_100", false);
        assertTrue(game.text(), game.await("13000##@##0##@##gems_100"));
    }

    @Test
    public void anOwnedEntitlementAnswersAlreadyOwned() throws Exception {
        sync();
        userPays();
        WJUtils.receiveCppMessage(11, "no_ads");
        assertTrue(game.await("12110##@##0##@##no_ads##@##"));
        WJUtils.receiveCppMessage(11, "no_ads");
        // Buying no_ads a second time is answered with code 1 and item_already_owned.
        assertTrue(game.text(), game.await("12110##@##1##@##no_ads##@##item_already_owned"));
    }

    @Test
    public void aStoreErrorAnswersOther() throws Exception {
        sync();
        iab.initiatePurchaseFlow("gems_100");
        game.await("12110##@##100");
        // Calls the update listener directly with an ERROR result and no purchases, which must
        // answer code 400.
        iab.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        assertTrue(game.text(), game.await("12110##@##400##@##gems_100"));
    }

    @Test
    public void aSubscriptionSucceedsAndExpiresAfterItsPeriod() throws Exception {
        sync();
        userPays();
        WJUtils.receiveCppMessage(11, "vip_month");
        assertTrue(game.text(), game.await("12110##@##0##@##vip_month##@##"));
        // The purchase query runs before 128 asks for the subscription status.
        iab.queryPurchases(false);
        game.await("");
        WJUtils.receiveCppMessage(128, "");
        // The expiry is the purchase time plus 31 days in milliseconds.
        assertTrue(game.text(), game.await("12200##@##" + (PURCHASE_TIME + 31L * 24 * 60 * 60 * 1000)));
    }

    @Test
    public void theLocalProductListSyncs() throws Exception {
        iab.readLocalIabInfo();
        iab.querySkuDetailsOnStart();
        assertTrue(game.text(), game.await("\"productID\":\"gems_1200\""));
    }

    @Test
    public void subscriptionStatusRegionAndTheAirwallexOrder() throws Exception {
        WJUtils.receiveCppMessage(128, "");
        assertTrue(game.text(), game.await("12200##@##"));
        // The region check must bring a 13100 reply.
        iab.checkUserRegion();
        assertTrue(game.await("13100##@##"));
        // A purchase with a region body goes through a separate order path, which answers 8110
        // with code 400 and its failure text.
        iab.purchaseItem("gems_100", "{\"region\":\"US\"}");
        assertTrue(game.text(), game.await("8110##@##400##@##gems_100##@##Create PaymentIntent failed"));
    }
}
