/*
 * Shows one adaptive MAX banner inside a white RelativeLayout container that is attached to the
 * SDK view frame and aligned to the top or bottom. The constructor creates the banner view and
 * starts loading it. showBanner builds and attaches the container on first use and sets its
 * alignment, while the SDK load callbacks switch the container between visible and invisible. The
 * callbacks and public methods share three flags: bannerLoaded holds the last load result,
 * bannerVisible holds whether the caller wants the banner shown, and bannerDisplayed records that
 * a load arrived while it was wanted. Load, click and revenue events go to the native side and to
 * reporting helpers.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameBanner;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ReportUtils;

import wj.utils.WJUtils;

public class LBMaxBanner extends AbstractRetryableAd implements MaxAdViewAdListener, IGameBanner {

    private static final int AD_POS_Y_TOP = -1;
    private static final int AD_POS_Y_BOTTOM = -2;

    /**
     * Set by onAdLoaded and cleared by onAdLoadFailed, so it reflects only the most recent load
     * result.
     */
    private boolean bannerLoaded = false;
    private boolean bannerDisplayed = false;
    /**
     * Set only by showBanner, after the container exists, and cleared by hideBanner; while it is
     * true the container is non-null, which the callbacks rely on.
     */
    private boolean bannerVisible = false;
    private MaxAdView bannerView;
    private RelativeLayout bannerViewContainer = null;
    private final int bannerBgColor = Color.WHITE;
    private Activity mActivity;
    /**
     * Sends each paid banner impression both to ReportUtils, tagged as a banner, and to
     * LBMaxUtil's Firebase impression event.
     */
    private MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            ReportUtils.reportAd(mActivity, ad, AppsFlyerAdNetworkEventType.BANNER);
            LBMaxUtil.sendFireBaseImpressionAction(mActivity, ad);
        }
    };
    /**
     * Pixel height of the adaptive banner, also reused as the container height; it stays 0 when
     * the id is invalid.
     */
    int bannerHeight;

    public LBMaxBanner(Activity activity,String bannerId) {
        mActivity=activity;
        // With an invalid id bannerView stays null, and showBanner and hideBanner then return at
        // once.
        if (!Validator.idIsValid(bannerId)) {
            LBMaxUtil.maxLogDebug("Check MAX_Banner ID");
            return;
        }
        LBMaxUtil.maxLogDebug("Start Caching Banner. Banner ID :" + bannerId);
        bannerView = new MaxAdView(bannerId, mActivity.getApplicationContext());
        bannerView.setListener(this);
        bannerView.setRevenueListener(revenueListener);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The adaptive size is given in dp and converted to pixels, so the same height applies to
        // both the view and its container.
        bannerHeight = AppLovinSdkUtils.dpToPx(mActivity, MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight());
        LogUtils.D("banner height is : "+bannerHeight);

        bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, bannerHeight));

        // Set background or background color for banners to be fully functional
        bannerView.setExtraParameter("adaptive_banner", "true");
        bannerView.setBackgroundColor(Color.WHITE);
        // The result of this load arrives later through onAdLoaded or onAdLoadFailed.
        bannerView.loadAd();
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Expanded.");
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Collapsed.");
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Loaded.");
        WJUtils.sendMessageToCpp(180, 0, ad.getNetworkName());
        bannerLoaded = true;
        // Covers showBanner having been called before the ad finished loading: the request is
        // remembered in bannerVisible, and the banner appears now.
        if (bannerVisible) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            bannerView.startAutoRefresh();
            bannerDisplayed = true;
            bannerViewContainer.requestLayout();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Displayed.");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Hidden.");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Clicked.");
        // The click message is shared by every ad type, and each one prefixes its own tag: banner
        // 1, interstitial 2, rewarded 3, MREC 6.
        WJUtils.sendMessageToCpp(122, 0, "1|" + ad.getNetworkName());
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
        LBMaxUtil.maxLogDebug("Banner Load Failed. Error Code - " + errorCode.getCode() + ", Msg -" + errorCode.getMessage());
        WJUtils.sendMessageToCpp(181, 0, String.valueOf(errorCode.getCode()));
        bannerLoaded = false;
        bannerDisplayed = false;
        // bannerVisible is left set, so a later successful load makes the container visible again.
        if (bannerVisible) {
            bannerViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        LBMaxUtil.maxLogDebug("Banner Display Failed. Error Code - " + error.getCode());
    }

    public void showBanner(String posY) {
        if (bannerView == null) return;
        LBMaxUtil.maxLogDebug("Show Banner.");
        // posY is comma-separated, and only its third field is used: -1 becomes ALIGN_PARENT_TOP,
        // -2 becomes ALIGN_PARENT_BOTTOM, and any other number is passed on as a RelativeLayout
        // rule verb. For example, "0,0,-2" aligns the banner to the bottom. Fewer than three
        // fields or a non-integer field throws.
        int alignRule = Integer.parseInt(posY.split(",")[2]);
        if (alignRule==-1){
            alignRule = RelativeLayout.ALIGN_PARENT_TOP;
        }else if (alignRule==-2){
            alignRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }
        bannerVisible = true;
        // The container is created once and keeps the banner view as its only child across show
        // and hide calls.
        if (bannerViewContainer == null) {
            LBMaxUtil.maxLogDebug("Create Banner View Container");
            bannerViewContainer = new RelativeLayout(mActivity);
            bannerViewContainer.setBackgroundColor(bannerBgColor);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerViewContainer.addView(bannerView, rlp);

        }
        // The container is attached only when it has no parent, so repeated showBanner calls do
        // not add it twice.
        if (bannerViewContainer.getParent() == null) {
            AdsUtils.getSDKViewFrame().addView(bannerViewContainer);
        }
        // New layout params are built on every call, so a later call can move the banner between
        // top and bottom.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rlp.addRule(alignRule);
        bannerViewContainer.setLayoutParams(rlp);
        if (bannerLoaded) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            bannerView.startAutoRefresh();
        } else {
            bannerViewContainer.setVisibility(View.INVISIBLE);
            bannerView.stopAutoRefresh();
        }
    }

    /**
     * Keeps the container attached. Clearing bannerVisible stops a later onAdLoaded from showing
     * it again.
     */
    public void hideBanner() {
        if (bannerView == null || bannerViewContainer == null) return;
        LBMaxUtil.maxLogDebug("Hide Banner");
        bannerVisible = false;
        bannerViewContainer.setVisibility(View.INVISIBLE);
        bannerView.stopAutoRefresh();
    }

    /**
     * Detaches and destroys the banner and drops both references, so later show and hide calls do
     * nothing until a new LBMaxBanner is created.
     */
    public void removeBanner() {
        LBMaxUtil.maxLogDebug("Remove Banner");
        if (bannerViewContainer != null) {
            hideBanner();
            AdsUtils.getSDKViewFrame().removeView(bannerViewContainer);
            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerView = null;
            bannerViewContainer = null;
            bannerDisplayed = false;
        }
    }

    /**
     * Destroys the SDK view but keeps both references and the attached container.
     */
    public void destroyBanner() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    @Override
    public boolean isBannerShown() {
        // Reports what the caller asked for, not whether an ad has loaded.
        return bannerViewContainer != null && bannerVisible;
    }

    public boolean isBannerDisplayed() {
        // The short-circuit matters: bannerDisplayed is set only after the container exists, so
        // when it is false the container is never read.
        return bannerDisplayed && bannerViewContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isBannerReady() {
        return bannerLoaded;
    }

    /**
     * The width is the screen width in pixels. The height is the container's laid-out height, which
     * is 0 before the first layout pass and while there is no container.
     */
    @Override
    public String getBannerSize() {

        // Caculate banner size
        int width = getScreenSize().x;
        int height = bannerViewContainer == null ? 0 : bannerViewContainer.getHeight();
        LBMaxUtil.maxLogDebug("getBannerSize Height is :"+height );
        return "{" + width + "," + height + "}";
    }

    private boolean isTabletDevice() {
        // True for the large and xlarge screen-size classes, taken from the masked screenLayout
        // bits.
        return (mActivity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("deprecation")
	private Point getScreenSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // STUPID KINDLE
        if ("Kindle Fire".equals(getDeviceModel())){
            if (screenHeight == 600) screenHeight = 580;
            else if (screenHeight == 1024) screenHeight = 1004;
        }
        return new Point(screenWidth, screenHeight);
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }
    @Override
    public void setCDCalculator(CDCalculator calculator) {
    }

    private int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel; for example, 50 dp at density 1.5 gives 75.5, which is
        // truncated to 75.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
