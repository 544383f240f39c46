/*
 * Places a 300×250 dp MAX MREC view directly in the SDK view frame. The view is created hidden
 * with refresh off and is loaded in the constructor. showFeedListAd centres it horizontally at a
 * caller-given fraction of the screen height and turns refresh on, while hideFeedListAd hides it
 * again. Failed loads and failed displays both start the inherited retry, whose onExecute reloads
 * the view.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameFeedListAd;
import com.fenvabex.utils.AdsUtils;

import wj.utils.WJUtils;

public class LBMaxMREC extends AbstractRetryableAd implements MaxAdViewAdListener, IGameFeedListAd {


	private Activity mActivity;
	private MaxAdView mrecView;

	public LBMaxMREC(Activity activity, String mrecId) {

		mActivity = activity;
		// With an invalid id, mrecView stays null, and show, hide and destroy then do nothing.
		if (!Validator.idIsValid(mrecId)) {
			LBMaxUtil.maxLogDebug("Check Max_MREC ID");
			return;
		}
		LBMaxUtil.maxLogDebug("Start Caching MREC. MREC ID :" + mrecId);

		mrecView = new MaxAdView(mrecId, MaxAdFormat.MREC, activity);
        mrecView.setListener(this);

        int width = dip2px(activity, 300);
        int height = dip2px(activity, 250);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        AdsUtils.getSDKViewFrame().addView(mrecView, layoutParams);

        // The view is attached but starts hidden, with refresh stopped, so it loads without
        // appearing until showFeedListAd.
        mrecView.setVisibility(View.GONE);
        mrecView.stopAutoRefresh();

        mrecView.loadAd();
	}

	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onAdExpanded(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC Ad Expaneded.");
	}

	@Override
	public void onAdCollapsed(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC Ad Collapsed.");
	}

	@Override
	public void onAdLoaded(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC Ad Loaded.");
		cancelRetry();
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC Ad Displayed.");
	}

	@Override
	public void onAdHidden(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC  Ad Hidden.");
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("MREC Ad Clicked.");
		WJUtils.sendMessageToCpp(122, 0, "6|" + ad.getNetworkName());
	}

	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
		LBMaxUtil.maxLogDebug("MREC Ad Load Failed. Error Code : " + errorCode.getCode());
		startRetry();
	}

	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
		LBMaxUtil.maxLogDebug("MREC Ad Display Failed.");
		// Unlike a load failure elsewhere, a display failure also goes to the retry, so a new ad
		// is fetched.
		startRetry();
	}
	@Override
	public void showFeedListAd(String position) {
		if (mrecView == null) return;


        LBMaxUtil.maxLogDebug("Show MREC Ad with Param : " + position);

        // The position string is split on the literal "|||", and its second field is the vertical
        // centre as a fraction of the real screen height.
        String[] pos = position.split("\\|\\|\\|");

        // The horizontal position is parsed but the ad is always centered horizontally
        Float.parseFloat(pos[0]);
        float posY = Float.parseFloat(pos[1]);

        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, so the offsets are measured from the
        // top-left of the whole screen.
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);


        int width = dip2px(mActivity, 300);
        int height = dip2px(mActivity, 250);
        // Example: on a 1080×1920 screen at density 3, the ad is 900×750, so marginLeft is 540 −
        // 450 = 90, and with posY 0.5, marginTop is 960 − 375 = 585.
        int marginLeft = (int) (outMetrics.widthPixels * 0.5 - width/2);
        int marginTop = (int) (outMetrics.heightPixels* posY - height/2);

        // The cast holds only while the view keeps the RelativeLayout.LayoutParams it was given
        // when added in the constructor.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mrecView.getLayoutParams();
        layoutParams.setMargins(marginLeft, marginTop, 0, 0);
        layoutParams.width = width;
        layoutParams.height = height;
        
        mrecView.setLayoutParams(layoutParams);

        mrecView.setVisibility(View.VISIBLE);
        mrecView.startAutoRefresh();

        mrecView.requestLayout();
	}

	@Override
	public void hideFeedListAd() {
        // Keeps the view attached, so a later showFeedListAd can reuse it.
        if(mrecView != null){
        	mrecView.setVisibility(View.GONE);
            mrecView.stopAutoRefresh();
        }
	}

	@Override
	public void destroyFeedListAd() {
        if(mrecView != null) {
            // No retry may load the destroyed view.
            cancelRetry();
            // The view is destroyed, and dropping the reference makes every later show and hide a
            // no-op.
            mrecView.destroy();
            mrecView = null;
        }
	}
	@Override
	protected void onExecute() {
		LBMaxUtil.maxLogDebug("Max_MREC Ads reload..");
		mrecView.loadAd();
	}
	
	
}
